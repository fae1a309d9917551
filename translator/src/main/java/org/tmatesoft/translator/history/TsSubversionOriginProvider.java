/*
 * Finds where a Subversion branch begins: first a peg, a branch path and revision to start from,
 * then the earliest point its history can be traced back to through copies. getPeg either resolves
 * a configured path relative to the location URL, by default at the latest revision, and checks
 * that it is a directory there, or picks a directory named trunk directly under the location.
 * getOrigin then walks the translation history backwards from that origin, following copy sources
 * with a stack of candidate origins. Both report start and completion through inherited
 * notification methods and check for cancellation first.
 */
package org.tmatesoft.translator.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

public class TsSubversionOriginProvider extends TsSubversionEventProducer {

  private final SVNURL location;
  /**
   * Path relative to location; null makes getPeg search for a trunk directory instead.
   */
  private final String pegPath;
  /**
   * A negative value means the latest revision at lookup time.
   */
  private final long pegRevision;

  public TsSubversionOriginProvider(SVNURL locationURL) {
    this(locationURL, null, -1);
  }

  public TsSubversionOriginProvider(SVNURL locationURL, String shortPegPath, long pegRevision) {
    this.location = locationURL;
    this.pegPath = shortPegPath;
    this.pegRevision = pegRevision;
  }

  private SVNURL getLocation() {
    return this.location;
  }

  public TsSubversionBranchOrigin getPeg(ITsSubversionConnectionFactory connectionFactory) throws TsException {
    pegLookupStarted();
    checkCancelled();
    final TsSubversionBranchOrigin peg;
    if (pegPath != null) {
      // Each lookup opens its own session and closes it in finally, also when a call fails.
      SVNRepository repository = connectionFactory.createConnection(location);
      try {
        final long actualRevision;
        if (pegRevision < 0) {
          actualRevision = repository.getLatestRevision();
        } else {
          actualRevision = pegRevision;
        }
        // getRepositoryPath turns the location-relative path into a repository-absolute one; both
        // the origin and the checkPath in ensureLocationExists use that form.
        final String fullPegPath = repository.getRepositoryPath(pegPath);
        peg = new TsSubversionBranchOrigin(fullPegPath, actualRevision);
      } catch (SVNException e) {
        throw TsException.wrap(e);
      } finally {
        repository.closeSession();
      }
      ensureLocationExists(peg, connectionFactory);
    } else {
      peg = guessPegLocation(connectionFactory);
    }

    if (peg == null) {
      throw TsUserException.create("Path '%s' does not exist in available repository history", location);
    }
    pegLookupCompleted(peg);
    return peg;
  }

  /**
   * Lists the location's immediate children at the latest revision and returns, at that revision,
   * the first directory whose name equals trunk ignoring case; if none matches, a user-facing
   * error is thrown.
   */
  private TsSubversionBranchOrigin guessPegLocation(ITsSubversionConnectionFactory connectionFactory) throws TsException {
    SVNRepository repository = connectionFactory.createConnection(getLocation());
    try {
      Collection<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
      long latestRevision = repository.getLatestRevision();
      repository.getDir("", latestRevision, false, entries);
      for (SVNDirEntry dirEntry : entries) {
        if (dirEntry.getKind() == SVNNodeKind.DIR && dirEntry.getName().equalsIgnoreCase("trunk")) {
          String path = repository.getRepositoryPath(dirEntry.getName());
          return new TsSubversionBranchOrigin(path, latestRevision);
        }
      }
    } catch (SVNException e) {
      throw TsException.wrap(e);
    } finally {
      repository.closeSession();
    }
    throw TsUserException.create("No 'trunk' location has been found at '%s' URL", location);
  }

  /**
   * Throws a user error unless the peg path is a directory at the peg revision; a path that does
   * not exist comes back as a kind other than DIR and fails the same way.
   */
  private void ensureLocationExists(TsSubversionBranchOrigin peg, ITsSubversionConnectionFactory connectionFactory) throws TsException {
    final SVNNodeKind kind;
    SVNRepository repository = connectionFactory.createConnection(getLocation());
    try {
      kind = repository.checkPath(peg.getBranch().getPath(), peg.getRevision());
    } catch (SVNException e) {
      throw TsException.wrap(e);
    } finally {
      repository.closeSession();
    }
    if (kind != SVNNodeKind.DIR) {
      throw TsUserException.create("Path '%s' is not a directory at revision %s", peg.getBranch().getPath(), peg.getRevision());
    }
  }
  
  /**
   * The stack top is always the origin currently being traced. minimalRevision holds the oldest
   * revision visited and is a one-element array so the anonymous handler can update it.
   */
  public TsSubversionBranchOrigin getOrigin(TsSubversionHistory history, TsSubversionBranchOrigin origin) throws TsException {
    originLookupStarted();
    checkCancelled();
    final Stack<TsSubversionBranchOrigin> originsStack = new Stack<TsSubversionBranchOrigin>();
    final long[] minimalRevision = {origin.getRevision()};
    originsStack.push(origin);
    //log entries are walked from the origin revision down to the first fetched one
    history.log(origin.getRevision(), history.getFirstFetchedRevision(), -1, new ITsSubversionLogEntryHandler() {
      public void handleLogEntry(TsSubversionLogEntry entry) throws TsException {
        checkCancelled();
        minimalRevision[0] = entry.getRevision();
        TsSubversionBranchOrigin currentOrigin = originsStack.peek();
        // Skips entries newer than the current candidate: after a copy has been followed,
        // revisions between the copy and its source revision do not touch the source path.
        if (entry.getRevision() > currentOrigin.getRevision()) {
          return;
        }
        String originPath = currentOrigin.getBranch().getPath();
        originsStack.pop();
        // The traced path still exists at this older revision, so the candidate moves down to it.
        originsStack.push(new TsSubversionBranchOrigin(originPath, entry.getRevision()));
        for (TsSubversionLogPath path : entry.getPaths()) {
          if (path.isFile()) {
            //file paths have no effect on branch origins
            continue;
          }
          if (path.getCopyFromPath() == null) {
            // The traced path was created here without a copy source, so no earlier origin exists;
            // this is signalled with TsCancelException.
            if (path.isAddition() && path.getPath().equals(originPath)) {
              //branch creation detected, this is the actual origin
              throw new TsCancelException("");
            }
            continue;
          }
          if (originPath.equals(path.getPath())) {
            originsStack.push(new TsSubversionBranchOrigin(path.getCopyFromPath(), path.getCopyFromRevision()));
            return;
          } else if (isParentOf(path.getPath(), originPath)) {
            String childCopyFromPath = path.getCopyFromPath() + originPath.substring(path.getPath().length());
            originsStack.push(new TsSubversionBranchOrigin(childCopyFromPath, path.getCopyFromRevision()));
            return;
          }
        }
      }
    });
    //drop origins older than the oldest visited revision
    while (true) {
      if (originsStack.isEmpty()) {
        break;
      }
      TsSubversionBranchOrigin originCandidate = originsStack.peek();
      // E.g. a copy source at r5, when the walk stopped at r8 (the first fetched revision), lies
      // outside the available history and is popped, so the r8 candidate is returned.
      if (originCandidate.getRevision() >= minimalRevision[0]) {
        break;
      }
      originsStack.pop();
    }
    originLookupCompleted(originsStack.peek());
    return originsStack.peek();
  }

  /**
   * The appended slash keeps sibling names apart: /trunk is a parent of /trunk/a but not of
   * /trunk2.
   */
  private static boolean isParentOf(String parentPath, String childPath) {
    return childPath.startsWith(parentPath + "/");
  }
}
