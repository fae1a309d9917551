/*
 * Synchronizes a proxy Git repository with one configured SVN location. It fetches SVN revisions
 * into Git, pushes Git ref updates to SVN through dcommit, and reports each phase to a sync
 * listener through a message dispatcher. proxySync runs a fetch first. If that fetch reports a
 * conflict, it pushes the conflict, fetches again, and then pushes the caller's ref deltas after
 * checking their old states against local refs. Authentication providers are cached per location
 * id across calls, and the canceller and author mapping set on the instance are applied to every
 * later fetch and push. Refs changed by a fetch are collected by a wrapping listener and can be
 * handed to the user's post-receive hook.
 */
package org.tmatesoft.translator.repository.proxy;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.IGsFetchedCommitsProvider;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.editors.IGsEditor;
import com.miratra.svngitkit.core.internal.editors.IGsReferenceUpdater;
import com.miratra.svngitkit.core.operations.GsCommitDiff;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.IGsCommitEditorCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.ITsSyncQueue;
import org.tmatesoft.translator.daemon.TsDaemon;
import org.tmatesoft.translator.daemon.TsProxySyncQueue;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.ITsRefUpdateListener;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.ITsTranslationListener;
import org.tmatesoft.translator.repository.TsConflict;
import org.tmatesoft.translator.repository.TsFetchOptions;
import org.tmatesoft.translator.repository.TsFetchedCommitsProvider;
import org.tmatesoft.translator.repository.TsHookGenerator;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsPushOptions;
import org.tmatesoft.translator.repository.TsRepositoryEvent;
import org.tmatesoft.translator.repository.TsSkipCommitEvent;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

/**
 * Instances are created only through newInstance, because the constructor is private. Each
 * instance keeps mutable per-repository state: the authentication cache, the canceller and the
 * author mapping.
 */
public class TsProxyRepositorySync implements ITsRepositorySync {

    /**
     * Retry count passed into every TsFetchOptions built by the public createProxyFetchOptions.
     */
    private static final int FETCH_RETRIES_COUNT = 3;
    /**
     * Retry count shared by both push option variants built in createProxyPushOptions.
     */
    private static final int PUSH_RETRIES_COUNT = 3;

    @NotNull
    private final TsProxyRepository repository;
    @NotNull
    private final TsRepositoryOptions repositoryOptions;
    /**
     * Keyed by location id. It is filled lazily by getAuthenticationManagerProvider and emptied
     * only by clearAuthenticationProvidersCache.
     */
    @NotNull
    private final Map<String, TsAuthenticationManagerProvider> authenticationProviders;
    /**
     * Handed to location fetch, maybePreventFetchBack and both dcommit calls, so replacing it
     * affects only operations started afterwards.
     */
    @NotNull
    private ITsCanceller canceller;
    /**
     * When non-null, it is set on the location each time getSingleLocation runs, because locations
     * are re-read on every call.
     */
    @Nullable
    private IGsAuthorMapping authorsMapping;

    @NotNull
    public static TsProxyRepositorySync newInstance(@NotNull TsProxyRepository repository,
                                                    @NotNull TsRepositoryOptions repositoryOptions) {
        return new TsProxyRepositorySync(repository, repositoryOptions);
    }

    private TsProxyRepositorySync(@NotNull TsProxyRepository repository,
                                  @NotNull TsRepositoryOptions repositoryOptions) {
        this.repository = repository;
        this.repositoryOptions = repositoryOptions;
        this.authenticationProviders = new HashMap<String, TsAuthenticationManagerProvider>();
        // Starts as DUMMY so getCanceller has a value to return before setCanceller is ever
        // called.
        this.canceller = ITsCanceller.DUMMY;
    }

    public void setAuthorsMapping(@Nullable IGsAuthorMapping authorsMapping) {
        this.authorsMapping = authorsMapping;
    }

    @NotNull
    public TsProxyRepository getRepository() {
        return repository;
    }

    @NotNull
    public TsRepositoryOptions getRepositoryOptions() {
        return repositoryOptions;
    }

    @NotNull
    public ITsRepositoryArea getSvnRepositoryArea() {
        return repository.getRepositoryArea();
    }

    @NotNull
    public File getRepositoryDirectory() {
        return repository.getRepositoryDirectory();
    }

