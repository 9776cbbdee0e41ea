/*
 * Runs the conditionaltask through Ant with nested echo tasks and reads from the log which of them
 * ran, and checks that giving both if and unless fails the build.
 */
package ricoh.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConditionalTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String when(String condition, String name) {
		return "<r:conditionaltask " + condition + "><echo message='ran " + name + "'/></r:conditionaltask>";
	}

	@Test
	public void nestedTasksRunExactlyWhenTheConditionHolds() throws Exception {
		// Only set is defined, as x: if runs the body when its property is set and unless when it
		// is not, and with a value attribute if also needs the property to equal it, while unless
		// runs when it differs.
		AntBuild build = new AntBuild(tmp.getRoot(), "<property name='set' value='x'/><target name='t'>"
				+ when("if='set'", "if-set") + when("if='unset'", "if-unset")
				+ when("unless='set'", "unless-set") + when("unless='unset'", "unless-unset")
				+ when("if='set' value='x'", "if-equal") + when("if='set' value='y'", "if-other")
				+ when("unless='set' value='x'", "unless-equal") + when("unless='set' value='y'", "unless-other")
				+ "</target>");
		build.run("t");
		// [1] is Project.MSG_WARN, the priority the echo lines are logged at.
		assertEquals("[1] ran if-set\n[1] ran unless-unset\n[1] ran if-equal\n[1] ran unless-other\n",
				build.log.toString());
	}

	@Test
	public void ifTogetherWithUnlessFailsTheBuild() throws Exception {
		AntBuild build = new AntBuild(tmp.getRoot(),
				"<target name='t'>" + when("if='a' unless='b'", "both") + "</target>");
		try {
			build.run("t");
			fail("if and unless were both accepted");
		} catch (BuildException expected) {
			assertEquals(true, expected.getMessage().contains("not both"));
		}
	}
}
