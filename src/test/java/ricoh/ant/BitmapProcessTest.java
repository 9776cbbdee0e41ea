/*
 * Runs the bitmapprocess task through a generated Ant build on tiny BMP files and compares each
 * written file byte for byte with a bitmap built by the same helper. The tests cover each action
 * on one input, a fileset, and inputs that must fail the build.
 */
package ricoh.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BitmapProcessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int[] INPUT = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

	/** A 3x2 24-bit BMP holding the 18 colour bytes in file order; each row ends in 3 bytes of padding. */
	public static byte[] bitmap(int[] colours) {
		// 78 is the 54-byte header plus two rows of 9 colour bytes padded to 12; the header also
		// records offset 54, 24 bits and no compression, which Bitmap.loadBitmap checks.
		ByteBuffer buf = ByteBuffer.allocate(78).order(ByteOrder.LITTLE_ENDIAN);
		buf.put((byte) 'B').put((byte) 'M').putInt(78).putInt(0).putInt(54).putInt(40).putInt(3).putInt(2)
				.putShort((short) 1).putShort((short) 24).putInt(0).putInt(24);
		buf.position(54);
		for (int i = 0; i < colours.length; i++) {
			buf.put((byte) colours[i]);
			// i % 9 == 8 marks the last byte of a row's three pixels, so the padding follows bytes
			// 9 and 18.
			if (i % 9 == 8) {
				buf.put(new byte[3]);
			}
		}
		return buf.array();
	}

	private void process(String action, String source) throws Exception {
		// The source text finishes the tag, either closing it with /> or opening it with > and
		// closing it after a nested element.
		new AntBuild(tmp.getRoot(), "<target name='t'><r:bitmapprocess " + action + source + "</target>").run("t");
	}

	@Test
	public void eachActionWritesTheChangedPixels() throws Exception {
		File in = tmp.newFile("in.bmp");
		Files.write(in.toPath(), bitmap(INPUT));
		String[] actions = { "flip", "mirror", "invert" };
		// Flip swaps rows 1..9 and 10..18; mirror reverses the three-byte pixels in each row,
		// keeping each pixel's byte order; invert turns 1 into 255 - 1 = 254.
		int[][] expected = { { 10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
				{ 7, 8, 9, 4, 5, 6, 1, 2, 3, 16, 17, 18, 13, 14, 15, 10, 11, 12 },
				{ 254, 253, 252, 251, 250, 249, 248, 247, 246, 245, 244, 243, 242, 241, 240, 239, 238, 237 } };
		for (int i = 0; i < actions.length; i++) {
			File out = new File(tmp.getRoot(), actions[i] + ".bmp");
			process("action='" + actions[i] + "'", " input='" + in + "' output='" + out + "'/>");
			assertArrayEquals(actions[i], bitmap(expected[i]), Files.readAllBytes(out.toPath()));
		}
	}

	@Test
	public void aFilesetWritesModifiedFilesBesideEachInput() throws Exception {
		Files.write(tmp.newFile("a.bmp").toPath(), bitmap(INPUT));
		Files.write(tmp.newFile("b.bmp").toPath(), bitmap(new int[18]));
		// With a fileset and no output, each match is written beside itself as its name plus
		// .modified; flipping b.bmp, whose colour bytes are all 0, changes nothing.
		process("action='flip'", "><fileset dir='" + tmp.getRoot() + "' includes='*.bmp'/></r:bitmapprocess>");
		int[] flipped = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		assertArrayEquals(bitmap(flipped), Files.readAllBytes(new File(tmp.getRoot(), "a.bmp.modified").toPath()));
		assertArrayEquals(bitmap(new int[18]), Files.readAllBytes(new File(tmp.getRoot(), "b.bmp.modified").toPath()));
	}

	@Test
	public void badActionMissingSourceAndNonBitmapFailTheBuild() throws Exception {
		File in = tmp.newFile("in.bmp");
		Files.write(in.toPath(), bitmap(INPUT));
		File text = tmp.newFile("text.bmp");
		// The text is longer than 34 bytes but does not start with BM, so Bitmap.loadBitmap
		// rejects it by its signature.
		AntBuild.write(text, "not a bitmap, only some text to fill the header");
		String out = " output='" + new File(tmp.getRoot(), "out.bmp") + "'/>";
		String[][] cases = { { "action='spin'", " input='" + in + "'" + out }, { "action='flip'", out },
				{ "action='flip'", " input='" + text + "'" + out } };
		for (int i = 0; i < cases.length; i++) {
			try {
				process(cases[i][0], cases[i][1]);
				fail("accepted " + cases[i][0] + cases[i][1]);
			} catch (BuildException expected) {
			}
		}
	}
}
