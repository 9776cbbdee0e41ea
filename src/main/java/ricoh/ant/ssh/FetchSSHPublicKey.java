package ricoh.ant.ssh;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import org.apache.tools.ant.BuildException;

import ricoh.ant.LoggingTask;

public class FetchSSHPublicKey extends LoggingTask 
{
    private String username;
    private LoginInfo ui;
    private String host;
    private int port;
    private boolean trustGranted;
    private String knownHostsPath;
    private boolean debugOn;
    /** Default SSH Port of 22 */
    public static final int DEFAULT_SSH_PORT = 22;
    /** Default location for ssh known_hosts file on Windows */
    public static final String KNOWN_HOSTS_DEFAULT_WINDOWS = "c:\\ssh\\known_hosts";
    /** Default location for linux ssh known_hosts file */
    public static final String KNOWN_HOSTS_DEFAULT_UNIX = "~/.ssh/known_hosts";
    /** Name of the ant project property that turns on debug output (stack traces) */
    private static final String DEBUG_ON_PROPNAME = "ricoh.ant.debugOn";

    /** 
     * Initializes all arguments to their default settings, as most arguments
     * are optional.
     */
    public void initialize()
    {
        //-- Initialize the default port
        port = DEFAULT_SSH_PORT;        

        //-- Assumed that calls from within ant build scripts will be
        //   within a unix shell or windows shell and not a graphical
        //   environment.
        if (System.getProperty("os.name").contains("windows") || System.getProperty("os.name").contains("Windows"))
        {
            // Windows is chosen when the os.name property contains "windows" in either
            // capitalization; every other system gets the home-relative unix path.
            knownHostsPath = KNOWN_HOSTS_DEFAULT_WINDOWS;
        }
        else
        {
            knownHostsPath = KNOWN_HOSTS_DEFAULT_UNIX;
        }
        
        // Used when neither setUsername nor a credentials prefix in the known_hosts path supplies
        // a name.
        username = "anonymous";
        
        //-- Initialize LoginInfo object and set to use anonymous and no password
        //   to allow for SSH authentication.
        ui = new LoginInfo();
        // The password starts empty so the LoginInfo never holds an unset value before a setter
        // runs.
        ui.setPassword("");
    
        //-- Start with a possible local login rather than an expected
        //   remote machine login, as this action defaults to using the local
        //   loopback aka "localhost"
        host = "localhost";

        //-- This defaults to false to prevent ignorance in using this tool to
        //   log into and establish a trust to a spoofed or compromised host.
        trustGranted = false;

        //-- Read the project property ricoh.ant.debugOn to determine
        //   if debug output should be shown.
        if ("true".equals(getProject().getProperty(DEBUG_ON_PROPNAME)))
            debugOn = true;
        else
            debugOn = false;

    }

    /**
     * This sets the username to be used in SSH login attempts.
     * The default is "anonymous".
     *
     * @param username Username
     */    
    public void setUsername(String username)
    {
        this.username = username;
    }
 
    /**
     * This sets the password to be used in SSH login attempts.
     * If left unset, password will be "".
     *
     * @param password Password    
     */   
    public void setPassword(String password)
    {
        // This writes into the LoginInfo that initialize creates, so it depends on initialize
        // having run first.
        ui.setPassword(password);
    }

    /**
     * This sets the remote hosts address for this tool to login to 
     * and correspondingly fetch the servers public key for this 
     * tool's use.  
     * 
     * <p>
     * The default is "localhost".
     *
     * @param host Host IP Address    
     */   
    public void setHost(String host)
    {
        this.host = host;
    }

    /**
     * This sets the fully qualified path to be used for ssh known_hosts file to
     * use by your java program. Since the default on Windows machines is
     * "c:\ssh\known_hosts", unless <b>c:\ssh\</b> is your ssh habitat, you'll
     * need to set this to provide the full path where the operating user's
     * known_hosts file resides on the Windows Local System.
     *
     * @param filepath java.lang.String holding the info for the full path to the known hosts file.
     */   
    public void setKnownHosts(String filepath)
    {
        knownHostsPath = filepath;
    }

