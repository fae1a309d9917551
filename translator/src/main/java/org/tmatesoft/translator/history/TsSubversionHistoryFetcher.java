/*
 * Walks a Subversion log downwards from a start revision to an end revision and passes each entry
 * it handles to a delegate handler. Along the way it widens the set of logged paths so that
 * directories copied in from elsewhere are followed back to their sources. fetchAll runs one or
 * more log calls over a shared connection and acts as their handler. handleLogEntry keeps three
 * pieces of shared state up to date: the current log locations, copy sources keyed by copy
 * revision, and sources that become locations once the log reaches their revision. When a copy
 * source falls outside the current locations, handleLogEntry aborts the call and fetchAll restarts
 * it from that copy revision with the source included.
 */
package org.tmatesoft.translator.history;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.history.generator.TsLayoutPath;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;

public class TsSubversionHistoryFetcher implements ISVNLogEntryHandler {

  private final TsSubversionLocation location;
  private final ITsSubversionConnectionFactory connectionFactory;
  private final ISVNLogEntryHandler handler;
  private final Collection<TsLayoutPath> logLocations;
  /**
   * Copy sources of every copied directory seen so far, keyed by copy revision; the reverse
   * ordering puts the highest revision first, and getLastTrackedRevision reads that as the next
   * point to check.
   */
  private final Map<Long, Collection<TsLayoutPath>> trackedCopies;
  /**
   * Copy sources of directories that added or replaced a logged location; they join logLocations
   * once the log reaches their copy revision.
   */
  private final Map<Long, Collection<TsLayoutPath>> pendingLocations;
  /**
   * Revision of the last entry handed to the delegate; it stays -1 until fetchAll sets it to its
   * start revision.
   */
  private long lastProcessedRevision;

  public TsSubversionHistoryFetcher(TsSubversionLocation location, ISVNLogEntryHandler handler,
                                    ITsSubversionConnectionFactory connectionFactory) {
    this.lastProcessedRevision = -1l;
    this.location = location;
    this.connectionFactory = connectionFactory;
    this.handler = handler;
    this.logLocations = new HashSet<TsLayoutPath>();
    this.trackedCopies = new TreeMap<Long, Collection<TsLayoutPath>>(Collections.reverseOrder());
    this.pendingLocations = new TreeMap<Long, Collection<TsLayoutPath>>(Collections.reverseOrder());

    this.logLocations.add(new TsLayoutPath(location.getPath()));
  }

  public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
    // Pending sources whose copy revision has been reached join the locations before this entry is
    // examined; at most one revision key is consumed per entry.
    long locationsUpdateRevision = getLastTrackedRevision(pendingLocations);

    if (locationsUpdateRevision >= 0 && locationsUpdateRevision >= logEntry.getRevision()) {
      Collection<TsLayoutPath> locations = pendingLocations.remove(locationsUpdateRevision);
      TsLogger.getLogger().info("  log locations present since r%s: %s", locationsUpdateRevision, locations);
      for (TsLayoutPath locationPath : locations) {
        logLocations.add(locationPath);
      }
    }

    long trackPointRevision = getLastTrackedRevision(trackedCopies);

    // Example: a directory inside trunk copied from /branches/y@5 leaves /branches/y tracked at 5.
    // At the first entry at or below r5, if /branches/y is not under a current location, the log
    // is aborted so fetchAll can restart from r5 with that path. This entry is then not handed on.
    if (trackPointRevision >= 0 && trackPointRevision >= logEntry.getRevision()) {
      Collection<TsLayoutPath> incopies = trackedCopies.get(trackPointRevision);
      if (!arePathsWithin(incopies, logLocations)) {
        throw new RestartLogException();
      }
      trackedCopies.remove(trackPointRevision);
    }

