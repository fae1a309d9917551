// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc2.patch;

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
import org.tmatesoft.svn.core.io.*;
import org.tmatesoft.svn.core.io.diff.*;
import org.tmatesoft.svn.core.wc.*;
import org.tmatesoft.svn.util.*;

public interface ISvnPatchContext  {
    void resolvePatchTargetStatus(SvnPatchTarget patchTarget, java.io.File abspath, boolean flag, java.util.List<SVNPatchTargetInfo> targetInfoList) throws SVNException;
    java.io.File createTempFile(java.io.File file) throws SVNException;
    SVNProperties getActualProps(java.io.File file) throws SVNException;
    boolean isTextModified(java.io.File file, boolean flag) throws SVNException;
    SVNNodeKind readKind(java.io.File file, boolean flag1, boolean flag2) throws SVNException;
    java.util.Map<? extends String, ? extends byte[]> computeKeywords(java.io.File file, SVNPropertyValue keywordsValue) throws SVNException;
    ISVNEventHandler getEventHandler();
    void setProperty(java.io.File file, String name, SVNPropertyValue value) throws SVNException;
    void delete(java.io.File file) throws SVNException;
    void add(java.io.File file) throws SVNException;
    void move(java.io.File src, java.io.File dst) throws SVNException;
    boolean isExecutable(java.io.File file) throws SVNException;
    void setExecutable(java.io.File file, boolean executable);
    void translate(java.io.File src, java.io.File dst, String eol, byte[] bytes, java.util.Map<String, byte[]> keywords, boolean flag1, boolean flag2) throws SVNException;
    void copySymlink(java.io.File src, java.io.File dst) throws SVNException;
    void writeSymlinkContent(java.io.File file, String linkName) throws SVNException;
    String readSymlinkContent(java.io.File file) throws SVNException;
    SVNFileType getKindOnDisk(java.io.File file);
    java.io.File wasNodeMovedHere(java.io.File file) throws SVNException;
}
