// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import org.tmatesoft.svn.core.auth.*;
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

public class SVNURL  {
    public static SVNURL create(String protocol, String userInfo, String host, int port, String path, boolean uriEncoded) throws SVNException { throw new UnsupportedOperationException(); }
    public static SVNURL fromFile(java.io.File file) throws SVNException { throw new UnsupportedOperationException(); }
    public static SVNURL parseURIDecoded(String url) throws SVNException { throw new UnsupportedOperationException(); }
    public static SVNURL parseURIEncoded(String url) throws SVNException { throw new UnsupportedOperationException(); }
    public SVNURL appendPath(String segment, boolean uriEncoded) throws SVNException { throw new UnsupportedOperationException(); }
    public SVNURL removePathTail() throws SVNException { throw new UnsupportedOperationException(); }
    public String getHost() { throw new UnsupportedOperationException(); }
    public String getPath() { throw new UnsupportedOperationException(); }
    public int getPort() { throw new UnsupportedOperationException(); }
    public String getProtocol() { throw new UnsupportedOperationException(); }
    public String getURIEncodedPath() { throw new UnsupportedOperationException(); }
    public String getUserInfo() { throw new UnsupportedOperationException(); }
    public boolean hasPort() { throw new UnsupportedOperationException(); }
    public String toDecodedString() { throw new UnsupportedOperationException(); }
}
