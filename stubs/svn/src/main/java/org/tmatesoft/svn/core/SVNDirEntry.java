// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import java.util.Date;

public class SVNDirEntry  {
    public static final int DIRENT_KIND = 0x00001;

    private final String name;
    private final String relativePath;
    private final SVNNodeKind kind;
    private final long revision;
    private final long size;
    private final String author;
    private final Date date;

    public SVNDirEntry() { this(null, null, SVNNodeKind.NONE, -1, -1, null, null); }

    public SVNDirEntry(String name, String relativePath, SVNNodeKind kind, long revision, long size, String author, Date date) {
        this.name = name;
        this.relativePath = relativePath;
        this.kind = kind;
        this.revision = revision;
        this.size = size;
        this.author = author;
        this.date = date;
    }

    public SVNNodeKind getKind() { return kind; }
    public String getName() { return name; }
    public String getRelativePath() { return relativePath; }
    public long getRevision() { return revision; }
    public long getSize() { return size; }
    public String getAuthor() { return author; }
    public Date getDate() { return date; }

    @Override
    public String toString() { return relativePath + " (" + kind + ", r" + revision + ")"; }
}
