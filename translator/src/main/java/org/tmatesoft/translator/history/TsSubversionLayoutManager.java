/*
 * Maintains, inside a Git repository, a record of which Subversion branch paths exist at each
 * fetched revision. Each revision's layout is stored as a blob attached by note to that revision's
 * commit, and refs mark the first and last layout commits, the notes and the stored origin. fetch
 * seeds the first layout from the origin, then buildLayouts walks the history log from the last
 * recorded revision. For each entry, computeNextLayout derives the new layout from the previous
 * one and from copy-source layouts held in LayoutsCache. setOrigin must run before the first
 * fetch; rebuild and delete pass null to updateRef for the layout refs.
 */
package org.tmatesoft.translator.history;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.translator.util.TsException;

public class TsSubversionLayoutManager extends TsSubversionStorage {

    /**
     * The refs share one namespace: LAST_REF and FIRST_REF point at the commits of the latest and
     * earliest layout revisions, NOTES_REF holds the notes carrying layout blobs, and ORIGIN_REF
     * points at the stored origin blob.
     */
    private static final String LAST_REF = "refs/svn/history/layout/last";
    private static final String FIRST_REF = "refs/svn/history/layout/first";
    private static final String NOTES_REF = "refs/svn/history/layout/notes";
    private static final String ORIGIN_REF = "refs/svn/history/layout/origin";

    private final TsSubversionHistory history;

    public TsSubversionLayoutManager(TsSubversionHistory history, File gitDirectory) {
        super(gitDirectory);
        this.history = history;
    }

