/*
 * Opens or creates a local Subversion repository and manages the Git repositories synchronized
 * with it, on top of the location and context held by Repository2. Factory methods locate the
 * directory and build the instance; initialize creates the directory and an empty repository when
 * needed, and createGitRepositories turns the Subversion layout into GitTarget objects. Other
 * methods choose the sync direction from the state of each Git location, list directories that are
 * not writable, and adjust file permissions. Uninstall takes an exclusive lock built from the
 * configuration, runs the uninstall command, cleans up, and reports through the callback. Most
 * failures are passed through rethrow, which throws the original throwable unchanged.
 */
package org.tmatesoft.translator.sync2;

import shaded.lib.common.core.error.FileReadException;
import shaded.lib.common.core.error.SvnLibraryException;
import shaded.lib.common.core.io.FileUtils;
import shaded.lib.common.core.svn.SvnLocation;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSCommitter;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.api.SyncFileCollector;
import org.tmatesoft.translator.api.SyncOptions;
import org.tmatesoft.translator.api.event.RepositoryCreatedEvent;
import org.tmatesoft.translator.api.event.GitCreatedEvent;
import org.tmatesoft.translator.api.event.DirectoryCreatedEvent;
import org.tmatesoft.translator.api.event.SyncListener;
import org.tmatesoft.translator.api.SyncCallback;
import org.tmatesoft.translator.api.SyncLockHolder;
import org.tmatesoft.translator.api.SyncProgress;
import org.tmatesoft.translator.api.SyncStateStore;
import org.tmatesoft.translator.sync.UninstallCommand;
import org.tmatesoft.translator.history.Callback;
import org.tmatesoft.translator.history.ExclusiveLock;
import org.tmatesoft.translator.history.GitFileSync;
import org.tmatesoft.translator.history.GitLocation;
import org.tmatesoft.translator.history.GitRepositoryFinder;
import org.tmatesoft.translator.history.ReferenceWriter;
import org.tmatesoft.translator.history.Repository2;
import org.tmatesoft.translator.history.RepositoryLocation;
import org.tmatesoft.translator.history.RepositoryUuid;
import org.tmatesoft.translator.history.SvnCleanupOption;
import org.tmatesoft.translator.history.SvnGitMapping;
import org.tmatesoft.translator.history.SvnRepositoryUrl;
import org.tmatesoft.translator.history.SyncDirection;
import org.tmatesoft.translator.history.SyncLayout;
import org.tmatesoft.translator.history.SyncLayoutFactory;
import org.tmatesoft.translator.history.check.GitCheckSettings;
import org.tmatesoft.translator.config.RepositoryConfigLoader;
import org.tmatesoft.translator.config.SyncRefSpec;
import org.tmatesoft.translator.config.SyncRepositoryConfig;
import org.tmatesoft.translator.process.GitFileTracker;
import org.tmatesoft.translator.logging.SyncLogger;
import org.tmatesoft.translator.util.FileCheck;
import org.tmatesoft.translator.util.SyncConfigException;
import org.tmatesoft.translator.util.SyncContext;
import org.tmatesoft.translator.util.SyncEnvironment;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.SyncIOException;
import org.tmatesoft.translator.util.SyncRuntimeException;

/**
 * Represents a Subversion repository being synchronized with one or more Git repositories.
 */
public class SvnGitRepository extends Repository2 {

    // Ref name prefix reserved for Subversion.
    public static final String REF_PREFIX = "refs/svn/";

    static {
        //Registers the local (file://) repository access protocol.
        FSRepositoryFactory.setup();

        //Release locks automatically on commit.
        FSCommitter.setAutoUnlock(true);
    }


    /**
     * Uses the default context; the directory is resolved to a location by SvnRepositoryLocator
     * before construction.
     */
    public static SvnGitRepository open(File svnDir) {
        return openWith(svnDir, SyncContext.getDefault());
    }

    public static SvnGitRepository openWith(File svnDir, SyncContext context) {
        return create(SvnRepositoryLocator.locate(svnDir), context);
    }

    public static SvnGitRepository create(RepositoryLocation location, SyncContext context) {
        return new SvnGitRepository(location, context);
    }