    for (SVNLogEntryPath changedPath : logEntry.getChangedPaths().values()) {
      // A directory added or replaced here did not exist at that path before this revision, so
      // every location equal to or below it is dropped; if it was a copy, its source is queued to
      // become a location at the copy revision.
      if (changedPath.getKind() != SVNNodeKind.FILE &&
          (changedPath.getType() == SVNLogEntryPath.TYPE_ADDED || changedPath.getType() == SVNLogEntryPath.TYPE_REPLACED)) {
        TsLayoutPath logPath = new TsLayoutPath(changedPath.getPath());
        Collection<TsLayoutPath> removed = new HashSet<TsLayoutPath>();

        for (TsLayoutPath logLocation : logLocations) {
          if (logPath.equals(logLocation) || logPath.isParentOf(logLocation)) {
            removed.add(logLocation);
          }
        }

        if (!removed.isEmpty()) {
          TsLogger.getLogger().info("  log locations no longer present (before r%s): %s", logEntry.getRevision(), removed);
          logLocations.removeAll(removed);
          if (changedPath.getCopyPath() != null) {
            trackPath(pendingLocations, new TsLayoutPath(changedPath.getCopyPath()), changedPath.getCopyRevision());
          }
        }
      }
    }
    
    // Every directory copy, not only one that replaced a location, is recorded so its source is
    // checked against the locations once the log reaches the copy revision.
    for (SVNLogEntryPath changedPath : logEntry.getChangedPaths().values()) {
      if (changedPath.getKind() != SVNNodeKind.FILE && changedPath.getCopyPath() != null) {
        trackPath(trackedCopies, new TsLayoutPath(changedPath.getCopyPath()), changedPath.getCopyRevision());
      }
    }

