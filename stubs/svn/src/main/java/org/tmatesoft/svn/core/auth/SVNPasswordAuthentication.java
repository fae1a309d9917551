// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

public class SVNPasswordAuthentication extends SVNAuthentication {
    private final String password;

    /**
     * The partial argument is dropped in this stub, unlike SVNKit, where the authentication keeps
     * it and reports it back.
     */
    public SVNPasswordAuthentication(String userName, String password, boolean mayStore, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.PASSWORD, userName, mayStore, url);
        this.password = password;
    }

    public static SVNPasswordAuthentication newInstance(String userName, char[] password, boolean mayStore, SVNURL url, boolean partial) {
        return new SVNPasswordAuthentication(userName, password == null ? null : new String(password), mayStore, url, partial);
    }

    public String getPassword() { return password; }
}