    /**
     * The constructor is private, so instances come only from open, openWith or create.
     */
    private SvnGitRepository(RepositoryLocation location, SyncContext context) {
        super(context, location);
    }

    /**
     * Returns true only when the directory exists and a session opened on its file URL passes
     * testConnection. The session is closed in finally even when the test fails. An SVNException
     * is logged at debug level and a library error is logged as an error; both give false.
     */
    public boolean isRepository() {
        File svnDir = getSvnDirectory();
        if (!svnDir.isDirectory()) {
            return false;
        }
        try {
            SVNRepository svn = SVNRepositoryFactory.create(SvnLocation.of(svnDir).getUrl());
            try {
                svn.testConnection();
            } finally {
                svn.closeSession();
            }
            return true;
        } catch (SVNException e) {
            SyncLogger.getInstance().debug("SVN repository does not exist: %s", e.getMessage());
        } catch (SvnLibraryException ex) {
            SyncLogger.getInstance().error(ex);
        }
        return false;
    }

    public void initialize(SyncListener listener) {
        try {
            // A null listener is replaced by NONE so the events below can be fired without checks.
            listener = listener == null ? SyncListener.NONE : listener;

            File svnDir = getSvnDirectory();

            if (!svnDir.exists()) {
                FileUtils.createDirectory(svnDir);
                listener.onEvent(new DirectoryCreatedEvent(svnDir));
            }

            // A directory that svnDirExists reports but that fails the connection test is rejected
            // rather than overwritten.
            if (svnDirExists() && !isRepository()) {
                throw SyncException.create("'%s' directory already exists and it is not a Subversion repository.", svnDir);
            }

            // A new repository is created only when none is found, so calling initialize on an
            // existing repository fires no RepositoryCreatedEvent.
            if (!isRepository()) {
                createLocalRepository();
                listener.onEvent(new RepositoryCreatedEvent(svnDir));
            }
        } catch (Throwable above) {
            // Every throwable leaves unchanged; the "throw" only satisfies the compiler, since
            // rethrow itself throws.
            throw rethrow(above);
        }
    }

    public void createLocalRepository() {
        File dstDir = getSvnDirectory();
        File tmpDir = null;

        try {
            //Create an empty Subversion repository in a temporary directory and copy
            //it to the target directory to avoid intermediate states of the target.
            try {
                // The temporary directory is created under the environment's temp directory, not
                // next to the target.
                tmpDir = SVNFileUtil.createTempDirectory(SyncEnvironment.getInstance().getTempDirectory());
                SVNRepositoryFactory.createLocalRepository(tmpDir, false, true);
                SVNFileUtil.copy(tmpDir, dstDir, false, false);

            } catch (SVNException e) {
                // Subversion errors are wrapped as SyncIOException before reaching rethrow.
                throw SyncIOException.create(e);
            } finally {
                // Runs whether creation or copying failed, so the temporary copy is deleted.
                SVNFileUtil.deleteAll(tmpDir, true);
            }
        } catch (Throwable above) {
            throw rethrow(above);
        }
    }

    /**
     * A revision of zero or below means no minimum and gives -1, e.g. 0 returns -1. Otherwise the
     * value must not exceed the latest revision: with latest 100, 80 returns 80 and 120 throws.
     */
    long validateRevision(long revision, SvnLocation expected) {
        try {
            if (revision <= 0) {
                return -1L;
            }

            SVNRepository svn = null;

            try {
                svn = SVNRepositoryFactory.create(SvnRepositoryUrl.resolve(expected, getSvnDirectory()).getUrl());
                long latest = svn.getLatestRevision();
                if (latest < revision) {
                    throw SyncRuntimeException.create("Minimal revision %s exceeds the latest repository revision %s.", revision, latest);
                }
                return revision;
            } catch (SVNException e) {
                throw SyncIOException.create(e);
            } finally {
                // svn stays null when the factory call fails, so the session is closed only if one
                // was opened.
                if (svn != null) {
                    svn.closeSession();
                }
            }
        } catch (Throwable above) {
            throw rethrow(above);
        }
    }

