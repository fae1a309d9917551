/*
 * Runs a full sync on a configured repository directory. It checks the directory, optionally swaps
 * data in from a backup, loads and validates configuration, and applies any rebuild or recovery
 * reset to each location. It then initializes the repository when needed and hands over to
 * syncLocations. syncLocations prepares every location with the shared or its own PathCache and
 * translates when conversion is required. It then releases, synchronizes or finishes each
 * location. For GitLab locations it runs the post-receive hook with ref ids from before and after.
 * Statistics are gathered and saved around the sync, and the listener hears start and finish
 * events.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.internal.FileOperations;
import com.miratra.svngitkit.core.model.BranchMapping;
import com.miratra.svngitkit.core.model.GitObjectId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.CommandProcess;
import org.tmatesoft.translator.config.FailurePolicy;
import org.tmatesoft.translator.config.StatisticsCollector;
import org.tmatesoft.translator.config.SvnSettings;
import org.tmatesoft.translator.listener.TranslationListener;
import org.tmatesoft.translator.log.Logs;
import org.tmatesoft.translator.options.sync.SyncOption;
import org.tmatesoft.translator.refs.RefOverride;
import org.tmatesoft.translator.repository.GitService;
import org.tmatesoft.translator.repository.Location;
import org.tmatesoft.translator.repository.RepositoryBackup;
import org.tmatesoft.translator.repository.RepositoryCommand;
import org.tmatesoft.translator.repository.SyncDirection;
import org.tmatesoft.translator.repository.TranslationMode;
import org.tmatesoft.translator.repository.cache.PathCache;
import org.tmatesoft.translator.util.AppInfo;
import org.tmatesoft.translator.util.ErrorUtil;
import org.tmatesoft.translator.util.RepositoryFiles;
import org.tmatesoft.translator.util.SetupException;
import org.tmatesoft.translator.util.SyncSession;
import org.tmatesoft.translator.util.UsageException;

public class SyncCommand extends RepositoryCommand {

    public SyncCommand(SyncEnvironment parameters) {
        super(parameters);
    }

    /**
     * newRepository and dumpRepositoryExists are captured before any swap or initialization, so
     * registerRepository and initializeRepository act on the state found at start. Configuration
     * is loaded only after any swap.
     */
    @Override
    public void execute() throws ErrorUtil {
        checkIsDirectory();
        checkConfigured();
        prepare();

        boolean newRepository = !getEnvironment().hasRepository();

        StatisticsCollector statisticsCollector = getEnvironment().createStatisticsCollector();
        getEnvironment().setStatisticsCollector(statisticsCollector);

        notifyStarted(getListener());

        final boolean dumpRepositoryExists = isRepositoryInitialized();

        if (isSwapRequested()) {
            swapRepository();
        }

        getEnvironment().loadConfiguration();
        getEnvironment().validateConfiguration();

        getEnvironment().setListener(getListener());
        getEnvironment().setOptions(getOptions());

        final SvnSettings sourceRepositorySettings = getEnvironment().getSvnSettings();
        getConfiguration().prepareSettings(sourceRepositorySettings);
        final List<Location> locations = getEnvironment().getLocations(sourceRepositorySettings);

        PathCache pathCache = getEnvironment().getPathCache();

        for (Location locationData : locations) {
            PathCache pathCacheToUse = pathCache != null ? pathCache : PathCache.create(getDirectory(), sourceRepositorySettings, locationData.getConfig(),
                    getEnvironment().getPathCacheOptions());
            // -1 means no rebuild was asked for. A rebuild records the reset against the config
            // file before resetting to the requested revision.
            if (getRebuildRevision() != -1) {
                recordRevisionReset(locationData.getConfig(), "rebuild", getRebuildRevision(), getLayout().getConfigFile());
                locationData.reset(getRebuildRevision(), pathCacheToUse, true, true);
            } else if (isRecoveryMode()) {
                // Recovery steps back one revision from the latest, clamped at 0. For example,
                // latest 57 gives 56, and latest 0 or below gives 0.
                long latestRevision = locationData.getConfig().getLatestRevision();
                locationData.reset(latestRevision <= 0 ? 0 : latestRevision - 1, pathCacheToUse, false, false);
            }
        }

        final SyncDirection syncDirection = getSyncDirection();

        if (!dumpRepositoryExists) {
            initializeRepository(sourceRepositorySettings);
        }

        SyncSession session = startSession(sourceRepositorySettings, syncDirection);
        // Read once here for the listener and the statistics. syncLocations reads the start
        // revision again itself.
        long fromRevision = getEnvironment().getStartRevision(sourceRepositorySettings);

        if (newRepository) {
            registerRepository();
        }

        getListener().syncStarted(sourceRepositorySettings, syncDirection, fromRevision);
        syncLocations(statisticsCollector, syncDirection, session);

        collectStatistics(fromRevision, statisticsCollector);

        statisticsCollector.complete();
        saveStatistics(statisticsCollector);

        finishTranslation();

        finalizeSettings(sourceRepositorySettings);
        runInstallCommand(sourceRepositorySettings);

        getListener().syncFinished(fromRevision, sourceRepositorySettings);

        notifyFinished(getListener());
    }

    /**
     * Returns GIT_TO_SVN as soon as any location has Git changes, otherwise SVN_TO_GIT, which is
     * also the result when there are no locations. It checks getAllLocations, not the
     * settings-based list used elsewhere.
     */
    private SyncDirection getSyncDirection() {
        List<Location> locations = getEnvironment().getAllLocations();
        for (Location location : locations) {
            if (location.getStatus().hasGitChanges()) {
                return SyncDirection.GIT_TO_SVN;
            }
        }
        return SyncDirection.SVN_TO_GIT;
    }

    /**
     * Backs up the directory, then copies the backup's data directory over the current one. On any
     * failure the backup is restored. A failed restore is only logged, so the original error is
     * the one rethrown.
     */
    protected void swapRepository() throws ErrorUtil {
        RepositoryBackup backup = RepositoryFiles.createBackup(getDirectory());
        try {
            getListener().backupCreated(backup);
            FileOperations.copy(RepositoryLayout.forDirectory(backup.getBackupDirectory()).getDataDirectory(), getLayout().getDataDirectory());
        } catch (Throwable e) {
            try {
                restoreRepositories(Collections.singletonList(backup));
            } catch (Throwable e1) {
                Logs.getInstance().logError(e1);
            }
            throw ErrorUtil.wrap(e);
        }
    }

    protected SyncEnvironment getConfiguration() {
        return (SyncEnvironment) getEnvironment();
    }

    protected void checkIsDirectory() throws UsageException {
        if (!getEnvironment().isDirectory()) {
            throw UsageException.create("'%s' is not a directory.", getDirectory());
        }
    }

    protected void checkConfigured() throws UsageException {
        if (!RepositoryFiles.isConfigured(getLayout().getConfigFile())) {
            throw UsageException.create("'%s' is not a configured location;\nrun '%s configure %s' first",
                    getDirectory(),
                    AppInfo.getInstance().getCommandName(),
                    getDirectory());
        }
    }

    private void runInstallCommand(SvnSettings settings) throws ErrorUtil {
        // the command only runs while neither a timeout nor a command is set
        final boolean shouldRun = settings.getInstallCommand().getTimeout() == -1 && settings.getInstallCommand().getCommand() == null;
        if (!shouldRun) {
            return;
        }

        // The command runs in the layout's working directory with this command's runner options
        // and mode.
        String purpose = "install command";
        final CommandProcess proxy = new CommandProcess(settings.getInstallCommand(), getLayout().getWorkingDirectory(), getRunnerOptions(), getMode(), purpose);
        proxy.run();
    }

    /**
     * Makes four passes over one location list. Pass one prepares each location and records its
     * PathCache by config id. For GitLab with the hook on, it also records the refs before the
     * sync. Pass two translates, but only when conversion is required. Pass three releases,
     * synchronizes or finishes each location. Pass four runs the hook for the recorded locations.
     * Later passes look up the cache made in the first pass.
     */
    protected void syncLocations(StatisticsCollector statisticsCollector,
                                 SyncDirection syncDirection,
                                 SyncSession session) throws ErrorUtil {
        final SvnSettings sourceRepositorySettings = getEnvironment().getSvnSettings();

        long fromRevision = getEnvironment().getStartRevision(sourceRepositorySettings);

        List<Location> locations = getEnvironment().getLocations(sourceRepositorySettings);

        HashMap<String, PathCache> locationPathCaches = new HashMap<>();
        HashMap<String, List<RefOverride>> locationReferencePairs = new HashMap<>();
        PathCache pathCache = getEnvironment().getPathCache();

        for (Location locationData : locations) {
            File directory = getDirectory();
            PathCache pathCacheToUse = pathCache != null ? pathCache :
                    PathCache.create(directory, sourceRepositorySettings, locationData.getConfig(),
                    getEnvironment().getPathCacheOptions());
            locationPathCaches.put(locationData.getConfig().getId(), pathCacheToUse);
            prepareLocation(locationData, fromRevision, session, pathCacheToUse);
            statisticsCollector.recordDirection(locationData.getConfig().getId(), syncDirection);
            if (locationData.getGitConfig().getService() == GitService.GITLAB &&
                    sourceRepositorySettings.isPostReceiveHookEnabled()) {
                // refs before the sync, compared with the refs after it for the post-receive hook
                List<RefOverride> refPairs = locationData.getRefStates();
                locationReferencePairs.put(locationData.getConfig().getId(), refPairs);
            }
        }

        // When conversion is required, each location is translated twice. The first run uses the
        // command's failure policy, listener and mode. The second runs after completeConversion
        // with FAIL_HARD, no listener and the default mode, and optimizes when that is enabled.
        final boolean conversionRequired = isConversionRequired();

        if (conversionRequired) {
            for (Location locationData : locations) {
                PathCache cache = locationPathCaches.get(locationData.getConfig().getId());
                getListener().locationStarted(sourceRepositorySettings, locationData.getConfig(), locationData.getGitDirectory());
                locationData.translate(getFailurePolicy(), isRecoveryMode(), isReleaseOnly(), cache, getListener(), getMode());
                getListener().locationFinished();
            }
            completeConversion(sourceRepositorySettings);

            for (Location locationData : locations) {
                Logs.getInstance().log("Additional repository sync for location '%s'", locationData.getConfig().getId());
                PathCache cache = locationPathCaches.get(locationData.getConfig().getId());
                locationData.translate(FailurePolicy.FAIL_HARD, isRecoveryMode(), isReleaseOnly(), cache, TranslationListener.NONE, TranslationMode.DEFAULT);
                if (sourceRepositorySettings.isOptimizeEnabled()) {
                    locationData.optimize();
                }
            }
        }

        for (Location locationData : locations) {
            // Release-only wins over a sync request. A location that is neither released nor
            // synced is finished.
            if (isReleaseOnly()) {
                releaseLocation(locationData);
            } else if (isSyncRequested()) {
                syncLocation(locationData);
            } else {
                locationData.finish();
            }
        }

        for (final Location locationData : locations) {
            List<RefOverride> refPairs = locationReferencePairs.get(locationData.getConfig().getId());
            if (refPairs != null) {
                List<RefOverride> mergedPairs = mergePairs(refPairs, locationData.getRefStates());
                // The hook gets fromRevision as its last fetched revision.
                RemoteSync.runPostReceiveHook(locationData, mergedPairs, fromRevision, sourceRepositorySettings, getDirectory(),
                        getEnvironment());
            }
        }
    }

    // pairs each ref's old id from the first list with its new id from the second list;
    // refs missing on one side get the zero id there
    private List<RefOverride> mergePairs(List<RefOverride> locations1, List<RefOverride> locations2) {
        // For example, before [a:1, b:2] and after [a:3, c:4] give a 1→3, c zero→4, then b 2→zero.
        // Entries follow the after list first, then refs missing from it. If a name appears twice
        // in the first list, the first match supplies the old id.
        List<RefOverride> result = new ArrayList<>();
        for (RefOverride e2 : locations2) {
            GitObjectId second = GitObjectId.zeroId();
            for (RefOverride e1 : locations1) {
                if (e1.getRefName().equals(e2.getRefName())) {
                    second = e1.getNewId();
                    break;
                }
            }
            result.add(new RefOverride(e2.getRefName(), second, e2.getNewId()));
        }
        for (RefOverride e1 : locations1) {
            boolean exists = false;
            for (RefOverride e2 : locations2) {
                if (e1.getRefName().equals(e2.getRefName())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                result.add(new RefOverride(e1.getRefName(), e1.getNewId(), GitObjectId.zeroId()));
            }
        }
        return result;
    }

    /**
     * release always runs after synchronize. If synchronize threw ErrorUtil, a release failure is
     * only logged, so the sync error is the one that propagates. If synchronize succeeded, a
     * release failure is wrapped and thrown.
     */
    private void syncLocation(Location locationData) throws ErrorUtil {
        ErrorUtil syncError = null;
        try {
            locationData.synchronize(SyncOption.DEFAULT);
        } catch (ErrorUtil e) {
            syncError = e;
            throw e;
        } finally {
            try {
                locationData.release();
            } catch (Throwable e) {
                if (syncError == null) {
                    throw ErrorUtil.wrap(e);
                }
                Logs.getInstance().logError(e);
            }
        }
    }

    private void releaseLocation(Location locationData) {
        locationData.release();
    }

    /**
     * Sets the start revision, initializes the location once, then either creates its Git
     * repository or updates the existing repository's configuration and mapping. If the layout no
     * longer matches, the mapping is reset, saved and rebuilt. Otherwise the cache and options are
     * applied, and the mapping taken before them is restored afterwards. Sync starts last, only
     * when requested.
     */
    private void prepareLocation(Location locationData,
                                 long fromRevision,
                                 SyncSession session,
                                 PathCache cache) throws ErrorUtil {
        locationData.setStartRevision(fromRevision, true);
        if (!locationData.isInitialized()) {
            locationData.initialize(getOptions());
        }
        if (!locationData.hasGitRepository()) {
            locationData.createGitRepository();
            Logs.getInstance().log("Created new Git repository at '%s'.", locationData.getGitDirectory());
        } else {
            try {
                // declares the checked exception for the catch below
                if (false) {
                    throw (SetupException) null;
                }
                locationData.updateConfiguration();
            } catch (SetupException e1) {
                throw SetupException.wrap(e1,
                        "Unable to update configuration for Git repositories '%s'.\n" +
                                "Review SVN repository configuration or use --rebuild option to " +
                                "rebuild Git repository.",
                        locationData.getGitDirectory());
            }
            if (!locationData.matchesLayout(getLayout())) {
                locationData.resetMapping();
                locationData.saveState();
                locationData.restoreMapping(true, null);
            } else {
                // Taken before applyOptions and saveState, so the mapping from before them can be
                // given to restoreMapping.
                final BranchMapping savedMapping = locationData.getMapping();
                locationData.setPathCache(cache);
                locationData.applyOptions(getOptions());
                locationData.saveState();
                locationData.restoreMapping(isSwapRequested(), savedMapping);
            }
        }
        if (isSyncRequested()) {
            locationData.startSync(getOptions(), session);
        }
    }

    /**
     * Restores backups in list order and notifies the listener before each one.
     */
    protected void restoreRepositories(List<RepositoryBackup> backups) {
        for (RepositoryBackup backup : backups) {
            getListener().backupRestoring(backup);
            restoreBackup(backup);
        }
    }

    /**
     * Deletes the current repository directory, then renames the backup into its place. A rename
     * failure goes to reportRestoreFailure, which throws.
     */
    private void restoreBackup(RepositoryBackup backup) {
        File newRepository = backup.getRepositoryDirectory();
        FileOperations.delete(newRepository);

        File oldRepository = backup.getBackupDirectory();
        try {
            SVNFileUtil.rename(oldRepository, newRepository);
        } catch (SVNException e) {
            reportRestoreFailure(e, oldRepository);
        }
    }

    /**
     * Builds an ErrorUtil naming the backup location, adding the cause's message when there is a
     * cause. It throws it through throwUnchecked, so the method needs no throws clause.
     */
    private void reportRestoreFailure(Throwable error, File file) {
        try {
            if (error == null) {
                throw ErrorUtil.create("Unable to restore git repository from backup at '%s'.", file);
            }
            throw ErrorUtil.wrapWithMessage(error, "Unable to restore git repository from backup at '%s': %s.",
                    file, error.getMessage());
        } catch (Throwable thrown) {
            throw throwUnchecked(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so this cast is unchecked and the
        // exception is thrown with its own type.
        throw (T) thrown;
    }
}
