/*
 * Drives a translation run for an SVN-backed repository. It checks or creates the Subversion
 * repository, configures it or reloads its settings, locks and cleans the session, and can reset
 * each location to a revision. It then detects the direction, syncs every location in ordered
 * passes, and records the resulting sync state. The revision and backup directory fields are set
 * through reset or initFrom and read during the run. On a non-abort failure during a rebuild, the
 * backups taken while preparing locations are moved back into place.
 */
package org.tmatesoft.translator.layout;

import com.miratra.svngitkit.core.operations.GsInitParameters;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.RebuildArguments;
import org.tmatesoft.translator.config.ErrorPolicy;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.SettingsReader;
import org.tmatesoft.translator.config.SyncState;
import org.tmatesoft.translator.config.TranslationSettings;
import org.tmatesoft.translator.logging.Logs;
import org.tmatesoft.translator.progress.ProgressListeners;
import org.tmatesoft.translator.repository.ConfigureCommand;
import org.tmatesoft.translator.repository.GitBackup;
import org.tmatesoft.translator.repository.LocationTranslator;
import org.tmatesoft.translator.repository.TranslationCommand;
import org.tmatesoft.translator.repository.TranslationDirection;
import org.tmatesoft.translator.util.AbortException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.ErrorUtil;
import org.tmatesoft.translator.util.RepositoryStateException;

public class RebuildCommand extends TranslationCommand {

    /**
     * Negative means no revision. getRevision normalises any negative value to -1, so a stored -5
     * reads back as -1.
     */
    private long revision;
    /**
     * Passed to direction detection and to each location's configure step; null after reset.
     */
    private File backupDirectory;

    public RebuildCommand(SvnRepositorySession ctx) {
        super(ctx);
        // Calling reset here puts revision at -1 and the backup directory at null before any
        // initFrom call.
        reset();
    }

    public long getRevision() {
        return revision < 0 ? -1 : revision;
    }

    private SvnRepositorySession getContext() {
        return (SvnRepositorySession) getSession();
    }

    public RebuildCommand setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    public File getBackupDirectory() {
        return backupDirectory;
    }

    public TranslationCommand setBackupDirectory(File backupDirectory) {
        this.backupDirectory = backupDirectory;
        return this;
    }

    @Override
    public TranslationCommand reset() {
        super.reset();
        this.setRevision(-1);
        this.setBackupDirectory(null);
        return this;
    }

    @Override
    public TranslationCommand initFrom(RebuildArguments source) {
        super.initFrom(source);
        this.setRevision(source.getRevision());
        this.setBackupDirectory(source.getBackupDirectory());
        return this;
    }

    @Override
    public void rebuild() throws ErrorUtil {
        // checkExistingRepository may create the Subversion repository and prepareRepository may
        // run configuration, so both run before any session state is read below.
        checkExistingRepository();
        prepareRepository();

        // Read before install() can run later in this method, so it reflects whether the
        // repository was installed when the run began.
        final boolean initial = !getSession().isInstalled();
        final SyncState options = getSession().createSyncState();
        getSession().setSyncState(options);

        // When force is set, verifySettings is skipped further down.
        boolean force = isForce();
        getSession().lock();
        getSession().clean();
        getSession().setListener(getListener());
        getSession().setOptions(getOptions());

        final TranslationSettings settings = getSession().getSettings();

        List<LocationTranslator> branchConfigurations = getSession().getLocations(settings);
        for (LocationTranslator branchConfig : branchConfigurations) {
            // A rebuild revision other than -1 resets every location to that revision and reports
            // it. Otherwise, rollback moves each location one revision back from its last, clamped
            // at 0: last 10 becomes 9, and a last of 0 or less becomes 0.
            if (getRebuildRevision() != -1) {
                reportRebuild(branchConfig.getLocation(), "rebuild", getRebuildRevision(), getPaths().getSubgitConfFile());
                branchConfig.resetTo(getRebuildRevision(), null, true, true);
            } else if (isRollback()) {
                long last = branchConfig.getLocation().getLastRevision();
                branchConfig.resetTo(last <= 0 ? 0 : last - 1, null, false, false);
            }
        }

        // Read before syncing. This value is sent to the listener at start and stored by
        // setLatestRevision; the finish event uses a second reading taken after activation.
        long latestSvnRevision = getContext().getLatestRevision(settings);
        TranslationDirection mode = getContext().detectDirection(getBackupDirectory(), latestSvnRevision, isRebuild(), settings);

        if (!force) {
            verifySettings(settings);
        }

        applyDirection(settings, mode);

        // Partial runs clear the session state for the current options before install and sync.
        if (isPartial()) {
            getContext().clear(getOptions());
        }

        if (initial) {
            install();
        }

        // Git-to-SVN runs announce -1 instead of the SVN revision.
        if (mode == TranslationDirection.GIT_TO_SVN) {
            getListener().onTranslationStarted(settings, mode, -1);
        } else {
            getListener().onTranslationStarted(settings, mode, latestSvnRevision);
        }

        // State is completed and saved only after every location has synced; if syncRepositories
        // throws, none of the following persistence happens.
        syncRepositories(options, settings, mode);
        setLatestRevision(latestSvnRevision, options);
        options.complete();
        saveState();
        saveSyncState(options);

        if (settings.isUpdateRequired()) {
            getContext().update();
        }

        // Partial runs skip activation, in line with the skipped per-location install in
        // syncRepositories.
        if (!isPartial()) {
            getContext().activate(settings);
        }

        finalizeSettings(settings);

        // Re-read after update and activation, so the finish event can differ from the revision
        // announced at start.
        long mirrorRevision = getContext().getLatestRevision(settings);
        getListener().onTranslationFinished(mirrorRevision, settings);
    }

