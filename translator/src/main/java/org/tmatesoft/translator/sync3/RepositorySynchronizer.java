/*
 * Drives fetch and push between one SVN repository config and each Git location the sync context
 * lists for it, and acts as the source provider handed to translators. fetch pulls into every
 * location using a receive target built from that location's revision map; push transfers using a
 * fixed option set that includes the lock property hook. Both first switch the context to the
 * repository root, time each location and the whole run, and stop at the first failing location
 * after recording the error in a new session for it. The Git check settings are built once,
 * lazily, and shared by every later call.
 */
package org.tmatesoft.translator.sync3;

import engine.translation.core.repo.api.RefPolicy;
import engine.translation.core.repo.api.RepositoryHandle;
import engine.translation.core.repo.api.TagPolicy;
import engine.translation.core.repo.base.RepoAccess;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.config.SyncRepositoryConfig;
import org.tmatesoft.translator.history.Callback;
import org.tmatesoft.translator.history.GitLocation;
import org.tmatesoft.translator.history.MetadataPolicy;
import org.tmatesoft.translator.history.ReceiveTarget;
import org.tmatesoft.translator.history.RepositoryPaths;
import org.tmatesoft.translator.history.RevisionMap;
import org.tmatesoft.translator.history.SourceProvider;
import org.tmatesoft.translator.history.SyncMode;
import org.tmatesoft.translator.history.SyncOptions;
import org.tmatesoft.translator.history.settings.GitCheckSettings;
import org.tmatesoft.translator.log.SyncLog;
import org.tmatesoft.translator.sync.Translator;
import org.tmatesoft.translator.sync.TranslatorImpl;
import org.tmatesoft.translator.sync.TranslatorSource;
import org.tmatesoft.translator.util.SyncIOException;

public class RepositorySynchronizer implements SourceProvider {

    private static final int DEFAULT_DEPTH = 3;

    /**
     * Thread count given to every ReceiveTarget built by createState.
     */
    private static final int DEFAULT_THREADS = 3;

    private final SyncContext context;

    private final SyncRepositoryConfig repository;

    /**
     * Filled on the first getMapping call and kept afterwards, so later changes to the context's
     * Git options are not picked up.
     */
    private GitCheckSettings mapping;

    public static RepositorySynchronizer create(SyncContext context,SyncRepositoryConfig repository) {
        return new RepositorySynchronizer(context, repository);
    }

    private RepositorySynchronizer(SyncContext context, SyncRepositoryConfig repository) {
        this.context = context;
        this.repository = repository;
    }

    public SyncContext getContext() {
        return context;
    }

    public SyncRepositoryConfig getRepository() {
        return repository;
    }

    public RepositoryPaths getLocation() {
        return context.getLocationPaths();
    }

    public File getRootDir() {
        return context.getRootDir();
    }

    /**
     * The translator gets this synchronizer as its source provider, so it sees the same context,
     * repository config and cached mapping.
     */
    public Translator openTranslator(TranslatorSource source) {
        return new TranslatorImpl(source, this);
    }

    public GitCheckSettings getMapping() {
        if (mapping == null) {
            mapping = GitCheckSettings.of(getRepository(), getContext().getGitOptions());
        }
        return mapping;
    }

    public void fetch(MetadataPolicy metadata) throws SyncIOException {
        SyncLog.getInstance().debug("Repository fetch started.");
        // Must run before the location loop so the context works against this repository's root.
        getContext().useRoot(getRepository().getRoot());
        final long start = System.currentTimeMillis();
        for (final GitLocation location : (List<GitLocation>) context.repositoriesFor(repository)) {
            final long elapsed = System.currentTimeMillis();
            try {
                // A fresh snapshot is built for each location; its repository handle is opened and
                // closed again before the pull starts.
                location.pull(getMapping(), metadata, Callback.DEFAULT, buildSnapshot(location, getMapping()));
                SyncLog.getInstance().info("Location '%s' fetch completed, fetch took %s ms.",
                    location.getGitDir(), System.currentTimeMillis() - elapsed);
            } catch (Throwable t) {
                // On any failure the error is recorded in a new session for that location and
                // rethrown wrapped; the remaining locations are not fetched and the total time is
                // not logged.
                location.createSession().recordError(t).finish();
                throw SyncIOException.wrap(t);
            }
        }
        final long fetchTook = System.currentTimeMillis() - start;
        SyncLog.getInstance().info("Repository fetch completed, fetch took %s ms.", fetchTook);
    }

    public void push(MetadataPolicy metadata, List refs) throws SyncIOException {
        SyncLog.getInstance().debug("Repository push started.");
        getContext().useRoot(getRepository().getRoot());
        final long start = System.currentTimeMillis();
        for (final GitLocation location : (List<GitLocation>) context.repositoriesFor(repository)) {
            final long elapsed = System.currentTimeMillis();
            try {
                // The options are rebuilt for each location from the same refs list.
                location.transfer(getMapping(), metadata, Callback.DEFAULT, createOptions(refs));
                SyncLog.getInstance().info("Location '%s' push completed, push took %s ms.",
                    location.getGitDir(), System.currentTimeMillis() - elapsed);
            } catch (Throwable t) {
                location.createSession().recordError(t).finish();
                throw SyncIOException.wrap(t);
            }
        }
        final long pushTook = System.currentTimeMillis() - start;
        SyncLog.getInstance().info("Repository push completed, push took %s ms.", pushTook);
    }

    /**
     * Fixed option set: only refs varies, the rest being literal flags, default ref and tag
     * policies, the shared lock property hook, metadata-of-parents mode and a count of 3.
     */
    public static SyncOptions createOptions(List refs) {
        return new SyncOptions(refs, true, false, true, false,
            true, true, true, RefPolicy.DEFAULT, TagPolicy.DEFAULT,
            LockPropertyHook.lockProperty, SyncMode.METADATA_OF_PARENTS,
            3, false, true);
    }

    private static ReceiveTarget buildSnapshot(GitLocation location, GitCheckSettings settings) {
        // Opened with the default metadata policy whatever policy the caller gave to fetch.
        final RepositoryHandle rh = location.openRepository(MetadataPolicy.DEFAULT);
        try {
            GitLocation.applyCredentials(rh, settings);
            boolean bare = location.getLink().isBare();
            RepoAccess repository = RevisionMap.build(rh.getRevisions());
            return createState(repository, bare);
        } finally {
            // Closed even when credentials, the revision map or the state creation fail, so the
            // handle is released before the pull uses the returned target.
            rh.close();
        }
    }

    public static ReceiveTarget createState(RepoAccess repository, boolean isBare) {
        return new ReceiveTarget(repository, isBare, DEFAULT_THREADS);
    }

    /**
     * Passes the same targets list to each location's rejectOutdatedRefs in the order the context
     * lists them; nothing is returned, so any effect lands on the list or the locations.
     */
    public void collectGitFiles(List targets) {
        for (GitLocation location : (List<GitLocation>) context.repositoriesFor(repository)) {
            location.rejectOutdatedRefs(targets);
        }
    }

    public long getRevision() {
        // Taken from the repository config, not from any Git location.
        return getRepository().getLatestRevision();
    }
}
