// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

/** toString() gives Subversion's words (dir, file, none, unknown); callers store them. */
public class SVNNodeKind  {
    public static final SVNNodeKind DIR = new SVNNodeKind("dir");
    public static final SVNNodeKind FILE = new SVNNodeKind("file");
    public static final SVNNodeKind NONE = new SVNNodeKind("none");
    public static final SVNNodeKind UNKNOWN = new SVNNodeKind("unknown");

    private final String name;

    public SVNNodeKind() { this("unknown"); }

    private SVNNodeKind(String name) { this.name = name; }

    /** The kind for a word as the tools print it ("dir", "directory", "file", "none"); UNKNOWN otherwise. */
    public static SVNNodeKind parseKind(String word) {
        if ("dir".equals(word) || "directory".equals(word)) return DIR;
        if ("file".equals(word)) return FILE;
        if ("none".equals(word)) return NONE;
        return UNKNOWN;
    }

    @Override
    public String toString() { return name; }
}
