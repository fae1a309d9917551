// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.auth.*;
import org.tmatesoft.svn.core.internal.io.dav.*;
import org.tmatesoft.svn.core.internal.io.fs.*;
import org.tmatesoft.svn.core.internal.io.svn.*;
import org.tmatesoft.svn.core.internal.util.*;
import org.tmatesoft.svn.core.internal.wc.admin.*;
import org.tmatesoft.svn.core.internal.wc.patch.*;
import org.tmatesoft.svn.core.internal.wc16.*;
import org.tmatesoft.svn.core.internal.wc2.ng.*;
import org.tmatesoft.svn.core.internal.wc2.patch.*;
import org.tmatesoft.svn.core.io.*;
import org.tmatesoft.svn.core.io.diff.*;
import org.tmatesoft.svn.core.wc.*;
import org.tmatesoft.svn.util.*;

public class SVNExternal  {
    public SVNExternal(String target, String url, SVNRevision pegRevision, SVNRevision revision, boolean isRevisionExplicit, boolean isPegRevisionExplicit, boolean isNewFormat) {}
    public static SVNExternal[] parseExternals(String owner, String description) throws SVNException { throw new UnsupportedOperationException(); }
    public String getPath() { throw new UnsupportedOperationException(); }
    public SVNRevision getPegRevision() { throw new UnsupportedOperationException(); }
    public String getRawValue() { throw new UnsupportedOperationException(); }
    public SVNRevision getRevision() { throw new UnsupportedOperationException(); }
    public String getUnresolvedUrl() { throw new UnsupportedOperationException(); }
    public SVNURL resolveURL(SVNURL rootURL, SVNURL ownerURL) throws SVNException { throw new UnsupportedOperationException(); }
}
