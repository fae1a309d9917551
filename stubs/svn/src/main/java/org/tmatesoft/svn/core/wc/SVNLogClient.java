// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.wc;

/** Holds the ignore-externals setting; no operation of this client is called. */
public class SVNLogClient  {
    private boolean ignoreExternals;

    public void setIgnoreExternals(boolean ignore) { this.ignoreExternals = ignore; }
}
