// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc2.patch;

import org.tmatesoft.svn.core.SVNNodeKind;

/** The file a patch applies to; patches are not applied by this stand-in, so it only carries its state. */
public class SvnPatchTarget  {
    private java.io.File absPath;
    private SVNNodeKind dbKind;
    private SVNNodeKind kindOnDisk;
    private boolean symlink;

    public SvnPatchTarget() {}

    public SvnPatchTarget(java.io.File absPath) { this.absPath = absPath; }

    public java.io.File getAbsPath() { return absPath; }
    public void setDbKind(SVNNodeKind kind) { this.dbKind = kind; }
    public void setKindOnDisk(SVNNodeKind kind) { this.kindOnDisk = kind; }
    public void setSymlink(boolean symlink) { this.symlink = symlink; }
}