    @Override
    public ITsSyncQueue createSyncQueue(TsDaemon daemon) {
        // The queue receives this sync object itself, so it shares the same caches and canceller.
        return new TsProxySyncQueue(daemon, this);
    }

    @NotNull
    private TsAuthenticationManagerProvider getAuthenticationManagerProvider(@NotNull TsLocationOptions locationOptions) throws TsException {
        if (!authenticationProviders.containsKey(locationOptions.getLocationId())) {
            TsAuthenticationManagerProvider provider;
            if (repository.getAuthenticationManagerProvider() != null) {
                provider = repository.getAuthenticationManagerProvider();
            } else {
                provider = TsAuthenticationManagerProvider.fromRepositoryOptions(getRepositoryDirectory(), getRepositoryOptions(),
                        locationOptions, getRepository().getAuthenticationOptions());
            }
            authenticationProviders.put(locationOptions.getLocationId(), provider);
        }
        return authenticationProviders.get(locationOptions.getLocationId());
    }

    public void clearAuthenticationProvidersCache() {
        // After clearing, the next fetch or push builds or re-reads the provider again.
        authenticationProviders.clear();
    }

    @Nullable
    private TsLocation getSingleLocation() throws TsException {
        List<TsLocation> locations = repository.getLocations(repositoryOptions);
        if (locations.isEmpty()) {
            TsLogger.getLogger().info("No location found in configuration file; skipping fetch");
            return null;
        } else if (locations.size() > 1) {
            throw TsException.create("Too many repository locations specified for remote mirror mode");
        }
        TsLocation location = locations.iterator().next();
        if (authorsMapping != null) {
            location.setAuthorsMapping(authorsMapping);
        }
        return location;
    }

    public void proxySync(@NotNull ITsSyncListener syncListener, @Nullable List<TsRefDelta> refDeltas) throws TsException {
        // All progress for this sync goes through one dispatcher, which wraps the caller's
        // listener.
        TsMessageDispatcher messageDispatcher = new TsMessageDispatcher(syncListener);

        TsConflict conflict;

        // Fetch SVN -> Git

        messageDispatcher.startTranslation(TsTranslationDirection.SVN_TO_GIT);

        try {
            // The fetch runs before any push so that Git reflects current SVN history. A non-null
            // result means SVN and Git diverged on some ref.
            conflict = fetch(messageDispatcher);
            messageDispatcher.doneTranslation(TsTranslationDirection.SVN_TO_GIT);

        } catch (Throwable e) {
            messageDispatcher.failedTranslation(TsTranslationDirection.SVN_TO_GIT, e);
            throw TsException.wrap(e);
        }

        if (conflict != null) {

            // Sync conflict Git -> SVN

            messageDispatcher.startConflictResolution(TsTranslationDirection.GIT_TO_SVN, conflict);

            // pushConflict handles its own dcommit failures by marking the conflict, so control
            // normally reaches the second fetch even when the automatic resolution did not
            // succeed.
            pushConflict(messageDispatcher, conflict);

            messageDispatcher.doneConflictResolution(TsTranslationDirection.GIT_TO_SVN, conflict);

            // Fetch again SVN -> Git

            messageDispatcher.startConflictResolution(TsTranslationDirection.SVN_TO_GIT, conflict);

            // Brings back into Git whatever the conflict push committed to SVN. The conflict this
            // fetch returns is not examined.
            fetch(messageDispatcher);

            messageDispatcher.doneConflictResolution(TsTranslationDirection.SVN_TO_GIT, conflict);
        }

        // Push Git -> SVN

        if (refDeltas != null && refDeltas.size() > 0) {

            // A null or empty delta list skips the whole Git-to-SVN phase, so no start or done
            // message is sent for it.
            messageDispatcher.startTranslation(TsTranslationDirection.GIT_TO_SVN);

            // Runs before the try block and before anything reaches SVN. It checks each delta
            // against every configured location.
            checkRefDeltasOldStateCorrespondToLocalReferences(refDeltas);

            try {
                push(messageDispatcher, refDeltas);
                messageDispatcher.doneTranslation(TsTranslationDirection.GIT_TO_SVN);

            } catch (Throwable e) {
                messageDispatcher.failedTranslation(TsTranslationDirection.GIT_TO_SVN, e);
                throw TsException.wrap(e);
            }
        }

        // Reached only when no phase threw.
        messageDispatcher.allDone();
    }

