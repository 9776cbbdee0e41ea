package ricoh.util.image;

/**
 * Thrown when a file cannot be taken as a bitmap image.
 */
public class BadImageFormatException extends Exception {
	/**
	 * Constructor
	 * @param message What is wrong with the image
	 */
	public BadImageFormatException(String message) {
		// Only the message is kept, so callers put the file name in it.
		super(message);
	}
}
