// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

/**
 * Unlike SVNKit's entry, keeps no URL, size, date or last author, only name, path, kind and
 * revision.
 */
public class SVNDirEntry  {
    public static final int DIRENT_KIND = 0x00001;

    private final String name;
    private final String relativePath;
    private final SVNNodeKind kind;
    private final long revision;

    public SVNDirEntry(String name, String relativePath, SVNNodeKind kind, long revision) {
        this.name = name;
        this.relativePath = relativePath;
        this.kind = kind;
        this.revision = revision;
    }

    public SVNNodeKind getKind() { return kind; }
    public String getName() { return name; }
    public String getRelativePath() { return relativePath; }
    public long getRevision() { return revision; }

    @Override
    public String toString() { return relativePath + " (" + kind + ", r" + revision + ")"; }
}
