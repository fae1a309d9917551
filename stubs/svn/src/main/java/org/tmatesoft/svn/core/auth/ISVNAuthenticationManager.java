// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.io.*;

public interface ISVNAuthenticationManager  {
    /**
     * Only this credential kind is declared here; SVNKit's interface also names the SSH, SSL and
     * user-name kinds.
     */
    public static final String PASSWORD = "svn.simple";
    void setAuthenticationProvider(ISVNAuthenticationProvider provider);
    ISVNProxyManager getProxyManager(SVNURL url) throws SVNException;
    javax.net.ssl.TrustManager getTrustManager(SVNURL url) throws SVNException;
    SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException;
    SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException;
    void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException;
    void acknowledgeTrustManager(javax.net.ssl.TrustManager manager);
    boolean isAuthenticationForced();
    int getReadTimeout(SVNRepository repository);
    int getConnectTimeout(SVNRepository repository);
}