    /** 
     * This is used to set the port for SSH authentication and can be given
     * in <code>String</code> format and converted within the Task for 
     * human readable XML Ant scripts.
     *
     * @param port Port as String
     */
    public void setPort(String port) throws BuildException
    {
        // A null, empty or blank string selects port 22 rather than failing.
        if (port != null && !port.trim().equals(""))
        {
            try
            {
                // Text such as "2222" becomes 2222; text that is not a number, such as "22a",
                // fails the build.
                int intPort = Integer.parseInt(port);
                setPort(intPort);
            }
            catch (NumberFormatException nfe)
            {
                // The stack trace is printed only when the project property enables debug output;
                // the thrown message carries just the rejected text.
                if (debugOn) { nfe.printStackTrace(); }
                throw new BuildException("Bad format for entered SSH port: " + port);
            }
        }
        else
        {
            setPort(DEFAULT_SSH_PORT);
        }
    }
    
    /** 
     * This is an internal port setter, set as private to ensure appropriate
     * error checking of external port settings through the use of
     * <code>setPort(String port)</code>
     * <p>
     * If the port is below 1, then the port is set to the default SSH
     * port.
     *
     * @param port  The int value for the port to be used.
     */
    private void setPort(int port)
    {
        // Zero and negative values fall back to port 22, so an invalid number never reaches the
        // session.
        if (port > 0)
            this.port = port;
        else
            this.port = DEFAULT_SSH_PORT;
    }

    /**
     * This sets the boolean granting if the user trusts the node being connected
     * to.  If the public key of the host is not in the known_hosts file, this
     * lets the developer accept it and keep going without having to explicitly
     * add the public key by hand.
     *
     * @param isUnknownTrusted true if unknown hosts are to be trusted.
     */
    public void setTrust(boolean isUnknownTrusted)
    {
        //-- If isUnknownTrusted boolean is true, then well continue with this task without
        //   getting an error regarding host key trust.  
        trustGranted = isUnknownTrusted;
    }

