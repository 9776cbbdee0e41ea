package ricoh.ant;

import ricoh.TypesafeEnum;

/**
 * An enumeration representing the possible states for
 * an if/unless attribute usage for the <code>ConditionalTask</code> 
 * ant task.
 * 
 * @see ConditionalTask
 * 
 */
public class ConditionalTaskAttribute extends TypesafeEnum {
	/**
	 * Private so the three constants below are the only instances, making equals() identity
	 * comparison valid.
	 */
	private ConditionalTaskAttribute(String name) {
		super(name);    
	}

	public static final ConditionalTaskAttribute UNSPECIFIED = new ConditionalTaskAttribute(
		"unspecified");
	public static final ConditionalTaskAttribute IF_ATTRIB_USED = new ConditionalTaskAttribute(
		"ifAttribUsed");
	public static final ConditionalTaskAttribute UNLESS_ATTRIB_USED = new ConditionalTaskAttribute(
		"unlessAttribUsed");


}
