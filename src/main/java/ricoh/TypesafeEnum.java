package ricoh;

/**
 * A superclass for creating enumerations of constants for use in
 * Java methods.  Each constant carries a string representation.
 * 
 * To make additional constants with this model, append to a subclass:
 *  <code>public static final YourSubclass YOUR_NEW_CONSTANT = 
 * 			new YourSubclass("value_of_string_representation");</code>
 */

public class TypesafeEnum {
	/**
	 * Immutable label; toString() returns it, and subclasses compare constants by it.
	 */
	private final String name;

	/**
	 * Constructor.  Keep protected to force use of library default constants.
	 * @param name The string representation of this constant
	 */
	protected TypesafeEnum(String name) {
		this.name = name;
	}
	
	/**
	 * 
	 * @return The string representation of this object
	 */
	public String toString() {
		return name;
	}
}
