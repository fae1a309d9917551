/*
 * Links one Git repository directory to the Subversion repository and translator configuration
 * that own it, and runs sync, transfer, hook installation, initialisation and cleanup for that
 * pair. Most operations that touch the repository open their own GitSession through openRepository
 * and close it in a finally block. openRepository reloads the repository and installs a
 * MetadataStorage note writer built from the caller's metadata policy. syncRepository compares the
 * translated svn refs with the Git refs and with the latest SVN revision, then pulls, records
 * changes, or fails when both sides have moved. transfer sends Git changes and then tries to store
 * notes so those revisions are not fetched back. Checked exceptions are either wrapped in
 * TranslatorException or rethrown unchanged through sneakyThrow.
 */
package org.tmatesoft.translator.history;

import org.svngit.core.impl.git.ChangeEntry;
import org.svngit.core.impl.git.GitSession;
import org.svngit.core.impl.git.LockMode;
import org.svngit.core.impl.git.NoteWriter;
import org.svngit.core.impl.git.ObjectIdRef;
import org.svngit.core.impl.git.ProgressCallback;
import org.svngit.core.impl.git.RefEdits;
import org.svngit.core.impl.git.RefName;
import org.svngit.core.impl.git.RefWriter;
import org.svngit.core.impl.git.RemoteKey;
import org.svngit.core.impl.git.RepoMode;
import org.svngit.core.impl.git.ReplayOptions;
import org.svngit.core.impl.git.ReplayUtil;
import org.svngit.core.impl.git.SvnFetchOptions;
import org.svngit.core.impl.git.SvnPath;
import org.svngit.core.impl.git.SvnUrl;
import org.svngit.core.impl.git.SyncSettings;
import org.svngit.core.impl.error.ConnectionException;
import org.svngit.core.impl.error.FileReadException;
import org.svngit.core.impl.error.OperationRejectedException;
import org.svngit.core.impl.svn.CancelHandler;
import org.svngit.core.impl.svn.FileUtils;
import org.svngit.core.impl.svn.GitConfigWriter;
import org.svngit.core.impl.svn.GitRepo;
import org.svngit.core.impl.svn.LayoutKind;
import org.svngit.core.impl.svn.LocalLayout;
import org.svngit.core.impl.svn.PathMapping;
import org.svngit.core.impl.svn.PathUtil;
import org.svngit.core.impl.svn.RemoteConfig;
import org.svngit.core.impl.svn.RepoConfigWriter;
import org.svngit.core.impl.svn.RepoStore;
import org.svngit.core.impl.svn.StandardLayout;
import org.svngit.core.impl.svn.SvnRemote;
import org.svngit.core.impl.svn.branch.BranchResolver;
import org.svngit.core.impl.svn.replay.ReplayMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.shaded.lang.NullSafeObjects;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.config.ConfigOption;
import org.tmatesoft.translator.config.GitLinkConfig;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.history.auth.GitCheckSettings;
import org.tmatesoft.translator.history.revprops.RevisionPropertySync;
import org.tmatesoft.translator.sync2.SvnGitRepository;
import org.tmatesoft.translator.sync2.SvnRepositoryLocator;
import org.tmatesoft.translator.install.FileCleaner;
import org.tmatesoft.translator.install.HookPaths;
import org.tmatesoft.translator.install.events.BlockingHooksInstalledEvent;
import org.tmatesoft.translator.install.events.HooksInstalledEvent;
import org.tmatesoft.translator.install.events.InitialHooksInstalledEvent;
import org.tmatesoft.translator.install.events.RepositoryBackedUpEvent;
import org.tmatesoft.translator.install.events.SvnCreatedEvent;
import org.tmatesoft.translator.install.events.SyncListener;
import org.tmatesoft.translator.logging.TranslatorLogger;
import org.tmatesoft.translator.push.RefChange;
import org.tmatesoft.translator.transfer.MappedRef;
import org.tmatesoft.translator.transfer.RefStateProvider;
import org.tmatesoft.translator.transfer.RefsState;
import org.tmatesoft.translator.transfer.RefsStateBuilder;
import org.tmatesoft.translator.transfer.TransferHelper;
import org.tmatesoft.translator.util.ConfigValidationException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.FileCheck;
import org.tmatesoft.translator.util.InconsistentStateException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RevisionRange;
import org.tmatesoft.translator.util.RevisionRanges;
import org.tmatesoft.translator.util.SyncRequest;
import org.tmatesoft.translator.util.TranslatorConnectionException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorRejectedException;
import org.tmatesoft.translator.util.TranslatorSettings;

/**
 * All fields are final and set in a constructor, so the link, configuration and layout a location
 * uses never change after it is built.
 */
public class GitLocation
{
    /**
     * Section and key under which updateConfigPath stores the SVN repository path in the
     * repository's svn config, with RemoteKey.SVN as the subsection name.
     */
    public static final String CONFIG_SECTION = "translator";
    public static final String CONFIG_PATH_KEY = "path";

    /**
     * Opened SVN side of the pair; getSvnRepository, getSvnSettings and validateConfig's error
     * locations all delegate to it.
     */
    private final Repository2 svnLocation;
    private final TranslatorConfig config;
    /**
     * The entry of config.getLinks() that names this Git directory; it supplies the ref mapping,
     * path encoding, minimal revision, hooks, ignore rules and branch resolver used throughout.
     */
    private final GitLinkConfig link;

    /**
     * Layout of the Git directory; getGitDir returns its directory, and the hook paths used by
     * removeHookScripts come from it.
     */
    private final GitRepoLayout gitLocation;

    /**
     * Computed once at construction; when true, fetchRevisions replays SVN history into a change
     * list instead of only reading the head revision.
     */
    private final boolean duplicatePaths;

    /**
     * Builds a location from the Git directory alone: the private constructor discovers the SVN
     * repository and the matching link itself.
     */
    public static GitLocation create(GitRepoLayout layout, TranslatorSettings settings) {
        return new GitLocation(layout, settings);
    }

    /**
     * The layout is derived from the link's Git directory rather than passed in, and the
     * duplicate-path flag is computed from the given config.
     */
    public GitLocation(Repository2 svnLocation, TranslatorConfig config,
            GitLinkConfig link) {
        this.svnLocation = svnLocation;
        this.config = config;
        this.link = link;
        gitLocation = GitRepoLayout.forDirectory(link.getGitDirectory());

        duplicatePaths = hasDuplicatePaths(config);
    }

