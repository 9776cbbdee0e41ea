package ricoh.util.image;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ricoh.ByteArrayToolkit;

/**
 * A Windows BMP image, uncompressed with 24 bits per pixel.  The bytes
 * of the file are kept as they were read, each row of pixels padded to
 * a multiple of 4 bytes, and are written back out as they stand.
 */
public class Bitmap {
	private byte[] data;
	private int pixelOffset;
	private int width;
	private int height;

	/**
	 * Reads a BMP file into this instance.
	 * @param file The Windows BMP file
	 * @throws FileNotFoundException If the file does not exist
	 * @throws BadImageFormatException If the file is not an uncompressed 24-bit BMP
	 * @throws IOException If the file cannot be read
	 */
	public void loadBitmap(File file)
			throws FileNotFoundException, BadImageFormatException, IOException {
		FileInputStream in = new FileInputStream(file);
		// The whole file is read at once. readFully throws EOFException if fewer bytes are there
		// than the length read here.
		byte[] bytes = new byte[(int) file.length()];
		try {
			new DataInputStream(in).readFully(bytes);
		} finally {
			in.close();
		}

		// 34 bytes reach the end of the compression field, which runs from offset 30 and is the
		// last header field read below.
		if (bytes.length < 34 || bytes[0] != 'B' || bytes[1] != 'M') {
			throw new BadImageFormatException(file.getName() + " is not a BMP file.");
		}
		// BMP header fields are little-endian
		ByteArrayToolkit toolkit = ByteArrayToolkit.getToolkit();
		toolkit.setEndianType(ByteArrayToolkit.LITTLE_ENDIAN);
		// Offset 28 holds the bits per pixel and offset 30 the compression, where 0 means none.
		if (toolkit.getShort(bytes, 28) != 24 || toolkit.getInt(bytes, 30) != 0) {
			throw new BadImageFormatException(file.getName()
					+ " is not an uncompressed 24-bit bitmap.");
		}
		// Offset 10 is where the pixel data starts, and offset 18 holds the width in pixels.
		int offset = toolkit.getInt(bytes, 10);
		int w = toolkit.getInt(bytes, 18);
		// a negative height marks rows stored top to bottom
		int h = Math.abs(toolkit.getInt(bytes, 22));
		// Each row is padded to 4 bytes. A 3-pixel row is 9 bytes, padded to 12, so 2 rows need
		// offset + 24 bytes. The 3L makes the sum long, so it cannot overflow int.
		if (w < 0 || offset < 0 || offset + (w * 3L + 3) / 4 * 4 * h > bytes.length) {
			throw new BadImageFormatException(file.getName() + " is truncated.");
		}

		// The fields change only after every check passes, so a failed load leaves the earlier
		// image in place.
		this.data = bytes;
		this.pixelOffset = offset;
		this.width = w;
		this.height = h;
	}

	/**
	 * @return The number of rows
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Returns a copy of the colour bytes of a row, three a pixel, without
	 * the row's padding.
	 * @param row The row, counted in the order stored in the file
	 */
	public byte[] getRow(int row) {
		byte[] pixels = new byte[width * 3];
		// A negative row, or one whose bytes run past the end of the data, throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, rowStart(row), pixels, 0, pixels.length);
		return pixels;
	}

	/**
	 * Replaces the colour bytes of a row, leaving its padding untouched.
	 * @param row The row, counted in the order stored in the file
	 * @param pixels Three bytes a pixel, as given by getRow()
	 */
	public void setRow(int row, byte[] pixels) {
		// pixels must hold at least width * 3 bytes. Only that many are copied, so the padding is
		// kept.
		System.arraycopy(pixels, 0, data, rowStart(row), width * 3);
	}

	private int rowStart(int row) {
		// Uses the same padding as loadBitmap. Width 3 gives a stride of 12, so row 1 starts at
		// pixelOffset + 12.
		return pixelOffset + row * ((width * 3 + 3) / 4 * 4);
	}

	/**
	 * Writes the image to a BMP file.
	 * @param file The file to write
	 * @throws IOException If the file cannot be written
	 */
	public void write(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// The header and the padding go out unchanged, so the output keeps the input's layout.
			out.write(data);
		} finally {
			out.close();
		}
	}
}
