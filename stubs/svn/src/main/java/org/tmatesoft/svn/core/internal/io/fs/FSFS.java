// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.fs;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.auth.*;
import org.tmatesoft.svn.core.internal.io.dav.*;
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

public class FSFS  {
    public FSFS(java.io.File repositoryRoot) {}
    public static String findRepositoryRoot(String host, String path) { throw new UnsupportedOperationException(); }
    public java.io.File getDBRevsDir() { throw new UnsupportedOperationException(); }
    public int getMaxFilesPerDirectory() { throw new UnsupportedOperationException(); }
    public java.io.File getNewRevisionFile(long revision) { throw new UnsupportedOperationException(); }
    public java.io.File getNewRevisionPropertiesFile(long revision) { throw new UnsupportedOperationException(); }
    public java.io.File getRevisionPropertiesRoot() { throw new UnsupportedOperationException(); }
    public java.io.File getTransactionDir(String txnName) { throw new UnsupportedOperationException(); }
    public long getYoungestRevision() throws SVNException { throw new UnsupportedOperationException(); }
    public void readDBFormat() throws SVNException { throw new UnsupportedOperationException(); }
}
