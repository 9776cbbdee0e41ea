package ricoh;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * This class provides methods which are useful for conversion between
 * byte arrays and Java primitive values.  The values read from the
 * array are at a position within the array, starting at offset, and of
 * a primitive type, and if numeric, interpreted according to a flag as
 * to whether the data is little-endian or not.
 *
 * This class is not based upon the java.io.DataInput, java.io.DataOutput,
 * java.nio.Buffer, or java.nio.ByteBuffer classes. 
 *
 * To read data from a byte array of a different byte order, simply call
 * setEndianType() with one of the constants from this class and perform
 * get operations on the array variable.
 *
 */
public class ByteArrayToolkit {
	/**
	 * Compared with equals() in setEndianType, so an equal string literal passed in also selects
	 * this order; any other value is ignored.
	 */
	public static final String LITTLE_ENDIAN = "little";
	public static final String BIG_ENDIAN = "big";

	private boolean isLittleEndian;
	
	private static ByteArrayToolkit instance = null;

	/**
	 * Default constructor
	 */
	private ByteArrayToolkit() {
		// The default order is the byte order of the platform the JVM runs on.
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			this.isLittleEndian = true;
		} else {
			this.isLittleEndian = false;
		}
	}

	/**
	 * Get an instance of the toolkit.  Use of the toolkit other than 
	 * with this static creation method is not permitted, as the object
	 * is a singleton object.
	 * @return ByteArrayToolkit object
	 */
	public static ByteArrayToolkit getToolkit() {
		// Lazy creation without synchronization; two threads calling this first at once may each
		// build an instance.
		if (instance == null) {
			instance = new ByteArrayToolkit();
		}
		
		return instance;
	}
	
	/**
	 * Set the endian type of this instance.  May either be
	 * ByteArrayToolkit.LITTLE_ENDIAN or ByteArrayToolkit.BIG_ENDIAN.
	 * The default value for this instance upon creation is the byte order
	 * of the platform the JVM runs on.
	 * @param type A String signifying the endian type.
	 */
	public void setEndianType(String type) {
		// A null type throws NullPointerException here; an unknown string leaves the current order
		// unchanged.
		if (type.equals(LITTLE_ENDIAN)) {
			this.isLittleEndian = true;
		} else if (type.equals(BIG_ENDIAN)) {
			this.isLittleEndian = false;
		}
		// no changes if invalid type
	}

	// get methods

	/**
	 * Returns a primitive integer value from a byte array. 
	 * @param array The array to read in from
	 * @param offset The offset at which to read from in the array
	 * @return A primitive integer which is the offsetted contents of array
	 */
	public int getInt(byte[] array, int offset) {
		// Reads array[offset] through array[offset + 3]; the caller must keep offset + 3 within
		// the array or an ArrayIndexOutOfBoundsException is thrown.
		int answer;
		if (this.isLittleEndian) {
			// Each byte is masked to 0..255 before shifting so sign extension of negative bytes
			// cannot fill the upper bits. Example little-endian bytes 01 02 03 04 at offset give
			// 0x04030201.
			answer = (array[offset + 3] & 0x000000FF);
			answer = (answer << 8) | (array[offset + 2] & 0x000000FF);
			answer = (answer << 8) | (array[offset + 1] & 0x000000FF);
			answer = (answer << 8) | (array[offset + 0] & 0x000000FF);
		} else {
			answer = (array[offset + 0] & 0x000000FF);
			answer = (answer << 8) | (array[offset + 1] & 0x000000FF);
			answer = (answer << 8) | (array[offset + 2] & 0x000000FF);
			answer = (answer << 8) | (array[offset + 3] & 0x000000FF);
		}

		return answer;
	}

	/**
	 * Returns a primitive short value from a byte array.
	 * @param array The array to read in from
	 * @param offset The offset at which to read from in the array
	 * @return A primitive short which is the offsetted contents of array
	 */
	public short getShort(byte[] array, int offset) {
		short answer;
		if (this.isLittleEndian) {
			answer = (short) (array[offset + 1] & 0x00FF);
			// The high byte shifted into bits 8..15 may set the sign bit, so values above 0x7FFF
			// come back negative after the short cast.
			answer = (short) (answer << 8 | (array[offset + 0] & 0x00FF));
		} else {
			answer = (short) (array[offset + 0] & 0x00FF);
			answer = (short) (answer << 8 | (array[offset + 1] & 0x00FF));
		}

		return answer;
	}

	/**
	 * Returns a primitive long value from a byte array. 
	 * @param array The array to read in from
	 * @param offset The offset at which to read from in the array
	 * @return A primitive long which is the offsetted contents of array
	 */
	public long getLong(byte[] array, int offset) {
		// Reads eight bytes from offset to offset + 7; the byte order flag decides which end is
		// most significant.
		long answer;
		if (this.isLittleEndian) {
			// The mask literal is an int, so each byte is widened to int and then to long; this
			// still yields 0..255 because the mask clears the sign bits before widening.
			answer = (array[offset + 7] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 6] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 5] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 4] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 3] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 2] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 1] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 0] & 0x00000000000000FF);
		} else {
			answer = (array[offset + 0] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 1] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 2] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 3] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 4] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 5] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 6] & 0x00000000000000FF);
			answer = (answer << 8) | (array[offset + 7] & 0x00000000000000FF);
		}

		return answer;
	}

	/**
	 * Returns a primitive double from a byte array.
	 * @param array The array to read in from
	 * @param offset The offset at which to read from in the array
	 * @return A primitive double which is the offsetted contents of array
	 */
	public double getDouble(byte[] array, int offset) {
		// The eight bytes are taken as IEEE 754 bits in the current byte order, so the order must
		// match the data before calling.
		return Double.longBitsToDouble(getLong(array, offset));
	}

	/**
	 * Tests the methods of this class by reading in a binary BMP file.
	 * An argument to main must be the filename of the BMP file.
	 */
	public static void main(String[] args) {
		// Without a file name there is nothing to test, so the program exits with status 1.
		if (args == null || args.length == 0 || args[0] == null) {
			System.out.println("Usage:"); // show warning
			System.out.println("> java ByteArrayToolkit bmpfile");
			System.exit(1);
		}

		char b = 'B';
		char m = 'M';
		byte bHex = 0x42, mHex = 0x4D;
		// Type 42,4D is found in the first two bytes, so convert that using
		// this class
		//
		// Now take the bytes from offset 2 using getLong and see if the
		// file size matches

		File testFile = new File(args[0]);
		// Only the first ten bytes are read: two signature bytes and eight bytes passed to getLong
		// at offset 2.
		byte[] array = new byte[10];
		long filesize = testFile.length();

		// INPUT STREAM
		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(testFile));
			// The number of bytes actually read is not checked.
			in.read(array, 0, 10);
			in.close();

		} catch (FileNotFoundException fnfe) { // stop program, error
			System.out.println("File not found.");
			System.exit(1);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.out.println("IO Error.\n" + ioe.getMessage());
			System.exit(1);
		}

		ByteArrayToolkit instance = ByteArrayToolkit.getToolkit();
		instance.setEndianType(LITTLE_ENDIAN);

		// A byte compares equal to the char only when the char's code fits the byte, so 0x42 and
		// 'B' agree.
		if (array[0] == bHex && array[0] == b) {
			System.out.println("matched b");
		}
		if (array[1] == mHex && array[1] == m) {
			System.out.println("matched m");
		}
		// getLong reads bytes 2..9, so it matches the file length only when bytes 6..9 are zero.
		if (filesize == instance.getLong(array, 2)) {
			System.out.println("filesize matched");
		} else {
			System.out.println("fs filesize = " + filesize);
			System.out.println("bmp filesize = " + instance.getLong(array, 2));
		}

		System.out.println("end program");
		System.exit(0);
	}
}