    /**
     * The holder is started first and always finished in finally with an unmodifiable view of what
     * was built, so it receives a partial list when the lookup fails. One mapping gives a single
     * target named "default" in ".git". Any other count gives one target per mapping under "git/",
     * and zero mappings give an empty list.
     */
    List createGitRepositories(SvnLocation expected, SyncLockHolder holder, Callback callback) throws SyncIOException {
        holder.start();
        List results = new ArrayList();
        try {
            List mappings = GitRepositoryFinder.find(SvnRepositoryUrl.resolve(expected, getSvnDirectory()), callback).getMappings();

            if (mappings.size() == 1) {
                SvnGitMapping mapping = (SvnGitMapping) mappings.get(0);
                results.add(createDefaultGitRepository(mapping));
            } else {
                // Names already handed out are collected so findUniqueName can avoid duplicates
                // derived from the Subversion paths.
                Set allNames = new HashSet();
                for (Iterator it = mappings.iterator(); it.hasNext(); ) {
                    SvnGitMapping mapping = (SvnGitMapping) it.next();
                    String name = GitRepositoryFinder.findUniqueName(allNames, mapping.getSvnPath());
                    allNames.add(name);
                    // A name n yields the relative directory "git/n.git".
                    String gitDir = "git/" + name + ".git";
                    results.add(new GitTarget(this, name, gitDir, mapping));
                }
            }
        } finally {
            holder.finish(Collections.unmodifiableList(results));
        }
        return results;
    }

    GitTarget createDefaultGitRepository(SvnGitMapping mapping) {
        return new GitTarget(this, "default", ".git", mapping);
    }

    /**
     * Files are first collected from the work directory into the backup directory. The Git
     * locations are refreshed afterwards, and only if the work directory is still a directory.
     */
    public void runFileCollector() throws SyncIOException {
        File workDir = getPaths().getWorkDir();
        File backupDir = getPaths().getBackupDir();
        SyncFileCollector collector = new SyncFileCollector(this);
        collector.setSourceDirectory(workDir);
        collector.setTargetDirectory(backupDir);
        collector.collect();
        if (workDir.isDirectory()) {
            List locations = getGitLocations();
            for (Iterator it = locations.iterator(); it.hasNext(); ) {
                GitLocation gitLocation = (GitLocation) it.next();
                gitLocation.refresh();
            }
        }
    }

    public void synchronize(SyncListener listener) throws SyncIOException {
        SyncRepositoryConfig config = getConfig();

        boolean svnOnly = config.isSvnOnly();

        String repositoryName = config.getRepository().getName();
        SyncStateStore states = SyncStateStore.of(getSvnDirectory(), repositoryName);
        GitFileSync gitFiles = GitFileSync.create(getSvnDirectory(), getFiles().getRootDir(), config);

        // With no stored state for this repository a reset always happens. Otherwise a reset
        // happens only when the state file is incompatible with the current Git file settings.
        boolean resetNeeded = true;
        if (SyncStateStore.exists(getSvnDirectory(), repositoryName)) {
            File stateFile = SyncStateStore.getFile(getSvnDirectory(), repositoryName);
            String fileSync = gitFiles.getSettings();
            resetNeeded = !SyncLayout.isCompatible(stateFile, fileSync);
        }

        if (resetNeeded) {
            // The same clean flag, taken from shouldUpdate, governs both the ref sync and the
            // Subversion ref sync.
            boolean clean = config.shouldUpdate();
            // Plain refs are synced before the Subversion refs, both against the same state store.
            gitFiles.sync(states, config.getRefs(), svnOnly, clean);
            gitFiles.syncWithSvnRefs(states, config.getRefs(), config.getSvnRefs(), svnOnly, clean);

            // The listener is used here without a null check, so callers must pass one whenever a
            // reset can happen.
            listener.onEvent(new GitCreatedEvent(getSvnDirectory(), getFiles(), config));
        }
    }


