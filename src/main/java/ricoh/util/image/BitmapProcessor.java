package ricoh.util.image;

import java.io.File;
import java.io.IOException;

/**
 * Performs an action upon a bitmap and saves the result to the output
 * file.  The actions are:
 * <ul>
 * <li>flip: the rows from top to bottom</li>
 * <li>mirror: the pixels of each row from left to right</li>
 * <li>invert: each colour byte c becomes 255 - c</li>
 * </ul>
 */
public class BitmapProcessor {
	public static final String FLIP = "flip";
	public static final String MIRROR = "mirror";
	public static final String INVERT = "invert";

	private String action;
	private File input;
	private File output;

	public void setAction(String action) {
		this.action = action;
	}

	public void setInput(File input) {
		this.input = input;
	}

	public void setOutput(File output) {
		this.output = output;
	}

	/**
	 * @param action An action name
	 * @return true if the name is one of the actions of this class
	 */
	public static boolean isValidAction(String action) {
		// A null name gives false, because equals is called on the constants.
		return FLIP.equals(action) || MIRROR.equals(action) || INVERT.equals(action);
	}

	/**
	 * Applies the action to the bitmap and writes it to the output file.
	 * @param action One of the actions of this class
	 * @param bitmap A loaded bitmap; it is changed in place
	 * @throws RuntimeException If the output file cannot be written
	 */
	public void performAction(String action, Bitmap bitmap) {
		int height = bitmap.getHeight();
		for (int row = 0; row < height; row++) {
			// Read before any setRow, so the flip swap still has this row's original bytes.
			byte[] pixels = bitmap.getRow(row);
			// Only the top half swaps with its partner row; swapping every row would swap each
			// pair twice and undo it. With an odd height the middle row stays put.
			if (FLIP.equals(action) && row < height / 2) {
				bitmap.setRow(row, bitmap.getRow(height - 1 - row));
				bitmap.setRow(height - 1 - row, pixels);
			} else if (MIRROR.equals(action)) {
				byte[] mirrored = new byte[pixels.length];
				for (int i = 0; i < pixels.length; i += 3) {
					// Whole 3-byte pixels move, so each pixel keeps its byte order. Pixel 0 of a
					// 3-pixel row lands at byte 6.
					System.arraycopy(pixels, i, mirrored, pixels.length - 3 - i, 3);
				}
				bitmap.setRow(row, mirrored);
			} else if (INVERT.equals(action)) {
				for (int i = 0; i < pixels.length; i++) {
					// & 0xFF reads the byte as 0 to 255, so byte -1 (255) becomes 0.
					pixels[i] = (byte) (255 - (pixels[i] & 0xFF));
				}
				bitmap.setRow(row, pixels);
			}
		}

		try {
			bitmap.write(this.output);
		} catch (IOException e) {
			// performAction declares no checked exceptions, so the IOException is wrapped with the
			// file name.
			throw new RuntimeException("Could not write " + this.output + ": " + e.getMessage(), e);
		}
	}
}
