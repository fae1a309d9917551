/*
 * Reads a Subversion log range lazily in windows instead of in one request. iterator() fixes the
 * upper bound at the smaller of maxRevision and the latest repository revision. The returned
 * iterator then fetches one batch of entries at a time through GsSvnLog, acting as its own log
 * handler. It moves its window start past each batch until a request returns nothing or the start
 * passes the upper bound.
 */
package com.miratra.svngitkit.core.internal.log;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsSvnRepositoryPool;
import com.miratra.svngitkit.core.operations.GsSvnPegUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GsSvnLogIterable implements IGsIterable<SVNLogEntry> {
    private final GsSvnRepositoryPool svnRepositoryPool;
    private final long minRevision;
    private final long maxRevision;
    private final long windowSize;
    private final GsSvnPegUrl svnPegUrl;
    /**
     * A value of -1 means not yet known. The first iterator() call then asks the server and caches
     * the answer here for later calls.
     */
    private long latestRevision;

    public GsSvnLogIterable(final GsSvnRepositoryPool svnRepositoryPool,
                            final long minRevision,
                            final long maxRevision,
                            final long windowSize, final GsSvnPegUrl svnPegUrl,
                            final long latestRevision) {
        this.svnRepositoryPool = svnRepositoryPool;
        this.minRevision = minRevision;
        this.maxRevision = maxRevision;
        this.windowSize = windowSize;
        this.svnPegUrl = svnPegUrl;
        this.latestRevision = latestRevision;
    }

    @Override
    public IGsIterator<SVNLogEntry> iterator() throws GsException {
        final long latestRevision;
        try {
            final SVNRepository svnRepository = svnRepositoryPool.createRepository(svnPegUrl.url(), true);
            latestRevision = getLatestRevision(svnRepository);
        } catch (final SVNException e) {
            throw GsException.wrap(e);
        }
        // Capping at the latest revision keeps the request inside revisions the server has.
        return new GsSVNLogEntryIterator(svnRepositoryPool, minRevision, Math.min(latestRevision, maxRevision), windowSize, svnPegUrl);
    }

    private long getLatestRevision(final SVNRepository svnRepository) throws SVNException {
        if (latestRevision == -1L) {
            latestRevision = svnRepository.getLatestRevision();
        }
        return latestRevision;
    }

    /**
     * Acts as both the iterator and the log handler: update() clears the buffer, the log call
     * fills it via handleLogEntry, and iteration then walks the buffer.
     */
    private static class GsSVNLogEntryIterator implements IGsIterator<SVNLogEntry>, ISVNLogEntryHandler {
        private final GsSvnLog svnLog;
        private final GsSvnPegUrl svnUrl;
        private final List<SVNLogEntry> entries;
        private final long maxRevision;
        private final long windowSize;
        private Iterator<SVNLogEntry> iterator;
        private long windowBase;
        private long maxLogRevision;

        public GsSVNLogEntryIterator(final GsSvnRepositoryPool svnRepositoryPool,
                                     final long minRevision,
                                     final long maxRevision,
                                     final long windowSize,
                                     final GsSvnPegUrl svnUrl) {
            this.svnLog = new GsSvnLog(svnRepositoryPool, svnUrl.url());
            this.maxRevision = maxRevision;
            windowBase = minRevision;
            this.windowSize = windowSize;
            this.svnUrl = svnUrl;
            this.entries = new ArrayList<SVNLogEntry>();
            iterator = entries.iterator();
            // maxLogRevision starts just below the window so that it stays at that value when a
            // batch delivers nothing.
            maxLogRevision = windowBase - 1L;
        }

        @Override
        public boolean hasNext() throws GsException {
            updateIfNeeded();
            return iterator.hasNext();
        }

        @Override
        public SVNLogEntry next() throws GsException {
            updateIfNeeded();
            return iterator.next();
        }

        @Override
        public void handleLogEntry(final SVNLogEntry logEntry) throws SVNException {
            if (logEntry == null) {
                return;
            }
            final long revision = logEntry.getRevision();
            if (maxLogRevision < revision) {
                maxLogRevision = revision;
            }
            entries.add(logEntry);
        }

        private void updateIfNeeded() throws GsException {
            // Fetching happens only when the current batch is used up. It stops at the first empty
            // batch, so hasNext() returns false once the server has no more entries in range.
            while (needUpdate() && windowBase <= maxRevision) {
                final boolean updated = update();
                if (!updated) {
                    break;
                }
            }
        }

        private boolean needUpdate() {
            return !iterator.hasNext();
        }

        private boolean update() throws GsException {
            final long lowerBound = getUpdateLowerBound();
            entries.clear();
            // The limit is windowSize + 1, so with a window of 100 each request returns at most
            // 101 entries.
            svnLog.log(lowerBound, maxRevision, windowSize + 1L, this);
            updateWindowBounds();
            iterator = entries.iterator();
            return entries.size() > 0;
        }

        private void updateWindowBounds() {
            // The next window starts after whichever is later, the nominal window end or the
            // highest revision received. For example, with a base of 1, a size of 100 and entries
            // up to revision 150, the next base is max(102, 151) = 151.
            windowBase = Math.max(windowBase + windowSize + 1L, maxLogRevision + 1L);
        }

        private long getUpdateLowerBound() {
            return windowBase;
        }
    }
}
