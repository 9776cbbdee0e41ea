/*
 * Starts an Apache MINA SSHD server on loopback before each test and runs the fetchsshpublickey
 * task against it, checking what lands in a known-hosts file. The tests cover adding a trusted key
 * only once, refusing a changed key or an unknown host without trust, and taking the path and
 * login from user.home or from the knownhosts value.
 */
package ricoh.ant.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ricoh.ant.AntBuild;

/** Runs the task against an in-process SSH server on loopback that takes tester/pw123. */
public class FetchSSHPublicKeyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SshServer server;
	private int port;
	private String keyLine;

	@Before
	public void startServer() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// port is 0 on the first start, so the server picks a free one; a restart within a test
		// reuses the port found before.
		server.setPort(port);
		// A provider with no key file generates a fresh host key for each server, which is how the
		// restart presents a changed key.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String user, String password, ServerSession session) {
				return "tester".equals(user) && "pw123".equals(password);
			}
		});
		server.start();
		port = server.getPort();
		// The line expected in known_hosts: the host address, then the first host key in OpenSSH
		// public-key form.
		keyLine = "127.0.0.1 " + PublicKeyEntry.toString(
				server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n";
	}

	@After
	public void stopServer() throws Exception {
		server.stop(true);
	}

	private void fetch(String attributes) throws Exception {
		new AntBuild(tmp.getRoot(), "<target name='t'><r:fetchsshpublickey host='127.0.0.1' port='" + port
				+ "' " + attributes + "/></target>").run("t");
	}

	private void fetchFails(String attributes, String message) throws Exception {
		try {
			fetch(attributes);
			fail("accepted " + attributes);
		} catch (BuildException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains(message));
		}
	}

	@Test
	public void aTrustedHostKeyIsAddedOnce() throws Exception {
		File knownHosts = new File(tmp.getRoot(), "kh");
		String login = "username='tester' password='pw123' knownhosts='" + knownHosts + "'";
		fetch(login + " trust='true'");
		String added = AntBuild.read(knownHosts);
		assertTrue(added, added.contains(keyLine));

		fetch(login + " trust='true'");
		// A second trusted fetch leaves the file unchanged, so the key is not added twice.
		assertEquals(added, AntBuild.read(knownHosts));

		server.stop(true);
		startServer();
		fetchFails(login, "The SSH key has changed");
		assertEquals(added, AntBuild.read(knownHosts));
	}

	@Test
	public void anUnknownHostNeedsTrust() throws Exception {
		fetchFails("username='tester' password='pw123' knownhosts='" + tmp.getRoot() + "/kh'", "Trust needs");
	}

	@Test
	public void credentialsAndHomeCanStandInThePath() throws Exception {
		String home = System.getProperty("user.home");
		// With no knownhosts attribute the task uses .ssh/known_hosts under user.home, so home
		// points at the temporary folder until the finally block restores it.
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			tmp.newFolder(".ssh");
			fetch("username='tester' password='pw123' trust='true'");
			assertTrue(AntBuild.read(new File(tmp.getRoot(), ".ssh/known_hosts")).contains(keyLine));

			// The username and password can lead the path as user:password@, and ~ means
			// user.home.
			fetch("knownhosts='tester:pw123@~/kh' trust='true'");
			assertTrue(AntBuild.read(new File(tmp.getRoot(), "kh")).contains(keyLine));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