    /**
     * Locates the SVN repository in two ways and then picks the link for this Git directory. Any
     * failure, checked or not, leaves through sneakyThrow unchanged.
     */
    private GitLocation(GitRepoLayout layout, TranslatorSettings settings) {
        try {
            gitLocation = layout;

            LocalRepository svnRepository;
            Repository2 location;
            try {
                // First attempt: locate the SVN repository from the Git directory through
                // RepositoryFactory and open it with the settings; a TranslatorException here is
                // not fatal.
                svnRepository = RepositoryFactory.locate(layout.getDirectory());
                location = svnRepository.open(settings);
            } catch (TranslatorException oldLocator) {
                // Fallback: read the SVN repository location from the Git directory's own
                // configuration and wrap it as an SvnGitRepository.
                svnRepository = getSvnRepositoryLocator();
                location = SvnGitRepository.create(svnRepository, settings);
            }

            svnLocation = location;
            // Config must be set before the link search and hasDuplicatePaths, both of which read
            // it.
            config = svnLocation.getConfig();

            GitLinkConfig link = null;

            // Both sides are compared in canonical form so that relative paths or symbolic links
            // naming the same directory still match; getCanonicalFile falls back to the absolute
            // path on IOException.
            File gitDir = getCanonicalFile(getGitDir());
            // The loop does not stop at the first match, so when several links name the same
            // canonical directory the last one in iteration order is kept.
            for (GitLinkConfig aLink : config.getLinks()) {
                if (gitDir.equals(getCanonicalFile(aLink.getGitDirectory()))) {
                    link = aLink;
                }
            }

            // No link names this Git directory, so the SVN repository found above is not paired
            // with it; the message names both directories.
            if (link == null) {
                throw new ConfigurationException(gitDir, "Invalid git repository configuration: " +
                        "svn repository at '%s' is not linked to git repository at '%s'",
                        svnRepository.getDirectory(), getGitDir());
            }

            this.link = link;

            duplicatePaths = hasDuplicatePaths(config);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public Repository2 getSvnLocation() {
        return svnLocation;
    }

    public GitRepoLayout getGitLocation() {
        return gitLocation;
    }

    /**
     * Returns the repository held by the opened SVN location, not a new lookup.
     */
    public LocalRepository getSvnRepository() {
        return svnLocation.getRepository();
    }

    public TranslatorSettings getSvnSettings() {
        return svnLocation.getSettings();
    }

    public GitLinkConfig getLink() {
        return link;
    }

    public TranslatorConfig getConfig() {
        return config;
    }

    private boolean isDuplicatePaths() {
        return duplicatePaths;
    }

    public File getGitDir() {
        return gitLocation.getDirectory();
    }

    /**
     * False both when nothing exists at the path and when a plain file sits there.
     */
    public boolean gitDirExists() {
        return getGitDir().isDirectory();
    }

    /**
     * Only makes sure the directory exists and reports it with SvnCreatedEvent; the repository
     * contents are written later by initialize.
     */
    public void open(SyncListener listener) {
        FileUtils.ensureDirectory(getGitDir());
        listener.handle(new SvnCreatedEvent(getGitDir()));
    }

    /**
     * State is read from the file system by FileCheck, without opening a session.
     */
    public RepositoryState getRepositoryInfo() {
        return FileCheck.getRepositoryState(getGitDir());
    }

    /**
     * Checks three things in order and stops at the first failure: the path encoding, the minimal
     * revision against the latest SVN revision, and whether the layout patterns overlap. Example:
     * a minimal revision of 120 with latest 100 throws; 100 with latest 100 passes.
     */
    public void validateConfig(long latest) {
        try {
            final String pathEncoding = link.getPathEncoding();
            // The value "none", in any letter case, turns off the charset check; any other value
            // must be a charset name the running Java recognises.
            if (!"none".equalsIgnoreCase(pathEncoding)) {
                try {
                    Charset.forName(pathEncoding);
                } catch (UnsupportedCharsetException e) {
                    throw ConfigValidationException.wrap(e, "Unsupported path encoding '%s', check '%s' file.",
                            pathEncoding, getSvnRepository().getConfigFile());
                } catch (IllegalCharsetNameException e) {
                    throw ConfigValidationException.wrap(e, "Illegal path encoding '%s', check '%s' file.",
                            pathEncoding, getSvnRepository().getConfigFile());
                }
            }

            // The bound is inclusive: a minimal revision equal to the latest revision is accepted.
            if (link.getMinimalRevision() > latest) {
                throw new ConfigValidationException(svnLocation.getDirectory(), "Minimal revision specified in '%s' can't be larger than" +
                        " the latest SVN revision (%s).", getSvnRepository().getConfigFile(), latest);
            }

            PathMapping layout = link.getRefMapping().getPathMapping();

            // A non-null intersection means at least two of the trunk, branches, tags and shelves
            // patterns can match the same path.
            if (layout.getIntersection() != null) {
                // Without an SVN URL the local option keys are named and a
                // ConfigValidationException is thrown; with a URL the remote option keys are named
                // and a ConfigurationException is thrown.
                if (config.getSvnUrl() == null) {
                    throw new ConfigValidationException(svnLocation.getDirectory(),
                            "Repository layout patterns (%s/%s/%s/%s) specified in '%s' intersect.",
                                    ConfigOption.TRUNK.getKey(),   ConfigOption.BRANCHES.getKey(),
                                    ConfigOption.TAGS.getKey(),   ConfigOption.SHELVES.getKey(),
                            getSvnRepository().getConfigFile());
                } else {
                    throw new ConfigurationException(svnLocation.getDirectory(),
                            "Repository layout patterns (%s/%s/%s/%s) specified in '%s' intersect.",
                                    ConfigOption.REMOTE_TRUNK.getKey(),   ConfigOption.REMOTE_BRANCHES.getKey(),
                                    ConfigOption.REMOTE_TAGS.getKey(),   ConfigOption.REMOTE_SHELVES.getKey(),
                            getSvnRepository().getConfigFile());
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same as syncRepository with null check settings, so no credentials are applied to the
     * session pool.
     */
    public void sync(boolean pushRevisionProperties, MetadataPolicy metadataPolicy,
            SyncMonitor callback) {
        syncRepository(null, pushRevisionProperties, metadataPolicy, callback);
    }

    /**
     * Decides the sync direction from two flags: Git refs that differ from the translated svn
     * refs, and SVN revisions newer than the mirror. Git-only changes are pulled with the refs as
     * they stand, SVN-only changes are pulled after collecting change sets, and both together
     * first try fetch-back prevention and otherwise fail. Null policy and monitor fall back to
     * DEFAULT and NONE.
     */
    public void syncRepository(GitCheckSettings checkSettings, boolean pushRevisionProperties,
            MetadataPolicy metadataPolicy, SyncMonitor callback) {
        try {
            String location = link.getLocation();

            TranslatorLogger.get().infof("Sync started for git location '%s'",
                    location);

            if (metadataPolicy == null) {
                metadataPolicy = MetadataPolicy.DEFAULT;
            }

            if (callback == null) {
                callback = SyncMonitor.NONE;
            }

            // Computed before checkSvnState; it is not recomputed after fetch-back prevention
            // below, so a resolved conflict falls through to the local-changes branch.
            boolean localChanges = hasUncommittedChanges();
            // The plan holds the mirror revision, the last fetched revision, and, in
            // duplicate-path mode, the change entries found by replay.
            SyncPlan revisions = checkSvnState(checkSettings);

            boolean remoteChanges = revisions.hasUnfetchedRevisions();

            // Both sides moved. The Git-side change entries are sorted and offered to tryFetchBack
            // with the SVN revision as the required end, so the conflict is only resolved when the
            // translated commits reach exactly that revision.
            if (localChanges && remoteChanges) {
                GitSession session = openRepository(metadataPolicy);

                applyCredentials(session, checkSettings);

                try {
                    List<ChangeEntry> changes = collectRevisions(
                            ChangeSetCollector.collect(session.getRepository()).getEntries());

                    // size() > 0 keeps an empty list from reaching tryFetchBack, which would
                    // return false for it anyway.
                    if (changes.size() > 0 && tryFetchBack(session.getRepository(), changes, revisions.svnRevision,
                            checkSettings, callback)) {
                        // On success the plan is replaced by one whose two revisions are both the
                        // SVN revision and whose change list is empty, and the unfetched flag is
                        // read again from it.
                        revisions = new SyncPlan(revisions.svnRevision, revisions.svnRevision,
                                Collections.<ChangeEntry>emptyList());
                        remoteChanges = revisions.hasUnfetchedRevisions();
                    }
                } finally {
                    session.close();
                }
            }

            // After a successful fetch-back the list is empty, so only changes found by
            // checkSvnState are written to the change log, keyed by the SVN repository's directory
            // path.
            List<ChangeEntry> changes = revisions.getChanges();

            if (!changes.isEmpty()) {
                String svnPath = getSvnRepository().getDirectory().getPath();

                getConfig().getChangeLog().record(svnPath, changes);
            }

            // Still out of sync on both sides after the fetch-back attempt; the message names the
            // SVN URL when one is configured, else the local SVN directory.
            if (localChanges && remoteChanges) {
                String location2;
                if (getConfig().getSvnUrl() != null) {
                    location2 = getConfig().getSvnUrl().toString();
                } else {
                    location2 = svnLocation.getDirectory().getAbsolutePath();
                }

                throw TranslatorException.create("Unrecoverable error: Subversion repository '%s' and Git repository " +
                        "'%s' are out of sync and cannot be synced.", location2, getGitDir());
            } else if (localChanges) {
                TranslatorLogger.get().info(location + ": There are unpushed commits or new references.");

                // With pushRevisionProperties false the synchronizer stays null, and pull then
                // fetches no revision properties and uses a commit limit of 1.
                RevisionPropertySync synchronizer = null;
                if (pushRevisionProperties) {
                    synchronizer = RevisionPropertySync.create((List<RefChange>) null);
                }

                pull(checkSettings, metadataPolicy, callback, synchronizer);
            } else if (remoteChanges) {
                TranslatorLogger.get().info("There are unfetched revisions in Subversion repository.");

                // The policy learns the SVN revision the plan reached before the fetch runs with
                // it.
                metadataPolicy.setLatestRevision(revisions.svnRevision);

                // Change sets are collected in a separate session that is closed before pull opens
                // its own.
                ChangeSetCollector changeSetCollector = collectChangeSets(checkSettings);

                RevisionPropertySync synchronizer = null;
                if (pushRevisionProperties) {
                    synchronizer = RevisionPropertySync.create(changeSetCollector, link.getRevisionPropertyNames());
                }

                pull(checkSettings, metadataPolicy, callback, synchronizer);
            }
            else {
                TranslatorLogger.get().info("Everything is up-to-date.");
            }

            TranslatorLogger.get().infof("Sync complete for git location %s.",
                    location);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies the entries so the caller's list is not reordered, then sorts the copy with a
     * RevisionComparator bound to this location.
     */
    private List<ChangeEntry> collectRevisions(List<ChangeEntry> entries) {
        List<ChangeEntry> changes = new ArrayList<ChangeEntry>(entries);

        Collections.sort(changes, new RevisionComparator(this));
        return changes;
    }

    /**
     * Always opens with the DEFAULT policy, whatever policy the caller syncs with; the session is
     * closed before the collector is returned.
     */
    private ChangeSetCollector collectChangeSets(GitCheckSettings checkSettings) {
        GitSession expandedSession = openRepository(MetadataPolicy.DEFAULT);

        if (checkSettings != null) {
            applyCredentials(expandedSession, checkSettings);
        }

        try {
            return ChangeSetCollector.collect(expandedSession.getRepository());
        } finally {
            expandedSession.close();
        }
    }

    /**
     * Compares two ref snapshots of the same repository: the svn refs mapped to Git names and kept
     * only when they point at commits, and the state RefFilter reads for the Git side. Any
     * difference counts, whether a new Git branch, a moved ref or a deleted one.
     */
    public boolean hasUncommittedChanges() {
        try {
            RefSpecConfig link = getLink().getRefMapping();
            RefStateProvider filter = new RefFilter(link);

            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                GitRepo repository = session.getRepository();
                return !translateRefs(repository, null).equals(filter.getState(repository));
            } catch (FileReadException e) {
                // The wrapped message names the Git directory so the failure can be traced to this
                // location.
                throw TranslatorException.wrapWithMessage(e, "Failed to detect uncommitted modifications at " + getGitDir());
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the last fetched revision from the Git repository's SVN remote and asks fetchRevisions
     * for the revision the mirror should reach; the change cache is only filled in duplicate-path
     * mode.
     */
    public SyncPlan checkSvnState(GitCheckSettings checkSettings) {
        try {
           List<ChangeEntry> cache = new ArrayList<ChangeEntry>();

           GitSession session = null;
           try {
               session = openRepository(MetadataPolicy.DEFAULT);

               applyCredentials(session, checkSettings);

               SvnRemote svnRemote = getSvnRemote(session);

               TranslatorLogger.get().infof("Checking remote '%s'.", svnRemote.getUrl());

               long latestRevision = svnRemote.getLastFetchedRevision();
               long mirrorRevision = fetchRevisions(session.getRepository(), svnRemote, latestRevision, cache);

               SyncPlan result = new SyncPlan(mirrorRevision, latestRevision, cache);

               TranslatorLogger.get().infof("Revisions: %s", result);

               return result;
           } catch (FileReadException e) {
               throw TranslatorException.wrap(e);
           } finally {
               if (session != null) {
                   session.close();
               }
           }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Package-private lookup of the SVN remote shared by checkSvnState, hasRevisionsFor and
     * getLatestRevision; a repository without an SVN remote is treated as unrecoverable.
     */
    SvnRemote getSvnRemote(GitSession session) {
        try {
            RemoteConfig remoteConfig = session.getRepository().getRemotes().find(RemoteKey.SVN);

            if (remoteConfig == null) {
                throw TranslatorException.create("Unrecoverable error: git repository '%s' " +
                        "has no subversion remote configuration.", getGitDir());
            }

            return session.getRepository().getRemote(remoteConfig);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Fetches SVN revisions into the repository, then mirrors refs, then cleans up after the
     * fetch. Ref mirroring sits in a finally block so it runs even when the fetch throws; its own
     * errors are only logged, so they cannot replace the fetch error. The options argument may be
     * null.
     */
    public void pull(GitCheckSettings checkSettings, MetadataPolicy metadataPolicy,
            SyncMonitor callback, FetchOptions options) {
        try {
            // A one-element array lets FetchFlagCallback, created inside configureFetch, report
            // back whether the fetch changed anything.
            final boolean[] hasChanges = new boolean[] { false };

            GitSession session = null;
            try {
                session = openRepository(metadataPolicy);

                applyCredentials(session, checkSettings);

                try {
                    configureFetch(session, callback, options, hasChanges);
                } finally {
                    GitRepo repo = session.getRepository();
                    try {
                        mirrorRefs(repo);
                    } catch (Throwable th) {
                        TranslatorLogger.get().error(th);
                    }
                }
            } catch (ConnectionException throwable) {
                TranslatorLogger.get().error(throwable);
                throw new TranslatorConnectionException(throwable, throwable.getMessage());
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }

            // Cleanup runs only after the session is closed and only when the fetch reported
            // changes.
            if (hasChanges[0]) {
                deleteUnmappedRefsAndHooks();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rolls the Git repository back to the state of an SVN revision. Each mapped svn ref whose
     * path still exists is forced to its object at that revision, together with its Git mirror;
     * refs whose paths are gone are deleted on both sides. Git-side refs not refreshed in that
     * pass are deleted, and notes newer than the revision are truncated.
     */
    public void updateTranslatedRefs(long revision, GitCheckSettings checkSettings) {
        try {
            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                applyCredentials(session, checkSettings);

                GitRepo repository = session.getRepository();
                RemoteConfig remoteConfig = repository.getRemotes().get(RemoteKey.SVN);
                SvnRemote remote = repository.getRemote(remoteConfig);

                // The existing paths are read before resetTo, so they come from the remote as it
                // stood before the rollback.
                Set<SvnPath> svnPaths = HistoryUtils.getExistingPaths(remote, revision,
                        remote.getSettings().getPathMapping());

                remote.resetTo(revision);

                PathMapping paths = remoteConfig.getPathMapping();
                Set<RefName> updated = new HashSet<RefName>();

                Collection<RefName> refs = repository.getSvnRefs();

                for (RefName refName : refs) {
                    SvnPath svnPath = paths.getPath(refName);
                    // svn refs the path mapping does not know are left untouched by both passes.
                    if (svnPath == null) {
                        continue;
                    }

                    if (!svnPaths.contains(svnPath)) {
                        RefEdits.delete(repository, refName);
                        RefEdits.delete(repository, link.getRefMapping().toGitRef(refName));
                        continue;
                    }

                    ObjectIdRef oldObjectId = remote.getRef(refName).getObjectIdAt(revision);

                    // Only checked when assertions are enabled; otherwise a null id reaches
                    // RefEdits.update.
                    assert oldObjectId != null;

                    RefEdits.update(repository, refName, oldObjectId, true);
                    RefName gitRef = link.getRefMapping().toGitRef(refName);
                    RefEdits.update(repository, gitRef, oldObjectId, true);
                    // Records the Git-side name so the cleanup pass below keeps it.
                    updated.add(gitRef);
                }

                // Removes every Git-side ref, per the mapping's isGitRef, that the first pass did
                // not set, for example a branch created after the target revision.
                for (RefName refName : repository.getRefs()) {
                    if (!link.getRefMapping().isGitRef(refName) || updated.contains(refName)) {
                        continue;
                    }
                    RefEdits.delete(repository, refName);
                }

                NoteWriter notes = repository.getNoteWriter();
                // Notes are truncated only when the note writer is a MetadataStorage, as
                // openRepository installs.
                if (notes instanceof MetadataStorage) {
                    MetadataStorage storage = ((MetadataStorage) notes);
                    storage.truncate(revision);
                }
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds its own credentials from the config and the SVN location's auth settings instead of
     * taking them from the caller; true when HistoryUtils finds a translated revision, that is a
     * non-negative one, for the given refs.
     */
    public boolean hasRevisionsFor(Collection<RefName> refs) {
        try {
            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                GitCheckSettings checkSettings = GitCheckSettings.create(
                        config, getSvnLocation().getAuthSettings());

                applyCredentials(session, checkSettings);

                SvnRemote svnRemote = getSvnRemote(session);

                long revision = HistoryUtils.findTranslatedRevision(svnRemote, refs);

                return revision >= 0;
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the SVN revision the mirror should reach. In the normal mode this is the head
     * revision of the remote URL, or 0 when the root entry is missing. In duplicate-path mode it
     * may return early, or replay from latestRevision and let ChangeSetCollectorCallback append
     * the replayed change entries to revisions.
     */
    private long fetchRevisions(GitRepo repository, SvnRemote remote, long latestRevision, List<ChangeEntry> revisions) {
        try {
            SVNRepository svn = null;
            try {
                if (isDuplicatePaths()) {
                    // Negative values mean nothing fetched yet and are raised to 0. Example:
                    // latestRevision -1 with a known revision of 0 returns 0 before any server
                    // session is opened.
                    if (latestRevision <= 0) {
                        latestRevision = 0;
                    }

                    long knownRevision = remote.getLatestKnownRevision();
                    if (knownRevision == latestRevision) {
                        return knownRevision;
                    }

                    long minimalRevision = remote.getMinimalRevision();
                    if (minimalRevision <= 0) {
                        minimalRevision = 0;
                    }

                    svn = remote.openRepository();
                    SVNDirEntry rootEntry = svn.info("", -1);

                    if (rootEntry == null) {
                        return 0;
                    }

                    // At or below the minimal revision there is nothing to replay, so only the
                    // head revision is reported.
                    if (latestRevision <= minimalRevision) {
                        return rootEntry.getRevision();
                    }

                    return ReplayUtil.replay(repository.getSvnContext(), remote.getUrl(), latestRevision,
                            latestRevision + 1, knownRevision, remote.createPathFilter(true, true), minimalRevision,
                            knownRevision, remote.getSettings().getPathMapping(),
                            new ChangeSetCollectorCallback(this, revisions));
                } else {
                    svn = remote.openRepository();
                    SVNDirEntry rootEntry = svn.info("", -1);

                    if (rootEntry == null) {
                        return 0;
                    }

                    return rootEntry.getRevision();
                }
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                // Whichever branch returned or threw, the SVN session opened here is closed.
                if (svn != null) {
                    svn.closeSession();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * True when two links name the same SVN path after normalising: null becomes "", one leading
     * and one trailing slash are removed, and "." becomes "". Examples: "/project/" and "project"
     * both give "project"; null, "/" and "./" all give "". One link or none gives false without
     * looking at paths.
     */
    private static boolean hasDuplicatePaths(TranslatorConfig config) {
        Set<GitLinkConfig> links = config.getLinks();

        if (links.size() <= 1) {
            return false;
        }

        Set<String> paths = new HashSet<String>();
        for (GitLinkConfig link : links) {
            String path = link.getSvnPath();
            if (path == null) {
                path = "";
            }
            if (path.startsWith("/")) {
                path = path.substring("/".length());
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (".".equals(path)) {
                path = "";
            }
            if (paths.contains(path)) {
                return true;
            }
            paths.add(path);
        }
        return false;
    }

    /**
     * Walks from path toward the root, asking for each level's entry at HEAD, and returns the
     * first that exists. Example: "a/b/c" tries "a/b/c", "a/b", "a", and once the parent is ""
     * returns the root entry directly. Null comes back only if the loop ends without the parent
     * reaching "".
     */
    private SVNDirEntry findExistingEntry(SVNRepository svn, String path) throws SVNException {
        int n = PathUtil.getSegmentCount(path);

        for (int i = 0; i <= n; i++) {
            SVNDirEntry entry = svn.info(path, -1L);
            if (entry != null) {
                return entry;
            }

            path = PathUtil.getParent(path);

            if ("".equals(path)) {
                return svn.info("", -1L);
            }
        }
        return null;
    }

    /**
     * Sets up a fetch from the SVN remote with no start ref, path or revision, updating and
     * mirroring refs and skipping gc, then runs it with a ProgressFilter around the monitor. The
     * minimal revision comes from the repository's svn config, not from the link.
     */
    private void configureFetch(GitSession session, SyncMonitor callback,
            FetchOptions options, boolean[] hasChanges) {
        SvnFetchOptions fetchOptions = session.createFetch(RemoteKey.SVN);

        fetchOptions.setDryRun(false);
        // Revision properties are fetched only when options exist and ask for them.
        fetchOptions.setFetchRevisionProperties(options != null ? options.isFetchRevisionProperties() : false);
        fetchOptions.setStartRef((RefName) null);
        fetchOptions.setStartPath((SvnPath) null);
        fetchOptions.setStartRevision(-1L);
        fetchOptions.setBranchResolver(link.getBranchResolver());
        fetchOptions.setTaskHolder(new SyncTaskHolder(link.getRefMapping()));
        fetchOptions.setReplayMode(ReplayMode.DEFAULT);
        // Example: with null options each batch is limited to one commit; otherwise the options'
        // batch size is used.
        fetchOptions.setCommitLimit(ReplayOptions.withLimit(options == null ? 1 : options.getBatchSize()));
        fetchOptions.setUpdateRefs(true);
        fetchOptions.setFetchListener(new FetchFlagCallback(this, hasChanges));
        fetchOptions.setGc(false);
        fetchOptions.setMinimalRevision(session.getRepository().getSvnConfig().getMinimalRevision(RemoteKey.SVN));
        fetchOptions.setMirrorRefs(true);

        if (options != null) {
            // Without options no revision properties handler is set.
            fetchOptions.setRevisionPropertiesHandler(options.getRevisionPropertiesHandler());
        }

        fetchOptions.run(createListener(callback));
    }

    /**
     * Wraps the monitor so fetch progress and cancellation go through it; findOtherChangesRevision
     * also uses it for its canceller.
     */
    private ProgressCallback createListener(SyncMonitor callback) {
        return new ProgressFilter(this, callback);
    }


    /**
     * Forward mirroring first copies each svn ref onto its mapped Git ref; only then does the
     * backward pass delete Git-side refs whose svn counterpart is missing.
     */
    private void mirrorRefs(GitRepo repository) {
        mirrorRefsForward(repository);
        mirrorRefsBackward(repository);
    }

    private void mirrorRefsForward(GitRepo repository) {
        Collection<RefName> refs = repository.getRefs();
        for (RefName refName : refs) {
            RefName gitRef = link.getRefMapping().toGitRef(refName);
            // A null mapping means the ref has no Git-side counterpart.
            if (gitRef == null) {
                continue;
            }
            mirrorRef(repository, gitRef, refName);
        }
    }

    /**
     * Force-updates the first ref to the object id of the second; forward and reverse mirroring
     * both use it with their arguments swapped.
     */
    private void mirrorRef(GitRepo repo, RefName gitRef, RefName refName) {
        try {
            try {
                RefEdits.update(repo, gitRef, repo.getObjectId(refName), true);
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Deletes Git-side refs whose svn counterpart no longer exists. Before each deletion, a
     * symbolic ref reached from HEAD that points at the doomed branch is set to the branch's last
     * object id.
     */
    private void mirrorRefsBackward(GitRepo repository) {
        RefSpecConfig refSpecConfig = link.getRefMapping();

        // HEAD is read once, before any ref in the loop is deleted.
        Ref headRef = getHeadRef(repository.getGitRepository());

        Collection<RefName> refs = repository.getRefs();
        for (RefName refName : refs) {
            if (!refSpecConfig.isGitRef(refName)) {
                continue;
            }

            RefName svnRef = refSpecConfig.toSvnRef(refName);
            // Refs with no svn mapping, or whose svn ref still exists, are kept.
            if (svnRef == null || hasRef(repository, svnRef)) {
                continue;
            }

            updateSymbolicRef(repository, refName, headRef);

            RefEdits.delete(repository, refName);
        }
    }

    /**
     * Reverse mirroring copies Git-side refs onto their svn refs, then svn refs whose Git
     * counterpart is missing are removed.
     */
    private void mirrorRefsAll(GitRepo repository) {
        mirrorRefsReverse(repository);

        deleteUnmappedRefs(repository);
    }

    /**
     * Mirror of mirrorRefsForward: each ref with an svn mapping has its svn ref force-set to the
     * ref's object id.
     */
    private void mirrorRefsReverse(GitRepo repository) {
        Collection<RefName> refs = repository.getRefs();
        for (RefName refName : refs) {
            RefName svnRef = link.getRefMapping().toSvnRef(refName);
            if (svnRef == null) {
                continue;
            }
            mirrorRef(repository, svnRef, refName);
        }
    }

    /**
     * Only refs the mapping classifies as svn refs are considered, and one is deleted only when
     * its Git counterpart is absent.
     */
    private void deleteUnmappedRefs(GitRepo repository) {
        RefSpecConfig refSpecConfig = link.getRefMapping();

        Collection<RefName> refs = repository.getRefs();
        for (RefName refName : refs) {
            if (!refSpecConfig.isSvnRef(refName)) {
                continue;
            }
            RefName gitRef = refSpecConfig.toGitRef(refName);
            if (gitRef == null || hasRef(repository, gitRef)) {
                continue;
            }
            RefEdits.delete(repository, refName);
        }
    }

    /**
     * Accepts a list of pushed ref changes only when the repository already holds each change's
     * new id. Zero ids and missing refs are both turned into null, so a deletion of a ref that
     * does not exist passes. Example: a change to X on a ref currently at Y is rejected. All
     * mismatches are gathered and reported together in one TranslatorRejectedException.
     */
    public void rejectOutdatedRefs(List<RefChange> updates) {
        try {
            List<RefName> outdated = new ArrayList<RefName>();
            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                GitRepo repo = session.getRepository();
                for (RefChange change : updates) {
                    ObjectIdRef currentId = repo.findObjectId(change.getRefName());
                    ObjectIdRef newId = change.getNewId();

                    if (ObjectIdRef.zeroId().equals(currentId)) {
                        currentId = null;
                    }
                    if (ObjectIdRef.zeroId().equals(newId)) {
                        newId = null;
                    }

                    if (!NullSafeObjects.areEqual(newId, currentId)) {
                        outdated.add(change.getRefName());
                    }
                }
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }

            if (outdated.size() > 0) {
                StringBuilder message = new StringBuilder("The following references updates will be rejected because they are out of date:")
                        .append('\n');
                for (RefName refName : outdated) {
                    message.append(refName.getFullName()).append('\n');
                }

                // The text goes in as an argument to "%s", so a percent sign in a ref name is not
                // read as a format specifier.
                throw new TranslatorRejectedException("%s", message.toString());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * IOException from the JGit ref database becomes a FileReadException.
     */
    private Ref getHeadRef(Repository repository) {
        try {
            return repository.getRefDatabase().getRef("HEAD");
        } catch (IOException e) {
            throw FileReadException.wrap(e);
        }
    }

    /**
     * If refName resolves, through any symbolic links, to a branch under refs/heads/, follows the
     * chain starting at headRef to the ref whose target is that branch and force-sets it to the
     * branch's object id. Returns without changes when refName does not resolve, its leaf is not a
     * branch, or the chain ends before reaching the branch.
     */
    private void updateSymbolicRef(GitRepo repository, RefName refName, Ref headRef) {
        Ref refToUpdate;
        try {
            refToUpdate = repository.getGitRepository().getRef(refName.getFullName().getValue());
        } catch (IOException e) {
            throw FileReadException.wrap(e);
        }

        if (refToUpdate == null) {
            return;
        }

        // getLeaf follows symbolic links to the final, non-symbolic ref, so a ref that is itself
        // symbolic is judged by where it ends up.
        String oldHeadRef = refToUpdate.getLeaf().getName();
        String prefix = "refs/heads/";

        if (!oldHeadRef.startsWith(prefix)) {
            return;
        }

        // Follow the symbolic chain until a ref pointing at the updated branch is found.
        Ref ref = headRef;
        while (true) {
            if (ref == null || !ref.isSymbolic()) {
                return;
            }

            Ref target = ref.getTarget();
            if (target == null) {
                return;
            }

            if (oldHeadRef.equals(target.getName())) {
                break;
            }

            ref = target;
        }

        // ref is the last symbolic link in the chain, the one whose target is the branch; that
        // link is the ref that gets rewritten.
        String headRefName = ref.getName();

        ObjectIdRef target = ObjectIdRef.fromObjectId(refToUpdate.getObjectId());

        RefEdits.update(repository, RefName.forName(headRefName), target, true);
    }

    /**
     * A null object id counts as absent; no other check is made.
     */
    private boolean hasRef(GitRepo repository, RefName refName) {
        return repository.findObjectId(refName) != null;
    }

    /**
     * Sends Git changes to SVN through TransferHelper, configured from the link with a snapshot of
     * the refs already translated. Afterwards tryFetchBack, with no required end revision, stores
     * notes for the recorded changes so a later fetch does not bring them back. Connection and
     * rejection errors are logged and converted to translator exceptions.
     */
    public void transfer(GitCheckSettings checkSettings, MetadataPolicy metadataPolicy, SyncMonitor callback,
                         TransferOptions transferOptions) {
        try {
            GitSession session = null;
            try {
                session = openRepository(metadataPolicy);

                GitRepo repository = session.getRepository();

                TransferHelper transferHelper = new TransferHelper(repository);

                List<ChangeEntry> initialChanges = transferOptions == null ? null : transferOptions.getInitialChanges();

                // Null options give no cache, options with the cache disabled give no cache, and
                // otherwise an empty list is handed to the helper to fill; with no cache
                // tryFetchBack returns false at once.
                List<ChangeEntry> cache = transferOptions == null ? null : transferOptions.isCacheDisabled() ? null : new ArrayList<ChangeEntry>();

                RefSpecConfig refSpecConfig = link.getRefMapping();
                RefFilter filter = new RefFilter(refSpecConfig);

                // The snapshot is built from the initial change entries when options provide them,
                // else from the repository's svn refs.
                RefsState currentSnapshot = translateRefs(repository, initialChanges);

                BranchResolver branchResolver = link.getBranchResolver();

                boolean cleanupOptions = link.isCleanupEnabled();
                boolean pushToReferences = link.isPushToReferences();

                transferHelper.setBranchResolver(branchResolver);
                transferHelper.setRefFilter(filter);
                transferHelper.setSnapshot(currentSnapshot);
                transferHelper.setTaskHolder(new SyncTaskHolder(refSpecConfig));
                transferHelper.setRefMapping(refSpecConfig);
                transferHelper.setCleanupEnabled(cleanupOptions);
                transferHelper.setPushToReferences(pushToReferences);
                transferHelper.setTransferOptions(transferOptions);
                transferHelper.setCheckSettings(checkSettings);
                transferHelper.setChangesCache(cache);
                transferHelper.run(createFetchCallback(metadataPolicy, callback));

                tryFetchBack(session.getRepository(), cache, -1, checkSettings, callback);
            } catch (ConnectionException throwable) {
                TranslatorLogger.get().error(throwable);
                throw new TranslatorConnectionException(throwable, throwable.getMessage());
            } catch (OperationRejectedException translationCancelled) {
                TranslatorLogger.get().error(translationCancelled);
                throw new TranslatorRejectedException(translationCancelled, translationCancelled.getMessage());
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Marks already translated revisions as fetched when no other change to the mapped layout lies
     * among them. With no changes or no SVN remote it does nothing and returns false. The highest
     * marked revision is the largest translated revision, or one less than the first gap revision
     * that touches the layout. A non-negative endRevision must equal that maximum, otherwise
     * nothing is written. Example: translated r11, r12 and r14, with a layout change at gap r13,
     * gives a maximum of 12.
     */
    private boolean tryFetchBack(GitRepo repo, List<ChangeEntry> changes, long endRevision,
                                 GitCheckSettings checkSettings, SyncMonitor callback) {
        try {
            if (changes == null) {
                return false;
            }

            try {
                RemoteConfig remoteConfig = repo.getRemotes().find(RemoteKey.SVN);

                if (remoteConfig == null) {
                    return false;
                }

                SvnRemote remote = repo.getRemote(remoteConfig);

                long latestRevision = remote.getLastFetchedRevision();
                // Nothing fetched yet is treated as revision 0 when computing gaps.
                if (latestRevision < 0) {
                    latestRevision = 0;
                }

                TranslatorLogger.get().info("Checking for fetch-back phase prevention feasibility.");

                RevisionRanges ranges = collectRanges(changes);
                TranslatorLogger.get().infof("Translated revisions: %s.", ranges);

                // No translated revisions: nothing to mark.
                if (ranges.getRanges().size() == 0) {
                    return false;
                }

                RevisionRanges gaps = ranges.getGaps(latestRevision);

                TranslatorLogger.get().infof("Gaps in translated revisions: %s.", gaps);

                long otherChangesRevision =
                        gaps.isEmpty() ? -1 : findOtherChangesRevision(remote, checkSettings, gaps, callback);

                TranslatorLogger.get().infof("Revision of other changes is %s.", otherChangesRevision);

                // -1 means no gap revision touched the layout, so every translated revision is
                // covered.
                long maximumRevision = otherChangesRevision == -1 ? ranges.getMaxRevision() : otherChangesRevision - 1;
                // -1 turns this check off; syncRepository passes the SVN revision so the conflict
                // is only resolved when the translation reaches exactly it.
                if (endRevision != -1 && endRevision != maximumRevision) {
                    return false;
                }

                preventFetchBack(repo, remote, changes, maximumRevision);

                return true;
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Adds each entry's revision to a new RevisionRanges; how adjacent revisions are merged is up
     * to RevisionRanges.
     */
    private RevisionRanges collectRanges(List<ChangeEntry> cache) {
        RevisionRanges ranges = new RevisionRanges();

        for (ChangeEntry entry : cache) {
            ranges.add(entry.getRevision());
        }
        return ranges;
    }

    /**
     * Scans each gap range with an SVN log of the repository root and returns the first logged
     * revision whose changed paths map to a ref under this remote, or -1 when none does. The
     * session is cancellable through the monitor and uses the caller's authentication manager when
     * one is given.
     */
    private long findOtherChangesRevision(SvnRemote remote, GitCheckSettings checkSettings,
            RevisionRanges gaps, SyncMonitor callback) {
        try {
            TranslatorLogger.get().info("Checking that no gaps belong to our project.");

            PathMapping pathMapping = remote.getSettings().getPathMapping();

            SVNRepository svnRepository = null;
            try {
                svnRepository = remote.openRepository();
                svnRepository.setCanceller(new CancelHandler(createListener(callback)));

                if (checkSettings != null) {
                    checkSettings.isClearCache();

                    ISVNAuthenticationManager authenticationManager = checkSettings.getAuthenticationManager();
                    if (authenticationManager != null) {
                        svnRepository.setAuthenticationManager(authenticationManager);
                    }
                }

                for (RevisionRange range : gaps.getRanges()) {
                    try {
                        // The fifth argument asks SVNKit to report changed paths, which
                        // isRepositoryLayoutChange reads; the sixth makes the log stop at copies.
                        @SuppressWarnings("unchecked")
                        Collection<SVNLogEntry> revisionLog = svnRepository.log(new String[] {""},
                                null, range.getStart(), range.getEnd(), true, true);

                        for (SVNLogEntry logEntry : revisionLog) {
                            TranslatorLogger.get().infof(
                                    "Revision r%s belongs to the gap and changes the project", logEntry.getRevision());
                            TranslatorLogger.get().info("checking if the changes belong to repository layout.");

                            if (isRepositoryLayoutChange(logEntry, remote, pathMapping)) {
                                TranslatorLogger.get().info("The changes belong to the repository layout.");
                                return logEntry.getRevision();
                            }
                        }
                    } catch (SVNException e) {
                        // A path that does not exist in this range only skips the range; any other
                        // SVN error aborts the scan.
                        if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                            continue;
                        }

                        throw e;
                    }
                }

                return -1;
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (svnRepository != null) {
                    svnRepository.closeSession();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * True when any changed path of the log entry lies inside the remote's repository path and its
     * path relative to that location maps to a ref. Paths outside the location are ignored.
     * Example: with location /project, a change to /project/trunk is tested as "trunk".
     */
    @SuppressWarnings("unchecked")
    private boolean isRepositoryLayoutChange(SVNLogEntry logEntry, SvnRemote remote, PathMapping paths) {
        try {
            String location;
            try {
                location = remote.getRepositoryPath();
                for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) (Set<?>) logEntry.getChangedPaths().entrySet()) {
                    String changedPath = PathUtil.canonicalize((String) entry.getKey());

                    // The third argument is false; its effect on whether the location itself
                    // counts as inside is defined by PathUtil.
                    if (!PathUtil.isInside(changedPath, location, false)) {
                        continue;
                    }

                    String remotePath = PathUtil.getRelativePath(location, changedPath);
                    if (paths.findRef(remotePath) != null) {
                        return true;
                    }
                }
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            }

            return false;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stores one note per entry, keyed by the repository UUID, the entry's branch and revision,
     * and pointing at its commit, then sets the remote's last fetched revision to maximumRevision.
     * Entries with a null or zero object id get no note.
     */
    private void preventFetchBack(GitRepo gitRepository, SvnRemote remote, List<ChangeEntry> cache, long maximumRevision) {
        try {
            TranslatorLogger.get().info("Starting fetch-back preventing procedure.");

            try {
                String uuid = remote.getRepositoryUuid();

                for (ChangeEntry changeEntry : cache) {
                    ObjectIdRef objectIdRef = changeEntry.getObjectId();
                    if (objectIdRef == null || objectIdRef.equals(ObjectIdRef.zeroId())) {
                        continue;
                    }

                    // Because this is a break, entries must arrive in ascending revision order:
                    // everything after the first revision above the maximum is skipped.
                    if (changeEntry.getRevision() > maximumRevision) {
                        break;
                    }

                    gitRepository.getNoteWriter().storeRevision(uuid, changeEntry.getBranch(),
                            changeEntry.getRevision(), objectIdRef);
                }

                // Set even when no note was written, so the remote skips every revision up to the
                // maximum.
                remote.setLastFetchedRevision(maximumRevision);

                TranslatorLogger.get().infof("Latest fetched revision is updated to %s.", maximumRevision);
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Progress and metadata handling for transfer go through one ProgressCallbackImpl bound to
     * this location.
     */
    private ProgressCallback createFetchCallback(MetadataPolicy metadataPolicy, SyncMonitor callback) {
        return new ProgressCallbackImpl(this, metadataPolicy, callback);
    }

    /**
     * Builds the Git-side view of the svn refs: each non-ignored svn ref with a Git mapping and an
     * object id is added under its mapped name, but only when that object is a commit. The cache,
     * when given, feeds RefSnapshot instead of reading the repository alone.
     * hasUncommittedChanges, transfer and walkCommits all use this snapshot.
     */
    RefsState translateRefs(GitRepo repository, List<ChangeEntry> cache) {
        RefSnapshot svnRefs = createRefMapping(repository, cache);
        ObjectDatabase objectDatabase = repository.getGitRepository().getObjectDatabase();

        RefSpecConfig mapping = getLink().getRefMapping();

        RefsStateBuilder refsSnapshotBuilder = new RefsStateBuilder();
        for (RefName refName : svnRefs.getRefNames()) {
            if (RefFilter.IGNORED.contains(refName.getKind())) {
                continue;
            }

            MappedRef gitRef = mapping.toMappedRef(refName);
            if (gitRef == null) {
                continue;
            }

            ObjectIdRef svnRef = svnRefs.getObjectId(refName);
            if (svnRef == null) {
                continue;
            }

            // -1 stays when the object cannot be opened, so such a ref is logged and left out
            // below rather than failing the snapshot.
            int type = -1;
            try {
                type = objectDatabase.open(svnRef.toObjectId()).getType();
            } catch (IOException ex) {
                TranslatorLogger.get().errorf(ex, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object",
                        refName, gitRef, svnRef);
            }

            // Only refs pointing at commit objects (type 1) are kept.
            if (type != 1) {
                continue;
            }

            refsSnapshotBuilder.add(gitRef, svnRef);
        }

        return refsSnapshotBuilder.build();
    }

    /**
     * TranslatorException is rewrapped as FileReadException so that translateRefs' callers, which
     * catch FileReadException, handle it.
     */
    private RefSnapshot createRefMapping(GitRepo gitRepository, List<ChangeEntry> cache) {
        try {
            return RefSnapshot.create(gitRepository, cache);
        } catch (TranslatorException e) {
            throw FileReadException.wrap(e);
        }
    }

    /**
     * Cleanup after a fetch is delegated to FileCheck for the Git directory.
     */
    private void deleteUnmappedRefsAndHooks() {
        FileCheck.cleanupAfterFetch(getGitDir());
    }

    /**
     * Opens a session only to read the SVN remote's last fetched revision; a missing SVN remote
     * throws.
     */
    public long getLatestRevision() {
        try {
            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                SvnRemote remote = getSvnRemote(session);
                return remote.getLastFetchedRevision();
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A fresh HookInstaller is built on each call from the SVN directory, Git directory, hook
     * options and config.
     */
    public boolean needsUpdate() {
        HookInstaller layout = HookInstaller.create(getSvnRepository().getDirectory(),
                getGitDir(), getSvnSettings().getHookOptions(), getConfig());
        return layout.needsUpdate();
    }

    /**
     * Installs the regular hooks into the hooks directory chosen by the configured hooks type,
     * then reports HooksInstalledEvent and logs. A null listener is replaced by
     * SyncListener.EMPTY.
     */
    public void installHooks(SyncListener listener) throws TranslatorException {
        if (listener == null) {
            listener = SyncListener.EMPTY;
        }

        File svnRepositoryPath = getSvnRepository().getDirectory();
        File gitRepositoryPath = getGitDir();

        HookInstaller layout;
        layout = HookInstaller.create(svnRepositoryPath, gitRepositoryPath,
                getSvnSettings().getHookOptions(), getConfig());

        layout.install(HookPaths.getHooksPath(svnRepositoryPath, config.getHooksConfig().getType()),
                link.getHooks(), config.isSharedRepository(), config.getHookUser());

        listener.handle(new HooksInstalledEvent(svnRepositoryPath, gitRepositoryPath,
                getSvnSettings(), config));
        TranslatorLogger.get().infof("%s hooks installed.",
                ProductInfo.getInstance().getName());
    }

    public void installInitialHooks(SyncListener listener, SyncRequest sync)
            throws TranslatorException {
        installHooksFor(listener, sync, true);
    }

    public void installBlockingHooks(SyncListener listener, SyncRequest sync)
            throws TranslatorException {
        installHooksFor(listener, sync, false);
    }

    /**
     * Shared body of the initial and blocking hook installers. The initial variant honours the
     * request's interactive flag; the blocking one always installs non-interactively. Both pass
     * the request's encoding and report their own event.
     */
    private void installHooksFor(SyncListener listener, SyncRequest sync, boolean initialization)
            throws TranslatorException {
        if (listener == null) {
            listener = SyncListener.EMPTY;
        }

        File svnRepositoryPath = getSvnRepository().getDirectory();
        File gitRepositoryPath = getGitDir();

        HookInstaller layout = HookInstaller.create(svnRepositoryPath, gitRepositoryPath,
                getSvnSettings().getHookOptions(), getConfig());

        String script = sync.getScript();
        // A trailing newline is added when missing, so the installed script text always ends with
        // a line break.
        if (!script.endsWith("\n")) {
            script += "\n";
        }

        if (initialization) {
            layout.installInitial(script, sync.isInteractive(), sync.getEncoding());

            listener.handle(new InitialHooksInstalledEvent(svnRepositoryPath, gitRepositoryPath,
                    getSvnSettings(), getConfig()));
            TranslatorLogger.get().infof("%s initial translation hooks installed.",
                    ProductInfo.getInstance().getName());
        } else {
            layout.installBlocking(script, false, sync.getEncoding());

            listener.handle(new BlockingHooksInstalledEvent(svnRepositoryPath, gitRepositoryPath,
                    getSvnSettings(), config));
            TranslatorLogger.get().infof("%s temporary blocking hooks installed.",
                    ProductInfo.getInstance().getName());
        }
    }

    /**
     * Removes only the initial-translation hooks, through an installer built for this pair.
     */
    public void removeInitialHooks() {
        HookInstaller.create(svnLocation.getDirectory(), getGitDir(), getSvnSettings().getHookOptions(),
                getConfig()).removeInitial();
    }

    /**
     * Removes only the temporary blocking hooks, through an installer built for this pair.
     */
    public void removeBlockingHooks() {
        HookInstaller.create(svnLocation.getDirectory(), getGitDir(), getSvnSettings().getHookOptions(),
                getConfig()).removeBlocking();
    }

    /**
     * Opens the directory with JGit without creating anything; true only when its object database
     * exists. IOException is logged and gives false.
     */
    public boolean isGitRepository() {
        RepositoryBuilder builder = new RepositoryBuilder();
        builder.setGitDir(getGitDir());
        try {
            builder.setup();

            Repository repository = builder.build();
            return repository != null && repository.getObjectDatabase().exists();
        } catch (IOException ex) {
            TranslatorLogger.get().error(ex);
            return false;
        }
    }

    /**
     * Creates or reuses a bare repository in the Git directory, saves its core settings, then
     * writes the SVN-related configuration. The steps run in order: updateConfigPath opens a
     * session and throws for a non-bare repository, so core.bare must be saved first;
     * writeSvnConfig and writeGitIgnoreRules follow.
     */
    public void initialize() {
        try {
            // mustExist is false, so a missing directory is allowed and create() below makes the
            // repository.
            RepositoryBuilder builder = createRepositoryBuilder(getGitDir(), false);

            Repository repository = null;
            try {
                repository = builder.build();

                if (!repository.getObjectDatabase().exists()) {
                    repository.create();
                }

                repository.getConfig().setBoolean("core", null, "bare", true);
                // The sharedRepository flag follows the translator config.
                repository.getConfig().setBoolean("core", null, "sharedRepository", config.isSharedRepository());
                FileCheck.configure(repository.getConfig());

                repository.getConfig().save();

                updateConfigPath();

                writeSvnConfig();

                writeGitIgnoreRules();
            } catch (IllegalArgumentException e) {
                throw TranslatorException.wrap(e);
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (repository != null) {
                    repository.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Deletion goes through the SVN settings with the Git directory as the only target.
     */
    public void deleteGitFiles() {
        getSvnSettings().deleteFiles(true, new File[] {getGitDir()});
    }

    /**
     * Appends to result, or to a new list when result is null, the files under objects (depth 1),
     * refs and logs (depth -1, passed as given), then the svn files, and returns the same list.
     */
    public List collectGitFiles(List result) {
        if (result == null) {
            result = new ArrayList();
        }

        File gitDir = getGitDir();

        File objectsDir = new File(gitDir, "objects");
        File logsDir = new File(gitDir, "logs");
        File refsDir = new File(gitDir, "refs");

        FileCheck.collectFiles(objectsDir, 1, false, result);
        FileCheck.collectFiles(refsDir, -1, false, result);
        FileCheck.collectFiles(logsDir, -1, true, result);

        collectSvnFiles(result);

        return result;
    }

    /**
     * Appends the top level of the svn directory (depth 0) and everything under its refs and logs,
     * into result or a new list when null.
     */
    public List collectSvnFiles(List result) {
        if (result == null) {
            result = new ArrayList();
        }

        File gitDir = getGitDir();

        File svnDir = new File(gitDir, "svn");
        File svnRefsDir = new File(svnDir, "refs");
        File svnLogsDir = new File(svnDir, "logs");

        FileCheck.collectFiles(svnDir, 0, false, result);
        FileCheck.collectFiles(svnRefsDir, -1, true, result);
        FileCheck.collectFiles(svnLogsDir, -1, true, result);

        return result;
    }

    /**
     * The returned session belongs to the caller, who must close it. It is reloaded so on-disk
     * state is current, and its note writer is replaced by a MetadataStorage using the given
     * policy. If opening fails part way, the session is closed before the error is wrapped.
     */
    public GitSession openRepository(MetadataPolicy metadataPolicy) {
        try {
            GitSession session = null;
            try {
                session = GitSession.open(getGitDir(),
                        new SessionOptions(), null);

                session.getRepository().reload();
                session.getRepository().setNoteWriter(new MetadataStorage(session.getRepository(), metadataPolicy));

                return session;
            } catch (FileReadException e) {
                if (session != null) {
                    session.close();
                }

                throw TranslatorException.wrap(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Refuses a directory GitRepoLayout does not recognise, with a readable message, before JGit
     * is asked to build it with mustExist true. The caller closes the repository.
     */
    private static Repository openGitRepository(File gitDir) {
        try {
            if (GitRepoLayout.find(gitDir) == null) {
                throw TranslatorException.create("'%s' is not a Git repository.", gitDir);
            }

            RepositoryBuilder builder = createRepositoryBuilder(gitDir, true);
            try {
                return builder.build();
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the link's path encoding into the repository config through RepoConfigWriter, loading
     * before setting so other values are kept.
     */
    public void writeSvnConfig() {
        try {
            Repository repository = null;
            try {
                repository = openGitRepository(link.getGitDirectory());
                RepoConfigWriter writer = new RepoConfigWriter(repository.getConfig());
                writer.load();
                writer.setPathEncoding(link.getPathEncoding());
                writer.save();
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (repository != null) {
                    repository.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the link's minimal revision and ignore list into the repository's svn config. Unless
     * .gitignore and .gitattributes translation are enabled, patterns for those files are added to
     * the link's list. Example: both translations off and no ignored paths gives two patterns;
     * both on and no ignored paths writes no list at all.
     */
    public void writeGitIgnoreRules() {
        try {
            GitRepo repository = null;
            try {
                repository = GitRepo.open(link.getGitDirectory(),
                        RepoMode.DEFAULT, LockMode.DEFAULT);

                GitConfigWriter writer = repository.getSvnConfig();

                writer.setMinimalRevision(RemoteKey.SVN, link.getMinimalRevision());

                List<String> ignoreList = new ArrayList<String>(link.getIgnoredPaths());

                // The string holds a backslash before the dot; the duplicate check matches only
                // that exact spelling.
                if (!link.isTranslateGitIgnore() && !ignoreList.contains("\\.gitignore")) {
                    ignoreList.add("\\.gitignore");
                }

                if (!link.isTranslateGitAttributes() && !ignoreList.contains("\\.gitattributes")) {
                    ignoreList.add("\\.gitattributes");
                }

                if (!ignoreList.isEmpty()) {
                    writer.setIgnoredPaths(RemoteKey.SVN, ignoreList);
                }

                writer.save();
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (repository != null) {
                    repository.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * setup() resolves the builder's remaining settings; with mustExist true a missing repository
     * fails here as a wrapped IOException.
     */
    private static RepositoryBuilder createRepositoryBuilder(File file, boolean mustExist) {
        try {
            RepositoryBuilder builder = new RepositoryBuilder();
            builder.setGitDir(file);
            builder.setMustExist(mustExist);

            try {
                builder.setup();
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }
            return builder;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Compares the SVN directory recorded for this Git repository with the expected one. False
     * when the recorded location cannot be read; true when none is recorded or the two absolute
     * paths are equal; a ConfigurationException naming both paths otherwise.
     */
    public boolean checkSvnRepositoryPath(LocalRepository svnRepository)
            throws ConfigurationException {
        File expectedDir = svnRepository.getDirectory().getAbsoluteFile();
        File fromJGitConfig;
        try {
            fromJGitConfig = getSvnRepositoryLocator().getDirectory().getAbsoluteFile();
        } catch (Throwable t) {
            return false;
        }

        if (fromJGitConfig == null) {
            return true;
        }

        if (!fromJGitConfig.equals(expectedDir)) {
            File gitDir = getGitLocation().getDirectory();
            throw new ConfigurationException(gitDir, "Invalid svn repository path specified for git repository at %s\n" +
                    "Expected: %s, actual: %s", gitDir, expectedDir, fromJGitConfig);
        }

        return true;
    }

    private SvnRepositoryLocator getSvnRepositoryLocator() {
        return SvnRepositoryLocator.locate(getGitDir());
    }

    /**
     * Runs the remote setup for the SVN remote without forcing, using the link's path mapping and
     * sync settings and the layout from createLayout. For a StandardLayout it also stores the SVN
     * repository path under the translator section: a relative path when one directory contains
     * the other, the absolute path otherwise, and "." when empty.
     */
    public void updateConfigPath() {
        try {
            PathMapping mapping = link.getRefMapping().getPathMapping();

            SyncSettings settings = new SyncSettings(link.getFilterSettings(),
                    link.isTranslateGitIgnore(), link.isTranslateGitAttributes(), link.isStrictMode(), false);

            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                // Only bare repositories are accepted here; initialize sets core.bare before
                // calling this.
                if (!session.getRepository().isBare()) {
                    throw TranslatorException.create("Git repository at '%s' is not bare\n" +
                            "Run `git config core.bare=true` on this repository", getGitDir());
                }

                LayoutKind layoutKind = createLayout(session.getRepository());

                RefWriter refWriter = session.createSetup(layoutKind, mapping,
                        RemoteKey.SVN, settings);

                refWriter.setForce(false);
                refWriter.run(ProgressCallback.NONE);

                if (layoutKind instanceof StandardLayout) {
                    // Reloaded so the configuration written by the setup run is visible before the
                    // svn config is edited.
                    session.getRepository().reload();

                    File svnLocation = getSvnLocation().getRepository().getDirectory();
                    File gitLocation = getGitDir();

                    // Separators become '/' so SVNPathUtil, which works on slash-separated paths,
                    // can compare the two.
                    String svnPath = svnLocation.getAbsolutePath().replace(File.separatorChar, '/');
                    String gitPath = gitLocation.getAbsolutePath().replace(File.separatorChar, '/');

                    String relativePath = svnPath;
                    if (SVNPathUtil.isAncestor(gitPath, svnPath)) {
                        relativePath = FileCheck.getRelativePath(svnPath, gitPath);
                    } else if (SVNPathUtil.isAncestor(svnPath, gitPath)) {
                        relativePath = FileCheck.getRelativePath(svnPath, gitPath);
                    }

                    if (relativePath == null || relativePath.length() == 0) {
                        relativePath = ".";
                    }

                    GitConfigWriter svnConfig = session.getRepository().getSvnConfig();
                    svnConfig.setValue(CONFIG_SECTION, RemoteKey.SVN.toString(),
                            CONFIG_PATH_KEY, relativePath);

                    svnConfig.save();
                }
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Renames the Git directory to a backup next to it, reports RepositoryBackedUpEvent, then runs
     * updateConfigPath. Example: /data/proj.git becomes /data/proj.git.backup.
     */
    public void backupAndReconfigure(SyncListener listener) {
        try {
            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);
                backupRepository(listener, session.getRepository());

                updateConfigPath();
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void backupRepository(SyncListener listener, GitRepo repository) throws SVNException {
        File gitDir = repository.getLayout().getDirectory();
        File destination = new File(gitDir.getParentFile(), gitDir.getName() + ".backup");

        // An older backup with the same name is deleted first, so only the latest one is kept.
        if (destination.exists()) {
            SVNFileUtil.deleteFile(destination);
        }

        SVNFileUtil.rename(gitDir, destination);

        listener.handle(new RepositoryBackedUpEvent(destination, gitDir));
    }

    /**
     * FileUtils.cleanup runs on the directory of an opened session, so a path that cannot be
     * opened as a repository fails first.
     */
    public void cleanRepository() {
        try {
            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                FileUtils.cleanup(session.getRepository().getLayout().getDirectory());
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void checkMinRevision() {
        checkMinRevisionInternal();
    }

    /**
     * Checks that the Git repository's minimal revision matches the link's. Nothing is checked
     * when neither value is positive. When the Git side is -1 and the SVN remote is missing or has
     * fetched nothing (0 or below), the check passes. Example: Git -1, link 50 and last fetched
     * 120 throws; with last fetched 0 it passes.
     */
    private void checkMinRevisionInternal() {
        try {
            GitRepo repo = null;
            try {
                repo = GitRepo.open(getGitDir(),
                        RepoMode.DEFAULT, LockMode.DEFAULT);

                long gitMinRevision = repo.getSvnConfig().getMinimalRevision(RemoteKey.SVN);
                long translatorMinRevision = link.getMinimalRevision();
                if ((gitMinRevision > 0 || translatorMinRevision > 0)) {
                    if (gitMinRevision == -1) {
                        RemoteConfig remoteConfig = repo.getRemotes().find(RemoteKey.SVN);
                        if (remoteConfig == null) {
                            return;
                        } else {
                            long latestRevision = repo.getRemote(remoteConfig).getLastFetchedRevision();
                            if (latestRevision <= 0) {
                                return;
                            }
                        }
                    }
                    if (gitMinRevision != translatorMinRevision) {
                        throw InconsistentStateException.create("Actual minimal revision of Git repository doesn't match " +
                                "minimal revision specified in SVN repository config file.");
                    }
                }
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (repo != null) {
                    repo.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * GitRepoCleaner runs synchronously on the Git directory with the link's ref mapping.
     */
    public void runMigration() {
        GitRepoCleaner migration = new GitRepoCleaner(getGitDir(), link.getRefMapping());
        migration.run();
    }

    /**
     * Null files are ignored. At revision 0 the file is removed right away by SvnFileRemover for
     * this Git directory; for any other revision it is queued on the cleaner.
     */
    public void addRepositoryFile(File file, long revision, FileCleaner cleaner)
            throws TranslatorException {
        if (file == null) {
            return;
        }

        if (revision == 0) {
            SvnFileRemover remover = new SvnFileRemover();
            remover.setSource(file);
            remover.setGitDirectory(getGitDir());
            remover.execute();
        } else {
            cleaner.addFile(file);
        }
    }

    /**
     * Both hooks are always attempted, since |= does not short-circuit; the result is true when
     * either was removed, and flush runs after both.
     */
    public boolean removeHookScripts() {
        HookInstaller scriptInstaller = HookInstaller.create(svnLocation.getDirectory(), getGitDir(),
                getSvnSettings().getHookOptions(), getConfig());

        boolean result = scriptInstaller.removeHook(getGitLocation().getPreReceiveHook());
        result |= scriptInstaller.removeHook(getGitLocation().getPostReceiveHook());
        scriptInstaller.flush();
        return result;
    }

    /**
     * Returns false without touching anything unless the directory is a Git repository. The
     * selected steps run independently; the result is true when refs or the svn directory were
     * deleted, while removing config options does not affect it.
     */
    public boolean cleanup(EnumSet cleanupOptions) {
        if (!isGitRepository()) {
            return false;
        }

        boolean result = false;

        if (cleanupOptions.contains(SvnCleanupOption.DELETE_SVN_REFS)) {
            result |= deleteSvnRefs();
        }

        if (cleanupOptions.contains(SvnCleanupOption.DELETE_SVN_DIRECTORY)) {
            result |= deleteSvnDirectory();
        }

        if (cleanupOptions.contains(SvnCleanupOption.DELETE_SVN_CONFIG_OPTIONS)) {
            deleteSvnConfigOptions();
        }

        return result;
    }

    /**
     * Force-deletes every ref whose name starts with refs/svn/ through JGit, and reports whether
     * any such ref was found.
     */
    private boolean deleteSvnRefs() {
        try {
            Repository repository = openGitRepository(getGitDir());
            boolean changed = false;
            try {
                Collection<String> names = repository.getAllRefs().keySet();

                for (String refName : names) {
                    if (refName.startsWith("refs/svn/")) {
                        RefUpdate update = repository.getRefDatabase().newUpdate(refName, true);
                        update.setForceUpdate(true);
                        update.delete();
                        changed = true;
                    }
                }
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } finally {
                repository.close();
            }

            return changed;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns false when the svn directory does not exist, true after deleting it.
     */
    private boolean deleteSvnDirectory() {
        try {
            GitRepo repo = null;
            try {
                repo = GitRepo.open(getGitDir(), RepoMode.DEFAULT,
                        LockMode.DEFAULT);
                File svnDir = repo.getLayout().getSvnDirectory();
                if (!svnDir.exists()) {
                    return false;
                }
                FileUtils.delete(svnDir);
                return true;
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (repo != null) {
                    repo.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * In the "svn" config section: when it is empty or holds only pathnameencoding, the whole
     * section is removed; otherwise only pathnameencoding is unset. Example: {pathnameencoding}
     * removes the section; {pathnameencoding, other} keeps other.
     */
    private void deleteSvnConfigOptions() {
        try {
            final String PATH_ENCODING = "pathnameencoding";
            final String SVN = "svn";

            Repository repository = openGitRepository(getGitDir());
            StoredConfig config = repository.getConfig();
            Set<String> names = config.getNames(SVN, null);
            boolean hasPathnameEncoding = names.size() == 1 && names.iterator().next().equals(PATH_ENCODING);
            if (names.size() == 0 || hasPathnameEncoding) {
                config.unsetSection(SVN, null);
            } else {
                config.unset(SVN, null, PATH_ENCODING);
            }

            try {
                config.save();
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } finally {
                repository.close();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A configured SVN URL yields a StandardLayout for that URL. Otherwise a LocalLayout is built
     * from the Git directory, the SVN directory (relative when one contains the other, "." when
     * they are the same), and the link's SVN path. A null, "." or "/" SVN path means the
     * repository root and is passed as null.
     */
    private LayoutKind createLayout(GitRepo repository) {
        SvnUrl overriddenURL = config.getSvnUrl();
        if (overriddenURL != null) {
            return new StandardLayout(overriddenURL, null);
        }

        File gitDir = repository.getLayout().getGitDirectory();
        File svnLocation = getSvnRepository().getDirectory();

        String baseGitLocation = gitDir.getAbsolutePath();
        baseGitLocation = FileCheck.normalizePath(baseGitLocation);

        String baseSvnLocation = svnLocation.getAbsolutePath();
        baseSvnLocation = FileCheck.normalizePath(baseSvnLocation);

        String relativePath = baseSvnLocation;
        if (SVNPathUtil.isAncestor(baseGitLocation, baseSvnLocation)) {
            relativePath = FileCheck.getRelativePath(baseSvnLocation, baseGitLocation);
        } else if (SVNPathUtil.isAncestor(baseSvnLocation, baseGitLocation)) {
            relativePath = FileCheck.getRelativePath(baseSvnLocation, baseGitLocation);
        }

        // Converted back to platform separators after the slash-based comparison above.
        relativePath = relativePath.replace('/', File.separatorChar);
        relativePath = relativePath.length() == 0 ? "." : relativePath;

        String branchesPath = link.getSvnPath();
        if (branchesPath == null || ".".equals(branchesPath) || "/".equals(branchesPath)) {
            branchesPath = null;
        }

        return LocalLayout.create(gitDir, relativePath, branchesPath);
    }

    /**
     * The view wraps this location.
     */
    public GitLocationView createView() {
        return new GitLocationView(this);
    }

    /**
     * Falls back to the absolute file when canonicalisation throws.
     */
    private static File getCanonicalFile(File dir) {
        try {
            return dir.getCanonicalFile();
        } catch (IOException e1) {
            return dir.getAbsoluteFile();
        }
    }

    /**
     * Null settings leave the session untouched. Otherwise cached SVN sessions are disposed first
     * when requested, and the pool's authentication manager is replaced, with null when the
     * settings carry none.
     */
    public static void applyCredentials(GitSession session, GitCheckSettings checkSettings) {
        if (checkSettings == null) {
            return;
        }

        boolean clearCache = checkSettings.isClearCache();
        ISVNAuthenticationManager manager = checkSettings.getAuthenticationManager();

        ISVNRepositoryPool pool = session.getRepository().getSvnContext().getRepositoryPool();

        if (clearCache) {
            // Disposing before the manager is set drops pooled sessions that were opened with
            // earlier credentials.
            pool.dispose();
        }

        pool.setAuthenticationManager(manager);
    }

    /**
     * Runs updateSymbolicRef with refs/notes/commits as the ref to resolve and
     * MetadataStorage.NOTES_REF as the start of the chain. A TranslatorException is only logged;
     * any other exception is rethrown.
     */
    public void updateNotesRef() {
        GitSession session = null;
        try {
            session = openRepository(MetadataPolicy.DEFAULT);

            updateSymbolicRef(session.getRepository(), RefName.forName("refs/notes/commits"),
                    MetadataStorage.NOTES_REF);
        } catch (Exception e) {
            if (!(e instanceof TranslatorException)) {
                throw sneakyThrow(e);
            }
            TranslatorLogger.get().error(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Installs hooks when none are installed for the configured hooks type; otherwise
     * HookVersionChecker decides from the installed folder and needsUpdate's answer.
     */
    public void updateHooksIfNeeded(SyncListener listener) throws TranslatorException {
        boolean needsUpdate;

        String hooksType = getConfig().getHooksConfig().getType();
        File svnRepositoryPath = getSvnLocation().getRepository().getDirectory();

        if (HookPaths.hasInstalledHooks(svnRepositoryPath, hooksType)) {
            File currentHooksFolder = HookPaths.getInstalledHooksFolder(svnRepositoryPath, hooksType);
            needsUpdate = HookVersionChecker.isUpdateRequired(currentHooksFolder, needsUpdate());
        } else {
            needsUpdate = true;
        }

        if (needsUpdate) {
            installHooks(listener);
        }
    }

    /**
     * Runs a RevisionStamper over the repository with the given start date and the current time;
     * unlike its neighbours it does not wrap exceptions.
     */
    public void stampRevisions(Date date, SyncTask task) {
        GitSession session = null;
        try {
            session = openRepository(MetadataPolicy.DEFAULT);

            GitRepo repository = session.getRepository();
            RevisionStamper rebaser = new RevisionStamper(repository);
            rebaser.setNow(new Date());
            rebaser.setSince(date);
            rebaser.process(task);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Walks commits from the given date, using the translated ref snapshot so the walker sees the
     * Git names of the svn refs.
     */
    public void walkCommits(Date date, SyncTask task) {
        try {
            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                GitRepo repository = session.getRepository();
                CommitWalker commitWalker = new CommitWalker(repository);
                commitWalker.setSnapshot(translateRefs(repository, null));
                commitWalker.setNow(new Date());
                commitWalker.setSince(date);
                commitWalker.process(task);
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Replaces the SVN remote's URL with the one in the translator config. A missing URL in the
     * config throws, and an unchanged URL returns early. When the old repository's UUID can be
     * found it must equal the new URL's UUID; then the remote is invalidated and a config with the
     * same key, path mapping and ref specs but the new URL is saved.
     */
    public void updateSvnUrl(GitCheckSettings checkSettings) {
        try {
            GitSession session = null;
            try {
                session = openRepository(MetadataPolicy.DEFAULT);

                GitRepo repository = session.getRepository();
                applyCredentials(session, checkSettings);

                RemoteConfig remoteConfig = repository.getRemotes().get(RemoteKey.SVN);
                SvnUrl oldLocation = remoteConfig.getUrl();
                SvnUrl newLocation = getConfig().getSvnUrl();

                if (newLocation == null) {
                    throw new ConfigurationException(getGitDir(),
                            "SVN repository URL is not specified in '%s'", getSvnRepository().getConfigFileName());
                }

                if (oldLocation.equals(newLocation)) {
                    return;
                }

                SvnRemote remote = repository.getRemote(remoteConfig);

                String oldUUID;
                try {
                    // The UUID is read from the SVN location first, then fetched from the remote;
                    // if both fail the UUID check is skipped.
                    oldUUID = getSvnLocation().getUuid();
                } catch (TranslatorException noUUID) {
                    try {
                        oldUUID = remote.fetchUuid(true);
                    } catch (FileReadException e) {
                        oldUUID = null;
                    }
                }

                if (oldUUID != null) {
                    // The session at the new URL is closed in finally even when reading the UUID
                    // throws.
                    SVNRepository svn = remote.openRepositoryAt(newLocation, true);
                    String newUUID;
                    try {
                        newUUID = svn.getRepositoryUUID(true);
                    } finally {
                        svn.closeSession();
                    }

                    if (!oldUUID.equals(newUUID)) {
                        throw new ConfigurationException(getGitDir(), "Unable to update SVN URL from '%s' to %s" +
                                ": old repository UUID %s is not equal to the new repository UUID %s",
                                oldLocation, newLocation, oldUUID, newUUID);
                    }
                }

                // The old remote is invalidated before the stored config is replaced.
                remote.invalidate();

                RemoteConfig newConfig =
                        new RemoteConfig(remoteConfig.getKey(), newLocation,
                                remoteConfig.getPathMapping(), remoteConfig.getFetchRefSpec(),
                                remoteConfig.getPushRefSpec(), remoteConfig.getOptions());

                RepoStore store = repository.getRemotes();
                store.put(newConfig);
                store.save(repository, repository.getConfig(), repository.getSvnConfig());
            } catch (TranslatorException e) {
                throw TranslatorException.wrap(e);
            } catch (FileReadException e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
