/*
 * Checks ByteArrayToolkit's decoding of shorts, ints, longs and doubles in both byte orders, and
 * runs its main method in a child JVM on a generated bitmap to see which header checks it reports.
 */
package ricoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ricoh.ant.BitmapProcessTest;

public class ByteArrayToolkitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsValuesInEitherByteOrder() {
		ByteArrayToolkit toolkit = ByteArrayToolkit.getToolkit();
		// Reading from offset 1 skips the leading 0, so the long takes the eight bytes 0x81
		// through 0xF8, and the int and short take the first four and two of them.
		byte[] bytes = { 0, (byte) 0x81, 2, 3, 4, 5, 6, 7, (byte) 0xF8 };
		// 0x3FF8000000000000 is the IEEE 754 double 1.5; the little-endian array holds the same
		// eight bytes reversed.
		byte[] big = { 0x3F, (byte) 0xF8, 0, 0, 0, 0, 0, 0 };
		byte[] little = { 0, 0, 0, 0, 0, 0, (byte) 0xF8, 0x3F };

		toolkit.setEndianType(ByteArrayToolkit.BIG_ENDIAN);
		assertEquals(0x81020304, toolkit.getInt(bytes, 1));
		assertEquals((short) 0x8102, toolkit.getShort(bytes, 1));
		assertEquals(0x81020304050607F8L, toolkit.getLong(bytes, 1));
		assertEquals(1.5, toolkit.getDouble(big, 0), 0);

		toolkit.setEndianType(ByteArrayToolkit.LITTLE_ENDIAN);
		assertEquals(0x04030281, toolkit.getInt(bytes, 1));
		assertEquals((short) 0x0281, toolkit.getShort(bytes, 1));
		assertEquals(0xF807060504030281L, toolkit.getLong(bytes, 1));
		assertEquals(1.5, toolkit.getDouble(little, 0), 0);
	}

	@Test
	public void mainChecksTheHeaderOfABitmap() throws Exception {
		File bmp = tmp.newFile("a.bmp");
		Files.write(bmp.toPath(), BitmapProcessTest.bitmap(new int[18]));
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ricoh.ByteArrayToolkit", bmp.getPath())
				.redirectErrorStream(true).start();
		// The \A delimiter makes the whole output, stderr included, a single token.
		String output = new Scanner(java.getInputStream()).useDelimiter("\\A").next();
		assertTrue(output, output.contains("matched b\nmatched m\nfilesize matched\n"));
	}
}
