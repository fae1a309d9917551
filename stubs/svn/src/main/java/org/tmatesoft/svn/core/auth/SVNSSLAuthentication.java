// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

/** A client certificate file and its password (in-memory certificates go to a 0600 temporary file). */
public class SVNSSLAuthentication extends SVNAuthentication {
    private final java.io.File certFile;
    private final String password;

    public SVNSSLAuthentication(java.io.File certFile, String password, boolean mayStore, SVNURL url, boolean partial) {
        super("svn.ssl.client-passphrase", null, mayStore, url);
        this.certFile = certFile;
        this.password = password;
    }

    public static SVNSSLAuthentication newInstance(byte[] certificate, char[] passphrase, boolean mayStore, SVNURL url, boolean partial) {
        return new SVNSSLAuthentication(certificate == null ? null : privateFile(certificate, ".p12"), passphrase == null ? null : new String(passphrase), mayStore, url, partial);
    }

    public String getAlias() { return null; }
    public java.io.File getCertificateFile() { return certFile; }
    public String getPassword() { return password; }
    public String getSSLKind() { return "SSL"; }
}
