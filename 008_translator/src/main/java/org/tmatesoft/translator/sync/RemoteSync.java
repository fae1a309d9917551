/*
 * Mirrors one configured location between a Subversion repository and its Git repository: fetch
 * brings Subversion history into Git, push sends given ref changes back, and fetchAndPush chains
 * both with automatic sync rounds in between. Each public entry point wraps its work in a
 * SyncReporter, so listeners hear phase start, finish or failure, and each rethrows failures as
 * ErrorUtil. Every fetch or push resolves the location through findSingleLocation and reuses one
 * PathCache per location id, held in locationCache until clearCache. Push options come from
 * createSyncOptions. After a fetch that changed refs, the post-receive hook runs if the settings
 * enable it.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.internal.CommitCollection;
import com.miratra.svngitkit.core.internal.fetch.FetchHandler;
import com.miratra.svngitkit.core.internal.svn.CommitGraph;
import com.miratra.svngitkit.core.model.MetadataReader;
import com.miratra.svngitkit.core.model.PackMode;
import com.miratra.svngitkit.core.model.RemoteUrl;
import com.miratra.svngitkit.core.model.TransferMode;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.command.Editor;
import org.tmatesoft.translator.command.EditorContext;
import org.tmatesoft.translator.command.RemoteEditor;
import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.config.SvnSettings;
import org.tmatesoft.translator.listener.TranslationListener;
import org.tmatesoft.translator.log.Logs;
import org.tmatesoft.translator.refs.RefOverride;
import org.tmatesoft.translator.repository.BranchState;
import org.tmatesoft.translator.repository.BranchUpdate;
import org.tmatesoft.translator.repository.CommandEnvironment;
import org.tmatesoft.translator.repository.CommitSets;
import org.tmatesoft.translator.repository.FetchState;
import org.tmatesoft.translator.repository.FetchTask;
import org.tmatesoft.translator.repository.GitService;
import org.tmatesoft.translator.repository.HookScripts;
import org.tmatesoft.translator.repository.Location;
import org.tmatesoft.translator.repository.MetadataMode;
import org.tmatesoft.translator.repository.RepositoryProvider;
import org.tmatesoft.translator.repository.SyncDirection;
import org.tmatesoft.translator.repository.SyncObserver;
import org.tmatesoft.translator.repository.SyncOptions;
import org.tmatesoft.translator.repository.TranslationMode;
import org.tmatesoft.translator.repository.TranslationSettings;
import org.tmatesoft.translator.repository.cache.PathCache;
import org.tmatesoft.translator.util.ErrorUtil;

/**
 * Implements RepositoryProvider, so every editor made by createEditor holds this instance and can
 * reach its configuration and mode.
 */
public class RemoteSync implements RepositoryProvider {

    /**
     * Passed to every FetchTask built by createFetchTask.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Caps the fetch-and-sync loop in fetchAndPush: with 3, the counter runs 0 to 3, so at most
     * four rounds follow the first fetch.
     */
    private static final int MAX_DEPTH = 3;

    public static RemoteSync create(SyncEnvironment config, SvnSettings repositorySettings) {
        return new RemoteSync(config, repositorySettings);
    }

    private final SyncEnvironment config;
    private final SvnSettings svnSettings;
    /**
     * Keyed by LocationConfig id. Filled lazily by getOrCreateLocation and emptied by clearCache.
     */
    private final Map<String, PathCache> locationCache;

    /**
     * Handed to the restore, resume and push calls. Starts as DEFAULT.
     */
    private TranslationMode mode;
    /**
     * Optional. When set, findSingleLocation puts it on the location before each fetch or push.
     */
    private FetchHandler fetchListener;

    private RemoteSync(SyncEnvironment config, SvnSettings svnSettings) {
        this.config = config;
        this.svnSettings = svnSettings;
        this.locationCache = new HashMap<>();
        this.mode = TranslationMode.DEFAULT;
    }

    public void setHandler(FetchHandler fetchListener) {
        this.fetchListener = fetchListener;
    }

    public SyncEnvironment getConfig() {
        return config;
    }

    public SvnSettings getSvnSettings() {
        return svnSettings;
    }

    public TranslationSettings getSettings() {
        return config.getSettings();
    }

