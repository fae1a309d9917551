// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.*;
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
import org.tmatesoft.svn.core.io.diff.*;
import org.tmatesoft.svn.core.wc.*;
import org.tmatesoft.svn.util.*;

public class SVNRepository  {
    public static final long INVALID_REVISION = -1;
    public SVNNodeKind checkPath(String path, long revision) throws SVNException { throw new UnsupportedOperationException(); }
    public void closeSession() { throw new UnsupportedOperationException(); }
    public ISVNEditor getCommitEditor(String logMessage, java.util.Map locks) throws SVNException { throw new UnsupportedOperationException(); }
    public ISVNEditor getCommitEditor(String logMessage, java.util.Map locks, boolean flag, SVNProperties revisionProperties, Object mediator) throws SVNException { throw new UnsupportedOperationException(); }
    public long getDeletedRevision(String path, long pegRevision, long endRevision) throws SVNException { throw new UnsupportedOperationException(); }
    public java.util.Collection getDir(String path, long revision, SVNProperties properties, java.util.Collection dirEntries) throws SVNException { throw new UnsupportedOperationException(); }
    public long getDir(String path, long revision, SVNProperties properties, ISVNDirEntryHandler handler) throws SVNException { throw new UnsupportedOperationException(); }
    public long getDir(String path, long revision, SVNProperties properties, int entryFields, ISVNDirEntryHandler handler) throws SVNException { throw new UnsupportedOperationException(); }
    public SVNDirEntry getDir(String path, long revision, boolean flag, java.util.Collection entries) throws SVNException { throw new UnsupportedOperationException(); }
    public long getFile(String path, long revision, SVNProperties properties, java.io.OutputStream contents) throws SVNException { throw new UnsupportedOperationException(); }
    public long getLatestRevision() throws SVNException { throw new UnsupportedOperationException(); }
    public SVNURL getLocation() { throw new UnsupportedOperationException(); }
    public String getRepositoryPath(String relativePath) throws SVNException { throw new UnsupportedOperationException(); }
    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException { throw new UnsupportedOperationException(); }
    public String getRepositoryUUID(boolean forceConnection) throws SVNException { throw new UnsupportedOperationException(); }
    public SVNDirEntry info(String path, long revision) throws SVNException { throw new UnsupportedOperationException(); }
    public SVNProperties getRevisionProperties(long revision, SVNProperties properties) throws SVNException { throw new UnsupportedOperationException(); }
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, ISVNLogEntryHandler handler) throws SVNException { throw new UnsupportedOperationException(); }
    public java.util.Collection log(String[] targetPaths, java.util.Collection entries, long startRevision, long endRevision, boolean changedPath, boolean strictNode) throws SVNException { throw new UnsupportedOperationException(); }
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit, ISVNLogEntryHandler handler) throws SVNException { throw new UnsupportedOperationException(); }
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit, boolean includeMergedRevisions, String[] revisionProperties, ISVNLogEntryHandler handler) throws SVNException { throw new UnsupportedOperationException(); }
    public void setAuthenticationManager(ISVNAuthenticationManager authManager) { throw new UnsupportedOperationException(); }
    public void setCanceller(ISVNCanceller canceller) { throw new UnsupportedOperationException(); }
    public void setLocation(SVNURL url, boolean flag) throws SVNException { throw new UnsupportedOperationException(); }
    public void setRevisionPropertyValue(long revision, String propertyName, SVNPropertyValue propertyValue) throws SVNException { throw new UnsupportedOperationException(); }
    public void setTunnelProvider(ISVNTunnelProvider tunnelProvider) { throw new UnsupportedOperationException(); }
    public void testConnection() throws SVNException { throw new UnsupportedOperationException(); }
    public void update(long revision, String target, SVNDepth depth, boolean sendCopyFromArgs, Object reporter, ISVNEditor editor) throws SVNException { throw new UnsupportedOperationException(); }
    public void update(SVNURL url, long revision, String target, SVNDepth depth, Object reporter, ISVNEditor editor) throws SVNException { throw new UnsupportedOperationException(); }
}
