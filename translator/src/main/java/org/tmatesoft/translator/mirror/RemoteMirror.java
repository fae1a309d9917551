/*
 * Drives synchronization between the one configured Subversion location and the local Git
 * repository under the base directory. There are three entry points: fetch (Subversion to Git),
 * push (Git to Subversion), and synchronize. Synchronize fetches, then alternates automatic push
 * and refetch while fetches keep yielding notifications, then pushes the caller's notifications.
 * Each entry point opens the repository, reports start, finish or failure per direction to a
 * ProcessingHandler built from the request, and closes the repository afterwards. Sessions are
 * cached per location id in a map that persists across calls until clearCache. After a fetch that
 * collected push notifications, post-receive hooks run with those notifications as input.
 */
package org.tmatesoft.translator.mirror;

import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsCommitDiff.TargetCommitAuthorSettingStrategy;
import com.miratra.svngitkit.core.operations.GsCommitDiff.TargetCommitDateSettingStrategy;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.IGsFetchedCommitsProvider;
import com.miratra.svngitkit.core.internal.editors.IGsReferenceUpdater;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.ConfigKey;
import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.config.MirrorSettings;
import org.tmatesoft.translator.daemon.DaemonRequest;
import org.tmatesoft.translator.daemon.DaemonSession;
import org.tmatesoft.translator.daemon.MirrorDaemonSession;
import org.tmatesoft.translator.logging.Logging;
import org.tmatesoft.translator.mirror.BranchBridge;
import org.tmatesoft.translator.mirror.FetchNotification;
import org.tmatesoft.translator.mirror.FetchState;
import org.tmatesoft.translator.mirror.GitService;
import org.tmatesoft.translator.mirror.HookScripts;
import org.tmatesoft.translator.mirror.MetadataStrategy;
import org.tmatesoft.translator.mirror.Mirror;
import org.tmatesoft.translator.mirror.MirrorContext;
import org.tmatesoft.translator.mirror.MirrorLocation;
import org.tmatesoft.translator.mirror.ProgressHandler;
import org.tmatesoft.translator.mirror.SyncMode;
import org.tmatesoft.translator.mirror.SyncOptions;
import org.tmatesoft.translator.mirror.TranslationDirection;
import org.tmatesoft.translator.mirror.TransportDescriptors;
import org.tmatesoft.translator.mirror.TransportOptions;
import org.tmatesoft.translator.mirror.session.RepositorySession;
import org.tmatesoft.translator.notification.PushNotification;
import org.tmatesoft.translator.request.SyncRequest;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Instances come only from create; each fetch or push step resolves its location again through
 * config.getLocations, while sessions stay cached by location id.
 */
public class RemoteMirror implements Mirror {

    /**
     * Bounds the follow-up loop in synchronize; the loop condition uses MAX_PASSES + 1, so with 3
     * it runs at most 4 push-and-refetch rounds.
     */
    private static final int MAX_PASSES = 3;

    private static final int MAX_ATTEMPTS = 3;

    @NotNull
    private final RemoteMirrorConfig config;
    @NotNull
    private final MirrorSettings settings;
    /**
     * Keyed by LocationConfig id; filled lazily by getRepositoryContext and emptied only by
     * clearCache.
     */
    @NotNull
    private final Map<String, RepositorySession> sessions;
    /**
     * Passed to every translate, fetch and push call on the location; starts as SyncMode.DEFAULT.
     */
    @NotNull
    private SyncMode syncMode;
    /**
     * When non-null, handed to each location returned by resolveLocation; null leaves the
     * location's own setting untouched.
     */
    @Nullable
    private IGsAuthorMapping monitor;

    public void setMonitor(@Nullable IGsAuthorMapping monitor) {
        this.monitor = monitor;
    }

    @NotNull
    public static RemoteMirror create(@NotNull RemoteMirrorConfig config, @NotNull MirrorSettings settings) {
        return new RemoteMirror(config, settings);
    }

    private RemoteMirror(@NotNull RemoteMirrorConfig config, @NotNull MirrorSettings settings) {
        this.config = config;
        this.settings = settings;

        sessions = new HashMap<>();
        syncMode = SyncMode.DEFAULT;
    }

    @NotNull
    public RemoteMirrorConfig getConfig() {
        return config;
    }

    @NotNull
    public MirrorSettings getSettings() {
        return settings;
    }

