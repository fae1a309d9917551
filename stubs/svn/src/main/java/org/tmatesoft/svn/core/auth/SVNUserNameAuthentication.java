// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

/** A user name only: the author of commits to file: repositories. */
public class SVNUserNameAuthentication extends SVNAuthentication {
    public SVNUserNameAuthentication(String userName, boolean mayStore, SVNURL url, boolean partial) {
        super("svn.username", userName, mayStore, url);
    }

    public static SVNUserNameAuthentication newInstance(String userName, boolean mayStore, SVNURL url, boolean partial) {
        return new SVNUserNameAuthentication(userName, mayStore, url, partial);
    }
}