    /**
     * Only a Git repository that is not SVN returns early, and it throws first if its config has
     * no URL. In every other case the listener learns whether SVN exists, and a missing SVN
     * repository is created with the current options.
     */
    private void checkExistingRepository() throws RepositoryStateException {
        final boolean gitRepository = getSession().isGitRepository();
        final boolean svnRepository = getContext().isSvnRepository();

        if (gitRepository && !svnRepository) {
            if (hasEmptyGitConfig()) {
                throw RepositoryStateException.create("'%s' is not a Subversion repository.", getRepositoryDirectory());
            }

            return;
        }

        getListener().onSvnRepositoryChecked(svnRepository);

        if (!svnRepository) {
            getContext().createRepository(getOptions());
        }
    }

    /**
     * Counts as empty when the repository is neither configured nor installed. Otherwise it loads
     * the Git config if installed, or the subgit config if only configured. It reports empty when
     * the main section has no URL.
     */
    private boolean hasEmptyGitConfig() {
        final boolean gitRepository = getSession().isConfigured();
        final boolean svnRepository = getSession().isInstalled();
        if (!gitRepository && !svnRepository) {
            return true;
        }

        final RepositoryConfig gitConfig = svnRepository ? getPaths().getGitConfig() : getPaths().getSubgitConfig();
        gitConfig.load();
        return gitConfig.getMainSection().getUrl() == null;
    }

    /**
     * An unconfigured repository runs a configure command that shares this command's options,
     * listener and canceller. A configured one has its update prepared and its configuration
     * reset, then its settings are reread from the subgit config and reported. The format is
     * updated after a first configuration or on rebuild.
     */
    private void prepareRepository() throws ErrorUtil {
        boolean gitRepositoryConfigured = getSession().isConfigured();
        if (!gitRepositoryConfigured) {
            // Rebuild, rollback and any non-negative rebuild revision, including 0, need an
            // existing configuration, so they fail before anything is configured.
            if (isRebuild() || getRebuildRevision() >= 0 || isRollback()) {
                throw RepositoryStateException.create("Unable to rebuild: repository '%s' is not configured yet.", getRepositoryDirectory());
            }

            ConfigureCommand initCommand = getSession().createConfigureCommand();
            initCommand.setOptions(getOptions());
            initCommand.setListener(getListener());
            initCommand.setCanceller(getCanceller());
            initCommand.configure();
        } else {
            prepareUpdate();
            getContext().resetConfiguration();

            final TranslationSettings settings = SettingsReader.read(GitConfigFile.forSubgitConfig(getPaths()));
            getListener().onSettingsLoaded(settings);
        }

        if (!gitRepositoryConfigured || isRebuild()) {
            getSession().updateFormat();
        }
    }