    @NotNull
    public MirrorContext getContext() {
        return config.getContext();
    }

    @NotNull
    @Override
    public File getBaseDirectory() {
        return config.getBaseDirectory();
    }

    /**
     * Each daemon request gets its own session bound to this mirror, so those sessions share this
     * instance's session cache and sync mode.
     */
    @Override
    public DaemonSession createSession(DaemonRequest request) {
        return new MirrorDaemonSession(request, this);
    }

    /**
     * Returns the cached session for the location id, creating it on first use. A session supplied
     * by the config takes precedence and is stored under every id that asks, so all ids share it;
     * otherwise a new one is built from the base directory, settings, the location and the session
     * options. Containment is checked before put, so a stored entry is never replaced until
     * clearCache.
     */
    @NotNull
    private RepositorySession getRepositoryContext(@NotNull LocationConfig repository) {
        if (!sessions.containsKey(repository.getId())) {
            final RepositorySession session;
            if (config.getSession() != null) {
                session = config.getSession();
            } else {
                session = RepositorySession.create(getBaseDirectory(), getSettings(), repository, getConfig().getSessionOptions());
            }
            sessions.put(repository.getId(), session);
        }
        return sessions.get(repository.getId());
    }

    /**
     * Supplies this mirror's settings and base directory to the static hook dispatcher.
     */
    private void runHooks(MirrorLocation location, List<PushNotification> notifications, long lastFetchedRevision) {
        runPostReceiveHooks(location, notifications, lastFetchedRevision, getSettings(), getBaseDirectory());
    }

    /**
     * After this, the next fetch or push builds or re-reads its session through
     * getRepositoryContext.
     */
    public void clearCache() {
        sessions.clear();
    }

    /**
     * Remote mirror mode allows exactly one location. When there is none, this returns null, which
     * every caller treats as nothing to do. Two or more raise a TranslatorException; for example,
     * a config listing locations A and B fails here before any fetch or push starts.
     */
    @Nullable
    private MirrorLocation resolveLocation() throws TranslatorException {
        final List<MirrorLocation> locations = config.getLocations(settings);
        if (locations.isEmpty()) {
            Logging.getLogger().info("No location found in configuration file; skipping fetch");
            return null;
        }

        if (locations.size() > 1) {
            throw TranslatorException.create("Too many repository locations specified for remote mirror mode");
        }

        final MirrorLocation location = locations.iterator().next();
        if (monitor != null) {
            location.setMonitor(monitor);
        }
        return location;
    }

