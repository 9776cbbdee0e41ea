/*
 * Runs the propertymerge task on two small property files and checks the merged text for each
 * comment mode, the build failures for absent files and settings, and which messages reach the Ant
 * log.
 */
package ricoh.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.tools.ant.BuildException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyMergeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File a, b, out;

	@Before
	public void files() throws Exception {
		a = tmp.newFile("a.properties");
		b = tmp.newFile("b.properties");
		out = new File(tmp.getRoot(), "out.properties");
		AntBuild.write(a, "a=1\n\nb=2\n\n# about c\nc=3\n");
		AntBuild.write(b, "# from b\nb=20\nd=4\n");
	}

	private String merge(File file1, File file2, String attributes) throws Exception {
		// Makes file1 ten seconds older than file2, so where both files set a key the value from
		// file2 wins.
		file1.setLastModified(file2.lastModified() - 10000);
		new AntBuild(tmp.getRoot(), "<target name='t'><r:propertymerge " + attributes + " file1='" + file1
				+ "' file2='" + file2 + "' output='" + out + "'/></target>").run("t");
		return AntBuild.read(out);
	}

	@Test
	public void eachModeKeepsTheCommentsItNamesAndTheNewerValue() throws Exception {
		// Without preservecomments the order is not fixed and no comment or blank line is kept, so
		// only the set of lines is compared.
		assertEquals(new HashSet(Arrays.asList("a = 1", "b = 2", "c = 3", "d = 4")),
				new HashSet(Arrays.asList(merge(b, a, "").split("\n"))));
		// file1's layout and comment are kept, b takes 20 from the newer b.properties, and d, set
		// only there, is appended without its comment.
		assertEquals("a = 1\n\nb = 20\n\n# about c\nc = 3\nd = 4\n",
				merge(a, b, "preservecomments='file1'"));
		assertEquals("a = 1\n\nb = 2\n\n# about c\nc = 3\nd = 4\n",
				merge(b, a, "preservecomments='file2'"));
		assertEquals("a = 1\n\nb = 20\n\n# from b\nd = 4\n\n# about c\nc = 3\n\n",
				merge(a, b, "preservecomments='both'"));
	}

	@Test
	public void missingOrAbsentFilesFailTheBuild() throws Exception {
		String[] tasks = { "file2='" + b + "' output='" + out + "'", "file1='" + a + "' output='" + out + "'",
				"file1='" + a + "' file2='" + b + "'", "file1='" + tmp.getRoot() + "/none' file2='" + b + "'" };
		for (int i = 0; i < tasks.length; i++) {
			try {
				new AntBuild(tmp.getRoot(), "<target name='t'><r:propertymerge " + tasks[i] + "/></target>").run("t");
				fail("accepted " + tasks[i]);
			} catch (BuildException expected) {
			}
		}
	}

	private String logOf(String before, String attributes) throws Exception {
		AntBuild build = new AntBuild(tmp.getRoot(), "<target name='t'>" + before + "<r:propertymerge " + attributes
				+ " output='" + out + "' file1='" + a + "' file2='" + b + "' preservecomments='both'/></target>");
		build.run("t");
		return build.log.toString();
	}

	@Test
	public void messagesPassTheAlertLevelAndReachAntAsInfo() throws Exception {
		String config = "[2] outputfile set: " + out;
		String info = "[2] Preserving comments from both files\n";
		String log = logOf("", "");
		assertTrue(log.contains(info));
		// The configuration message stays out by default; verbose or the ricoh.ant.debugOn
		// property brings it in at priority 2, Project.MSG_INFO, and alertlevel off leaves nothing
		// at INFO or above.
		assertTrue(!log.contains(config));
		assertEquals("", logOf("", "alertlevel='off'"));
		assertTrue(logOf("", "verbose='true'").contains(config));
		assertTrue(logOf("<property name='ricoh.ant.debugOn' value='true'/>", "").contains(config));
	}
}