    /**
     * Makes four passes over the same location list in a fixed order: set up each location,
     * translate each with the command's error policy, prepare settings, then translate again. The
     * last pass is followed by install unless the run is partial. The sync state records each
     * location's direction once its setup succeeds.
     */
    private void syncRepositories(SyncState options, TranslationSettings settings, TranslationDirection mode) throws ErrorUtil {
        long latestSvnRevision = getContext().getLatestRevision(settings);

        final List branchConfigurations = getSession().getLocations(settings);
        List backups = new ArrayList();
        try {
            for (Object branchConfiguration : branchConfigurations) {
                LocationTranslator branchConfig = (LocationTranslator) branchConfiguration;
                // Returns a backup only for locations that existed during a rebuild; nulls are not
                // collected, so only real backups are restored on failure.
                final GitBackup backup = syncLocation(branchConfig, latestSvnRevision);
                if (backup != null) {
                    backups.add(backup);
                }
                options.setDirection(branchConfig.getLocation().getName(), mode);
            }

            for (Object branchConfiguration : branchConfigurations) {
                LocationTranslator branchConfig = (LocationTranslator) branchConfiguration;
                getListener().onLocationStarted(settings, branchConfig.getLocation(), branchConfig.getGitDirectory());
                branchConfig.translate(getErrorPolicy(), isRollback(), false, null, getListener(), getCanceller());
                getListener().onLocationTranslated();
            }

            prepareSettings(settings);

            // The second translation runs after prepareSettings with FAIL_HARD and a silent
            // listener, so any remaining error stops the whole sync; each location also updates
            // when settings require it.
            for (Object branchConfiguration : branchConfigurations) {
                LocationTranslator branchConfig = (LocationTranslator) branchConfiguration;
                Logs.getLogger().info("Additional repository sync for location '%s'", branchConfig.getLocation().getName());
                branchConfig.translate(ErrorPolicy.FAIL_HARD, isRollback(), false, null, ProgressListeners.SILENT, getCanceller());
                if (settings.isUpdateRequired()) {
                    branchConfig.update();
                }
            }

            if (!isPartial()) {
                for (Object branchConfiguration : branchConfigurations) {
                    LocationTranslator branchConfig = (LocationTranslator) branchConfiguration;
                    branchConfig.install();
                }
            }
        } catch (AbortException e) {
            // Abort is rethrown unchanged and backups are not restored for it. Any other
            // Throwable, errors included, restores backups only during a rebuild and is then
            // wrapped in ErrorUtil.
            throw e;
        } catch (Throwable th) {
            if (isRebuild()) {
                restoreBackups(backups);
            }
            throw ErrorUtil.wrap(th);
        }
    }

    /**
     * Backs up an existing location only during a rebuild and returns that backup, or null. It
     * then prepares the location, initializes it if absent, and either creates its Git repository
     * or updates that repository's configuration. A location that no longer matches these paths
     * has its metadata cleared and a forced restore. Otherwise it is reinitialized and restored
     * with the engine read beforehand, forced only on rebuild. Finally the location is configured
     * with the backup directory and its setup finished.
     */
    private GitBackup syncLocation(LocationTranslator branchConfig, long latestSvnRevision) throws ErrorUtil {
        GitBackup backup = null;
        if (isRebuild() && branchConfig.exists()) {
            backup = branchConfig.backup();
            getListener().onBackupCreated(backup);
        }

        branchConfig.prepare(latestSvnRevision, false);
        if (!branchConfig.exists()) {
            branchConfig.initialize(getOptions());
        }
        if (!branchConfig.hasGitRepository()) {
            branchConfig.createGitRepository();
            Logs.getLogger().info("Created new Git repository at '%s'.", branchConfig.getGitDirectory());
        } else {
            try {
                // lets the catch clause below accept the checked exception
                if (false) {
                    throw (ConfigurationException) null;
                }
                branchConfig.updateConfiguration();
            } catch (ConfigurationException e) {
                // The configuration failure is rethrown with a message naming the Git directory
                // and suggesting the --rebuild option.
                throw ConfigurationException.create(e, "Unable to update configuration for Git repositories '%s'.\n" +
                    "Review SVN repository configuration of use --rebuild option to rebuild Git repository.", branchConfig.getGitDirectory());
            }

            if (!branchConfig.matches(getPaths())) {
                branchConfig.clearMetadata();
                branchConfig.writeConfiguration();
                branchConfig.restore(true, null);
            } else {
                // Read before reinitialize runs, and the value read here is what restore receives.
                final GsInitParameters engine = branchConfig.getEngine();
                branchConfig.reinitialize(getOptions());
                branchConfig.writeConfiguration();
                branchConfig.restore(isRebuild(), engine);
            }
        }

        branchConfig.configure(getBackupDirectory(), latestSvnRevision, getListener());
        branchConfig.finishSetup(getOptions());

        return backup;
    }

    /**
     * Restores in the order the backups were taken, notifying the listener before each one.
     */
    private void restoreBackups(List backups) {
        for (Object backup : backups) {
            final GitBackup bac = (GitBackup) backup;
            getListener().onBackupRestored(bac);
            restoreBackup(bac);
        }
    }

    /**
     * Deletes the current directory first, then renames the backup into its place. A rename
     * failure goes to reportRestoreFailure, which throws.
     */
    private void restoreBackup(GitBackup backup) {
        final File originalDirectory = backup.getOriginalDirectory();
        GsFileUtil.deleteAll(originalDirectory);
        final File backupDirectory = backup.getBackupDirectory();
        try {
            SVNFileUtil.rename(backupDirectory, originalDirectory);
        } catch (SVNException e) {
            reportRestoreFailure(e, backupDirectory);
        }
    }

    @SneakyThrows
    private void reportRestoreFailure(Throwable th, File backupDirectory) {
        if (th == null) {
            throw ErrorUtil.create("Unable to restore git repository from backup at '%s'.", backupDirectory);
        } else {
            throw ErrorUtil.wrap(th, "Unable to restore git repository from backup at '%s': %s.", backupDirectory, th.getMessage());
        }
    }

}
