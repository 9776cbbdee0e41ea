package ricoh.ant;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * A wrapper for one or more other ant tasks which tests for the state
 * of a property in the project, and performs the appropriate action based
 * on whether the property is been set or not, or just matches the value
 * given.  An example of how to use this task is:
 * 
 * <pre><code>
 *     &lt;conditionaltask if="test_prop"&gt;
 *         &lt;echo message="This prop is set!" /&gt;
 *     &lt;/conditionaltask&gt;
 * 	   &lt;conditionaltask unless="test_prop" value="test_value"&gt;
 * 		&lt;echo message="This property is not the given value!" /&gt;
 * 		&lt;loadfile property="output" srcfile="testfile.out"/&gt;
 * 		&lt;echo message="${output}" /&gt;
 * 	   &lt;/conditionaltask&gt;
 * </code></pre>
 * 
 */
public class ConditionalTask extends Task implements TaskContainer {
	private boolean isPropSet;
	private ArrayList addedTasks;
	private String valueGiven;
	private String testProp;
	private ConditionalTaskAttribute attribSpecified;
	
	/**
	 * Perform default routine setup tasks.
	 */
	public void init() {
		// Ant calls init() before attributes are set, so the attribute state starts as UNSPECIFIED
		// here.
		attribSpecified = ConditionalTaskAttribute.UNSPECIFIED;
		addedTasks = new ArrayList();
		valueGiven = null;
	}

	/**
	 * If a property is set or matches a given value, run all the tasks inside this
	 * wrapper task.  This and setUnless() are "mutually exclusive", meaning only one
	 * or the other may be specified.  See the example above for usage.
	 * @param testprop The property to test if set.
	 * @throws BuildException If this or the unless attribute had been set previously.
	 */
	public void setIf(String testprop) throws BuildException {
		String msg = "Use if or unless as attributes for testing properties, "
			+ "not both. Check for multiple usage.";
		// Any second if or unless attribute, including a repeat of the same one, throws.
		if (!attribSpecified.toString().equals(ConditionalTaskAttribute.UNSPECIFIED.toString())) {
			throw new BuildException(msg);
		}
		
		attribSpecified = ConditionalTaskAttribute.IF_ATTRIB_USED;
		this.testProp = testprop;
		isPropSet = true;
		// The property is read when the attribute is set, so a later change before execute is not
		// seen unless value is given.
		if (getProject().getProperty(testprop) == null) {
			isPropSet = false;
		}
	}

	/**
	 * If a property is not set, run all the tasks inside this wrapper task.
	 * This and setIf() are "mutually exclusive", meaning only one or the other 
	 * may be specified.  See the example in the description for usage.
	 * @param testprop The property to test if not set.
	 * @throws BuildException If this or the if attribute had been set previously.
	 */
	public void setUnless(String testprop) throws BuildException {
		String msg = "Use if or unless as attributes for testing properties, "
			+ "not both. Check for multiple usage.";
		if (!attribSpecified.toString().equals(ConditionalTaskAttribute.UNSPECIFIED.toString())) {
			throw new BuildException(msg);
		}
		attribSpecified = ConditionalTaskAttribute.UNLESS_ATTRIB_USED;
		this.testProp = testprop;
		isPropSet = false;
		if (getProject().getProperty(testprop) == null) {
			isPropSet = true;
		}
	}

	/**
	 * If a property matches a given value.  Use only with setIf() or setUnless()
	 * Specify in the same task as the attribute to test: 
	 * <pre><code>
	 * 	   &lt;conditionaltask if="some_prop" value="some_value"&gt;
	 * </code></pre>
	 * @param arg The value that the property should be set to when using setIf(),
	 * or the value that the property should not be set to when using setUnless().
	 */
	public void setValue(String arg) {
		valueGiven = arg;
	}

	/**
	 * Add a task.
	 */
	public void addTask(Task job) {
		addedTasks.add(job);
	}

	/**
	 * Execution wrapper for all embedded tasks depending on the conditional properties
	 * or values given as the attributes.
	 */
	public void execute() throws BuildException {
		// With a value, the decision is recomputed at execution time by string equality; an unset
		// property never equals the value.
		if (valueGiven != null) {
			if (attribSpecified.equals(ConditionalTaskAttribute.IF_ATTRIB_USED)) {
				if (valueGiven.equals(getProject().getProperty(testProp))) {
					isPropSet = true;
				} else {
					isPropSet = false;
				}
			} else if (attribSpecified.equals(ConditionalTaskAttribute.UNLESS_ATTRIB_USED)) {
				if (valueGiven.equals(getProject().getProperty(testProp))) {
					isPropSet = false;
				} else {
					isPropSet = true;
				}
			}
		}

		// Tasks run in the order they were added; without if or unless, isPropSet stays false and
		// nothing runs.
		if (isPropSet) {
			Iterator i = addedTasks.iterator();
			while (i.hasNext()) {
				((Task) i.next()).perform();
			}
		}
	}
}