    @Override
    public File getRepositoryDir() {
        return config.getRepositoryDirectory();
    }

    @Override
    public Editor createEditor(EditorContext context) {
        return new RemoteEditor(context, this);
    }

    /**
     * Creates the cache at most once per config id and returns the stored one afterwards. A
     * PathCache given by the environment takes precedence and ends up shared by every id.
     * Otherwise a new one is built from this repository directory, the SVN settings, the location
     * config and the environment's cache options.
     */
    private PathCache getOrCreateLocation(LocationConfig allowedBranches) {
        if (!locationCache.containsKey(allowedBranches.getId())) {
            PathCache pathCache;
            if (getConfig().getPathCache() != null) {
                pathCache = getConfig().getPathCache();
            } else {
                pathCache = PathCache.create(getRepositoryDir(),
                        getSvnSettings(),
                        allowedBranches,
                        getConfig().getPathCacheOptions());
            }
            locationCache.put(allowedBranches.getId(), pathCache);
        }
        return locationCache.get(allowedBranches.getId());
    }

    public void clearCache() {
        locationCache.clear();
    }

    /**
     * Asks config for the locations on every call, so the fetch handler is set on the instance
     * returned this time. No locations is not an error: it is logged and null is returned, and
     * callers then skip their work. More than one location fails, because remote mirror mode works
     * on a single location.
     */
    private Location findSingleLocation() throws ErrorUtil {
        List<Location> locations = config.getLocations(svnSettings);
        if (locations.isEmpty()) {
            Logs.getInstance().info("No location found in configuration file; skipping fetch");
            return null;
        }
        if (locations.size() > 1) {
            throw ErrorUtil.create("Too many repository locations specified for remote mirror mode");
        }
        Location location = locations.iterator().next();
        if (fetchListener != null) {
            location.setFetchHandler(fetchListener);
        }
        return location;
    }

    /**
     * The first fetch runs alone, and its failure is reported for SVN_TO_GIT and rethrown before
     * any push. Each later round pushes the updated branches back with autoSyncLocations and
     * fetches again. The result of that fetch drives the next round. The explicit pairsToPush are
     * pushed last, only if the list is non-empty. finished() is reached only when every step
     * succeeds.
     */
    public void fetchAndPush(TranslationListener receivedPairs, List pairsToPush) throws ErrorUtil {
        SyncReporter fetchAndPushStatistics = new SyncReporter(receivedPairs);
        List<BranchUpdate> receivedBranches;

        fetchAndPushStatistics.phaseStarted(SyncDirection.SVN_TO_GIT);
        try {
            receivedBranches = fetchRepository(fetchAndPushStatistics);
            fetchAndPushStatistics.phaseFinished(SyncDirection.SVN_TO_GIT);
        } catch (Throwable e) {
            fetchAndPushStatistics.phaseFailed(SyncDirection.SVN_TO_GIT, e);
            throw ErrorUtil.wrap(e);
        }

        // sync the fetched branches back and fetch again, at most MAX_DEPTH + 1 rounds
        for (int i = 0; i <= MAX_DEPTH && !receivedBranches.isEmpty(); i++) {
            List<BranchUpdate> syncedBranches;

            // Both round events of a half receive the branches that started the round. The fetch
            // half below also reports receivedBranches, not the list its fetch returns.
            fetchAndPushStatistics.roundStarted(SyncDirection.GIT_TO_SVN, receivedBranches);
            autoSyncLocations(fetchAndPushStatistics, receivedBranches);
            fetchAndPushStatistics.roundFinished(SyncDirection.GIT_TO_SVN, receivedBranches);

            fetchAndPushStatistics.roundStarted(SyncDirection.SVN_TO_GIT, receivedBranches);
            syncedBranches = fetchRepository(fetchAndPushStatistics);
            fetchAndPushStatistics.roundFinished(SyncDirection.SVN_TO_GIT, receivedBranches);

            // An empty fetch result ends the loop. For example, if the fetch in round 0 returns
            // nothing, only that one round runs.
            receivedBranches = syncedBranches;
        }

        if (pairsToPush != null && !pairsToPush.isEmpty()) {
            // Ref updates are set on every configured location before the push reads them.
            fetchAndPushStatistics.phaseStarted(SyncDirection.GIT_TO_SVN);
            updateLocations(pairsToPush);
            try {
                pushLocations(fetchAndPushStatistics, pairsToPush);
                fetchAndPushStatistics.phaseFinished(SyncDirection.GIT_TO_SVN);
            } catch (Throwable e) {
                fetchAndPushStatistics.phaseFailed(SyncDirection.GIT_TO_SVN, e);
                throw ErrorUtil.wrap(e);
            }
        }

        fetchAndPushStatistics.finished();
    }