    /**
     * Reads the known_hosts file, checks whether the host already has an entry, connects, and
     * appends the server key when the host was unknown; every failure becomes a BuildException.
     */
    public void execute() throws BuildException
    {
        //Check for user authentication through the knownhosts parameter
        if (knownHostsPath.contains("@"))
        {
            String authHeader = knownHostsPath.substring(0, knownHostsPath.indexOf("@"));
            if(authHeader.contains(":"))
            {
                username = authHeader.substring(0, authHeader.indexOf(":"));
                ui.setPassword(authHeader.substring(
                        authHeader.indexOf(":") + 1, 
                        authHeader.length()));
            }
            else
            {
                // With no ":" before the "@", the whole prefix is taken as the username and the
                // password stays as it was set before.
                username = knownHostsPath.substring(0, knownHostsPath.indexOf("@"));
            }
            knownHostsPath = knownHostsPath.substring(knownHostsPath.indexOf("@") + 1);
        }

        //-- java.io.File does not expand a leading "~" to the home directory.
        if (knownHostsPath.startsWith("~"))
            knownHostsPath = System.getProperty("user.home") + knownHostsPath.substring(1);

        //-- Create File handle for the known_hosts file.
        File knownHosts = new File(knownHostsPath);
        
        //-- Get an instance of the JSch class to start conversing with the SSH server
        JSch jsch = new JSch();

        // Existence is recorded before the file may be created, because later logging depends on
        // whether the file was there at the start.
        boolean isExist = knownHosts.exists();

        try
        {
            // Create file if it doesn't exist, otherwise get the existing one .
            if (isExist)
            {
                log("Found known_hosts file: " + knownHosts.getPath(), Level.FINE.intValue());
                //-- Set the known_hosts list for later use when SSH handshake happens in this tool.
                jsch.setKnownHosts(knownHostsPath);
            }            
            else
            {
                log("New known_hosts file created at: " + knownHosts.getPath(), Level.FINE.intValue());
                // An empty file is created so that setKnownHosts below always has a real file to
                // read and the append further down has a target.
                knownHosts.createNewFile();
                //-- Set the known_hosts list for later use, despite this tool not having made any entries yet.
                jsch.setKnownHosts(knownHostsPath);
            }

        }
        catch (IOException ioe) 
        {
            String msg = "There was an error in reading or writing to the file. " + 
                "Check the provided path to the known_hosts file and try again";

            // The stack trace is shown only in debug mode; the build message stays the same either
            // way.
            if (debugOn) { ioe.printStackTrace(); }

            throw new BuildException(msg);
        }

        //-- Catching any random exceptions that might get thrown by the Jcraft SSh libraries for diagnostic
        //   purposes.
        catch (JSchException jse)
        {
            if (debugOn) {jse.printStackTrace();}
            throw new BuildException("SSH or Network Error: " + jse.getMessage());
        }

        //Get the key repository instance and local keys
        HostKeyRepository repository =  jsch.getHostKeyRepository();
        // This may be null when the file holds no entries, which the branch below covers.
        HostKey[] keyArray = repository.getHostKey();
        String tempHost = null;
        String tempType = null;
        boolean matchFound = false;

        if (isExist) {
            log("Checking keys...", Level.FINEST.intValue());
        }
        String tempFingerprint = null;

        if (keyArray != null)
        {
            log("Keys found in " + repository.getKnownHostsRepositoryID(), Level.INFO.intValue());

            // The loop stops at the first entry whose host equals the configured host, so
            // tempFingerprint is left holding that entry's fingerprint; without a match it holds
            // the last entry's fingerprint instead.
            for (int i = 0; (i < keyArray.length) && !matchFound; i++)
            {
                HostKey matchKey = keyArray[i];
                tempHost = matchKey.getHost();
                tempType = matchKey.getType();
                tempFingerprint = matchKey.getFingerPrint(jsch);
                System.out.println(tempHost + " " + tempType + " " + tempFingerprint);
                //-- If name matches, then put out debug logging message and match check is true.
                if (tempHost.equals(host))
                {
                    log("Matching key found.", Level.FINER.intValue());
                    matchFound = true;
                }
            }
        }
        else
        {
            log("No keys found.", Level.FINE.intValue());
        }

        //-- Acts as a warning to Developer trying to use this tool as a login utility, inadvertently
        //   trusting a spoofed computer: an unknown host is only accepted when trust was
        //   explicitly granted.
        if (!matchFound && !trustGranted)
        {
            throw new BuildException("Trust needs to be explicitly given to trust this unknown host:\nHost: " 
                    + host);
        }

        //-- Log into remote host.
        Session session = null;
        try
        {
            //-- Log informational note about host and port the SSH traffic goes to.
            log("Connecting to: " + host + ":" + port, Level.INFO.intValue());
            log("As user:   " + username, Level.INFO.intValue());
            
            // The session uses the username, host and port in effect at this moment, including any
            // values taken from the path prefix.
            session = jsch.getSession(username, host, port);
            session.setUserInfo(ui);
            // Connecting performs the SSH handshake, so the server's host key is available only
            // after this call.
            session.connect();
            
            // Check key ensuring it has not been changed
            if (matchFound && tempFingerprint != null && 
                !session.getHostKey().getFingerPrint(jsch).equals(tempFingerprint))
            {
                // The changed-key message shows the server's new fingerprint so it can be compared
                // with the one stored locally.
                throw new BuildException(
                    "The key retrieved from the server has changed. Contact the system admin to\n" + 
                    "verify the new key's validity. Remove the key from the known_hosts file to\n" +
                    "login again with this tool\n" +
                    "New key fingerprint: " + 
                    session.getHostKey().getFingerPrint(jsch));
            }

            // Only a host with no matching entry is appended, so reconnecting to a known host
            // never writes a duplicate line to the file.
            if (matchFound == false)
            {
                // Save the new key to the file
                PrintWriter out = new PrintWriter(new FileWriter(knownHostsPath, true));
                // Each line is written as host, key type and key separated by single spaces, the
                // same layout the entries read back through the repository use.
                out.println(host + 
                    " " + session.getHostKey().getType() + 
                    " " + session.getHostKey().getKey());
                out.close();
                log( "Acquired key from " + host + " with fingerprint:\n" + 
                    session.getHostKey().getFingerPrint(jsch), Level.INFO );              
            }
        }

        //-- Catching any random exceptions that might get thrown by the JCraft SSh libraries for diagnostic
        //   purposes.
        catch (JSchException jse)
        {
            if (debugOn) { jse.printStackTrace(); }
            // The library's own host key check is recognized by its message text; the fingerprint
            // reported here is the one from the known_hosts file, not the server's.
            if (jse.getMessage().contains("HostKey") && jse.getMessage().contains("changed")) 
            {
                throw new BuildException("The SSH key has changed and the connection was aborted.\n" +
                        "Check the following key fingerprint with the system admin\n" +
                        "for validity. A match may indicate your connection is being spoofed.\n" + 
                        "Fingerprint: " + tempFingerprint);
            }
            throw new BuildException("SSH or Network Error: " + jse.getMessage());
        }
        catch (IOException ioe) 
        {
            String msg = "There was an error in reading or writing to the local file.\n" + 
                "Check the provided path to the known_hosts file and try again";
            if (debugOn) { ioe.printStackTrace(); }
            throw new BuildException(msg);
        }
        finally
        {
            if (session != null) { session.disconnect(); }
        }
    }
}
