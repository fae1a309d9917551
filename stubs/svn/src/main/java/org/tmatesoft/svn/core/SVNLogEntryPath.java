// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

public class SVNLogEntryPath  {
    public static final char TYPE_ADDED = 'A';
    public static final char TYPE_DELETED = 'D';
    public static final char TYPE_MODIFIED = 'M';
    public static final char TYPE_REPLACED = 'R';

    private final String path;
    private final char type;
    private final String copyPath;
    private final long copyRevision;
    private final SVNNodeKind kind;

    public SVNLogEntryPath(String path, char type, String copyPath, long copyRevision, SVNNodeKind kind) {
        this.path = path;
        this.type = type;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.kind = kind;
    }

    public String getCopyPath() { return copyPath; }
    public long getCopyRevision() { return copyRevision; }
    public SVNNodeKind getKind() { return kind; }
    public String getPath() { return path; }
    public char getType() { return type; }

    @Override
    public String toString() {
        return type + " " + path + (copyPath == null ? "" : " (from " + copyPath + ":" + copyRevision + ")");
    }
}