    /**
     * An explicit Git directory forces Git to Subversion and noGitRepo forces Subversion to Git.
     * Otherwise locations are scanned in order and the first one holding either Subversion refs or
     * Git commits decides; when none does, the result is Subversion to Git.
     */
    public SyncDirection detectSyncDirection(File gitDir, long svnRevision, boolean noGitRepo, SyncRepositoryConfig config) throws SyncIOException {
        if (gitDir != null) {
            return SyncDirection.GIT_TO_SVN;
        } else if (noGitRepo) {
            return SyncDirection.SVN_TO_GIT;
        }
        List locations = getGitLocations();
        for (Iterator it = locations.iterator(); it.hasNext(); ) {
            GitLocation gitLocation = (GitLocation) it.next();

            File gitLocDir = gitLocation.getGitDir();
            // A location that is not yet a repository is only checked for obstacles, a file in its
            // place or a non-empty non-bare directory, and is then skipped.
            if (!gitLocation.isGitRepository()) {
                if (gitLocDir.isFile()) {
                    throw SyncConfigException.create("Wrong Git repository path is specified in '%s'.", getPaths().getGitDir());
                } else if (gitLocDir.isDirectory() && !FileCheck.isBareOrEmpty(gitLocDir)) {
                    throw SyncConfigException.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.", gitLocDir);
                }
                continue;
            }
            boolean hasSvnRefs;
            try {
                hasSvnRefs = gitLocation.checkDuplicatePaths((GitCheckSettings) null).isDuplicate();
            } catch (Throwable e) {
                // If the duplicate check throws, any positive revision counts as existing
                // Subversion refs, e.g. revision 5 gives true and 0 gives false.
                hasSvnRefs = svnRevision > 0;
            }
            boolean hasGitCommits = gitLocation.hasUncommittedChanges();

            if (hasSvnRefs && hasGitCommits) {
                // Both sides holding content is an error, and the message includes the install
                // command that rebuilds the Git repositories.
                throw SyncRuntimeException.create("Both Subversion repository '%s'\nand Git repository '%s'\nare not empty and cannot be synchronized.\n\nRun the following command to rebuild Git repositories from scratch:\n\t%s install %s %s", getSvnDirectory(), gitLocation.getGitDir(), SyncEnvironment.getInstance().getExecutable(), SyncOptions.REPOSITORY.getValue(), getSvnDirectory());
            } else if (hasSvnRefs) {
                return SyncDirection.SVN_TO_GIT;
            } else if (hasGitCommits) {
                return SyncDirection.GIT_TO_SVN;
            }
        }
        return SyncDirection.SVN_TO_GIT;
    }

    /**
     * Combines the Subversion directories from collectSvnFiles with each Git location's files,
     * logs how long the lookup took, and returns a read-only list.
     */
    public List listNonWritableSvnFiles() {
        long started = System.currentTimeMillis();
        List files = new ArrayList();
        collectSvnFiles(files);
        List locations = getGitLocations();
        for (Iterator it = locations.iterator(); it.hasNext(); ) {
            GitLocation git = (GitLocation) it.next();
            git.collectGitFiles(files);
        }
        long finished = System.currentTimeMillis();
        SyncLogger.getInstance().debug("Non writable svn files lookup took %s milliseconds", finished - started);
        return Collections.unmodifiableList(files);
    }

    /**
     * A null list is replaced by a new one. If the youngest revision cannot be read, the error is
     * logged and revision 0 is used, so the four directory checks still run. Each directory that
     * FileCheck reports as not writable is appended.
     */
    private List collectSvnFiles(List results) {
        results = results == null ? new ArrayList() : results;
        File svnDir = getPaths().getSvnDir();
        long revision = 0;
        FSFS fsfs = new FSFS(svnDir);
        try {
            revision = fsfs.getYoungestRevision();
        } catch (SVNException e) {
            SyncLogger.getInstance().error(e);
        }

        // The parent directories of the next revision file and of its properties file are where a
        // commit would write.
        File currentRevisionJournalFolder = fsfs.getNewRevisionFile(revision).getParentFile();
        if (!FileCheck.isWritable(currentRevisionJournalFolder)) {
            results.add(currentRevisionJournalFolder);
        }

        File revisionPropsJournalFolder = fsfs.getNewRevisionPropertiesFile(revision).getParentFile();
        if (!FileCheck.isWritable(revisionPropsJournalFolder)) {
            results.add(revisionPropsJournalFolder);
        }

        File revisionLastDir = fsfs.getDBRevsDir();
        if (!FileCheck.isWritable(revisionLastDir)) {
            results.add(revisionLastDir);
        }

        File revisionPropsRoot = fsfs.getRevisionPropertiesRoot();
        if (!FileCheck.isWritable(revisionPropsRoot)) {
            results.add(revisionPropsRoot);
        }
        return results;
    }

