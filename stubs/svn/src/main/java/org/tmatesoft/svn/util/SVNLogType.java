// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.util;

public class SVNLogType  {
    public static final SVNLogType DEFAULT = new SVNLogType("default");
    public static final SVNLogType CLIENT = new SVNLogType("client");
    public static final SVNLogType FSFS = new SVNLogType("fsfs");
    public static final SVNLogType WC = new SVNLogType("wc");

    private final String name;

    public SVNLogType() { this("default"); }

    private SVNLogType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
