/*
 * Turns a stream of raw Subversion log entries into GsLogEntry objects that describe only the part
 * of the repository below urlPrefix. The outer iterable only stores its settings; each iterator()
 * call asks the source iterable for a fresh entry iterator, wraps it in the private Iterator that
 * converts entries, and wraps that in a GsPostponableIterator so callers can push entries back.
 * Each converted change has urlPrefix stripped from its path, and copy sources that fall outside
 * the prefix or below the minimal local revision are flagged as disabled.
 */
package com.miratra.svngitkit.core.internal.log;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.Date;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

public class GsLogIterable implements IGsPostponableIterable<GsLogEntry> {
    private final IGsIterable<SVNLogEntry> svnLogEntriesIterable;
    private final String urlPrefix;
    private final long minimalLocalRevision;
    private final GsSvnUrl svnUrl;
    private final String uuid;
    private final IGsAuthorMapping authorMapping;
    private final boolean firstOrDetached;

    public GsLogIterable(final IGsIterable<SVNLogEntry> svnLogEntriesIterable,
                         final String urlPrefix,
                         final long minimalLocalRevision,
                         final GsSvnUrl svnUrl,
                         final String uuid,
                         final IGsAuthorMapping authorMapping,
                         final boolean firstOrDetached) {
        this.svnLogEntriesIterable = svnLogEntriesIterable;
        this.urlPrefix = urlPrefix;
        this.minimalLocalRevision = minimalLocalRevision;
        this.svnUrl = svnUrl;
        this.uuid = uuid;
        this.authorMapping = authorMapping;
        this.firstOrDetached = firstOrDetached;
    }

    @Override
    public IGsPostponableIterator<GsLogEntry> iterator() throws GsException {
        // A new converter, and so a new minimal-revision state, is built on every call, so
        // separate iterations do not share the adjustment made in next().
        final Iterator iterator = new Iterator(
            svnLogEntriesIterable.iterator(),
            urlPrefix,
            minimalLocalRevision,
            svnUrl,
            uuid,
            authorMapping,
            firstOrDetached
        );
        return new GsPostponableIterator<>(iterator);
    }

    /**
     * Holds per-iteration state: minimalLocalRevision may be raised once during iteration, and
     * minimalLocalRevisionAssigned records that it already was.
     */
    private static class Iterator implements IGsIterator<GsLogEntry> {
        private final IGsIterator<SVNLogEntry> iterator;
        private final String urlPrefix;
        private final GsSvnUrl svnUrl;
        private final String uuid;
        private final IGsAuthorMapping authorMapping;
        private final boolean firstOrDetached;
        private long minimalLocalRevision;
        private boolean minimalLocalRevisionAssigned;

        public Iterator(final IGsIterator<SVNLogEntry> iterator,
                        final String urlPrefix,
                        final long minimalLocalRevision,
                        final GsSvnUrl svnUrl,
                        final String uuid,
                        final IGsAuthorMapping authorMapping,
                        final boolean firstOrDetached) {
            this.iterator = iterator;
            this.urlPrefix = urlPrefix;
            this.minimalLocalRevision = minimalLocalRevision;
            minimalLocalRevisionAssigned = false;
            this.svnUrl = svnUrl;
            this.uuid = uuid;
            this.authorMapping = authorMapping;
            this.firstOrDetached = firstOrDetached;
        }

        @Override
        public boolean hasNext() throws GsException {
            return iterator.hasNext();
        }

        @Override
        public GsLogEntry next() throws GsException {
            final SVNLogEntry svnLogEntry = iterator.next();
            // A null entry from the source iterator is passed through as null rather than
            // converted.
            if (svnLogEntry == null) {
                return null;
            }
            final long revision = svnLogEntry.getRevision();
            // Only when firstOrDetached is set, the first entry whose revision exceeds the
            // configured minimum becomes the new minimum, once per iteration. For example, with a
            // minimum of 0 and a first entry at revision 50, the minimum becomes 50, and a later
            // copy from revision 40 is treated as coming from outside.
            if (minimalLocalRevision < svnLogEntry.getRevision() && !minimalLocalRevisionAssigned && firstOrDetached) {
                minimalLocalRevision = svnLogEntry.getRevision();
                minimalLocalRevisionAssigned = true;
            }
            final Map<?, ?> changedPaths = svnLogEntry.getChangedPaths();
            final String author = svnLogEntry.getAuthor();
            final Date date = svnLogEntry.getDate();
            final String message = svnLogEntry.getMessage();
            if (revision < 0) {
                // Sanity check
                throw new GsException("Invalid log entry received from the server: its revision is set to " + revision);
            }
            final GsChangeSet changeSet = new GsChangeSet();
            boolean hasCopyFromOutside = false;
            // The changed paths map is read with raw types, so keys are cast to String and values
            // to SVNLogEntryPath; a path that matches neither branch below is dropped from the
            // change set.
            for (final Object changedPathKey : changedPaths.keySet()) {
                String path = (String) changedPathKey;
                final SVNLogEntryPath svnLogEntryPath = (SVNLogEntryPath) changedPaths.get(path);
                path = GsPathUtil.removeLeadingSlash(path);
                // A path not under urlPrefix is kept only if urlPrefix lies under it and the entry
                // has a copy source. That is a copy that creates the requested location itself,
                // and it is recorded as a change of the root path "".
                if (!GsPathUtil.isAncestor(path, urlPrefix, false)) {
                    boolean changeOfParentPathRelatesToUrl = GsPathUtil.isAncestor(urlPrefix, path, false) && svnLogEntryPath.getCopyPath() != null;
                    if (changeOfParentPathRelatesToUrl) {
                        path = "";
                    } else {
                        // this change doesn't relates to requested branch, skip it
                        continue;
                    }
                } else
                    path = GsPathUtil.removePrefix(urlPrefix, path);
                // Copy information is kept as a prefix-relative path only when the source lies
                // under urlPrefix and is not older than the minimal local revision. Otherwise the
                // original source path is left in place and marked disabled.
                String copyFromPath = svnLogEntryPath.getCopyPath();
                long copyFromRevision = svnLogEntryPath.getCopyRevision();
                boolean copyFromIsDisabled = false;
                if (copyFromPath != null) {
                    copyFromPath = GsPathUtil.removeLeadingSlash(copyFromPath);
                    if (copyFromRevision >= minimalLocalRevision && GsPathUtil.isAncestor(copyFromPath, urlPrefix, false)) {
                        copyFromPath = GsPathUtil.removePrefix(urlPrefix, copyFromPath);
                    } else {
                        // Any single disabled copy source in this revision marks the whole log
                        // entry as having a copy from outside.
                        hasCopyFromOutside = true;
                        copyFromIsDisabled = true;
                    }
                }
                final GsChange change = new GsChange(path, revision, copyFromPath, copyFromRevision, svnLogEntryPath.getType(), false);
                change.setCopyFromIsDisabled(copyFromIsDisabled);
                changeSet.addChange(change);
            }
            // A missing date is replaced by the epoch, so the author mapping always receives a
            // non-null date.
            final Date notNullDate = date == null ? new Date(0) : date;
            // The author mapping must return an identity; a null result fails the assertion
            // instead of producing an entry without an author.
            final PersonIdent personIdent = GsAssert.assertNotNull(authorMapping.getPersonIdent(author, uuid, notNullDate));
            final GsLogEntry logEntry = new GsLogEntry(revision, changeSet, personIdent, message, svnUrl, uuid);
            logEntry.setHasCopyFromOutside(hasCopyFromOutside);
            return logEntry;
        }
    }
}
