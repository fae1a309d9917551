/*
 * Writes a diagnostic report for one translation location to the logger. The report holds an
 * optional stored error, the latest Subversion revisions, and Git commits found by comparing the
 * latest commit-graph snapshot with the pushed one. It then adds the user-visible and active
 * config files, registration data and the error report file. run() drives these sections in a
 * fixed order, each under a banner line, and the SVN and Git sections catch any Throwable so a
 * failure there does not stop the rest. Both logs are capped at LOG_ENTRIES_LIMIT entries and
 * formatted by the two nested handler classes.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsJGitUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.GsCommitGraphDiffBuilder;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.push.GsPushedCommitDetector;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphDiffHandler;
import org.tmatesoft.translator.push.IGsPushedSnapshotProvider;
import org.tmatesoft.translator.util.TsException;

public class TsLocationDiagnostics {

    /**
     * Shared cap for both the SVN revision log and the Git commit walk, so each section prints at
     * most 16 entries.
     */
    private static final int LOG_ENTRIES_LIMIT = 16;

    private final TsLocation location;
    /**
     * Optional failure supplied by the caller before run(); when null, the report starts directly
     * with the SVN log.
     */
    private Throwable error;

    public TsLocationDiagnostics(TsLocation location) {
        this.location = location;
    }

    public TsLocationOptions getLocationOptions() {
        return location.getLocationOptions();
    }

    private TsRepository getRepository() {
        return location.getRepository();
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Returns this so a caller can chain it, e.g. new
     * TsLocationDiagnostics(location).setError(e).run().
     */
    public TsLocationDiagnostics setError(Throwable error) {
        this.error = error;
        return this;
    }

    /**
     * The SVN and Git sections are wrapped in catch-all blocks because they touch the network and
     * the Git directory; an unreachable SVN server or broken repository still lets the config,
     * registration and error report sections be logged after them.
     */
    public void run() {
        TsLogger.getLogger().info("######### LOCATION STATE REPORT ############");
        final Throwable throwable = getError();
        if (throwable != null) {
            TsLogger.getLogger().info(throwable);
        }

        try {
            ISVNLogEntryHandler handler = new LogEntryHandler();
            logLatestSvnRevisions(LOG_ENTRIES_LIMIT, handler);
        } catch (Throwable logError) {
            TsLogger.getLogger().info(logError);
        }

        TsLogger.getLogger().info("############## GIT LOG #############");

        try {
            logUnpushedGitCommits();
        } catch (Throwable logError) {
            TsLogger.getLogger().info(logError);
        }

        TsLogger.getLogger().info("#########  USER VISIBLE REPOSITORY CONFIG  ############");
        logUserVisibleConfig();

        TsLogger.getLogger().info("#########  ACTIVE REPOSITORY CONFIG  ############");
        logActiveConfig();

        TsLogger.getLogger().info("#########  REGISTRATION DATA  ############");
        logRepositoryInfo();

        TsLogger.getLogger().info("#########  ERROR REPORT  ############");
        logErrorReport();

        TsLogger.getLogger().info("#########  GIT TO SVN FAILURE REPORT END  ############");
    }

    /**
     * Reads the SVN log starting from HEAD and going backwards for this location's translation
     * root, at most revisionsLimit entries, handing each entry to logEntryHandler; the limit and
     * start are set before setup() and run().
     */
    private void logLatestSvnRevisions(long revisionsLimit, @NotNull ISVNLogEntryHandler logEntryHandler) throws TsException {
        final String locationId = getLocationOptions().getLocationId();
        TsLogger.getLogger().info("Start svn log for location '%s'", locationId);

        final TsSvnRepositoryLog log = getRepository().createSvnLog();
        log.addLocation(TsSvnRepositoryLog.Type.FROM_TRANSLATION_ROOT, locationId);
        log.setLimit(revisionsLimit);
        log.setStart(SVNRevision.HEAD);
        log.setup();
        log.run(logEntryHandler);

    }

    private void logUnpushedGitCommits() throws IOException, TsException {
        // The Git directory comes from the location, and setup() lets the builder fill in
        // remaining settings before build().
        final RepositoryBuilder repositoryBuilder = new RepositoryBuilder().setGitDir(location.getGitDirectory());
        repositoryBuilder.setup();
        final Repository repository = repositoryBuilder.build();
        // One ObjectReader is shared by the TreeWalk and RevWalk passed to the handler; the
        // finally block releases the walks before the reader and the reader before the repository,
        // even when the walk throws.
        final ObjectReader reader = repository.newObjectReader();
        final TreeWalk treeWalk = new TreeWalk(reader);
        // Recursive mode makes the handler list changed files by their full path instead of
        // stopping at the first differing subtree.
        treeWalk.setRecursive(true);
        final RevWalk revWalk = new RevWalk(reader);
        try {
            final IGsCommitGraphDiffHandler handler = new DiffCommitHandler(treeWalk, revWalk);
            doLogUnpushedGitCommits(LOG_ENTRIES_LIMIT, handler);
        } finally {
            treeWalk.close();
            GsJGitUtil.release(revWalk);
            reader.close();
            repository.close();
        }
    }

    /**
     * Compares the latest commit-graph snapshot of the location with the snapshot built from the
     * layout's pushed state and walks the difference, reporting up to commitsLimit commits through
     * handler; a GsException from any step is rewrapped as TsException.
     */
    private void doLogUnpushedGitCommits(int commitsLimit, IGsCommitGraphDiffHandler handler)
            throws TsException {
        try {
            final GsOperationsFactory operationsFactory = location.createOperationsFactory(ITsTranslationListener.DUMMY, null);
            final GsRepository repository = operationsFactory.getRepository();

            final TsRepositoryLayout layout = getLocationOptions().getLayout();
            final GsPushedCommitDetector pushedCommitDetector = new GsPushedCommitDetector(repository, layout);

            final IGsPushedSnapshotProvider pushedSnapshotProvider = new TsPushedSnapshotProvider(layout);

            final GsCommitGraphSnapshot latestSnapshot = location.createLatestSnapshot(repository, null);
            final GsCommitGraphSnapshot oldSnapshot = pushedSnapshotProvider.createPushedSnapshot(repository);
            final GsCommitGraphDiffBuilder diffBuilder = new GsCommitGraphDiffBuilder(
                    repository, pushedCommitDetector, Collections.emptyList(), latestSnapshot, oldSnapshot);

            diffBuilder.walk(commitsLimit, handler);

        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    private void logUserVisibleConfig() {
        final File configFile = getRepository()
                .getRepositoryArea().getUserVisibleConfigFile();
        logFileContent(configFile);
    }

    private void logActiveConfig() {
        final File configFile = getRepository()
                .getRepositoryArea().getActiveConfigFile();
        logFileContent(configFile);
    }

    /**
     * Uses the error report file named in the repository options; when those options are null it
     * logs a note and falls back to the repository area's default error report file.
     */
    private void logErrorReport() {
        final TsRepositoryOptions repositoryOptions = location.getRepositoryOptions();
        final File errorReportFile;
        if (repositoryOptions != null) {
            errorReportFile = repositoryOptions.getErrorReportFile();
        } else {
            TsLogger.getLogger().info("Repository options are not available.");
            errorReportFile = getRepository().getRepositoryArea().getDefaultErrorReportFile();
        }

        logFileContent(errorReportFile);
    }

    /**
     * A missing file logs a note instead of content, and any failure while reading is logged with
     * the path and swallowed, so the remaining report sections still run.
     */
    private void logFileContent(File file) {
        try {
            if (!file.exists()) {
                TsLogger.getLogger().info("File '%s' does not exist", file);
            } else {
                final String content = SVNFileUtil.readFile(file);
                TsLogger.getLogger().info(content);
            }
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to load file '%s'", file);
        }
    }

    private void logRepositoryInfo() {
        // Kept null until the area is resolved, so if getRepository() or getRepositoryArea() fails
        // the catch message shows "null" through String.valueOf.
        File repositoryInfoFile = null;
        try {
            final TsRepository repository = getRepository();

            final ITsRepositoryArea repositoryArea = repository.getRepositoryArea();
            repositoryInfoFile = repositoryArea.getRepositoryInfoFile();

            final TsRepositoryInfo repositoryInfo = TsRepositoryInfo.newInstance(repository.getPlatform(), repositoryArea);
            repositoryInfo.load();

            TsLogger.getLogger().info("Repository id: %s", repositoryInfo.getRepositoryId());
            TsLogger.getLogger().info("Initial revision: %s", repositoryInfo.getInitialRevision());
            TsLogger.getLogger().info("Installation time: %s", repositoryInfo.getInstallationDate());

            final String activeLicenseId = repositoryInfo.getActiveLicenseId();
            TsLogger.getLogger().info("Active license id: %s", activeLicenseId);
            // License details are looked up by the active license id, so they are printed only
            // when such an id exists.
            if (activeLicenseId != null) {
                TsLogger.getLogger().info("User name: %s", repositoryInfo.getUserName(activeLicenseId));
                TsLogger.getLogger().info("Purchase id: %s", repositoryInfo.getPurchaseId(activeLicenseId));
                TsLogger.getLogger().info("Registration date: %s", repositoryInfo.getRegistrationDate(activeLicenseId));
                TsLogger.getLogger().info("Expiration date: %s", repositoryInfo.getExpirationDate(activeLicenseId));
                TsLogger.getLogger().info("Supported versions: %s", repositoryInfo.getSupportedVersions(activeLicenseId));
                TsLogger.getLogger().info("Supported repository id: %s", repositoryInfo.getSupportedRepositoryId(activeLicenseId));
            }

            TsLogger.getLogger().info("Registries: %s", repositoryInfo.getRegistryUrls());
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to read repository info file '%s'", String.valueOf(repositoryInfoFile));
        }
    }

    /**
     * Formats each SVN log entry like svn log output: a header "r<revision> | author | date", the
     * changed paths, then the log message, all sent to the logger as one string.
     */
    private static class LogEntryHandler implements ISVNLogEntryHandler {

        public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
            if (logEntry == null) {
                return;
            }
            final SVNProperties revisionProperties = logEntry.getRevisionProperties();
            final String author = revisionProperties.getStringValue("svn:author");
            final String message = revisionProperties.getStringValue("svn:log");
            final String dateValue = revisionProperties.getStringValue("svn:date");
            // Author, message and date come from revision properties; a missing author or date is
            // printed as "(no author)" or "(no date)" rather than failing.
            final Date dateObject = dateValue == null ? null : SVNDate.parseDate(dateValue);

            if (message == null && logEntry.getRevision() == 0) {
                // skip revision 0 if no message
                return;
            }

            final StringBuilder buffer = new StringBuilder();
            buffer.append("\n");
            final String svnAuthor = author == null ? "(no author)" : author;
            final String svnDate = dateObject == null ? "(no date)" : SVNDate.formatHumanDate(dateObject, null);
            buffer.append("\n");
            buffer.append("r" + Long.toString(logEntry.getRevision()) + " | " + svnAuthor + " | " + svnDate);
            buffer.append("\n");

            if (logEntry.getChangedPaths() != null) {
                final Map<String, SVNLogEntryPath> paths = logEntry.getChangedPaths();
                // Copying into a TreeMap sorts paths by string order so output is stable, e.g.
                // /trunk/b and /trunk/a print as /trunk/a then /trunk/b.
                Map<String, SVNLogEntryPath> sortedPaths = new TreeMap<String, SVNLogEntryPath>(paths);

                buffer.append("Changed paths:" + "\n");
                for (Map.Entry<String, SVNLogEntryPath> entry : sortedPaths.entrySet()) {
                    final String path = entry.getKey();
                    final SVNLogEntryPath logEntryPath = entry.getValue();

                    buffer.append("   " + logEntryPath.getType() + " " + path);

                    // Copied paths get their source appended, e.g. " (from /trunk/x:5)" for a path
                    // copied from /trunk/x at revision 5.
                    if (logEntryPath.getCopyPath() != null) {
                        buffer.append(" (from " + logEntryPath.getCopyPath() + ":" + logEntryPath.getCopyRevision() + ")");
                    }

                    buffer.append("\n");
                }
            }

            // Revisions without a message end after the path list, with no blank message block.
            if (message != null) {
                buffer.append("\n" + message + "\n");
            }

            TsLogger.getLogger().info(buffer.toString());
        }
    }

    /**
     * Formats each commit reported by the commit-graph walk: a header with id, pushed state,
     * author and date, the parent ids, the tree ids, the paths changed against the first parent,
     * and the full message. It reuses the TreeWalk and RevWalk owned by logUnpushedGitCommits.
     */
    private static class DiffCommitHandler implements IGsCommitGraphDiffHandler {

        private final TreeWalk treeWalk;
        private final RevWalk revWalk;

        private DiffCommitHandler(TreeWalk treeWalk, RevWalk revWalk) {
            this.treeWalk = treeWalk;
            this.revWalk = revWalk;
        }

        /**
         * A null commitId is ignored; IOExceptions from parsing commits or walking trees are
         * rethrown as GsException so they reach the walk's caller.
         */
        public void handleCommit(GsObjectId commitId, @Nullable GsPushedCommitInfo pushedCommitInfo) throws GsException {
            if (commitId == null) {
                return;
            }
            final RevCommit commit;
            try {
                commit = revWalk.parseCommit(commitId.toObjectId());
            } catch (IOException e) {
                throw new GsException("Failed to log Git repository state after dcommit failure", e);
            }
            if (commit == null) {
                return;
            }

            final RevCommit firstParent;
            // A root commit has no parent, so firstParent stays null; getTreeId then returns null
            // and only "tree: from null to <id>" is printed, with no path listing.
            if (commit.getParentCount() == 0) {
                firstParent = null;
            } else {
                firstParent = commit.getParent(0);
            }

            String author = "(not available)";
            String date = "(not available)";
            // Falls back to the committer when the author ident is missing; if both are missing,
            // author and date keep "(not available)".
            PersonIdent authorIdent = commit.getAuthorIdent();
            if (authorIdent == null) {
                authorIdent = commit.getCommitterIdent();
            }
            if (authorIdent != null) {
                author = authorIdent.toExternalString();
                final Date commitDate = authorIdent.getWhen();
                if (commitDate != null) {
                    date = SVNDate.formatHumanDate(commitDate, null);
                }
            }

            final String message = commit.getFullMessage();

            // A null pushedCommitInfo marks a commit not yet pushed; otherwise its own string form
            // is shown.
            final String pushedCommitInfoString = pushedCommitInfo == null ? "not pushed" : pushedCommitInfo.toString();
            final StringBuilder buffer = new StringBuilder();
            buffer.append("\n");
            buffer.append(commit.getId().name() + " | " + pushedCommitInfoString + " | " + author + " | " + date);
            buffer.append("\n");

            buffer.append("parents: ");
            final RevCommit[] parents = commit.getParents();
            for (int i = 0; i < parents.length; i++) {
                buffer.append(parents[i].getId().name());
                if (i != parents.length - 1) {
                    buffer.append(" | ");
                }
            }

            try {
                final ObjectId fromTreeId = getTreeId(firstParent);
                final ObjectId toTreeId = getTreeId(commit);

                buffer.append("\n");
                buffer.append("tree: from ");
                buffer.append(fromTreeId == null ? null : fromTreeId.name());
                buffer.append(" to ");
                buffer.append(toTreeId == null ? null : toTreeId.name());
                buffer.append("\n");

                if (fromTreeId != null && toTreeId != null) {
                    buffer.append("Changed paths:" + "\n");

                    // Index 0 of the walk is the first parent's tree and index 1 the commit's
                    // tree; ANY_DIFF makes next() yield only paths whose entries differ between
                    // the two.
                    treeWalk.reset(fromTreeId, toTreeId);
                    treeWalk.setFilter(TreeFilter.ANY_DIFF);

                    while (treeWalk.next()) {
                        final String path = treeWalk.getPathString();
                        // A raw mode of 0 means the path is absent from that tree, so its id is
                        // treated as null: only in the new tree gives "A", only in the old gives
                        // "D", in both gives "M".
                        final ObjectId fromId = treeWalk.getRawMode(0) == 0 ? null : treeWalk.getObjectId(0);
                        final ObjectId toId = treeWalk.getRawMode(1) == 0 ? null : treeWalk.getObjectId(1);

                        buffer.append("   ");
                        if (fromId == null && toId != null) {
                            buffer.append("A ");
                        } else if (fromId != null && toId == null) {
                            buffer.append("D ");
                        } else if (fromId != null && toId != null) {
                            buffer.append("M ");
                        } else {
                            buffer.append("WTF? ");
                        }
                        buffer.append(path);
                        buffer.append(" ");
                        buffer.append(fromId == null ? null : fromId.name());
                        buffer.append(" => ");
                        buffer.append(toId == null ? null : toId.name());
                        buffer.append("\n");
                    }
                }

            } catch (IOException e) {
                throw new GsException("Failed to report git state after dcommit failure", e);
            }

            buffer.append("\n" + message + "\n");

            TsLogger.getLogger().info(buffer.toString());
        }

        @Nullable
        private ObjectId getTreeId(@Nullable RevCommit commit) throws IOException {
            if (commit == null) {
                return null;
            }

            commit = revWalk.parseCommit(commit);
            final RevTree tree = commit.getTree();
            if (tree == null) {
                return null;
            }
            return tree.getId().copy();
        }
    }
}