    /**
     * Fetch-only entry point. allDone sits in finally, so the listener receives it on success and
     * on failure.
     */
    public void proxyFetch(@NotNull ITsSyncListener messageListener) throws TsException {
        TsMessageDispatcher messageDispatcher = new TsMessageDispatcher(messageListener);

        messageDispatcher.startTranslation(TsTranslationDirection.SVN_TO_GIT);

        try {
            fetch(messageDispatcher);

            messageDispatcher.doneTranslation(TsTranslationDirection.SVN_TO_GIT);

        } catch (Throwable e) {
            messageDispatcher.failedTranslation(TsTranslationDirection.SVN_TO_GIT, e);
            throw TsException.wrap(e);
        } finally {
            messageDispatcher.allDone();
        }
    }

    /**
     * Push-only entry point that runs no fetch first. allDone is sent only after a successful
     * push; on failure the listener gets failedTranslation and the wrapped exception is thrown.
     * refDeltas may be null and is passed as-is into the push options.
     */
    public void proxyPush(@NotNull ITsSyncListener messageListener, @Nullable List<TsRefDelta> refDeltas) throws TsException {
        TsMessageDispatcher messageDispatcher = new TsMessageDispatcher(messageListener);

        messageDispatcher.startTranslation(TsTranslationDirection.GIT_TO_SVN);

        try {
            push(messageDispatcher, refDeltas);

            messageDispatcher.doneTranslation(TsTranslationDirection.GIT_TO_SVN);
            messageDispatcher.allDone();

        } catch (Throwable e) {
            messageDispatcher.failedTranslation(TsTranslationDirection.GIT_TO_SVN, e);
            throw TsException.wrap(e);
        }
    }

    @Nullable
    private TsConflict fetch(ITsTranslationListener listener) throws TsException {
        TsLogger.getLogger().info("Repository fetch started.");

        // Measures the whole fetch, including location lookup. locationSyncTime below measures
        // only the location work.
        long syncTime = System.currentTimeMillis();

        TsLocation location = getSingleLocation();
        if (location == null) return null;

        // Holds a start timestamp at first and is overwritten with the elapsed milliseconds once
        // the work finishes.
        long locationSyncTime = System.currentTimeMillis();
        TsAuthenticationManagerProvider authenticationManagerProvider = getAuthenticationManagerProvider(location.getLocationOptions());

        // Stays null if reading the info fails, which makes the finally block skip the hook.
        TsLocation.UnfetchedRevisionsInfo unfetchedRevisionsInfo = null;
        // Wraps the caller's listener so that every changed ref is recorded while events still
        // reach the caller.
        RefDeltaCollectingListener refDeltasListener = new RefDeltaCollectingListener(listener);

        TsConflict conflict;

        try {
            unfetchedRevisionsInfo = location.getUnfetchedRevisionsInfo(authenticationManagerProvider);

            boolean hasRevisionsToFetch = unfetchedRevisionsInfo.hasUnfetchedRevisions();

            if (hasRevisionsToFetch) {
                // Called with the newest SVN revision before startTranslation, so any check
                // against fetching back happens before the listener sees the range.
                location.maybePreventFetchBack(unfetchedRevisionsInfo.getLastModifiedRevision(), authenticationManagerProvider, listener, getCanceller());

                // The range runs from the last fetched revision to the last modified one. For
                // example, 120 and 125 give startTranslation(120, 125).
                listener.startTranslation(unfetchedRevisionsInfo.getLastFetchedRevision(), unfetchedRevisionsInfo.getLastModifiedRevision());

                conflict = location.fetch(authenticationManagerProvider, refDeltasListener, getCanceller(),
                        createProxyFetchOptions(location, null, authenticationManagerProvider));
            } else {
                conflict = location.updateLocalReferencesToRemoteDetectConflict(authenticationManagerProvider, refDeltasListener);
            }

            locationSyncTime = System.currentTimeMillis() - locationSyncTime;
            TsLogger.getLogger().info("Location '%s' fetch completed, fetch took %s ms.", location.getGitDirectory(), locationSyncTime);
        } catch (Throwable th) {
            // Location diagnostics run with the error before the exception is wrapped and
            // rethrown.
            location.createDiagnostics().setError(th).run();
            throw TsException.wrap(th);
        } finally {
            // This block runs even when the fetch threw. Refs already updated before a failure are
            // still reported to the hook, provided the revision info was read. The value passed is
            // the last modified revision, which the hook receives as SVN_LAST_FETCHED_REVISION.
            if (!refDeltasListener.refDeltas.isEmpty() && unfetchedRevisionsInfo != null) {
                runPostReceiveHook(refDeltasListener.refDeltas, unfetchedRevisionsInfo.getLastModifiedRevision());
            }
        }

        syncTime = System.currentTimeMillis() - syncTime;
        TsLogger.getLogger().info("Repository fetch completed, fetch took %s ms.", syncTime);

        return conflict;
    }

