// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.*;

public interface ISVNProxyManager  {
    String getProxyHost();
    int getProxyPort();
    String getProxyUserName();
    String getProxyPassword();
    void acknowledgeProxyContext(boolean accepted, SVNErrorMessage errorMessage);
}