    /**
     * Unlike listNonWritableSvnFiles, a GitLocation is built for each configured ref spec instead
     * of using getGitLocations. A failure to load the configuration gives an empty list.
     */
    public List listNonWritableGitFiles() {
        long started = System.currentTimeMillis();
        List files = new ArrayList();
        SyncRepositoryConfig config;

        try {
            config = getConfig();
        } catch (SyncIOException e) {
            return Collections.emptyList();
        }

        Set refSpecs = config.getRefSpecs();
        for (Iterator iterator = refSpecs.iterator(); iterator.hasNext(); ) {
            SyncRefSpec refSpec = (SyncRefSpec) iterator.next();
            GitLocation git = new GitLocation(this, config, refSpec);
            git.collectGitFiles(files);
        }

        long finished = System.currentTimeMillis();
        SyncLogger.getInstance().debug("Non writable git files lookup took %s milliseconds", finished - started);
        return Collections.unmodifiableList(files);
    }

    public void adjustFilePermissions() {
        // Configuration, hooks, refs and the existing backup directory are switched to writable
        // first.
        List checkpoints = new ArrayList();
        checkpoints.add(getPaths().getConfigFile());
        checkpoints.add(getPaths().getHooksDir());
        checkpoints.add(getPaths().getRefsFile());
        File checkpointDir = getPaths().getBackupDir();
        if (checkpointDir.exists()) {
            checkpoints.add(checkpointDir);
        }

        getFiles().setWritable(true, (File[]) checkpoints.toArray(new File[checkpoints.size()]));

        SyncRepositoryConfig config = getConfig();

        // The Git-side paths are then set non-writable. The repository directory and tracker file
        // are added only if they exist, while the parent of the repository directory is always
        // added.
        List git = new ArrayList();

        git.add(config.getGitDir());
        git.add(config.getGitFile().getParentFile());
        File repositoryDir = config.getRepository().getDirectory();
        if (repositoryDir.exists()) {
            git.add(repositoryDir);
        }
        File fileTracker = GitFileTracker.getTrackerFile(repositoryDir);
        if (fileTracker.exists()) {
            git.add(fileTracker);
        }
        git.add(repositoryDir.getParentFile());
        getFiles().setWritable(false, (File[]) git.toArray(new File[git.size()]));
    }

    @Override
    public void uninstall(boolean removeFiles, SyncCallback syncCallback, SyncProgress progress, Callback callback) throws SyncIOException {
        // A null callback is replaced by DEFAULT so onChanged or onUnchanged can always be called.
        syncCallback = syncCallback == null ? SyncCallback.DEFAULT : syncCallback;
        if (!isRepository()) {
            throw SyncException.create("'%s' is not a Subversion repository.", getSvnDirectory());
        }
        boolean changed = false;
        SyncRepositoryConfig config = null;
        ExclusiveLock lock = null;
        try {
            // The current config file takes precedence over a legacy one. With neither, config
            // stays null and no lock or uninstall command is used.
            if (hasConfigFile()) {
                config = getConfig();
            } else if (hasLegacyConfig()) {
                config = RepositoryConfigLoader.load(ConfigFileLocator.locate(getPaths()));
            }

            if (config != null) {
                // A null lock is treated as failure to lock and throws.
                lock = acquireLock(config, progress, callback);
                if (lock != null) {
                    UninstallCommand command = new UninstallCommand(config, getPaths(), getFiles(), callback, "uninstall command");
                    boolean completed = command.execute(true, 30000L, progress);
                    // An incomplete command returns early: the lock is released by finally,
                    // removeSvnFiles is skipped, and neither callback method is called.
                    if (!completed) {
                        return;
                    }
                } else {
                    throw SyncRuntimeException.create("Failed to obtain exclusive lock on '%s'.", getSvnDirectory());
                }
            }

            // removeFiles selects either every cleanup option or none.
            EnumSet options = removeFiles
                    ? EnumSet.allOf(SvnCleanupOption.class)
                    : EnumSet.noneOf(SvnCleanupOption.class);

            removeFiles(config, options, syncCallback);
            // The |= operator still evaluates each call, so every cleanup step runs even after an
            // earlier one reported a change.
            changed |= updateGitRefs(config);
            changed |= cleanGitRepositories();

        } finally {
            if (lock != null) {
                lock.release();
            }
        }
        // Subversion files are removed only after the lock has been released.
        if (removeFiles) {
            changed |= removeSvnFiles(config);
        }
        if (changed) {
            syncCallback.onChanged();
        } else {
            syncCallback.onUnchanged();
        }
    }

