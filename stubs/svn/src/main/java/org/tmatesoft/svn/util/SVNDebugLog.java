// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.util;

/** Holder of the default debug log; a no-op log until one is set. */
public class SVNDebugLog  {
    private static final ISVNDebugLog NO_LOG = new SVNDebugLogAdapter() {
    };
    private static volatile ISVNDebugLog defaultLog;

    public static ISVNDebugLog getDefaultLog() {
        ISVNDebugLog log = defaultLog;
        return log != null ? log : NO_LOG;
    }

    public static void setDefaultLog(ISVNDebugLog log) { defaultLog = log; }
}
