// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.fs;

/** Commits go through svnmucc, which takes no locks; nothing to unlock. */
public class FSCommitter  {
    public static void setAutoUnlock(boolean autoUnlock) {}
}
