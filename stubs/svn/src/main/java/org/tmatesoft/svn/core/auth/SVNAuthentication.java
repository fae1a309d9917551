// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.tmatesoft.svn.core.SVNURL;

/** Credentials of one kind (svn.simple, svn.ssh, svn.username, svn.ssl.client-passphrase) for the URL they were made for. */
public class SVNAuthentication  {
    private final String kind;
    private final String userName;
    private final boolean mayStore;
    private final SVNURL url;

    public SVNAuthentication() { this(null, null, false, null); }

    protected SVNAuthentication(String kind, String userName, boolean mayStore, SVNURL url) {
        this.kind = kind;
        this.userName = userName;
        this.mayStore = mayStore;
        this.url = url;
    }

    public String getKind() { return kind; }
    public SVNURL getURL() { return url; }
    public String getUserName() { return userName; }

    /** A 0600 temporary file holding in-memory key or certificate data, for the tools to read. */
    static File privateFile(byte[] data, String suffix) {
        try {
            File file = File.createTempFile("svn-credential", suffix);
            file.deleteOnExit();
            try {
                Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                file.setReadable(false, false);
                file.setReadable(true, true);
            }
            Files.write(file.toPath(), data);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write credential file: " + e.getMessage(), e);
        }
    }
}
