/*
 * Starts a private smbd on a loopback port once for the class, then drives the sambatask through
 * Ant to copy a seeded block of bytes up to the share, down from it and within it, checking
 * results through the share's own directory on disk. Uploads and downloads also check that the
 * local file was closed, and invalid combinations must fail the build.
 */
package ricoh.ant.samba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.apache.tools.ant.BuildException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ricoh.ant.AntBuild;

/** Runs the task against Debian's smbd, started on a free loopback port with a throwaway smb.conf. */
public class SambaTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File root, share;
	private static Process smbd;
	private static int port;
	private static String user = System.getProperty("user.name");
	private static String smb;
	private static byte[] data = new byte[10000];

	@BeforeClass
	public static void startSmbd() throws Exception {
		root = Files.createTempDirectory("smbd").toFile();
		share = new File(root, "share");
		String[] dirs = { "share", "private", "lock", "state", "cache", "pid", "ncalrpc" };
		for (int i = 0; i < dirs.length; i++) {
			new File(root, dirs[i]).mkdir();
		}
		// Binding port 0 lets the system pick a free port, which is then released for smbd to
		// take.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// NT1 lets SMB1 clients connect; smbd listens only on loopback without NetBIOS and keeps
		// its state, locks, logs and password database under the root, each R/ being replaced with
		// the root path when the file is written.
		String conf = "[global]\nserver min protocol = NT1\nsmb ports = " + port + "\ninterfaces = lo\n"
				+ "bind interfaces only = yes\ndisable netbios = yes\nprivate dir = R/private\n"
				+ "lock directory = R/lock\nstate directory = R/state\ncache directory = R/cache\n"
				+ "pid directory = R/pid\nncalrpc dir = R/ncalrpc\nlog file = R/log\n"
				+ "[share]\npath = R/share\nread only = no\n";
		File confFile = new File(root, "smb.conf");
		AntBuild.write(confFile, conf.replace("R/", root + "/"));

		File out = new File(root, "out");
		// -s makes smbpasswd read the new password twice from standard input; -a adds the current
		// user, whose name is also used in the URL.
		Process passwd = new ProcessBuilder("/usr/bin/smbpasswd", "-c", confFile.getPath(), "-a", "-s", user)
				.redirectErrorStream(true).redirectOutput(out).start();
		OutputStream in = passwd.getOutputStream();
		in.write("secret\nsecret\n".getBytes());
		in.close();
		passwd.waitFor();
		// smbd stays in the foreground so destroy() in stopSmbd ends it; its output is appended to
		// the log file smbpasswd wrote.
		smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", confFile.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
		// Polls every 100 ms until smbd accepts a connection, giving up after about 20 seconds by
		// rethrowing the last failure.
		for (int tries = 0;; tries++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException notYet) {
				if (tries == 200) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
		smb = "smb://" + user + ":secret@127.0.0.1:" + port + "/share/";
		new Random(7).nextBytes(data);
	}

	@AfterClass
	public static void stopSmbd() throws Exception {
		smbd.destroy();
		smbd.waitFor();
	}

	private File local(String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// Parent folders are made so names like set/a.bin work; calling it again with the same
		// name rewrites the same bytes.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private File remote(String name) throws Exception {
		// Only parent folders are made; a name ending in / gives the folder itself, which callers
		// then mkdir.
		File file = new File(share, name);
		file.getParentFile().mkdirs();
		return file;
	}

	private void copy(String attributes) throws Exception {
		new AntBuild(tmp.getRoot(), "<target name='t'><r:sambatask " + attributes + "</target>").run("t");
	}

	private static void assertHolds(File file) throws Exception {
		assertArrayEquals(file.getPath(), data, Files.readAllBytes(file.toPath()));
	}

	/** Fails while this JVM still holds the local file open. */
	private static void assertClosed(File file) throws Exception {
		// On Linux each entry in /proc/self/fd links to what that descriptor holds; an entry whose
		// link can't be read, such as one closed since the listing, is skipped.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; i < fds.length; i++) {
			try {
				assertFalse(file.getPath(), Files.readSymbolicLink(fds[i].toPath()).equals(file.toPath()));
			} catch (java.io.IOException gone) {
			}
		}
	}

	@Test
	public void uploadsLandUnderTheRemoteDirOrFile() throws Exception {
		remote("up1/").mkdir();
		// todir has no trailing slash, so the check below shows the file goes inside up1 rather
		// than beside it as up1one.bin.
		copy("file='" + local("one.bin") + "' todir='" + smb + "up1'/>");
		assertHolds(remote("up1/one.bin"));
		assertClosed(new File(tmp.getRoot(), "one.bin"));
		assertFalse(remote("up1one.bin").exists());

		remote("up2/").mkdir();
		copy("localfile='" + local("one.bin") + "' remotetofile='" + smb + "up2/renamed.bin'/>");
		assertHolds(remote("up2/renamed.bin"));

		local("set/a.bin");
		local("set/b.bin");
		remote("up3/").mkdir();
		copy("remotetodir='" + smb + "up3'><fileset dir='" + tmp.getRoot() + "/set'/></r:sambatask>");
		assertHolds(remote("up3/a.bin"));
		assertHolds(remote("up3/b.bin"));
	}

	@Test
	public void downloadsLandInTheLocalDirOrFile() throws Exception {
		Files.write(remote("down/one.bin").toPath(), data);
		File dir = tmp.newFolder("dl");
		copy("file='" + smb + "down/one.bin' todir='" + dir + "'/>");
		assertHolds(new File(dir, "one.bin"));
		assertClosed(new File(dir, "one.bin"));

		copy("remotefile='" + smb + "down/one.bin' localtofile='" + dir + "/copy.bin'/>");
		assertHolds(new File(dir, "copy.bin"));
	}

	@Test
	public void remoteToRemoteCopiesOnTheShare() throws Exception {
		Files.write(remote("r2r/one.bin").toPath(), data);
		remote("r2r/to/").mkdir();
		copy("remotefile='" + smb + "r2r/one.bin' remotetodir='" + smb + "r2r/to'/>");
		assertHolds(remote("r2r/to/one.bin"));
	}

	@Test
	public void hostAttributesBuildTheUrl() throws Exception {
		remote("host/").mkdir();
		// Without a URL, the path begins with the share name and the host, port and login come
		// from the dest attributes; the src ones do the same for a download below.
		copy("localfile='" + local("one.bin") + "' remotetodir='share/host' desthost='127.0.0.1' destport='"
				+ port + "' destusername='" + user + "' destpassword='secret'/>");
		assertHolds(remote("host/one.bin"));

		copy("remotefile='share/host/one.bin' localtofile='" + tmp.getRoot() + "/back.bin' srchost='127.0.0.1'"
				+ " srcport='" + port + "' srcusername='" + user + "' srcpassword='secret'/>");
		assertHolds(new File(tmp.getRoot(), "back.bin"));
	}

	@Test
	public void localToLocalWildcardsAndTwoSourcesFailTheBuild() throws Exception {
		String one = local("one.bin").getPath();
		// Copying local to local, a wildcard in file, and file together with localfile must each
		// fail.
		String[] cases = { "localfile='" + one + "' localtofile='" + one + ".copy'/>",
				"file='" + tmp.getRoot() + "/*.bin' todir='" + smb + "'/>",
				"file='" + one + "' localfile='" + one + "' todir='" + smb + "'/>" };
		for (int i = 0; i < cases.length; i++) {
			try {
				copy(cases[i]);
				fail("accepted " + cases[i]);
			} catch (BuildException expected) {
			}
		}
	}
}