    /**
     * Returns the revision of the commit FIRST_REF points at, resolved by the inherited
     * getRevisionForRef; IO failures are rethrown wrapped in TsException, as elsewhere in this
     * class.
     */
    public long getFirstLayoutRevision() throws TsException {
        try {
            return getRevisionForRef(FIRST_REF);
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }
    public long getLatestLayoutRevision() throws TsException {
        try {
            return getRevisionForRef(LAST_REF);
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Stores the origin only if none exists yet or the stored one equals it; a different stored
     * origin raises TsException, so the origin cannot be switched without delete. When they are
     * equal, the origin blob is written again and ORIGIN_REF is updated to it.
     */
    public void setOrigin(TsSubversionBranchOrigin origin) throws TsException {
        try {
            ObjectId originId = getReferencedObjectId(ORIGIN_REF);
            TsSubversionBranchOrigin existingOrigin;
            if (originId != null) {
                existingOrigin = TsSubversionLogMarshaller.readOrigin(originId, getRevWalk().getObjectReader());
            } else {
                existingOrigin = origin;
            }
            if (!existingOrigin.equals(origin)) {
                throw TsException.create("Already existing Subversion layout origin does not match the new one");
            }
            ObjectId newOriginId = TsSubversionLogMarshaller.writeOrigin(origin, getObjectInserter());
            updateRef(ORIGIN_REF, null, newOriginId);
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Returns null when ORIGIN_REF is unset; otherwise decodes the blob it points at.
     */
    public TsSubversionBranchOrigin getOrigin() throws TsException {
        try {
            ObjectId originId = getReferencedObjectId(ORIGIN_REF);
            if (originId == null) {
                return null;
            }
            return TsSubversionLogMarshaller.readOrigin(originId, getRevWalk().getObjectReader());
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Calls rebuild(false) for the layout refs, then passes null for ORIGIN_REF too, so unlike
     * rebuild the origin is not kept; deleteHistory also deletes the history.
     */
    public void delete(boolean deleteHistory) throws TsException {
        try {
            rebuild(false);
            updateRef(ORIGIN_REF, null, null);
            if (deleteHistory) {
                getHistory().delete();
            }
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Passes null for the last, first and notes refs but leaves ORIGIN_REF alone, since fetch
     * needs the origin to seed the first layout again; rebuildHistory also rebuilds the underlying
     * history.
     */
    public void rebuild(boolean rebuildHistory) throws TsException {
        try {
            updateRef(LAST_REF, null, null);
            updateRef(FIRST_REF, null, null);
            updateRef(NOTES_REF, null, null);
            if (rebuildHistory) {
                getHistory().rebuild();
            }
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    public void fetch(boolean fetchHistory) throws TsException {
        try {
            // The history is fetched first so that getLatestFetchedRevision includes new revisions
            // before layouts are extended.
            if (fetchHistory) {
                getHistory().fetch();
            }
            layoutBuildingStarted(this);
            checkCancelled();

            // A null LAST_REF means no layout was recorded yet, and fetch then seeds from the
            // origin stored by setOrigin.
            boolean isEmpty = getReferencedObjectId(LAST_REF) == null;
            long lastLayoutRevision;
            TsSubversionLogEntry lastLayoutLogEntry;
            
            if (isEmpty) {
                TsSubversionBranchOrigin origin = getOrigin();
                // The first layout holds only the origin branch, marked unmodified, and is written
                // as a note on the origin revision's commit. If that revision is not in the
                // history yet, fetch returns without touching any ref.
                TsSubversionLayout originLayout = new TsSubversionLayout();
                originLayout.addUnmodifiedBranch(origin.getBranch());
                TsSubversionLogEntry originLogEntry = getHistory().getLogEntry(origin.getRevision());
                if (originLogEntry == null) {
                    return;
                }
                writeLayout(originLogEntry, originLayout);
                lastLayoutRevision = origin.getRevision();
                lastLayoutLogEntry = originLogEntry;
                updateRef(FIRST_REF, null, originLogEntry.getGitCommit());
            } else {
                lastLayoutLogEntry = readLogEntry(getReferencedObjectId(LAST_REF));
                lastLayoutRevision = lastLayoutLogEntry.getRevision();
            }
            // Builds layouts for the revisions after the last one, up to the latest fetched.
            // buildLayouts returns the same entry object when the log yields nothing, so refs and
            // notes are then saved only on the seeding pass. Example: last layout at 120 and
            // latest fetched 150 means revisions 121..150 are processed, and LAST_REF moves to the
            // commit of the last entry handled.
            if (lastLayoutRevision < history.getLatestFetchedRevision()) {
                TsSubversionLogEntry newLastLayoutLogEntry = buildLayouts(history, lastLayoutLogEntry, history.getLatestFetchedRevision());
                if (newLastLayoutLogEntry != lastLayoutLogEntry || isEmpty) {
                    updateRef(LAST_REF, null, newLastLayoutLogEntry.getGitCommit());
                    saveNotes(NOTES_REF, true);
                }
            } else if (isEmpty) {
                updateRef(LAST_REF, null, lastLayoutLogEntry.getGitCommit());
                saveNotes(NOTES_REF, true);
            }
            layoutBuildingCompleted(this);
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    public TsSubversionHistory getHistory() throws TsException {
        return history;
    }

    /**
     * Looks up the log entry for the revision in the history; returns null when the revision is
     * unknown or its commit has no layout note.
     */
    public TsSubversionLayout getLayout(long revision) throws TsException {
        TsSubversionLogEntry logEntry = getHistory().getLogEntry(revision);
        if (logEntry == null) {
            return null;
        }
        return getLayout(logEntry);
    }

    /**
     * Cache capacity covers the whole range plus one, at least 1024; for example, from 100 to 5000
     * gives 4902. prevEntry is a one-slot array so the anonymous handler can update it, and it
     * returns the last entry handled, or fromEntry if the log produced nothing. expectedTotal
     * equals to - from.
     */
    private TsSubversionLogEntry buildLayouts(TsSubversionHistory history, final TsSubversionLogEntry fromEntry, long to) throws TsException {
        final long from = fromEntry.getRevision();
        final LayoutsCache layoutsCache = new LayoutsCache((int) Math.max(1024, to - from + 2));
        final TsSubversionLogEntry[] prevEntry = new TsSubversionLogEntry[1];
        prevEntry[0] = fromEntry;
        final long expectedTotal = to - (from + 1) + 1;

        history.log(from + 1, to, -1, new ITsSubversionLogEntryHandler() {
            // Starts from the stored layout of fromEntry, so that layout must already have been
            // written.
            private TsSubversionLayout previousLayout = getLayout(fromEntry);
            public void handleLogEntry(TsSubversionLogEntry entry) throws TsException {
                checkCancelled();

                // Each layout is written and cached before the next entry arrives, so later copies
                // from this revision find it in layoutsCache without reading the notes.
                TsSubversionLayout nextLayout = computeNextLayout(history, previousLayout, entry, layoutsCache, prevEntry[0]);
                writeLayout(entry, nextLayout);
                previousLayout = nextLayout;
                layoutsCache.cache(entry.getRevision(), nextLayout);

                prevEntry[0] = entry;
                // Progress counts revisions past from; for example, from 100 and entry 125 reports
                // 25 of expectedTotal, and gaps in the log make it jump.
                long current = entry.getRevision() - from;
                layoutBuilt(TsSubversionLayoutManager.this, current, expectedTotal);
            }
        });
        return prevEntry[0];
    }
    /**
     * Derives the layout after one log entry. Branches alive in the previous layout (added or
     * unmodified; deleted ones are dropped) are kept unless removed, then copies in the entry add
     * branches found in the copy source's layout.
     */
    private TsSubversionLayout computeNextLayout(TsSubversionHistory history, TsSubversionLayout previousLayout, TsSubversionLogEntry entry, LayoutsCache layoutsCache, TsSubversionLogEntry previousEntry) throws TsException {
        final List<TsSubversionBranch> existingBranches = new ArrayList<TsSubversionBranch>();
        existingBranches.addAll(previousLayout.getAddedBranches());
        existingBranches.addAll(previousLayout.getUnmodifiedBranches());

        final List<TsSubversionLogPath> logPaths = new ArrayList<TsSubversionLogPath>(entry.getPaths());
        final TsSubversionLayout newLayout = new TsSubversionLayout();

        final List<TsSubversionLogPath> processedLogPaths = new ArrayList<TsSubversionLogPath>();

        for (TsSubversionBranch branch : existingBranches) {
            boolean branchDeleted = false;
            for (TsSubversionLogPath logPath : logPaths) {
                // Plain file changes cannot affect branch paths, so they are marked processed and
                // skipped in the copy pass below; being added once per branch only leaves
                // duplicates, which removeAll handles.
                if (logPath.isFile() && !logPath.isDeletion() && !logPath.isReplacement()) {
                    processedLogPaths.add(logPath);
                }
                // A directory deletion, or any replacement, at the branch path or an ancestor
                // removes the branch; the "/" suffix keeps "branches/ab" from matching a deleted
                // "branches/a". Replacements are not marked processed, so a replacing copy can add
                // the branch back in the second pass.
                if ((!logPath.isFile() && logPath.isDeletion()) || logPath.isReplacement()) {
                    if (branch.getPath().equals(logPath.getPath()) || branch.getPath().startsWith(logPath.getPath() + "/")) {
                        if (logPath.isDeletion()) {
                            processedLogPaths.add(logPath);
                        }
                        // The deleted branch records the revision of the previous entry, or -1
                        // when there is none.
                        newLayout.addDeletedBranch(new TsSubversionBranch(branch.getPath(), branch.getPath(), previousEntry != null ? previousEntry.getRevision() : -1));
                        branchDeleted = true;
                    }
                }
            }
            if (!branchDeleted) {
                newLayout.addUnmodifiedBranch(branch);
            }
        }

        List<TsSubversionLogPath> remainingPaths = new ArrayList<TsSubversionLogPath>(logPaths);
        remainingPaths.removeAll(processedLogPaths);

        // Only copies matter here. The source layout comes from the cache at the copy-from
        // revision; without one, the copy adds nothing.
        for (TsSubversionLogPath logPath : remainingPaths) {
            if (logPath.getCopyFromPath() == null) {
                continue;
            }
            TsSubversionLayout sourceLayout = layoutsCache.getLayout(logPath.getCopyFromRevision());
            if (sourceLayout == null) {
                continue;
            }
            final List<TsSubversionBranch> existingSourceBranches = new ArrayList<TsSubversionBranch>();
            existingSourceBranches.addAll(sourceLayout.getAddedBranches());
            existingSourceBranches.addAll(sourceLayout.getUnmodifiedBranches());

            for (TsSubversionBranch sourceBranch : existingSourceBranches) {
                // Every source branch at or under the copy source maps to the matching path under
                // the copy target.
                String copytoPath = getCopyToPath(sourceBranch, logPath);
                if (copytoPath != null) {
                    newLayout.addAddedBranch(new TsSubversionBranch(copytoPath, sourceBranch.getPath(), logPath.getCopyFromRevision()));
                }
            }
        }
        return newLayout;
    }

    /**
     * Rebuilds a log entry from a stored commit, decoding its revision and changed paths through
     * TsSubversionLogMarshaller.
     */
    private TsSubversionLogEntry readLogEntry(ObjectId commitId) throws IOException {
        RevCommit revCommit = getRevWalk().parseCommit(commitId);
        long revision = TsSubversionLogMarshaller.revisionFromCommit(revCommit);
        return new TsSubversionLogEntry(revCommit, revision, TsSubversionLogMarshaller.pathsFromCommit(revCommit, getRevWalk().getObjectReader()));
    }

    /**
     * Maps a branch through a copy: a branch equal to the copy source gives the copy target, and a
     * branch beneath it has its remainder appended. Example: branch "project/trunk" with "project"
     * copied to "tags/p" gives "tags/p/trunk"; a branch outside the source gives null.
     */
    private String getCopyToPath(TsSubversionBranch branch, TsSubversionLogPath logPath) {
        if (logPath.getCopyFromPath() == null) {
            return null;
        }
        if (branch.getPath().equals(logPath.getCopyFromPath())) {
            return logPath.getPath();
        } else if (branch.getPath().startsWith(logPath.getCopyFromPath() + "/")) {
            return logPath.getPath() + branch.getPath().substring(logPath.getCopyFromPath().length());
        }
        return null;
    }

    /**
     * Reads the note on the entry's commit under NOTES_REF and decodes the layout blob; returns
     * null for a null entry or a commit without a note.
     */
    public TsSubversionLayout getLayout(TsSubversionLogEntry logEntry) throws TsException {
        if (logEntry == null) {
            return null;
        }
        try {
            ObjectId layoutBlobId = readNote(NOTES_REF, logEntry.getGitCommit());
            if (layoutBlobId == null) {
                return null;
            }
            return TsSubversionLogMarshaller.readLayout(layoutBlobId, getRevWalk().getObjectReader());
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Writes the layout as a blob and attaches it as a note to the entry's commit; returns null
     * and writes nothing if either argument is null.
     */
    private TsSubversionLayout writeLayout(TsSubversionLogEntry logEntry, TsSubversionLayout layout) throws TsException {
        if (logEntry == null || layout == null) {
            return null;
        }
        try {
            ObjectId layoutId = TsSubversionLogMarshaller.writeLayout(layout, getObjectInserter());
            writeNote(NOTES_REF, logEntry.getGitCommit(), layoutId);
            return layout;
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    public TsSubversionLocation getLocation() throws TsException {
        return getHistory().getLocation();
    }

    /**
     * Closes this storage before the history, and closes the history only when closeHistory is
     * true; close() closes both.
     */
    public void close(boolean closeHistory) {
        super.close();
        if (closeHistory) {
            history.close();
        }
    }

    public void close() {
        close(true);
    }

    /**
     * Layouts keyed by revision, kept in access order by hand: a hit is removed and reinserted to
     * become the newest, and a miss with the cache full evicts the oldest entries before loading.
     */
    private class LayoutsCache {
        private final LinkedHashMap<Long, TsSubversionLayout> cache;
        private final int sizeLimit;

        public LayoutsCache(int sizeLimit) {
            cache = new LinkedHashMap<Long, TsSubversionLayout>();
            this.sizeLimit = sizeLimit;
        }
        public TsSubversionLayout getLayout(long revision) throws TsException {
            if (cache.containsKey(revision)) {
                final TsSubversionLayout cachedLayout = cache.remove(revision);
                cache.put(revision, cachedLayout);
                return cachedLayout;
            }
            if (cache.size() >= sizeLimit) {
                // The bound is recomputed after each removal, so about a quarter of the entries
                // go: with a limit and size of 1024, 256 entries are evicted before i reaches
                // 768/3.
                for (int i = 0; i < cache.size() / 3; i++) {
                    cache.remove(cache.keySet().iterator().next());
                }
            }
            // A miss loads the layout from the notes and caches it even when it is null, so a
            // missing layout is not looked up again.
            TsSubversionLayout cachedLayout = TsSubversionLayoutManager.this.getLayout(revision);
            cache.put(revision, cachedLayout);
            return cachedLayout;
        }
        /**
         * Stores a freshly built layout without checking the limit; only misses in getLayout
         * evict.
         */
        public void cache(long revision, TsSubversionLayout layout) {
            cache.put(revision, layout);
        }
    }

}
