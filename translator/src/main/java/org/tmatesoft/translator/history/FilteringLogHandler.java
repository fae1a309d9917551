/*
 * Wraps an SVN log entry handler so that only entries matching a path filter reach the delegate.
 * handleLogEntry ignores null entries, asks the filter for matches and forwards the entry when the
 * list is not empty. A SyncIOException from the filter is turned into an SVNException through
 * SVNErrorManager, because the ISVNLogEntryHandler interface declares only SVNException.
 */
package org.tmatesoft.translator.history;

import java.util.List;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.util.SyncIOException;

class FilteringLogHandler implements ISVNLogEntryHandler {

    final PathFilter filter;

    private final ISVNLogEntryHandler delegate;

    public FilteringLogHandler(PathFilter filter, ISVNLogEntryHandler delegate) {
        this.filter = filter;
        this.delegate = delegate;
    }

    public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
        if (logEntry == null) {
            return;
        }

        try {
            List matches = filter.matches(logEntry);
            if (!matches.isEmpty()) {
                delegate.handleLogEntry(logEntry);
            }
        } catch (SyncIOException e) {
            SVNErrorMessage cause = SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e);
            SVNErrorManager.error(cause, e, SVNLogType.FSFS);
        }
    }

}