    /**
     * Runs the initial fetch, up to MAX_PASSES + 1 rounds of automatic push plus refetch, then a
     * push of the caller's notifications if there are any, then complete. A failure in the first
     * fetch or the final push is reported through fail and then rethrown. Automatic push failures
     * are recorded on branch bridges instead of being thrown. complete is reached only when every
     * step returns normally.
     */
    public void synchronize(@NotNull final SyncRequest request,
        @Nullable final List<PushNotification> notifications) {
        try {
            // The repository is opened once and shared by every fetch and push in this call; the
            // inner finally closes it even when a step throws.
            final Repository repository = MirrorLocation.openRepository(getBaseDirectory());
            try {
                final ProcessingHandler processingHandler = new ProcessingHandler(request);

                processingHandler.start(TranslationDirection.SVN_TO_GIT);
                final List<FetchNotification> receivedNotifications;
                try {
                    receivedNotifications = fetchRepository(repository, processingHandler);
                    processingHandler.finish(TranslationDirection.SVN_TO_GIT);
                } catch (Throwable error) {
                    processingHandler.fail(TranslationDirection.SVN_TO_GIT, error);
                    throw TranslatorException.wrap(error);
                }

                // Sync and fetch again while new changes arrive, for a bounded number of passes.
                List<FetchNotification> nextNotifications = receivedNotifications;
                // Example: if the first fetch yields notifications and every refetch keeps
                // yielding more, i runs from 0 to 3, giving four rounds; an empty refetch result
                // ends the loop at once.
                for (int i = 0; i < MAX_PASSES + 1 && !nextNotifications.isEmpty(); i++) {
                    processingHandler.startPass(TranslationDirection.GIT_TO_SVN, nextNotifications);
                    syncAutomatically(repository, processingHandler, nextNotifications);
                    processingHandler.finishPass(TranslationDirection.GIT_TO_SVN, nextNotifications);

                    processingHandler.startPass(TranslationDirection.SVN_TO_GIT, nextNotifications);
                    final List<FetchNotification> fetchedNotifications = fetchRepository(repository, processingHandler);
                    // finishPass receives the list that started this pass; the freshly fetched
                    // list becomes the input of the next pass.
                    processingHandler.finishPass(TranslationDirection.SVN_TO_GIT, nextNotifications);
                    nextNotifications = fetchedNotifications;
                }

                // Caller notifications are first handed to every configured location and then
                // pushed; a null or empty list skips the whole Git-to-SVN stage, including its
                // start call.
                if (notifications != null && !notifications.isEmpty()) {
                    processingHandler.start(TranslationDirection.GIT_TO_SVN);
                    notifyLocations(repository, notifications);

                    try {
                        pushRepository(repository, processingHandler, notifications);
                        processingHandler.finish(TranslationDirection.GIT_TO_SVN);
                    } catch (Throwable error) {
                        processingHandler.fail(TranslationDirection.GIT_TO_SVN, error);
                        throw TranslatorException.wrap(error);
                    }
                }

                processingHandler.complete();
            } finally {
                repository.close();
            }
        } catch (Throwable thrown) {
            // Rethrows the caught throwable unchanged, checked or not, instead of wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fetch-only entry point; complete sits in the finally, so it is called after fail as well as
     * after finish.
     */
    public void fetch(@NotNull final SyncRequest request) {
        try {
            final Repository repository = MirrorLocation.openRepository(getBaseDirectory());
            try {
                final ProcessingHandler processingHandler = new ProcessingHandler(request);
                processingHandler.start(TranslationDirection.SVN_TO_GIT);

                try {
                    fetchRepository(repository, processingHandler);
                    processingHandler.finish(TranslationDirection.SVN_TO_GIT);
                } catch (Throwable error) {
                    processingHandler.fail(TranslationDirection.SVN_TO_GIT, error);
                    throw TranslatorException.wrap(error);
                } finally {
                    processingHandler.complete();
                }
            } finally {
                repository.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Push-only entry point; unlike fetch, complete is called only on success. A null notification
     * list still pushes, but nothing is set on the location and the sync options carry null.
     */
    public void push(@NotNull final SyncRequest request, @Nullable final List<PushNotification> notifications) {
        try {
            final Repository repository = MirrorLocation.openRepository(getBaseDirectory());
            try {
                final ProcessingHandler processingHandler = new ProcessingHandler(request);
                processingHandler.start(TranslationDirection.GIT_TO_SVN);

                try {
                    pushRepository(repository, processingHandler, notifications);
                    processingHandler.finish(TranslationDirection.GIT_TO_SVN);
                    processingHandler.complete();
                } catch (Throwable error) {
                    processingHandler.fail(TranslationDirection.GIT_TO_SVN, error);
                    throw TranslatorException.wrap(error);
                }
            } finally {
                repository.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Brings Subversion changes into Git for the single location and returns the resulting fetch
     * notifications, or an empty list when no location is configured. When the fetch state says
     * translation is required, the location first translates up to the last revision, reports the
     * first-to-last range, then fetches from revision -1 with a transport built from a temporary
     * session; otherwise a plain fetch runs. Any failure marks the location status as failed and
     * saves it before rethrowing wrapped.
     */
    @NotNull
    private List<FetchNotification> fetchRepository(Repository repository, ProgressHandler handler) throws TranslatorException {
        Logging.getLogger().info("Repository fetch started.");
        final long start = System.currentTimeMillis();
        final MirrorLocation location = resolveLocation();
        if (location == null) {
            return Collections.emptyList();
        }

        location.setRepository(repository);

        long fetchStart = System.currentTimeMillis();
        RepositorySession s = getRepositoryContext(location.getLocationConfig());
        // Wraps the handler so push notifications reported during the fetch are gathered for the
        // post-receive hooks while progress still reaches the handler.
        SyncCollector collector = new SyncCollector(handler);
        FetchState bridgeResult = null;
        List<FetchNotification> notifications;
        try {
            bridgeResult = location.getFetchState(s);
            if (bridgeResult.isTranslationRequired()) {
                location.translate(bridgeResult.getLastRevision(), false, s, handler, getSyncMode());
                handler.handleRange(bridgeResult.getFirstRevision(), bridgeResult.getLastRevision());
                notifications = location.fetchFromRevision(-1, s, collector, getSyncMode(),
                    createTransport(location, null, s));
            } else {
                notifications = location.fetch(s, collector);
            }

            long fetchFinished = System.currentTimeMillis();
            Logging.getLogger().infof("Location '%s' fetch completed, fetch took %s ms.", location.getName(), fetchFinished - fetchStart);
        } catch (Throwable error) {
            location.getStatus().failed(error).save();
            throw TranslatorException.wrap(error);
        } finally {
            // Runs in finally, so hooks fire for whatever was collected even when the fetch later
            // failed, provided the fetch state was obtained. The last revision from that state is
            // what the hooks receive as SVN_LAST_FETCHED_REVISION.
            if (!collector.collected.isEmpty() && bridgeResult != null) {
                runHooks(location, collector.collected, bridgeResult.getLastRevision());
            }
        }

        final long finish = System.currentTimeMillis();
        Logging.getLogger().infof("Repository fetch completed, fetch took %s ms.", finish - start);
        return notifications;
    }

    /**
     * Each hook kind is gated separately by settings, so both may run, GitLab first, or neither.
     */
    protected static void runPostReceiveHooks(MirrorLocation location, List<PushNotification> notifications, long lastFetchedRevision, MirrorSettings settings, File syncDirectory) {
        if (settings.isGitLabHookEnabled()) {
            runGitLabHook(location, notifications, lastFetchedRevision, settings, syncDirectory);
        }
        if (settings.isUserHookEnabled()) {
            runUserHook(location, notifications, lastFetchedRevision, syncDirectory);
        }
    }

    /**
     * Runs only when the Git repository is detected as a GitLab one; a detection error is logged
     * and treated as no service. User and repository ids come from settings first. The GitLab
     * descriptor file is read only when at least one of them is missing, and only the missing ones
     * are taken from it.
     */
    private static void runGitLabHook(MirrorLocation location, List<PushNotification> notifications, long lastFetchedRevision, MirrorSettings settings, File syncDirectory) {
        try {
            GitService gitService = location.getGitRepository().detectGitService();

            if (gitService != GitService.GITLAB) {
                return;
            }
        } catch (TranslatorException error) {
            Logging.getLogger().warn(error, "Couldn't detect Git service, assuming no service is used");
            return;
        }

        String gitLabUserId = settings.getGitLabUserId();
        String gitLabRepositoryId = settings.getGitLabRepositoryId();
        if (gitLabUserId == null || gitLabRepositoryId == null) {
            ConfigFile descriptor = readGitLabDescriptor(location);

            if (gitLabUserId == null) {
                gitLabUserId = descriptor.getValue(ConfigKey.GITLAB_USER_ID);
            }
            if (gitLabUserId == null) {
                // Fallback when neither the settings nor the descriptor provide a user id.
                gitLabUserId = "user-1";
            }
            if (gitLabRepositoryId == null) {
                gitLabRepositoryId = descriptor.getValue(ConfigKey.GITLAB_REPOSITORY_ID);
            }
        }

        final String input = PushNotification.toHookInput(notifications);
        final File scriptFile = new File(syncDirectory, "hooks/post-receive");

        final Map<String, String> environment = new HashMap<>();
        environment.put("GL_ID", gitLabUserId);
        // GL_REPOSITORY is set only when an id was found, while GL_ID is always set because the
        // user id has a fallback.
        if (gitLabRepositoryId != null) {
            environment.put("GL_REPOSITORY", gitLabRepositoryId);
        }

        environment.put("GIT_DIR", ".");

        // Hooks receive the last fetched Subversion revision as a decimal string, e.g. 1234
        // becomes "1234".
        environment.put("SVN_LAST_FETCHED_REVISION", Long.toString(lastFetchedRevision));

        String output = location.getHookRunner().run(scriptFile, Collections.<String>emptyList(), input, "UTF-8", environment, syncDirectory);
        Logging.getLogger().infof("Triggered GitLab post-receive hook, user: '%s', %s",
            gitLabUserId,
            output == null ? "no output" : "output: \n" + output);
    }

    /**
     * A load failure only logs a warning and the descriptor is still returned, so an unreadable
     * file never stops the hook; values then come from whatever the ConfigFile holds.
     */
    @NotNull
    private static ConfigFile
    readGitLabDescriptor(@NotNull MirrorLocation location) {
        final File descriptorFile = location.getEnvironment().getPaths().getGitLabDescriptorFile();
        final ConfigFile descriptor = ConfigFile.open(descriptorFile, location.getEnvironment().getConfigOptions());

        try {
            descriptor.load();
        } catch (TranslatorException error) {
            Logging.getLogger().warn(error, "Failed to read GitLab descriptor file at %s", descriptorFile);
        }
        return descriptor;
    }

    /**
     * Looks in the location's configured hooks directory, or in hooks under the sync directory
     * when none is configured, and passes the post-receive path through HookScripts.resolve before
     * running it. Unlike the GitLab hook, it gets no GL_ variables.
     */
    private static void runUserHook(MirrorLocation location, List<PushNotification> notifications, long lastFetchedRevision, File syncDirectory) {
        File hookPath = location.getLocationConfig().getHooksDirectory();
        if (hookPath == null) {
            hookPath = new File(syncDirectory, "hooks");
        }
        final File hook = HookScripts.resolve(new File(hookPath, "post-receive"));
        final String hookInput = PushNotification.toHookInput(notifications);

        final Map<String, String> environment = new HashMap<String, String>();
        environment.put("GIT_DIR", ".");
        environment.put("SVN_LAST_FETCHED_REVISION", Long.toString(lastFetchedRevision));
        final String output = location.getHookRunner().run(hook, Collections.<String>emptyList(), hookInput, "UTF-8", environment, syncDirectory);
        Logging.getLogger().infof("Triggered user-post-receive hook with %s", output == null ? "no output" : "output: \n" + output);
    }

    /**
     * Pushes Git changes back to Subversion after a fetch produced notifications, requiring start
     * branches to exist and passing no push notifications. A failure is not rethrown. Instead,
     * every distinct branch named in the notifications gets the error message stored on its
     * bridge, when one is found, so the loop in synchronize carries on.
     */
    private void syncAutomatically(Repository repository, ProgressHandler handler, @NotNull List<FetchNotification> notifications) throws TranslatorException {
        if (notifications.isEmpty()) {
            return;
        }
        final MirrorLocation location = resolveLocation();
        if (location == null) {
            return;
        }
        location.setRepository(repository);
        Logging.getLogger().infof("Trying to automatically sync %s", notifications);
        long startTime = System.currentTimeMillis();
        RepositorySession s = getRepositoryContext(location.getLocationConfig());
        GsSvnUrl cloneOptions = location.getSvnConfig().getUrl();
        try {
            location.push(s, handler, getSyncMode(), createSyncOptions(cloneOptions, null, true));
            long finishTime = System.currentTimeMillis();
            Logging.getLogger().infof("Location '%s' %s, automatic sync took %s ms.", location.getName(), notifications, finishTime - startTime);
        } catch (Throwable syncFailure) {
            // The set drops repeated branch names, so each bridge is updated and saved once even
            // when several notifications name the same branch.
            Set<String> failedBranches = new HashSet<>();
            for (FetchNotification notification : notifications) {
                failedBranches.add(notification.getBranch());
            }
            for (String failedBranch : failedBranches) {
                BranchBridge bridge = location.findBridge(failedBranch, true);
                if (bridge != null) {
                    Logging.getLogger().warn(syncFailure, "Failed to automatically sync %s", bridge);
                    bridge.setErrorMessage(syncFailure.getMessage());
                    location.saveBridge(bridge);
                }
            }
        }
    }

    /**
     * Pushes Git changes to Subversion for the single location. Notifications, when given, are set
     * on the location and also passed into the sync options, and start branches need not exist. A
     * failure saves a failed status before rethrowing wrapped.
     */
    private void pushRepository(Repository repository, ProgressHandler handler, @Nullable List<PushNotification> notifications) throws TranslatorException {
        MirrorLocation location = resolveLocation();
        if (location == null) {
            return;
        }
        location.setRepository(repository);
        Logging.getLogger().info("Repository push started.");
        final long start = System.currentTimeMillis();
        long pushStart = System.currentTimeMillis();
        try {
            RepositorySession s = getRepositoryContext(location.getLocationConfig());
            GsSvnUrl cloneOptions = location.getSvnConfig().getUrl();
            if (notifications != null) {
                location.setPushNotifications(notifications);
            }
            location.push(s, handler, getSyncMode(), createSyncOptions(cloneOptions, notifications, false));
            long pushFinished = System.currentTimeMillis();
            Logging.getLogger().infof("Location '%s' push completed, push took %s ms.", location.getName(), pushFinished - pushStart);
        } catch (Throwable error) {
            location.getStatus().failed(error).save();

            throw TranslatorException.wrap(error);
        }
        final long finish = System.currentTimeMillis();
        Logging.getLogger().infof("Repository push completed, push took %s ms.", finish - start);
    }

    /**
     * startBranchesMustExist is true for automatic syncs and false for explicit pushes made by
     * this class.
     */
    @Nullable
    public static SyncOptions createSyncOptions(GsSvnUrl cloneOptions, @Nullable List<PushNotification> notifications, boolean startBranchesMustExist) {
        // The two variants differ only in the author strategy, WITHIN_AND_AFTER_TRANSACTION or
        // AFTER_TRANSACTION, chosen by whether cloneOptions.getProtocol() is "http" or "https". A
        // null cloneOptions takes the AFTER_TRANSACTION branch.
        if (cloneOptions != null && ("http".equals(cloneOptions.getProtocol()) || "https".equals(cloneOptions.getProtocol()))) {
            return new SyncOptions(notifications, true, false, true, false, true, true, true, startBranchesMustExist, TargetCommitAuthorSettingStrategy.WITHIN_AND_AFTER_TRANSACTION, TargetCommitDateSettingStrategy.AFTER_TRANSACTION, MetadataStrategy.METADATA_OF_PARENTS, 3, false, true);
        } else {
            return new SyncOptions(notifications, true, false, true, false, true, true, true, startBranchesMustExist, TargetCommitAuthorSettingStrategy.AFTER_TRANSACTION, TargetCommitDateSettingStrategy.AFTER_TRANSACTION, MetadataStrategy.METADATA_OF_PARENTS, 3, false, true);
        }
    }

    /**
     * Opens a session on the location only to describe its repository for the transport, and
     * closes it in finally so it never outlives this call. A null RepositorySession opens it with
     * null authentication.
     */
    @Nullable
    private static TransportOptions createTransport(@NotNull MirrorLocation location, @Nullable IGsReferenceUpdater transportProvider,
        @Nullable RepositorySession s) {
        final com.miratra.svngitkit.core.operations.GsOperationsFactory session = location.openSession(ProgressHandler.NONE, s != null ? s.getAuthentication() : null);
        try {
            location.configureSession(session, s);
            final boolean canUsePerformanceHacks = location.getLocationConfig().canUsePerformanceHacks();
            return createTransport(TransportDescriptors.describe(session.getRepository()), transportProvider, canUsePerformanceHacks);
        } finally {
            session.close();
        }
    }

    /**
     * Bundles the descriptor and provider with the performance-hacks flag and a fixed value of 3
     * as the last TransportOptions argument.
     */
    @Nullable
    public static TransportOptions createTransport(IGsFetchedCommitsProvider transportDescriptor,
        @Nullable IGsReferenceUpdater transportProvider, boolean canUsePerformanceHacks) {
        return new TransportOptions(transportDescriptor,
            transportProvider, canUsePerformanceHacks, 3);
    }

    /**
     * Unlike the other steps, this walks every configured location rather than the single resolved
     * one, binding each to the repository before handing it the notifications.
     */
    private void notifyLocations(Repository repository, @Nullable List<PushNotification> notifications) {
        if (notifications == null || notifications.isEmpty()) {
            return;
        }

        for (MirrorLocation location : config.getLocations(settings)) {
            location.setRepository(repository);
            location.receiveNotifications(notifications);
        }

    }

    /**
     * Read from settings on each call; this class keeps no copy.
     */
    public long getLastSyncRevision() {
        return getSettings().getLastSyncRevision();
    }

    @NotNull
    public SyncMode getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(@NotNull SyncMode syncMode) {
        this.syncMode = syncMode;
    }

    // Rethrows any throwable without wrapping checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as is; callers write
        // throw sneakyThrow(e) so the statement ends control flow without declaring checked
        // exceptions.
        throw (T) thrown;
    }

}
