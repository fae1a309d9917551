// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.wc;

/** Only the log client is asked for, and only to ignore externals. */
public class SVNClientManager  {
    private final SVNLogClient logClient = new SVNLogClient();

    public static SVNClientManager newInstance() { return new SVNClientManager(); }
    public SVNLogClient getLogClient() { return logClient; }
}