    /**
     * Does nothing unless triggering post-receive is enabled in the options. It runs the user hook
     * file derived from hooks/post-receive, not that path itself. The collected deltas are given
     * as UTF-8 input with no arguments.
     */
    private void runPostReceiveHook(List<TsRefDelta> refDeltas, long lastFetchedRevision) {
        TsRepositoryOptions options = getRepositoryOptions();
        if (!options.isTriggerSvnPostReceive()) {
            return;
        }

        String input = TsRefDelta.asRawString(refDeltas);
        File hookFile = new File(getRepositoryDirectory(), "hooks/post-receive");
        File userHookFile = TsHookGenerator.getUserHookFile(hookFile);
        File workDirectory = getRepositoryDirectory();
        Map<String, String> environment = new HashMap<String, String>();
        // With the work directory set to the repository directory, "." makes Git commands inside
        // the hook act on this repository.
        environment.put("GIT_DIR", ".");
        environment.put("SVN_LAST_FETCHED_REVISION", Long.toString(lastFetchedRevision));
        String output = getRepository().getPlatform().runPlatformSpecificHook(userHookFile, Collections.<String>emptyList(), input, "UTF-8", environment, workDirectory);
        // Output is logged only when the platform runner returns some.
        if (output != null) {
            TsLogger.getLogger().info("Triggered post-receive hook with output:\n%s", output);
        }
    }

    private void pushConflict(ITsTranslationListener listener, TsConflict conflict) throws TsException {
        // Checks the conflict for null again because this method is private and can be called with
        // any value. A missing location also ends it quietly.
        if (conflict == null) return;

        TsLocation location = getSingleLocation();
        if (location == null) return;

        TsLogger.getLogger().info("Trying to automatically sync %s", conflict);

        // The conflict becomes ordinary ref deltas, which dcommit then pushes with
        // non-fast-forward updates rejected.
        List<TsRefDelta> refDeltas = location.toRefDeltas(conflict);

        long locationSyncTime = System.currentTimeMillis();
        TsAuthenticationManagerProvider authenticationManagerProvider = getAuthenticationManagerProvider(location.getLocationOptions());
        GsSvnUrl url = location.getRepositoryOptions().getSvnUrl();

        // Failures are not rethrown from this block, so the caller continues as if the conflict
        // push had returned.
        try {
            location.dcommit(authenticationManagerProvider, listener, getCanceller(), createProxyPushOptions(url, refDeltas, true));

            locationSyncTime = System.currentTimeMillis() - locationSyncTime;
            TsLogger.getLogger().info("Location '%s' %s, automatic sync took %s ms.", location.getGitDirectory(), conflict, locationSyncTime);
        } catch (Throwable th) {
            // mark conflicts file as failed only if it was present before
            conflict = location.readConflict(conflict.getConflictId(), true);
            // conflict now holds the re-read record, so notes are updated on the current state. If
            // it is null, the failure is dropped without logging.
            if (conflict != null) {
                TsLogger.getLogger().info(th, "Failed to automatically sync %s", conflict);
                conflict.autoResolveFailed(th.getMessage());
                location.updateConflictNotes(conflict);
            }
        }
    }

