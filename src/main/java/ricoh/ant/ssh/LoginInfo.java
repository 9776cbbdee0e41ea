package ricoh.ant.ssh;

import com.jcraft.jsch.UserInfo;

/**
 * The login details that FetchSSHPublicKey hands to a JSch session: the
 * password, and the answers to JSch's yes/no questions.
 */
public class LoginInfo implements UserInfo
{
    private String password;

    /**
     * Sets the password given when JSch asks for one.
     *
     * @param password Password
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Always agrees, so JSch goes on to call getPassword(); if setPassword() was never called,
     * that returns null.
     */
    public boolean promptPassword(String message)
    {
        return true;
    }

    /** No key files are used, so there is no passphrase. */
    public String getPassphrase()
    {
        return null;
    }

    /**
     * Returning false tells JSch that no passphrase will be given.
     */
    public boolean promptPassphrase(String message)
    {
        return false;
    }

    /**
     * FetchSSHPublicKey checks trust itself before it connects, so an unknown
     * host key is accepted; every other question, such as replacing a key that
     * has changed, is answered no.
     *
     * @param message The question JSch asks
     */
    public boolean promptYesNo(String message)
    {
        return message.startsWith("The authenticity of host");
    }

    /**
     * Goes to standard output, not to the Ant log.
     */
    public void showMessage(String message)
    {
        System.out.println(message);
    }
}