    /**
     * The finally block calls finished() on success and on failure alike; on failure it follows
     * phaseFailed.
     */
    public void fetch(TranslationListener receivedPairs) throws ErrorUtil {
        SyncReporter statistics = new SyncReporter(receivedPairs);

        statistics.phaseStarted(SyncDirection.SVN_TO_GIT);
        try {
            fetchRepository(statistics);
            statistics.phaseFinished(SyncDirection.SVN_TO_GIT);
        } catch (Throwable e) {
            statistics.phaseFailed(SyncDirection.SVN_TO_GIT, e);
            throw ErrorUtil.wrap(e);
        } finally {
            statistics.finished();
        }
    }

    /**
     * finished() sits inside the try, so on failure the reporter gets only phaseFailed.
     */
    public void push(TranslationListener syncedBranches, List pairsToPush) throws ErrorUtil {
        SyncReporter statistics = new SyncReporter(syncedBranches);

        statistics.phaseStarted(SyncDirection.GIT_TO_SVN);
        try {
            pushLocations(statistics, pairsToPush);
            statistics.phaseFinished(SyncDirection.GIT_TO_SVN);
            statistics.finished();
        } catch (Throwable e) {
            statistics.phaseFailed(SyncDirection.GIT_TO_SVN, e);
            throw ErrorUtil.wrap(e);
        }
    }

    /**
     * Returns an empty list when no location is configured. When prepareFetch reports a partial
     * state, the location is first restored to that state's last revision, and listeners get the
     * new revision range. Fetching then resumes from a FetchTask built from the stored metadata.
     * Otherwise a full fetch runs. The collector records changed refs and forwards all progress to
     * notifier.
     */
    private List<BranchUpdate> fetchRepository(SyncObserver notifier) throws ErrorUtil {
        Logs.getInstance().info("Repository fetch started.");

        long startRepositoryFetchTime = System.currentTimeMillis();

        Location location = findSingleLocation();
        if (location == null) {
            return Collections.emptyList();
        }

        // The receive timer skips the location lookup. The total time logged at the end covers the
        // whole method.
        long startRepositoryReceiveTime = System.currentTimeMillis();
        PathCache pathCache = getOrCreateLocation(location.getConfig());

        RecordingProgressListener collector = new RecordingProgressListener(notifier);

        FetchState fetchState = null;
        List<BranchUpdate> receivedBranches;
        try {
            fetchState = location.prepareFetch(pathCache);
            if (fetchState.isPartial()) {
                location.restoreTo(fetchState.getLastRevision(), pathCache, notifier, getMode());
                notifier.revisionRangeChanged(fetchState.getFirstRevision(), fetchState.getLastRevision());
                receivedBranches = location.resumeFetch(pathCache, collector, getMode(), fetchLocationData(location, null, pathCache));
            } else {
                receivedBranches = location.fetch(pathCache, collector);
            }
            long repositoryReceiveTime = System.currentTimeMillis() - startRepositoryReceiveTime;
            Logs.getInstance().log("Location '%s' fetch completed, fetch took %s ms.", location.getGitDirectory(), repositoryReceiveTime);
        } catch (Throwable e) {
            location.getErrorReporter().withError(e).report();
            throw ErrorUtil.wrap(e);
        } finally {
            // Because this is in finally, refs that changed before a failure still reach the hook.
            // The hook is skipped when no ref changed, or when prepareFetch threw and fetchState
            // is still null.
            if (!collector.collected.isEmpty() && fetchState != null) {
                runPostReceiveHooks(location, collector.collected, fetchState.getLastRevision());
            }
        }

        final long repositoryFetchTime = System.currentTimeMillis() - startRepositoryFetchTime;
        Logs.getInstance().log("Repository fetch completed, fetch took %s ms.", repositoryFetchTime);

        return receivedBranches;
    }

