/*
 * Walks the commit history reachable from the heads of a commit-graph snapshot, newest commit time
 * first, and passes each commit whose time falls inside a window to a handler. run builds a
 * RevWalk whose filter calls the handler, marks the snapshot heads as start points and pulls
 * commits until one is older than end, so the handler is fed as the walk yields commits. start
 * bounds the window from above and end from below: a commit counts when its time is at or before
 * start and at or after end, and a null bound is open. main runs this over a local repository's
 * master branch and prints each commit name.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jgit.errors.StopWalkException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.util.TsException;

public class TsCommitSnapshotLog {

    /**
     * Setup for a manual run: the later moment is passed as start and the earlier one as end,
     * which matches how the window checks below use them.
     */
    public static void main(String[] args) throws GsException, TsException {
        File gitRoot = new File("/Users/user/encrypted/subgit/.git");

        GsRepository repository = GsRepository.createInstance(gitRoot, IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);

        Calendar c = Calendar.getInstance(Locale.US);

        c.set(Calendar.YEAR, 2011);
        c.set(Calendar.MONTH, Calendar.FEBRUARY);
        c.set(Calendar.DATE, 2);
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 8);
        c.set(Calendar.SECOND, 28);

        Date to = c.getTime();

        c.set(Calendar.YEAR, 2013);
        c.set(Calendar.MONTH, Calendar.MAY);
        c.set(Calendar.DATE, 12);
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 8);
        c.set(Calendar.SECOND, 34);

        Date from = c.getTime();

        GsCommitGraphSnapshot.ByReferenceBuilder builder = new GsCommitGraphSnapshot.ByReferenceBuilder();

        // The snapshot has a single branch reference, master, at its current commit, so the walk
        // starts from that one head.
        builder.addReference(GsCommitGraphReference.create(GsRef.MASTER, GsCommitGraphReference.Type.BRANCH), repository.resolveRef(GsRef.MASTER));

        GsCommitGraphSnapshot snapshot = builder.build();

        System.out.println("from: " + from);
        System.out.println("to:   " + to);
        System.out.println("snapshot:   " + snapshot);

        TsCommitSnapshotLog log = new TsCommitSnapshotLog(repository);

        log.setStart(from);
        log.setEnd(to);
        log.setLatestSnapshot(snapshot);

        log.run(new ITsCommitLogHandler() {
            @Override
            public void handleCommit(RevCommit commit) {
                System.out.println(commit.name());
            }
        });

    }

    private final GsRepository repository;
    private GsCommitGraphSnapshot latestSnapshot;
    private Date start;
    private Date end;

    public TsCommitSnapshotLog(GsRepository repository) {
        this.repository = repository;
    }

    public void setLatestSnapshot(GsCommitGraphSnapshot latestSnapshot) {
        this.latestSnapshot = latestSnapshot;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    private boolean isInteresting(@NotNull RevCommit commit) {
        return afterStart(commit) && beforeEnd(commit);
    }

    /**
     * Upper bound test despite its name: a commit one second after start fails and one at exactly
     * start passes. Commit times are in seconds, hence the factor of 1000 to get Date
     * milliseconds.
     */
    private boolean afterStart(@NotNull RevCommit commit) {
        if (start == null) {
            return true;
        }

        Date commitDate = new Date(1000l * commit.getCommitTime());

        return commitDate.before(start) || commitDate.equals(start);
    }

    /**
     * Lower bound test, true when the commit time is at or after end; used both for the window and
     * to decide where the walk stops.
     */
    private boolean beforeEnd(@NotNull RevCommit commit) {
        if (end == null) {
            return true;
        }

        Date commitDate = new Date(1000l * commit.getCommitTime());

        return commitDate.after(end) || commitDate.equals(end);
    }

    /**
     * Does nothing without a snapshot or a handler. Any failure, including one thrown by the
     * handler, comes out wrapped in TsException, and the walk is disposed either way.
     */
    public void run(@Nullable ITsCommitLogHandler handler) throws TsException {
        if (latestSnapshot == null || handler == null) {
            return;
        }

        RevWalk walk = new RevWalk(repository.getGitRepository());

        try {
            // Bodies are parsed for the filter, which asks for them, but not kept on the commits
            // afterward.
            walk.setRetainBody(false);
            walk.setRevFilter(new HandlerFilter(handler));
            // Descending commit time order is what lets walkCommits treat the first commit older
            // than end as the close of the window.
            walk.sort(RevSort.COMMIT_TIME_DESC, true);

            markStart(walk);
            walkCommits(walk);
        } catch (Throwable th) {
            throw TsException.wrap(th);
        } finally {
            walk.dispose();
        }
    }

    /**
     * A head that fails to parse is logged and skipped rather than ending the run, and a head
     * older than end is never marked as a start point.
     */
    private void markStart(RevWalk walk) throws GsException, IOException {
        for (GsObjectId commitId : latestSnapshot.getHeadIds()) {
            RevCommit commit;

            try {
                commit = walk.parseCommit(commitId.toObjectId());
            } catch (Throwable th) {
                TsLogger.getLogger().info(th, "Failed to load commit %s", commitId);
                commit = null;
            }

            if (commit != null && beforeEnd(commit)) {
                walk.markStart(commit);
            }
        }
    }

    /**
     * Only calling next() drives the filter and so the handler; the returned commits are
     * discarded. The loop ends when the walk is exhausted or at the first commit older than end.
     */
    private void walkCommits(RevWalk walk) throws IOException {
        RevCommit commit;

        do {
            commit = walk.next();
        } while (commit != null && beforeEnd(commit));
    }

    /**
     * Bridges the walk to the handler: it never excludes a commit, so the walk's order and stop
     * check see every commit, and clone returns this, so any copy the walk makes calls the same
     * handler.
     */
    private class HandlerFilter extends RevFilter {

        private final ITsCommitLogHandler counter;

        private HandlerFilter(ITsCommitLogHandler counter) {
            this.counter = counter;
        }

        @Override
        public boolean include(RevWalk walker, RevCommit commit) throws StopWalkException, IOException {
            if (commit != null && isInteresting(commit)) {
                counter.handleCommit(commit);
            }

            return true;
        }

        @Override
        public boolean requiresCommitBody() {
            return true;
        }

        @Override
        public RevFilter clone() {
            return this;
        }
    }

}
