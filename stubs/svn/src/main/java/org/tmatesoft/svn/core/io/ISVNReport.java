// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;

/**
 * The reporter handed to {@link SVNRepository#update}: it tells what the caller's copy holds.
 * The project's fetch reporter implements it by replaying its setPath/deletePath calls in order.
 */
public interface ISVNReport {

    void report(Receiver receiver) throws SVNException;

    interface Receiver {
        /** The copy holds {@code path} at {@code revision}; startEmpty: it holds nothing below it; EXCLUDE: leave it alone. */
        void setPath(String path, long revision, boolean startEmpty, SVNDepth depth) throws SVNException;

        /** The copy does not hold {@code path}. */
        void deletePath(String path) throws SVNException;
    }
}
