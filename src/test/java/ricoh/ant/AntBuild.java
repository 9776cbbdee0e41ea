package ricoh.ant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Writes a build file holding the given targets into a folder and runs its
 * targets as Ant does, the tasks loaded from the antlib as r:name.
 */
public class AntBuild implements BuildListener {
	public final Project project = new Project();
	/** Each message logged at Project.MSG_INFO or above, as "[priority] message" lines. */
	public final StringBuilder log = new StringBuilder();

	public AntBuild(File dir, String targets) throws IOException {
		File buildFile = new File(dir, "build.xml");
		// Ant loads the antlib for package ricoh.ant, so its tasks are used as r:name.
		write(buildFile, "<project basedir='.' xmlns:r='antlib:ricoh.ant'>" + targets + "</project>");
		// The listener is added before init and parsing, so messages logged during parsing reach
		// log too.
		project.addBuildListener(this);
		project.init();
		// Parsing runs top-level tasks such as property straight away. Targets run only through
		// run().
		ProjectHelper.configureProject(project, buildFile);
	}

	/**
	 * A failing task surfaces here as a BuildException.
	 */
	public void run(String target) {
		project.executeTarget(target);
	}

	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public void messageLogged(BuildEvent event) {
		// Lower numbers are more urgent: MSG_ERR 0, MSG_WARN 1, MSG_INFO 2. Verbose and debug
		// messages are dropped.
		if (event.getPriority() <= Project.MSG_INFO) {
			log.append("[" + event.getPriority() + "] " + event.getMessage() + "\n");
		}
	}

	public void buildStarted(BuildEvent event) {}
	public void buildFinished(BuildEvent event) {}
	public void targetStarted(BuildEvent event) {}
	public void targetFinished(BuildEvent event) {}
	public void taskStarted(BuildEvent event) {}
	public void taskFinished(BuildEvent event) {}
}