    /**
     * The configuration is loaded from the located config file instead of getConfig. Each location
     * gets the same obstacle checks as detectSyncDirection and is validated against the configured
     * start revision.
     */
    @Override
    protected void prepareGitRepositories() throws SyncIOException {
        SyncRepositoryConfig config = RepositoryConfigLoader.load(ConfigFileLocator.locate(getPaths()));
        long startRevision = getStartRevision(config);
        List locations = getLocationsFor(config);
        for (Iterator it = locations.iterator(); it.hasNext(); ) {
            GitLocation gitLocation = (GitLocation) it.next();
            if (!gitLocation.isGitRepository()) {
                File gitLocDir = gitLocation.getGitDir();
                if (gitLocDir.isFile()) {
                    throw SyncConfigException.create("Wrong Git repository path is specified in '%s'.", getPaths().getGitDir());
                } else if (gitLocDir.isDirectory() && !FileCheck.isBareOrEmpty(gitLocDir)) {
                    throw SyncConfigException.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.", gitLocDir);
                }
            }
            gitLocation.validateConfig(startRevision);
        }
    }

    @Override
    public RepositoryUuid getRepositoryUuid() throws SyncIOException {
        // A null result from readRepositoryUuid is turned into a SyncIOException.
        String uuid = readRepositoryUuid(getPaths().getUuidFile());
        if (uuid == null) {
            throw SyncIOException.create("Failed to fetch repository UUID.");
        }
        return RepositoryUuid.fromString(uuid);
    }

    /**
     * The file bytes are decoded as UTF-8 and trimmed. Missing or empty data is logged at debug
     * level, read and encoding errors are logged as errors, and all of these cases return null.
     */
    private String readRepositoryUuid(File uuidFile) {
        try {
            byte[] data = FileUtils.readBytes(uuidFile);
            if (data != null && data.length > 0) {
                return new String(data, "UTF-8").trim();
            } else {
                SyncLogger.getInstance().debug("Failed to read repository UUID from '%s'", uuidFile);
            }
        } catch (FileReadException e) {
            SyncLogger.getInstance().error(e);
        } catch (UnsupportedEncodingException e) {
            SyncLogger.getInstance().error(e);
        }
        return null;
    }

    boolean updateGitRefs(SyncRepositoryConfig config) {
        GitFileSync gitFiles = GitFileSync.create(getSvnDirectory(), getFiles().getRootDir(), config);
        // The result is whether the lock file is present according to GitFileSync, checked before
        // it is closed and before the hooks are removed.
        boolean removed = gitFiles.hasFile(getPaths().getLockFile(getFiles().getRootDir()));
        gitFiles.close();
        removeHooks(getPaths().getHookFile(getFiles().getRootDir()));
        return removed;
    }

    @Override
    public ReferenceWriter createReferenceWriter() {

        // Each factory method below builds a new object bound to this repository; the reference
        // writer also receives the current configuration.
        return SvnReferenceWriter.create(this, getConfig());

    }

    @Override
    public SyncLayoutFactory createSyncLayout() {

        return new SvnGitLayout(this);

    }

    @Override
    public SyncLayout createReadLayout() {

        // Reading uses GitRepositoryReader and writing uses GitRepositoryWriter, each created anew
        // on every call.
        return new GitRepositoryReader(this);

    }

    @Override
    public SyncLayout createWriteLayout() {

        return new GitRepositoryWriter(this);

    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        // At each call site T is inferred as an unchecked type, so checked throwables escape
        // without a throws clause. The declared return type lets callers write "throw rethrow(e)".
        throw (T) exception;
    }

}
