/*
 * Walks commits reachable from the refs of a Snapshot, ordered by newest commit time first. Each
 * commit passes through a CommitFilter built from this walker and the listener. The snapshot and
 * dates must be set through the setters before walk; a null date disables that bound. A start
 * commit that fails isBeforeToDate is not marked, and the walk stops at the first commit that
 * fails it. main opens a repository, snapshots its default branch and runs a walk with a
 * CommitPrinter.
 */
package org.tmatesoft.translator.history;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.logging.TranslatorLogger;
import org.tmatesoft.translator.refs.RefKey;
import org.tmatesoft.translator.refs.RefKind;
import org.tmatesoft.translator.refs.Snapshot;
import org.tmatesoft.translator.refs.SnapshotBuilder;
import org.tmatesoft.translator.util.SyncIOException;

import translation.engine.core.internal.model.AccessMode;
import translation.engine.core.internal.model.DefaultRefs;
import translation.engine.core.internal.model.OpenMode;
import translation.engine.core.internal.model.RefState;
import translation.engine.core.internal.svn.GitSvnRepository;

public class CommitWalker {
  public static void main(String[] args) throws Exception {
    GitSvnRepository repository = GitSvnRepository.open(
        new File("/Users/user/encrypted/subgit/.git"), OpenMode.DEFAULT, AccessMode.DEFAULT);

    // The same Calendar is reused for both dates, and only year through second are set.
    // Milliseconds keep the current time's value, so neither date falls on a whole second.
    final Calendar cal = Calendar.getInstance(Locale.US);

    // 2 фев 2011 16:08:28
    cal.set(Calendar.YEAR, 2011);
    cal.set(Calendar.MONTH, Calendar.FEBRUARY);
    cal.set(Calendar.DAY_OF_MONTH, 2);
    cal.set(Calendar.HOUR_OF_DAY, 16);
    cal.set(Calendar.MINUTE, 8);
    cal.set(Calendar.SECOND, 28);

    Date fromDate = cal.getTime();

    // 12 мая 2013 16:08:34
    cal.set(Calendar.YEAR, 2013);
    cal.set(Calendar.MONTH, Calendar.MAY);
    cal.set(Calendar.DAY_OF_MONTH, 12);
    cal.set(Calendar.HOUR_OF_DAY, 16);
    cal.set(Calendar.MINUTE, 8);
    cal.set(Calendar.SECOND, 34);

    Date toDate = cal.getTime();

    SnapshotBuilder snapshotBuilder = new SnapshotBuilder();
    // The snapshot holds a single ref, the default branch, resolved to its current commit.
    snapshotBuilder.add(RefKey.of(DefaultRefs.DEFAULT_BRANCH, RefKind.BRANCH),
        repository.resolveRef(DefaultRefs.DEFAULT_BRANCH));
    Snapshot snapshot = snapshotBuilder.build();

    System.out.println("from: " + toDate);
    System.out.println("to:   " + fromDate);
    System.out.println("snapshot:   " + snapshot);

    CommitWalker walker = new CommitWalker(repository);

    walker.setFromDate(toDate);
    walker.setToDate(fromDate);
    walker.setSnapshot(snapshot);

    walker.walk(new CommitPrinter());
  }

  private final GitSvnRepository repository;
  private Snapshot snapshot;
  private Date fromDate;
  private Date toDate;

  public CommitWalker(GitSvnRepository repository) {
    this.repository = repository;
  }

  public void setSnapshot(Snapshot snapshot) {
    this.snapshot = snapshot;
  }

  public void setFromDate(Date fromDate) {
    this.fromDate = fromDate;
  }

  public void setToDate(Date toDate) {
    this.toDate = toDate;
  }

  private boolean matchesDateRange(RevCommit c) {
    return isAfterFromDate(c) && isBeforeToDate(c);
  }

  private boolean isAfterFromDate(RevCommit c) {
    if (fromDate == null) {
      return true;
    }
    // Commit time is in seconds since the epoch; multiplying by 1000L as a long gives milliseconds
    // without int overflow.
    Date commitDate = new Date(c.getCommitTime() * 1000L);

    return commitDate.before(fromDate) || commitDate.equals(fromDate);
  }
  private boolean isBeforeToDate(RevCommit c) {
    if (toDate == null) {
      return true;
    }
    Date commitDate = new Date(c.getCommitTime() * 1000L);

    return commitDate.after(toDate) || commitDate.equals(toDate);
  }

  public void walk(CommitListener listener) throws SyncIOException {
    // Without a snapshot or a listener there is nothing to walk, so the method returns without
    // error.
    if (snapshot == null || listener == null) {
      return;
    }

    RevWalk walker = new RevWalk(repository.getGitRepository());
    try {
      // Commit bodies are not retained after parsing, which saves memory on long walks.
      walker.setRetainBody(false);
      walker.setRevFilter(new CommitFilter(this, listener));
      // Adds commit-time descending order to the walk.
      walker.sort(RevSort.COMMIT_TIME_DESC, true);

      // Starts must be marked before next() is called, because RevWalk walks only from marked
      // commits.
      markStarts(walker);
      walkRemaining(walker);
    } catch (Throwable e) {
      throw SyncIOException.wrap(e);
    } finally {
      walker.dispose();
    }
  }

  private void markStarts(RevWalk walker) throws IOException {
    for (RefState snapshotItem : (Set<RefState>) snapshot.getRefs()) {
      RevCommit commit;
      try {
        // A ref whose commit cannot be parsed is logged and skipped, so one bad ref does not end
        // the whole walk.
        commit = walker.parseCommit(snapshotItem.getObjectId());
      } catch (Throwable e) {
        TranslatorLogger.getInstance().log(e, "Failed to load commit %s", snapshotItem);
        commit = null;
      }

      if (commit != null && isBeforeToDate(commit)) {
        walker.markStart(commit);
      }
    }
  }

  private void walkRemaining(RevWalk walker) throws IOException {
    // walk the rest
    RevCommit commit;
    // Results are discarded; calling next() is what drives commits through the filter. The loop
    // ends when the walk is exhausted or at the first commit failing isBeforeToDate.
    do {
      commit = walker.next();
    } while (commit != null && isBeforeToDate(commit));
  }
}