    private void runPostReceiveHooks(Location location, List<RefOverride> refPairs, long lastFetchedRevision) {
        runPostReceiveHook(location, refPairs, lastFetchedRevision,
                getSvnSettings(), getRepositoryDir(), getConfig());
    }

    /**
     * Static, so SyncCommand can run the hook with its own ref pairs and directory. It returns at
     * once when the hook is disabled. If the Git service cannot be detected, this is logged and
     * handled as no service. GitLab gets the plain hooks/post-receive file with GL_ID in the
     * environment; any other service gets the script chosen by HookScripts.resolve.
     */
    protected static void runPostReceiveHook(Location location,
                                             List<RefOverride> refPairs,
                                             long lastFetchedRevision,
                                             SvnSettings svnSettings,
                                             File repositoryDirectory,
                                             CommandEnvironment parameters) {
        if (!svnSettings.isPostReceiveHookEnabled()) {
            return;
        }

        GitService hosting = null;
        try {
            // declares the checked exception for the catch below
            if (false) {
                throw (ErrorUtil) null;
            }
            hosting = location.getGitConfig().getService();
        } catch (ErrorUtil e) {
            Logs.getInstance().logException(e, "Couldn't detect Git service, assuming no service is used");
        }

        // The changed refs are formatted into lines and given to the hook runner as UTF-8 input
        // text, with no arguments.
        String refLines = RefOverride.format(refPairs);
        File hookScript = new File(repositoryDirectory, "hooks/post-receive");
        File hookFile = hookScript;
        Map<String, String> environment = new HashMap<>();
        if (hosting == GitService.GITLAB) {
            environment.put("GL_ID", "user-1");
        } else {
            hookFile = HookScripts.resolve(hookScript);
        }
        environment.put("GIT_DIR", ".");
        // For example, a last revision of 120 is exported as SVN_LAST_FETCHED_REVISION=120, next
        // to GIT_DIR set to the current directory. The hook runs in the repository directory.
        environment.put("SVN_LAST_FETCHED_REVISION", Long.toString(lastFetchedRevision));
        String hookOutput = parameters.getHookRunner().run(hookFile, Collections.<String>emptyList(), refLines, "UTF-8", environment, repositoryDirectory);
        if (hookOutput != null) {
            Logs.getInstance().log("Triggered post-receive hook with output:\n%s", hookOutput);
        }
    }

    /**
     * Pushes the location back with accurate squash on and no explicit ref changes. Push failures
     * are not rethrown, so the loop in fetchAndPush continues. Instead the error message is stored
     * in the saved state of each updated branch that has one. The set makes a branch name that
     * appears in several updates get the error only once.
     */
    private void autoSyncLocations(SyncObserver notifier, List<BranchUpdate> receivedBranches) throws ErrorUtil {
        if (receivedBranches.isEmpty()) {
            return;
        }

        Location location = findSingleLocation();
        if (location == null) {
            return;
        }
        Logs.getInstance().log("Trying to automatically sync %s", receivedBranches);

        final long startRepositoryPushTime = System.currentTimeMillis();

        PathCache pathCache = getOrCreateLocation(location.getConfig());

        RemoteUrl sshURL = location.getRemote().getUrl();
        try {
            location.push(pathCache, notifier, getMode(), createSyncOptions(
                    sshURL, null, true
            ));
            final long locationSendTime = System.currentTimeMillis() - startRepositoryPushTime;
            Logs.getInstance().log("Location '%s' %s, automatic sync took %s ms.", location.getGitDirectory(),
                    receivedBranches, locationSendTime);
        } catch (Throwable e) {
            Set<String> revisions = new HashSet<>();
            for (BranchUpdate branch : receivedBranches) {
                revisions.add(branch.getBranchName());
            }
            for (String revision : revisions) {
                BranchState entry = location.findBranchState(revision, true);
                if (entry != null) {
                    Logs.getInstance().logException(e, "Failed to automatically sync %s", entry);
                    entry.setError(e.getMessage());
                    location.saveBranchState(entry);
                }
            }
        }
    }

