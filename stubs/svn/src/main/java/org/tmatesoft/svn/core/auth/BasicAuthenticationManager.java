// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.internal.io.dav.*;
import org.tmatesoft.svn.core.internal.io.fs.*;
import org.tmatesoft.svn.core.internal.io.svn.*;
import org.tmatesoft.svn.core.internal.util.*;
import org.tmatesoft.svn.core.internal.wc.*;
import org.tmatesoft.svn.core.internal.wc.admin.*;
import org.tmatesoft.svn.core.internal.wc.patch.*;
import org.tmatesoft.svn.core.internal.wc16.*;
import org.tmatesoft.svn.core.internal.wc2.ng.*;
import org.tmatesoft.svn.core.internal.wc2.patch.*;
import org.tmatesoft.svn.core.io.*;
import org.tmatesoft.svn.core.io.diff.*;
import org.tmatesoft.svn.core.wc.*;
import org.tmatesoft.svn.util.*;

public class BasicAuthenticationManager implements ISVNAuthenticationManager {
    public BasicAuthenticationManager(String userName, String password) {}
    public BasicAuthenticationManager(SVNAuthentication[] authentications) {}
    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) { throw new UnsupportedOperationException(); }
    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException { throw new UnsupportedOperationException(); }
    public javax.net.ssl.TrustManager getTrustManager(SVNURL url) throws SVNException { throw new UnsupportedOperationException(); }
    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException { throw new UnsupportedOperationException(); }
    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException { throw new UnsupportedOperationException(); }
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException { throw new UnsupportedOperationException(); }
    public void acknowledgeTrustManager(javax.net.ssl.TrustManager manager) { throw new UnsupportedOperationException(); }
    public boolean isAuthenticationForced() { throw new UnsupportedOperationException(); }
    public int getReadTimeout(SVNRepository repository) { throw new UnsupportedOperationException(); }
    public int getConnectTimeout(SVNRepository repository) { throw new UnsupportedOperationException(); }
}
