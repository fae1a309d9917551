// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

public class SVNDepth  {
    public static final SVNDepth INFINITY = new SVNDepth("infinity");
    public static final SVNDepth EXCLUDE = new SVNDepth("exclude");

    private final String name;

    public SVNDepth() { this("infinity"); }

    private SVNDepth(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
