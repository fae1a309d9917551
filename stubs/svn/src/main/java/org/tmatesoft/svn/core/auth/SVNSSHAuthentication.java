// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.tmatesoft.svn.core.SVNURL;

/** svn+ssh credentials: a password, or a private key file (an in-memory key goes to a 0600 temporary file). */
public class SVNSSHAuthentication extends SVNAuthentication {
    private final String password;
    private final File keyFile;
    private final String passphrase;
    private final int portNumber;

    public SVNSSHAuthentication(String userName, String password, int portNumber, boolean mayStore, SVNURL url, boolean partial) {
        super("svn.ssh", userName, mayStore, url);
        this.password = password;
        this.keyFile = null;
        this.passphrase = null;
        this.portNumber = portNumber;
    }

    public SVNSSHAuthentication(String userName, java.io.File keyFile, String passphrase, int portNumber, boolean mayStore, SVNURL url, boolean partial) {
        super("svn.ssh", userName, mayStore, url);
        this.password = null;
        this.keyFile = keyFile;
        this.passphrase = passphrase;
        this.portNumber = portNumber;
    }

    /** Agent credentials: the tools reach the agent through SSH_AUTH_SOCK, which the child process keeps. */
    public SVNSSHAuthentication(String userName, com.trilead.ssh2.auth.AgentProxy agent, int portNumber, SVNURL url, boolean partial) {
        // The agent is not kept here. The result is a password authentication whose password is
        // null, so no agent can be read back from it, unlike SVNKit, which stores the agent proxy.
        this(userName, (String) null, portNumber, false, url, partial);
    }

    public static SVNSSHAuthentication newInstance(String userName, com.trilead.ssh2.auth.AgentProxy agent, int portNumber, SVNURL url, boolean partial) {
        return new SVNSSHAuthentication(userName, agent, portNumber, url, partial);
    }

    public static SVNSSHAuthentication newInstance(String userName, char[] password, int portNumber, boolean mayStore, SVNURL url, boolean partial) {
        return new SVNSSHAuthentication(userName, password == null ? null : new String(password), portNumber, mayStore, url, partial);
    }

    public static SVNSSHAuthentication newInstance(String userName, char[] privateKey, char[] passphrase, int portNumber, boolean mayStore, SVNURL url, boolean partial) {
        File keyFile = privateKey == null ? null : privateFile(new String(privateKey).getBytes(StandardCharsets.UTF_8), ".key");
        return new SVNSSHAuthentication(userName, keyFile, passphrase == null ? null : new String(passphrase), portNumber, mayStore, url, partial);
    }

    public String getPassphrase() { return passphrase; }
    public String getPassword() { return password; }
    public int getPortNumber() { return portNumber; }
    public java.io.File getPrivateKeyFile() { return keyFile; }
}