    /**
     * Unlike pushConflict, this path allows non-fast-forward updates, and any failure triggers
     * diagnostics and is rethrown.
     */
    private void push(ITsTranslationListener listener, @Nullable List<TsRefDelta> refDeltas) throws TsException {
        TsLocation location = getSingleLocation();
        if (location == null) return;

        TsLogger.getLogger().info("Repository push started.");

        long syncTime = System.currentTimeMillis();

        // With a single location, this span and syncTime cover almost the same work. The two log
        // lines differ mainly in wording.
        long locationSyncTime = System.currentTimeMillis();

        try  {
            // Looked up inside the try so that a failure to build the provider also produces
            // diagnostics.
            TsAuthenticationManagerProvider authenticationManagerProvider =
                    getAuthenticationManagerProvider(location.getLocationOptions());
            GsSvnUrl url = location.getRepositoryOptions().getSvnUrl();

            location.dcommit(authenticationManagerProvider, listener, getCanceller(), createProxyPushOptions(url, refDeltas, false));

            locationSyncTime = System.currentTimeMillis() - locationSyncTime;
            TsLogger.getLogger().info("Location '%s' push completed, push took %s ms.", location.getGitDirectory(), locationSyncTime);

        } catch (Throwable th) {
            location.createDiagnostics().setError(th).run();
            throw TsException.wrap(th);
        }

        syncTime = System.currentTimeMillis() - syncTime;
        TsLogger.getLogger().info("Repository push completed, push took %s ms.", syncTime);
    }