    handler.handleLogEntry(logEntry);
    lastProcessedRevision = logEntry.getRevision();
  }

  private void trackPath(Map<Long, Collection<TsLayoutPath>> map, TsLayoutPath path, long revision) {
    if (!map.containsKey(revision)) {
      map.put(revision, new HashSet<TsLayoutPath>());
    }
    map.get(revision).add(path);
  }

  /**
   * Returns the highest key because the map is reverse-ordered, or -1 when it is empty, which
   * callers test with >= 0.
   */
  private long getLastTrackedRevision(Map<Long, Collection<TsLayoutPath>> map) {
    return map.isEmpty() ? -1 : map.keySet().iterator().next();
  }

  /**
   * The session opened by the first iteration is reused by later ones and closed in finally,
   * including on the early return.
   */
  public void fetchAll(long from, long to) throws TsException {
    lastProcessedRevision = from;
    SVNRepository svnRepository = null;

    try {
      // Each iteration is one log call. It repeats while there is something to log and the lower
      // bound has not been reached, which happens after a restart or when copies tracked at or
      // above 'to' were never checked.
      while ((!logLocations.isEmpty() || !trackedCopies.isEmpty()) && lastProcessedRevision > to) {
        Collection<TsLayoutPath> newLocations = new HashSet<TsLayoutPath>(logLocations);

        // After a restart or with leftover copies, the next call starts at the highest tracked
        // copy revision with its sources added to the locations; otherwise it starts at 'from'.
        long trackedRevision = getLastTrackedRevision(trackedCopies);
        if (trackedRevision >= 0) {
          TsLogger.getLogger().info("  last tracked copy revision: r%s", trackedRevision);
          TsLogger.getLogger().info("  in-copied paths: %s", trackedCopies.get(trackedRevision));
          newLocations.addAll(trackedCopies.remove(trackedRevision));
        }

        Collection<String> logPaths = new HashSet<String>();
        svnRepository = prepareLogCall(svnRepository, newLocations, logPaths);
        logLocations.clear();
        logLocations.addAll(newLocations);

        try {
          StringBuilder pathsString = new StringBuilder();
          for (String logPathText : logPaths) {
            pathsString.append(" ").append(logPathText);
          }
          TsLogger.getLogger().info("  log -v -r%s:%s %s%s",
              trackedRevision >= 0 ? trackedRevision : from, to, svnRepository.getLocation(), pathsString.toString());
          // Changed paths are requested because handleLogEntry reads them; with a single location
          // the path list is null and the log runs on the session URL itself.
          svnRepository.log(logPaths.isEmpty() ? null : logPaths.toArray(new String[logPaths.size()]),
              trackedRevision >= 0 ? trackedRevision : from, to, true, false, -1, false, null, TsSubversionHistoryFetcher.this);
          // A log that completes reaches the lower bound even if no entry there touched the logged paths.
          if (getLastTrackedRevision(trackedCopies) < to) {
            lastProcessedRevision = to;
          }
        } catch (RestartLogException e) {
          // some copy source lies outside the current locations; the log restarts with the copy sources included
        } catch (SVNCancelException e) {
          // A RestartLogException may also arrive as the cause of another cancel exception; any
          // other cancellation goes on to the outer handler.
          if (!(e.getCause() instanceof RestartLogException)) {
            throw e;
          }
        } catch (SVNException e) {
          // A missing path is tolerated only when the current session location does not exist at
          // 'from'; if no entry has been handed on yet, the delegate still receives one empty
          // entry for 'from'.
          if (isFileNotFoundException(e) && svnRepository.checkPath("", from) == SVNNodeKind.NONE) {
            TsLogger.getLogger().info("  log root location missing ('%s')", svnRepository.getLocation());
            if (lastProcessedRevision == from) {
              handler.handleLogEntry(createEmptyLogEntry(from));
            }
            return;
          } else {
            throw e;
          }
        }

        if (lastProcessedRevision >= 0) {
          TsLogger.getLogger().info("  revisions fetched down to r%s", lastProcessedRevision);
        }
      }
    } catch (SVNCancelException e) {
      // A TsCancelException carried as the cause is rethrown as is; other Subversion failures are
      // wrapped.
      if (e.getCause() instanceof TsCancelException) {
        throw (TsCancelException) e.getCause();
      }
      throw TsException.wrap(e);
    } catch (SVNException e) {
      throw TsException.wrap(e);
    } finally {
      if (svnRepository != null) {
        svnRepository.closeSession();
      }
    }
  }

  /**
   * Opens the connection on first use and points it at the locations. A single location becomes
   * the session URL directly. Several are condensed to a common root that becomes the URL, and the
   * condensed paths are added to logPaths without a leading slash.
   */
  private SVNRepository prepareLogCall(SVNRepository svnRepository, Collection<TsLayoutPath> newLocations,
                                       Collection<String> logPaths) throws TsException, SVNException {
    if (svnRepository == null) {
      svnRepository = connectionFactory.createConnection(location.asURL());
    }

    if (newLocations.size() == 1) {
      TsLayoutPath rootPath = newLocations.iterator().next();
      svnRepository.setLocation(location.getRootURL().appendPath(rootPath.toString(), false), false);
    } else {
      String[] allLogPaths = new String[newLocations.size()];
      int i = 0;
      for (TsLayoutPath path : newLocations) {
        allLogPaths[i] = path.toString();
        i++;
      }

      Collection<String> condenced = new HashSet<String>();
      String rootPath = SVNPathUtil.condencePaths(allLogPaths, condenced, true);

      for (String path : condenced) {
        logPaths.add(path.startsWith("/") ? path.substring(1) : path);
      }

      svnRepository.setLocation(location.getRootURL().appendPath(rootPath, false), false);
    }

    return svnRepository;
  }

  /**
   * Called only when the log root is missing at the start revision, so the delegate still sees
   * that revision.
   */
  private static SVNLogEntry createEmptyLogEntry(long revision) {
    return new SVNLogEntry(new HashMap<String, SVNLogEntryPath>(), revision, "", new Date(), "");
  }

  private static boolean isFileNotFoundException(SVNException e) {
    SVNErrorMessage errorMessage = e.getErrorMessage();
    SVNErrorCode errorCode = errorMessage.getErrorCode();
    return errorCode == SVNErrorCode.FS_NOT_FOUND;
  }

  /**
   * True when every path equals or lies under some parent; an empty paths collection yields true.
   */
  private static boolean arePathsWithin(Collection<TsLayoutPath> paths, Collection<TsLayoutPath> parents) {
    for (TsLayoutPath path : paths) {
      if (!isPathWithin(path, parents)) {
        return false;
      }
    }

    return true;
  }

  private static boolean isPathWithin(TsLayoutPath path, Collection<TsLayoutPath> parents) {
    for (TsLayoutPath parent : parents) {
      if (parent.equals(path) || parent.isParentOf(path)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Thrown from handleLogEntry to abort the running log call; extending SVNCancelException lets
   * handleLogEntry throw it under its declared SVNException.
   */
  private static class RestartLogException extends SVNCancelException {

  }

}
