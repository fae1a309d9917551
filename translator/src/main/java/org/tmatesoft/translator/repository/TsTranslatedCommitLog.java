/*
 * Finds commits whose notes appear under the SVN map reference between two points in time, and
 * passes each such commit to a handler. run resolves that reference and walks its history newest
 * first to pick two snapshots of the note map by commit time. NoteMapDiff then either reports
 * every note of the newer snapshot, or diffs both snapshots with a TreeWalk. Note paths are hex
 * object ids that may be split by '/' fan-out directories, so changed blob paths wait in a sorted
 * pending set until they can be matched against left-tree entries with the slashes removed. Ids
 * that survive are parsed through the shared RevWalk and handed to ITsCommitLogHandler.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsTranslatedCommitLog {

    /**
     * Empty prefix returned by findCommonAncestor when the pending entry and the left path share
     * no directory, so findExpectedEntry then removes every '/' of the entry.
     */
    private static final byte[] ROOT = new byte[0];

    /**
     * Shows the needed call order: build with a repository, set both bounds, then run with a
     * handler, here one that prints each reported commit id.
     */
    public static void main(String[] args) throws GsException, TsException {
        File gitRoot = new File("/Users/user/encrypted/subgit/.git");
        GsRepository repository = GsRepository.createInstance(gitRoot, IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);

        // One Calendar serves both instants; only the seconds field differs between them, so
        // getTime is read after each group of set calls.
        Calendar c = Calendar.getInstance(Locale.US);
        c.set(Calendar.YEAR, 2012);
        c.set(Calendar.MONTH, Calendar.MAY);
        c.set(Calendar.DAY_OF_MONTH, 12);
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 8);
        c.set(Calendar.SECOND, 28);
        Date to = c.getTime();

        c.set(Calendar.YEAR, 2012);
        c.set(Calendar.MONTH, Calendar.MAY);
        c.set(Calendar.DAY_OF_MONTH, 12);
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 8);
        c.set(Calendar.SECOND, 34);

        Date from = c.getTime();

        System.out.println("from:   " + from);
        System.out.println("to  : " + to);

        TsTranslatedCommitLog log = new TsTranslatedCommitLog(repository);
        log.setStart(from);
        log.setEnd(to);
        log.run(new ITsCommitLogHandler() {

            public void handleCommit(RevCommit commit) {
                System.out.println(commit.name());
            }
        });
    }

    /**
     * Orders pending note paths bytewise as if both were regular files, so a path that is a prefix
     * of another sorts first. The TreeSet also uses it to treat byte arrays with equal contents as
     * one entry, which the identity equality of byte[] would not do.
     */
    private static final Comparator<byte[]> ENTRY_COMPARATOR = new Comparator<byte[]>() {

        public int compare(byte[] e1, byte[] e2) {
            return pathCompare(e1, FileMode.REGULAR_FILE.getBits(), e2, FileMode.REGULAR_FILE.getBits());
        }
    };

    /**
     * Supplies the JGit repository for RevWalk and TreeWalk, and resolves the map reference.
     */
    private final GsRepository repository;

    /**
     * Both bounds must be non-null before run, because walkMappedCommits passes them straight to
     * Date comparisons.
     */
    private Date start;
    private Date end;

    public TsTranslatedCommitLog(GsRepository repository) {
        this.repository = repository;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * Returns without calling the handler when the handler is null or the map reference does not
     * resolve. GsException and IOException are wrapped into TsException, and the RevWalk is
     * disposed in every case.
     */
    public void run(@Nullable ITsCommitLogHandler handler) throws TsException {
        if (handler == null) {
            return;
        }

        RevWalk revWalk = new RevWalk(repository.getGitRepository());
        try {
            GsObjectId commitId = repository.resolveRef(TsMetadataStorage.SVN_MAP_REFERENCE);
            if (commitId == null) {
                return;
            }

            walkMappedCommits(revWalk, commitId, handler);
        } catch (GsException e) {
            throw TsException.wrap(e);
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            revWalk.dispose();
        }
    }

    /**
     * While walking newest first, endMapTree takes the tree of the first commit at or before
     * start, and startMapTree the tree of the first commit strictly before end, where the loop
     * stops. With map commits at 30, 20 and 10 seconds, start 25 and end 15, endMapTree comes from
     * 20 and startMapTree from 10. If no commit lies before end, startMapTree stays null and every
     * note of endMapTree is reported.
     */
    private void walkMappedCommits(RevWalk revWalk, GsObjectId commitId, ITsCommitLogHandler handler) throws IOException {
        // Only commit times and trees are read in this scan, so bodies are not kept; retention is
        // switched back on before commits are handed to the handler.
        revWalk.setRetainBody(false);
        revWalk.sort(RevSort.COMMIT_TIME_DESC);

        RevCommit mapCommit = revWalk.parseCommit(commitId.toObjectId());
        revWalk.markStart(mapCommit);

        RevTree startMapTree = null;
        RevTree endMapTree = null;
        // The body sees mapCommit first and then what next yields; because the order is newest
        // first, the first match for each bound is the latest map state meeting it.
        for (RevCommit commit = mapCommit; commit != null; commit = revWalk.next()) {
            Date commitDate = new Date(((long) commit.getCommitTime()) * 1000);

            boolean afterStart = commitDate.before(start) || commitDate.equals(start);
            boolean beforeEnd = commitDate.after(end) || commitDate.equals(end);

            if (afterStart && endMapTree == null) {
                endMapTree = commit.getTree();
            }

            if (!beforeEnd) {
                startMapTree = commit.getTree();
                break;
            }
        }

        // The same RevWalk is reused by NoteMapDiff, so its state is cleared first, and commits
        // parsed from here on keep their body data for the handler.
        revWalk.reset();
        revWalk.setRetainBody(true);

        // A null endMapTree means no map commit at or before start, so nothing is reported.
        if (endMapTree != null) {
            walkMappedCommits(revWalk, startMapTree, endMapTree, handler);
        }
    }

    private void walkMappedCommits(RevWalk walk, @Nullable RevTree leftTree, @NotNull RevTree rightTree, ITsCommitLogHandler handler) throws IOException {
        NoteMapDiff diff = new NoteMapDiff(leftTree, rightTree, walk, handler);
        diff.run();
    }

    private static int pathCompare(final byte[] a, final int aMode, final byte[] b, final int bMode) {
        return pathCompare(a, 0, a.length, aMode, b, 0, b.length, bMode);
    }

    /**
     * Orders raw paths the way Git orders tree entries: bytes compare unsigned, and when one path
     * is a prefix of the other, the next byte of the longer path is compared with the shorter
     * path's end byte. That end byte is '/' for a tree and zero otherwise. For example, "ab" as a
     * tree against the file "ab0" gives 47 - 48 = -1.
     */
    private static int pathCompare(final byte[] a, int aPos, int aEnd, final int aMode, final byte[] b, int bPos, int bEnd, final int bMode) {
        while (aPos < aEnd && bPos < bEnd) {
            final int cmp = (a[aPos] & 0xff) - (b[bPos] & 0xff);
            if (cmp != 0) {
                return cmp;
            }
            aPos++;
            bPos++;
        }

        if (aPos < aEnd) {
            return (a[aPos] & 0xff) - lastPathChar(bMode);
        }
        if (bPos < bEnd) {
            return lastPathChar(aMode) - (b[bPos] & 0xff);
        }
        return lastPathChar(aMode) - lastPathChar(bMode);
    }

    private static int lastPathChar(final int mode) {
        return FileMode.TREE.equals(mode) ? '/' : '\0';
    }

    /**
     * Works out which notes to report for one pair of map snapshots; pendingEntries holds changed
     * right-tree blob paths not yet matched against a left entry, in ENTRY_COMPARATOR order.
     */
    private class NoteMapDiff {

        @Nullable
        private final RevTree leftTree;
        @NotNull
        private final RevTree rightTree;

        private final RevWalk revWalk;
        private final ITsCommitLogHandler handler;
        private final Set<byte[]> pendingEntries;

        private NoteMapDiff(@Nullable RevTree leftTree, @NotNull RevTree rightTree, RevWalk revWalk, ITsCommitLogHandler handler) throws IOException {
            this.leftTree = leftTree;
            this.rightTree = rightTree;
            this.revWalk = revWalk;
            this.handler = handler;
            this.pendingEntries = new TreeSet<byte[]>(ENTRY_COMPARATOR);
        }

        /**
         * A null left tree means there is no earlier snapshot, so all notes are reported; equal
         * tree ids mean nothing changed, so nothing is reported.
         */
        public void run() throws IOException {
            if (leftTree == null) {
                walkNotes();
            } else if (!rightTree.copy().equals(leftTree.copy())) {
                diffNotes();
            }
        }

        private void walkNotes() throws IOException {
            // NoteMap.read resolves the fan-out layout, and each note's copy is the id of the
            // object it annotates.
            NoteMap map = NoteMap.read(revWalk.getObjectReader(), rightTree);
            for (Note note : map) {
                handleCommit(note.copy());
            }
        }

        private void diffNotes() throws IOException {
            // Changed note entries are kept in a sorted set and compared against the TreeWalk iterations.
            TreeWalk treeWalk = new TreeWalk(repository.getGitRepository());
            // Non-recursive, so a subtree is entered only when its id differs on the two sides,
            // which skips unchanged fan-out directories.
            treeWalk.setRecursive(false);
            treeWalk.setFilter(TreeFilter.ALL);
            treeWalk.reset(new AnyObjectId[]{leftTree, rightTree});

            while (treeWalk.next()) {
                ObjectId leftId = treeWalk.getObjectId(0);
                ObjectId rightId = treeWalk.getObjectId(1);
                // Entries with equal ids or non-hex names are not queued, but they still serve as
                // left positions for flushing pending entries.
                if (!leftId.equals(rightId) && isHexPath(treeWalk.getRawPath())) {
                    FileMode rightMode = treeWalk.getFileMode(1);
                    // A changed directory first flushes the pending entries that sort before it
                    // and is then entered, so its children come next in the walk.
                    if (rightMode == FileMode.TREE) {
                        handlePendingEntries(treeWalk);
                        treeWalk.enterSubtree();
                    } else {
                        // A right entry that is missing, as for a deleted note, or that is not a
                        // blob is never queued.
                        if (rightMode.getObjectType() == Constants.OBJ_BLOB) {
                            pendingEntries.add(treeWalk.getRawPath());
                        }
                        handlePendingEntries(treeWalk);
                    }
                } else {
                    handlePendingEntries(treeWalk);
                }
            }
            // Entries still pending when the walk ends never met a matching left path, so they are
            // all reported.
            firePendingEntries();
        }

        // Pending entries are sent to the handler once the left tree has an entry that sorts after them;
        // a pending entry matching the left tree entry is dropped.
        private void handlePendingEntries(TreeWalk treeWalk) throws IOException {
            if (pendingEntries.isEmpty()) {
                return;
            }

            // An entry present only on the right gives no left path to compare with, so pending
            // entries wait for a later left entry.
            FileMode leftMode = treeWalk.getFileMode(0);
            if (leftMode == FileMode.MISSING) {
                return;
            }
            byte[] path = treeWalk.getRawPath();

            Iterator<byte[]> iterator = pendingEntries.iterator();
            while (iterator.hasNext()) {
                byte[] entry = iterator.next();

                // For entry "ab/cd/ef" and left path "ab/cdef", the ancestor is "ab/" and the
                // expected entry is "ab/cdef", which compares equal; the note is dropped because
                // the left tree holds it at another fan-out depth.
                byte[] commonAncestor = findCommonAncestor(entry, path);
                byte[] expectedEntry = findExpectedEntry(commonAncestor, entry);
                // the pending entry is compared as a regular file
                int r = pathCompare(expectedEntry, FileMode.REGULAR_FILE.getBits(), path, leftMode.getBits());
                // The left walk is already past where this id would sit, so the left tree lacks it
                // and it is reported as new.
                if (r < 0) {
                    handleCommit(toObjectId(entry));
                    iterator.remove();
                } else if (r == 0) {
                    iterator.remove();
                } else {
                    // The set is sorted, so every later entry also lies beyond the current left
                    // path.
                    break;
                }
            }
        }

        /**
         * Returns the prefix of entry up to and including the last '/' it shares with path, or
         * ROOT when the only shared slash would be at index 0 or there is none. For "ab/cdef"
         * against "ab/cd", five bytes match, the slash at index 2 is recorded, and "ab/" is
         * returned.
         */
        private byte[] findCommonAncestor(byte[] entry, byte[] path) {
            int separatorIdx = 0;
            for (int i = 0; i < Math.min(entry.length, path.length); i++) {
                if (entry[i] != path[i]) {
                    break;
                }
                if (entry[i] == '/') {
                    separatorIdx = i;
                }
            }
            if (separatorIdx == 0) {
                return ROOT;
            }
            byte[] ancestor = new byte[separatorIdx + 1];
            System.arraycopy(entry, 0, ancestor, 0, ancestor.length);
            return ancestor;
        }

        /**
         * Drops every '/' after the ancestor prefix while keeping the prefix. "ab/cd/ef" with
         * ancestor "ab/" loses one slash and yields the seven bytes "ab/cdef"; with no slash to
         * drop, the same array is returned.
         */
        private byte[] findExpectedEntry(byte[] commonAncestor, byte[] entry) {
            int separatorsCount = 0;
            for (int i = commonAncestor.length; i < entry.length; i++) {
                if (entry[i] == '/') {
                    separatorsCount++;
                }
            }
            if (separatorsCount == 0) {
                return entry;
            }
            byte[] expectedEntry = new byte[entry.length - separatorsCount];
            System.arraycopy(commonAncestor, 0, expectedEntry, 0, commonAncestor.length);
            for (int i = commonAncestor.length, idx = commonAncestor.length; i < entry.length; i++) {
                if (entry[i] != '/') {
                    expectedEntry[idx] = entry[i];
                    idx++;
                }
            }
            return expectedEntry;
        }

        private void firePendingEntries() throws IOException {
            for (byte[] entry : pendingEntries) {
                handleCommit(toObjectId(entry));
            }
        }

        /**
         * Accepts a path only if every byte other than '/' is a hex digit, treating the
         * ArrayIndexOutOfBoundsException that parseHexInt4 throws for other bytes as rejection; an
         * empty path passes.
         */
        private boolean isHexPath(byte[] path) {
            for (byte b : path) {
                if (b != '/') {
                    try {
                        RawParseUtils.parseHexInt4((byte) (b & 0xff));
                    } catch (ArrayIndexOutOfBoundsException ignored) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Joins the hex characters of a fan-out path, turning "ab/cdef..." into "abcdef...", and
         * parses them as an object id. Input that fromString rejects gives null, which
         * handleCommit ignores.
         */
        @Nullable
        private ObjectId toObjectId(byte[] path) {
            int separatorsCount = 0;
            for (byte b : path) {
                if (b == '/') {
                    separatorsCount++;
                }
            }
            byte[] rawId;
            if (separatorsCount == 0) {
                rawId = path;
            } else {
                int idLength = path.length - separatorsCount;
                rawId = new byte[idLength];
                int idx = 0;
                for (byte b : path) {
                    if (b != '/') {
                        rawId[idx] = b;
                        idx++;
                    }
                }
            }
            try {
                return ObjectId.fromString(rawId, 0);
            } catch (InvalidObjectIdException e) {
                return null;
            }
        }

        /**
         * Any failure, including an id that is not a commit or an exception from the handler, is
         * logged with the id and skipped so the walk goes on. The shared RevWalk is reset after
         * every id either way.
         */
        private void handleCommit(@Nullable ObjectId commitId) throws IOException {
            if (commitId == null) {
                return;
            }
            try {
                RevCommit commit = revWalk.parseCommit(commitId);
                handler.handleCommit(commit);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th, "License check: skip commit %s", commitId.name());
            }
            revWalk.reset();
        }
    }
}