    @Nullable
    public static TsPushOptions createProxyPushOptions(GsSvnUrl url, @Nullable List<TsRefDelta> refDeltas, boolean rejectNonFastForwardUpdates) throws TsException {

        if (url != null && ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))) {
            return new TsPushOptions(refDeltas, true, false, true, false, true,
                    true, true, rejectNonFastForwardUpdates, GsCommitDiff.TargetCommitAuthorSettingStrategy.WITHIN_AND_AFTER_TRANSACTION,
                    GsCommitDiff.TargetCommitDateSettingStrategy.AFTER_TRANSACTION, ChangeBranchPropertyCallback.CHANGE_SPECIAL_BRANCH_PROPERTY,
                    TsPushOptions.CurrentRevisionSource.METADATA_OF_PARENTS, PUSH_RETRIES_COUNT, false, true);
        }

        return new TsPushOptions(refDeltas, true, false, true, false, true,
                true, true, rejectNonFastForwardUpdates, GsCommitDiff.TargetCommitAuthorSettingStrategy.AFTER_TRANSACTION,
                GsCommitDiff.TargetCommitDateSettingStrategy.AFTER_TRANSACTION, ChangeBranchPropertyCallback.CHANGE_SPECIAL_BRANCH_PROPERTY,
                TsPushOptions.CurrentRevisionSource.METADATA_OF_PARENTS, PUSH_RETRIES_COUNT, false, true);
    }

    @Nullable
    private static TsFetchOptions createProxyFetchOptions(@NotNull TsLocation location,
                                                          @Nullable IGsReferenceUpdater referenceUpdater,
                                                          @Nullable TsAuthenticationManagerProvider authenticationManagerProvider) throws TsException {
        // The factory exists only to prepare fetch options. It uses a dummy listener and the
        // provider's tunnel provider when there is one, and it is closed in finally even when
        // configuring the pool or building the options throws.
        GsOperationsFactory operationsFactory = location.createOperationsFactory(ITsTranslationListener.DUMMY,
                authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null);

        try {
            location.configureRepositoryPool(operationsFactory, authenticationManagerProvider);

            boolean useGlueFetch = location.getLocationOptions().useGlueFetch();

            return createProxyFetchOptions(TsFetchedCommitsProvider.createForRepository(operationsFactory.getRepository()), referenceUpdater, useGlueFetch);
        } finally {
            operationsFactory.close();
        }
    }

    @Nullable
    public static TsFetchOptions createProxyFetchOptions(IGsFetchedCommitsProvider fetchedCommitsProvider,
                                                         @Nullable IGsReferenceUpdater referenceUpdater,
                                                         boolean useGlueFetch) throws TsException {
        // Combines the caller's values with the fixed fetch retry count.
        return new TsFetchOptions(fetchedCommitsProvider, referenceUpdater, useGlueFetch, FETCH_RETRIES_COUNT);
    }

    private void checkRefDeltasOldStateCorrespondToLocalReferences(@NotNull List<TsRefDelta> refDeltas) throws TsException {
        // Unlike getSingleLocation, this loop does not limit the number of locations; each one
        // returned validates the deltas.
        List<TsLocation> locations = repository.getLocations(repositoryOptions);
        for (TsLocation location : locations) {
            location.checkRefDeltasOldStateCorrespondToLocalReferences(refDeltas);
        }
    }

    public long getFetchInterval() {
        // Taken fresh from the options on every call.
        return getRepositoryOptions().getFetchInterval();
    }

    @NotNull
    public ITsCanceller getCanceller() {
        return canceller;
    }

    public void setCanceller(@NotNull ITsCanceller canceller) {
        this.canceller = canceller;
    }

    //
    // Helper classes
    //

    private static class RefDeltaCollectingListener implements ITsTranslationListener, ITsRefUpdateListener {

        /**
         * The constructor replaces a null delegate with DUMMY, so the forwarding methods never
         * check it for null.
         */
        private final ITsTranslationListener delegate;
        /**
         * Holds only deltas that change a ref, in arrival order. fetch reads the list directly
         * after the location work ends.
         */
        private final List<TsRefDelta> refDeltas;

        public RefDeltaCollectingListener(ITsTranslationListener delegate) {
            this.delegate = delegate != null ? delegate : ITsTranslationListener.DUMMY;
            this.refDeltas = new ArrayList<TsRefDelta>();
        }

        @Override
        public void onRefUpdate(TsRefDelta refDelta) {
            // Null and no-change deltas are not recorded.
            if (refDelta != null && !refDelta.isNoChange()) {
                refDeltas.add(refDelta);
            }
            // The delegate hears about ref updates, including no-change ones, only if it also
            // implements ITsRefUpdateListener. Other delegates receive only the translation and
            // skip events.
            if (delegate instanceof ITsRefUpdateListener) {
                ((ITsRefUpdateListener) delegate).onRefUpdate(refDelta);
            }
        }

        @Override
        public void onSkipCommit(@NotNull TsSkipCommitEvent event) {
            delegate.onSkipCommit(event);
        }

        @Override
        public void startTranslation(long from, long to) {
            delegate.startTranslation(from, to);
        }

        @Override
        public void onTranslation(@NotNull TsRepositoryEvent event) {
            delegate.onTranslation(event);
        }
    }

    /**
     * Push callback used by both option variants. It sets a directory property on a branch after
     * the branch is added or opened, and does nothing for the other hooks.
     */
    private static class ChangeBranchPropertyCallback implements IGsCommitEditorCallback {

        /**
         * The single shared instance. Its property name is the program name followed by ":lock",
         * and its value is null.
         */
        public static final ChangeBranchPropertyCallback CHANGE_SPECIAL_BRANCH_PROPERTY =
                new ChangeBranchPropertyCallback(TsVersion.getInstance().getProgramName() + ":lock", null);

        private final String propertyName;
        private final SVNPropertyValue propertyValue;

        private ChangeBranchPropertyCallback(@NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) {
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }

        @Override
        public void beforeAddBranch(IGsEditor editor, String branch) {
        }

        @Override
        public void afterAddBranch(IGsEditor editor, String branch) throws IOException, SVNException, GsException {
            // Runs after a new branch directory is added, so the property is set on that directory
            // within the same edit.
            editor.changeDirProperty(propertyName, propertyValue);
        }

        @Override
        public void beforeOpenBranch(IGsEditor editor, String branch) {
        }

        @Override
        public void afterOpenBranch(IGsEditor editor, String branch) throws IOException, SVNException, GsException {
            // Same property change for an existing branch opened during the commit.
            editor.changeDirProperty(propertyName, propertyValue);
        }

        @Override
        public void beforeDeleteBranch(IGsEditor editor, String branch) {
        }

        @Override
        public void afterDeleteBranch(IGsEditor editor, String branch) {
        }

        @Override
        public void beforeDeleteAdditionalPath(IGsEditor editor, String path) {
        }

        @Override
        public void afterDeleteAdditionalPath(IGsEditor editor, String path) {
        }
    }

}