    /**
     * Unlike autoSyncLocations, a push failure here goes to the location's error reporter and is
     * rethrown as ErrorUtil. With no location configured, it returns without logging a push.
     */
    private void pushLocations(SyncObserver notifier,
                               List<RefOverride> redChanges) throws ErrorUtil {
        Location location = findSingleLocation();
        if (location == null) {
            return;
        }

        Logs.getInstance().info("Repository push started.");

        // Both timers start at the same moment, so the two logged durations differ only by the
        // logging between them.
        final long startRepositorySyncTime = System.currentTimeMillis();
        final long startRepositorySendTime = System.currentTimeMillis();

        try {
            PathCache pathCache = getOrCreateLocation(location.getConfig());

            RemoteUrl sshURL = location.getRemote().getUrl();
            location.push(pathCache, notifier, getMode(), createSyncOptions(
                    sshURL, redChanges, false
            ));
            final long locationSendTime = System.currentTimeMillis() - startRepositorySendTime;
            Logs.getInstance().log("Location '%s' push completed, push took %s ms.", location.getGitDirectory(), locationSendTime);
        } catch (Throwable e) {
            location.getErrorReporter().withError(e).report();
            throw ErrorUtil.wrap(e);
        }

        final long repositorySyncTime = System.currentTimeMillis() - startRepositorySyncTime;
        Logs.getInstance().log("Repository push completed, push took %s ms.", repositorySyncTime);
    }

    /**
     * Apart from the transfer mode, the options are the same for every remote. An http or https
     * URL gets TransferMode.HTTP. Any other protocol, and a null URL, gets TransferMode.DEFAULT.
     * localChanges may be null, as autoSyncLocations passes it.
     */
    public static SyncOptions createSyncOptions(RemoteUrl sshURL,
                                                List localChanges,
                                                boolean accurateSquash) {
        if (sshURL != null && ("http".equals(sshURL.getProtocol()) || "https".equals(sshURL.getProtocol()))) {
            return new SyncOptions(localChanges,
                    true, false,
                    true, false, true, true, true,
                    accurateSquash,
                    TransferMode.HTTP, PackMode.DEFAULT, LockPropertySetter.LOCK_PROPERTY,
                    MetadataMode.METADATA_OF_PARENTS, 3,
                    false, true);
        }
        return new SyncOptions(localChanges,
                true, false,
                true, false, true, true, true,
                accurateSquash,
                TransferMode.DEFAULT, PackMode.DEFAULT, LockPropertySetter.LOCK_PROPERTY,
                MetadataMode.METADATA_OF_PARENTS, 3,
                false, true);
    }

    /**
     * Opens the location's metadata, using the PathCache's storage when a cache is given. It loads
     * the metadata and builds a FetchTask that starts from the metadata's commits, with the
     * config's reversed flag. The reader is disposed in finally, after the task is built or after
     * loading fails.
     */
    private static FetchTask fetchLocationData(Location location, CommitGraph graph, PathCache pathCache) {
        MetadataReader metadata = location.openMetadata(SyncObserver.NONE, pathCache != null ? pathCache.getStorage() : null);
        try {
            location.loadMetadata(metadata, pathCache);
            boolean reversed = location.getConfig().isReversed();
            return createFetchTask(CommitSets.of(metadata.getCommits()), graph, reversed);
        } finally {
            metadata.dispose();
        }
    }

    /**
     * Passes MAX_RETRIES to every task it builds.
     */
    public static FetchTask createFetchTask(CommitCollection startCommits,
                                            CommitGraph graph,
                                            boolean reversed) {
        return new FetchTask(startCommits, graph, reversed, MAX_RETRIES);
    }

    /**
     * Does nothing for a null or empty list. Otherwise every configured location gets the same
     * list of ref updates.
     */
    private void updateLocations(List<RefOverride> redChanges) {
        if (redChanges == null || redChanges.isEmpty()) {
            return;
        }
        for (Location location : (List<Location>) config.getLocations(svnSettings)) {
            location.setRefUpdates(redChanges);
        }
    }

    /**
     * Read from the SVN settings, not from any location.
     */
    public long getLatestRevision() {
        return getSvnSettings().getLatestRevision();
    }

    public TranslationMode getMode() {
        return mode;
    }

    public void setMode(TranslationMode mode) {
        this.mode = mode;
    }
}
