/*
 * Binds one Git location to its Subversion repository settings and performs every operation on
 * that pair: validation, two-way synchronization, ref restoration and backups, hook installation,
 * repository setup and cleanup. Most public methods open a RepositoryHandle through
 * openRepository, which installs a MetadataStore over the given mapping store, optionally apply
 * credentials with configureConnection, and close the handle in a finally block. sync compares the
 * Git ref tree with the SVN-side tree and the remote's fetched revision to choose a direction.
 * Fetching runs through syncUnfetched, syncRevisionTo, runSync and collectRefs; pushing runs
 * through pushGitToSvn, syncWithRetry, doSync and applySync. The settable gitRepository and
 * syncState fields affect every later call.
 */
package org.tmatesoft.translator.license;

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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.storage.file.LockFile;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.RefUpdate.Result;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;

import com.miratra.svngitkit.core.api.AttributesConfig;
import com.miratra.svngitkit.core.api.CancelChecker;
import com.miratra.svngitkit.core.api.ContextMode;
import com.miratra.svngitkit.core.api.FetchCommand;
import com.miratra.svngitkit.core.api.FetchThreads;
import com.miratra.svngitkit.core.api.InitCommand;
import com.miratra.svngitkit.core.api.LockMode;
import com.miratra.svngitkit.core.api.LogTranslator;
import com.miratra.svngitkit.core.api.MappingRefUpdater;
import com.miratra.svngitkit.core.api.RefName;
import com.miratra.svngitkit.core.api.RefStore;
import com.miratra.svngitkit.core.api.RemoteName;
import com.miratra.svngitkit.core.api.RepositoryHandle;
import com.miratra.svngitkit.core.api.RepositoryPath;
import com.miratra.svngitkit.core.api.RevisionMapping;
import com.miratra.svngitkit.core.api.RevisionNote;
import com.miratra.svngitkit.core.api.TreeId;
import com.miratra.svngitkit.core.errors.CredentialsException;
import com.miratra.svngitkit.core.errors.SvnCommandException;
import com.miratra.svngitkit.core.errors.SyncErrorKind;
import com.miratra.svngitkit.core.errors.SyncException;
import com.miratra.svngitkit.core.errors.TranslationException;
import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.CancellerAdapter;
import com.miratra.svngitkit.core.internal.Checks;
import com.miratra.svngitkit.core.internal.CommitWalker;
import com.miratra.svngitkit.core.internal.ConfigStore;
import com.miratra.svngitkit.core.internal.FileOps;
import com.miratra.svngitkit.core.internal.LocalSyncTargets;
import com.miratra.svngitkit.core.internal.PathEncodingConfig;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.RemoteRegistry;
import com.miratra.svngitkit.core.internal.RemoteRepo;
import com.miratra.svngitkit.core.internal.RemoteSyncTarget;
import com.miratra.svngitkit.core.internal.SubGitContext;
import com.miratra.svngitkit.core.internal.SvnPaths;
import com.miratra.svngitkit.core.internal.SvnRemote;
import org.tmatesoft.translator.license.SyncTarget;
import com.miratra.svngitkit.core.internal.auth.SvnCredentials;
import com.miratra.svngitkit.core.internal.filter.FileModePolicy;
import com.miratra.svngitkit.core.internal.filter.RefFilter;

import org.tmatesoft.translator.config.ExceptionPolicy;
import org.tmatesoft.translator.config.FailSafeMode;
import org.tmatesoft.translator.config.GitLocationConfig;
import org.tmatesoft.translator.config.MirrorMode;
import org.tmatesoft.translator.config.ProjectSettings;
import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.install.FileRecoveryHandler;
import org.tmatesoft.translator.install.HookPaths;
import org.tmatesoft.translator.install.rollback.BlockingHooksInstalledAction;
import org.tmatesoft.translator.install.rollback.CreatedDirectoryAction;
import org.tmatesoft.translator.install.rollback.HooksInstalledAction;
import org.tmatesoft.translator.install.rollback.InitialHooksInstalledAction;
import org.tmatesoft.translator.install.rollback.RenamedFileAction;
import org.tmatesoft.translator.install.rollback.RollbackLog;
import org.tmatesoft.translator.license.auth.AuthData;
import org.tmatesoft.translator.sync.RemoteSync;
import org.tmatesoft.translator.license.events.SyncEventDispatcher;
import org.tmatesoft.translator.license.settings.GitSideConfig;
import org.tmatesoft.translator.license.settings.SettingsContextFactory;
import org.tmatesoft.translator.log.EventLog;
import org.tmatesoft.translator.process.ProcessUtil;
import org.tmatesoft.translator.progress.SyncProgressListener;
import org.tmatesoft.translator.push.RefUpdateRequest;
import org.tmatesoft.translator.refs.BranchResolver;
import org.tmatesoft.translator.refs.GitToSvnTranslator;
import org.tmatesoft.translator.refs.NonFastForwardException;
import org.tmatesoft.translator.refs.NonFastForwardHandling;
import org.tmatesoft.translator.refs.RefChange;
import org.tmatesoft.translator.refs.RefCommitMapper;
import org.tmatesoft.translator.refs.RefKey;
import org.tmatesoft.translator.refs.RefPolicy;
import org.tmatesoft.translator.refs.RefPolicyException;
import org.tmatesoft.translator.refs.RefPolicyViolation;
import org.tmatesoft.translator.refs.RefTree;
import org.tmatesoft.translator.refs.RefTreeAnalysis;
import org.tmatesoft.translator.refs.RefTreeAnalyzer;
import org.tmatesoft.translator.refs.RefTreeBuilder;
import org.tmatesoft.translator.refs.RefTreeDiff;
import org.tmatesoft.translator.refs.RefTreeSource;
import org.tmatesoft.translator.refs.RefUpdateSummary;
import org.tmatesoft.translator.util.ClientFactory;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.HookOptions;
import org.tmatesoft.translator.util.InvalidConfigurationException;
import org.tmatesoft.translator.util.LicenseException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RefClashException;
import org.tmatesoft.translator.util.RevisionRange;
import org.tmatesoft.translator.util.RevisionRanges;
import org.tmatesoft.translator.util.SvnAccessException;
import org.tmatesoft.translator.util.SyncRejectedException;
import org.tmatesoft.translator.util.UserException;

public class GitSvnLink {

    /**
     * Bounds the retry loops: the fetch-then-push rounds in sync and the ref restoration loops in
     * collectRefs and resetRefs. Those loops start escalating lock failures once 2 * i reaches
     * this value, which is from the third pass (i = 2) on.
     */
    public static final int RETRY_COUNT = 4;
    /**
     * One minute in milliseconds; isLockStale treats a ref lock file whose modification time is at
     * least this far from now as abandoned.
     */
    public static final int STALE_LOCK_MILLIS = 60 * 1000;
    /**
     * Ref that is locked through RefLockHandle while unsynced backup records are written, updated
     * or repaired, so concurrent writers of backup records are serialized.
     */
    public static final RefName UNSYNCED_REF = RefName.of("refs/notes/subgit/unsynced");
    /**
     * Section and key under which updateBareConfig stores the path between the Git directory and
     * the SVN repository when the sync target is remote.
     */
    public static final String TRANSLATOR_SECTION = "translator";
    public static final String PATH_KEY = "path";

    /**
     * Reflog messages; forceRefUpdate picks the deletion text when it is asked to delete the ref,
     * and the update text otherwise.
     */
    private static final String REF_UPDATED_MESSAGE = "Reference was updated to reflect SVN state";
    private static final String REF_DELETED_MESSAGE = "Reference was deleted to reflect SVN state";

    /**
     * Used with SUPPORT_EMAIL as the author identity of backup commits and backup refs created by
     * createBackup and writeBackupRefs.
     */
    public static final String PRODUCT_NAME = ProductInfo.getInstance().getCommitterName();
    public static final String SUPPORT_EMAIL = "support@product.example";

    /**
     * File mode policy handed to the fetch command unless the location is configured to ignore
     * file modes, in which case FileModePolicy.ALTERNATIVE is used.
     */
    public static final FileModePolicy DEFAULT_FILE_MODE = new DefaultFileModeImpl();

    /**
     * Static factory for the private constructor, which derives all settings from the
     * configuration stored with the given Git location.
     */
    public static GitSvnLink create(RepoLocation loc, ClientFactory factory) {
        return new GitSvnLink(loc, factory);
    }

    /**
     * Location of the Git repository; in the public constructor it is derived from svnConfig's Git
     * directory rather than passed in.
     */
    private final RepoLocation gitLocation;
    /**
     * Context that supplies the project settings, the translator config and the client factory
     * used for hooks and deletion.
     */
    private final SyncContext translation;
    /**
     * Project-wide settings: mirror mode, fail-safe mode, SVN URL, hook config and the list of Git
     * locations.
     */
    private final ProjectSettings gitConfig;
    /**
     * The entry of gitConfig's locations whose Git directory is this link's directory; it holds
     * layout, policies and filters for this link.
     */
    private final GitLocationConfig svnConfig;
    /**
     * Computed once at construction; true when two locations share the same normalized SVN
     * sub-path, which switches findLatestRevision to its log-scanning branch.
     */
    private final boolean hasDuplicateSvnPaths;
    /**
     * Optional already-open JGit repository; when set, openRepository wraps it instead of opening
     * the directory again.
     */
    private Repository gitRepository;
    /**
     * Optional credentials override; when non-null it takes precedence over svnConfig's
     * authenticator in createSyncStrategy and doSync.
     */
    private SvnCredentials syncState;

    /**
     * Builds a link from settings already in hand; no configuration is read from disk here.
     */
    public GitSvnLink(SyncContext ctx, ProjectSettings gitConfig, GitLocationConfig svnConfig) {
        this.translation = ctx;
        this.gitConfig = gitConfig;
        this.svnConfig = svnConfig;
        this.gitLocation = RepoLocation.forGitDir(svnConfig.getGitDir());
        this.hasDuplicateSvnPaths = detectDuplicateSvnPaths(gitConfig);
    }

    /**
     * Loads the translator configuration stored for the Git directory; if that raises
     * LicenseException it falls back to the Git-side config read by findSvnInfo and builds the
     * context from it. It then picks the location entry whose canonical Git directory equals this
     * one and fails with InvalidConfigurationException when no entry matches.
     */
    @SneakyThrows
    private GitSvnLink(RepoLocation gitLocation, ClientFactory factory) {
        this.gitLocation = gitLocation;

        SyncContext ctx;
        TranslatorConfig svnLocation;
        try {
            svnLocation = ConfigLoader.load(gitLocation.getGitDir());
            ctx = svnLocation.createContext(factory);
        } catch (LicenseException ex) {
            svnLocation = findSvnInfo();
            ctx = SettingsContextFactory.create(svnLocation, factory);
        }

        this.translation = ctx;
        this.gitConfig = this.translation.getProjectSettings();
        // Both sides are canonicalized so that relative paths or symbolic links naming the same
        // directory still compare equal; canonicalize falls back to the absolute path if
        // resolution fails.
        File path = canonicalize(getGitDir());
        GitLocationConfig svnConfig = null;
        // The loop does not stop at a match, so when several entries resolve to the same directory
        // the last one is used.
        for (GitLocationConfig config : this.gitConfig.getLocations()) {
            if (path.equals(canonicalize(config.getGitDir()))) {
                svnConfig = config;
            }
        }

        if (svnConfig == null) {
            throw new InvalidConfigurationException(path, "Invalid git repository configuration: svn repository at '%s' is not linked to git repository at '%s'", svnLocation.getRepositoryDir(), getGitDir());
        }
        this.svnConfig = svnConfig;

        this.hasDuplicateSvnPaths = detectDuplicateSvnPaths(this.gitConfig);
    }

    /**
     * Must be called before openRepository to take effect; all later handles then share this JGit
     * instance.
     */
    public void setGitRepository(Repository gitRepository) {
        this.gitRepository = gitRepository;
    }

    public SvnCredentials getSyncState() {
        return syncState;
    }

    /**
     * Takes effect on the next fetch (runSync through createSyncStrategy) or push (doSync).
     */
    public void setSyncState(SvnCredentials syncState) {
        this.syncState = syncState;
    }

    public SyncContext getTranslation() {
        return translation;
    }

    public RepoLocation getGitLocation() {
        return gitLocation;
    }

    public TranslatorConfig getSvnLocation() {
        return translation.getConfig();
    }

    public ClientFactory getSvnRoot() {
        return translation.getClientFactory();
    }

    public GitLocationConfig getSvnConfig() {
        return svnConfig;
    }

    public ProjectSettings getGitConfig() {
        return gitConfig;
    }

    /**
     * Returns the duplicate sub-path flag; findLatestRevision branches on it.
     */
    private boolean hasSvnRemote() {
        return hasDuplicateSvnPaths;
    }

    public File getGitDir() {
        return gitLocation.getGitDir();
    }

    public boolean isGitDirectory() {
        return getGitDir().isDirectory();
    }

    /**
     * The CreatedDirectoryAction is registered only after the directory was recreated, so a
     * rollback of the log can undo exactly this step.
     */
    public void recreateGitDirectory(RollbackLog hooks) {
        FileOps.recreateDirectory(getGitDir());
        hooks.add(new CreatedDirectoryAction(getGitDir()));
    }

    public RepoFiles getRepositoryLayout() {
        return FileUtil.loadRepoFiles(getGitDir());
    }

    /**
     * Validates configuration before synchronization in three steps: root-mapped layout entries
     * combined with overwrite policies (skipped when resetMetadata is true), the path encoding,
     * and the minimal revision against fetchedTo. Each failure is raised as a configuration or
     * user exception naming the config file.
     */
    @SneakyThrows
    public void checkRevision(long fetchedTo, boolean resetMetadata) {
        if (!resetMetadata) {
            List<RevisionNote> emptyNotes = new ArrayList<RevisionNote>();
            // Collects layout entries whose SVN path is the empty string or ".", meaning they map
            // the whole repository root.
            for (RevisionNote note : svnConfig.getLayout().getBranchSpecs()) {
                if (!("".equals(note.getSvnPath()) || ".".equals(note.getSvnPath()))) {
                    continue;
                }
                emptyNotes.add(note);
            }

            // Any deletion or replacement policy other than REJECT, or allowing non-fast-forward
            // updates, counts as an overwrite; together with a root-mapped entry this is refused
            // in local mirror mode.
            boolean hasLayoutOverwrites = getSvnConfig().getReplacementPolicy() != RefPolicy.REJECT || getSvnConfig().getDeletionPolicy() != RefPolicy.REJECT || getSvnConfig().allowsNonFastForward();
            if (hasLayoutOverwrites && !emptyNotes.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Repository layout has an " + "option with empty SVN part:\n\n");
                for (RevisionNote note : emptyNotes) {
                    builder.append("  ");
                    builder.append(note);
                    builder.append("\n");
                }

                builder.append("\nThese options are not allowed in local mirror " + "mode; please use remote mirror mode instead.");
                throw ConfigurationException.create(builder.toString());
            }
        }

        // The literal "none", compared case-insensitively, disables path encoding and skips the
        // check; any other value must be accepted by Charset.forName, whose two failure kinds are
        // reported with distinct messages.
        String encoding = svnConfig.getPathEncoding();
        if (!"none".equalsIgnoreCase(encoding)) {
            try {
                Charset.forName(encoding);
            } catch (UnsupportedCharsetException ex) {
                throw UserException.wrap(ex, "Unsupported path encoding '%s', check '%s' file.", encoding, getSvnLocation().getConfigFile());
            } catch (IllegalCharsetNameException ex) {
                throw UserException.wrap(ex, "Illegal path encoding '%s', check '%s' file.", encoding, getSvnLocation().getConfigFile());
            }
        }

        // A negative fetchedTo means the latest revision is unknown and the check is skipped.
        // Example: minimal revision 500 with fetchedTo 300 fails; with fetchedTo 600 it passes.
        if (fetchedTo >= 0 && svnConfig.getMinimalRevision() > fetchedTo) {
            throw new ConfigurationException(translation.getSvnRepositoryDir(), "Minimal revision specified in " + "'%s' can't be larger than the latest SVN revision (%s).", getSvnLocation().getConfigFile(), fetchedTo);
        }
    }

    /**
     * Pre-push check for a list of ref updates: first refuses new refs that clash by path with
     * existing ones, then enforces the deletion, replacement and non-fast-forward policies. Every
     * Throwable is wrapped into LicenseException, and the handle is closed in all cases.
     */
    @SneakyThrows
    public void checkAddedRefs(List<RefUpdateRequest> refDeltas) {
        RepositoryHandle repository = null;
        try {
            repository = openRepository(MappingStore.DEFAULT, null);
            configureConnection(repository, null);
            SubGitContext ctx = repository.getContext();
            checkAddedRefClashes(ctx, refDeltas, null);
            checkRefChanges(ctx, refDeltas);
        } catch (Throwable e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Does nothing for a null or empty list or when no update creates a ref. targets may be passed
     * in already resolved (doSync does so) and is resolved here only when null. All clashes are
     * collected before throwing so the message lists every one.
     */
    private void checkAddedRefClashes(SubGitContext ctx, List<RefUpdateRequest> refDeltas, RefTargets targets) throws RefClashException {
        if (refDeltas == null || refDeltas.isEmpty()) {
            return;
        }

        List<RefName> addedRefs = listAddedRefs(refDeltas);
        if (addedRefs.isEmpty()) {
            EventLog.getInstance().debug("Checking ref deltas, no added refs detected");
            return;
        }

        if (targets == null) {
            targets = RefTargets.resolve(ctx, refDeltas);
        }
        Map<RefName, RefName> clashes = new LinkedHashMap<RefName, RefName>(addedRefs.size());

        for (RefName clashedRef : addedRefs) {
            RefName existingRef = findClashingRef(clashedRef, targets);
            if (existingRef != null) {
                clashes.put(clashedRef, existingRef);
            }
        }
        if (!clashes.isEmpty()) {
            throw createRefClashException(clashes);
        } else {
            EventLog.getInstance().debug("Checking ref deltas, no clashing refs detected");
        }
    }

    /**
     * Two names clash when either is a path ancestor of the other per SvnPaths.isAncestor, for
     * example refs/heads/a and refs/heads/a/b, since Git cannot store a ref both as a file and as
     * a directory. The ref itself is skipped, and the first clashing name found is returned, or
     * null.
     */
    private RefName findClashingRef(RefName ref, RefTargets targets) {
        for (RefName newName : targets.getNames()) {
            if (ref.equals(newName)) {
                continue;
            }

            boolean clashes = SvnPaths.isAncestor(newName.getName(), ref.getName(), true) || SvnPaths.isAncestor(ref.getName(), newName.getName(), true);
            if (clashes) {
                return newName;
            }
        }
        return null;
    }

    /**
     * Produces one line per clash in map order, using the singular "ref" only when exactly one
     * entry is present.
     */
    private RefClashException createRefClashException(Map<RefName, RefName> clashingRefs) {
        StringBuilder builder = new StringBuilder();
        builder.append("Unable to create the following ");
        if (clashingRefs.size() == 1) {
            builder.append("ref:\n");
        } else {
            builder.append("refs:\n");
        }

        for (Map.Entry<RefName, RefName> entry : clashingRefs.entrySet()) {
            RefName clashedRef = entry.getKey();
            RefName existingRef = entry.getValue();
            builder.append("  ");
            builder.append(clashedRef.getName());
            builder.append(": clashes with ");
            builder.append(existingRef.getName());
            builder.append("\n");
        }
        return new RefClashException(builder.toString());
    }

    /**
     * Keeps only creations, in request order; updates and deletions cannot cause a new path clash.
     */
    private List<RefName> listAddedRefs(List<RefUpdateRequest> refs) {
        List<RefName> addedRefs = new ArrayList<RefName>(refs.size());
        for (RefUpdateRequest delta : refs) {
            if (delta.isCreation()) {
                addedRefs.add(delta.getRef());
            }
        }
        return addedRefs;
    }

    /**
     * Returns at once when deletions, replacements and non-fast-forward updates are all allowed.
     * Otherwise builds the new tree from the Git refs (including the requested updates) and the
     * old tree from the SVN side, then checks deletions by diffing the two trees and replacements
     * by analysis.
     */
    private void checkRefChanges(SubGitContext ctx, List<RefUpdateRequest> refDeltas) throws AbstractTranslator {
        if (getSvnConfig().getDeletionPolicy() == RefPolicy.ALLOW && getSvnConfig().getReplacementPolicy() == RefPolicy.ALLOW && getSvnConfig().allowsNonFastForward()) {
            return;
        }

        RefTargets targets = readRefTargets(ctx, refDeltas);

        RefTreeReader treeReader = new RefTreeReader(getSvnConfig().getLayout());
        RefCommitMapper mapper = new RefCommitMapper(ctx, getSvnConfig().getLayout());

        RefTree newTree = buildRefTree(ctx, targets);
        RefTree oldTree = treeReader.read(ctx);

        // Only refs the deletion policy does not allow are reported; an empty filtered set just
        // logs.
        if (getSvnConfig().getDeletionPolicy() != RefPolicy.ALLOW) {
            RefTreeDiff deletionDelta = RefTreeDiff.compute(oldTree, newTree);
            Set<RefKey> deletedRefs = filterByMode(deletionDelta.getDeleted(), getSvnConfig().getDeletionPolicy());

            if (!deletedRefs.isEmpty()) {
                throw new RefPolicyException(RefPolicyViolation.DELETION, getSvnConfig().getLayout(), deletedRefs);
            } else {
                EventLog.getInstance().debug("No branch/tag deletions were detected.");
            }
        }

        RefTreeAnalyzer directTree = new RefTreeAnalyzer(ctx, mapper, Collections.<RefKey>emptyList(), newTree, oldTree);

        // Second early exit: with replacements allowed and non-fast-forward updates accepted there
        // is nothing left to analyze.
        if (getSvnConfig().getReplacementPolicy() == RefPolicy.ALLOW && getSvnConfig().allowsNonFastForward()) {
            return;
        }

        RefTreeAnalysis result;

        try {
            // When non-fast-forward updates are not allowed, the REJECT mode makes analyze throw
            // NonFastForwardException, which is converted into AbstractTranslator carrying the
            // layout.
            NonFastForwardHandling mode = getSvnConfig().allowsNonFastForward() ? NonFastForwardHandling.IGNORE_NON_FAST_FORWARD_UPDATES : NonFastForwardHandling.REJECT_NON_FAST_FORWARD_UPDATES;
            result = directTree.analyze(CancelChecker.NEVER, mode);

            EventLog.getInstance().debug("Non-fast-forward were not detected.");
        } catch (NonFastForwardException nff) {
            throw new AbstractTranslator(getSvnConfig().getLayout(), nff);
        }

        // The summary from the same analysis supplies the replaced refs checked below.
        RefUpdateSummary nonFastForwards = result.getSummary();

        if (getSvnConfig().getReplacementPolicy() == RefPolicy.ALLOW) {
            return;
        }

        Set<RefKey> replacedRefs = filterByMode(nonFastForwards.getReplacedRefs(), getSvnConfig().getReplacementPolicy());

        if (!replacedRefs.isEmpty()) {
            throw new RefPolicyException(RefPolicyViolation.REPLACEMENT, getSvnConfig().getLayout(), replacedRefs);
        } else {
            EventLog.getInstance().debug("No branch/tag replacements were detected.");
        }
    }

    /**
     * Returns an immutable empty set when there is nothing to check or the policy allows
     * everything; otherwise keeps, in the input order, each ref the policy's allows rejects.
     */
    private Set<RefKey> filterByMode(Set<RefKey> refs, RefPolicy mode) {
        if (refs.isEmpty() || mode == RefPolicy.ALLOW) {
            return Collections.emptySet();
        }

        Set<RefKey> filtered = new LinkedHashSet<RefKey>();
        for (RefKey ref : refs) {
            if (!mode.allows(ref)) {
                filtered.add(ref);
            }
        }

        return filtered;
    }

    /**
     * Main synchronization entry. It reads the Git-side uncommitted state and the remote revision
     * state, then chooses: both sides changed, only Git changed, only SVN changed, or nothing. A
     * null listener or cancel policy is replaced by the NONE and DEFAULT objects so later code
     * needs no null checks. The dispatcher is closed only when no exception escapes.
     */
    @SneakyThrows
    public void sync(RecoveryMode rules, SyncMode mode, boolean logOutOfSync, long fetchedTo, AuthData authData, SyncProgressListener eventSink, CancelPolicy cancelPolicy) {
        MirrorMode sourceMode = getGitConfig().getMirrorMode();
        FailSafeMode failureRecovery = getGitConfig().getFailSafeMode();

        EventLog.getInstance().info("Sync started for git location '%s', mirror mode: %s, recovery mode: %s, fail-safe mode: %s",
                svnConfig.getName(), sourceMode, rules, failureRecovery);

        if (eventSink == null) {
            eventSink = SyncProgressListener.NONE;
        }
        if (cancelPolicy == null) {
            cancelPolicy = CancelPolicy.DEFAULT;
        }

        UncommittedState gitState = getUncommittedState();
        boolean gitDirty = gitState.hasChanges();
        RemoteRevisions pendingRevisions = readRemoteState(authData);
        boolean svnDirty = pendingRevisions.hasUnfetched();

        // Import mode cannot proceed with Git commits absent from SVN, because it only translates
        // SVN to Git.
        if (gitDirty && mode == SyncMode.IMPORT) {
            throw UserException.create("There're new Git commits, not present in SVN repository, can't import.\n" + "If you want continuous synchronization between SVN and Git repositories, use \"subgit install\" command instead.");
        }

        // When both sides look changed, hasChangesToSync may mark SVN revisions produced by this
        // side's own pushes as fetched; if it did, the fetched revision is re-read so svnDirty can
        // drop to false and the case becomes a push only.
        if (gitDirty && svnDirty && hasChangesToSync(pendingRevisions.latestRevision, false, authData, MappingStore.DEFAULT, cancelPolicy)) {
            pendingRevisions = new RemoteRevisions(pendingRevisions.latestRevision, getLatestSvnRevision(), Collections.emptyList());
            svnDirty = pendingRevisions.hasUnfetched();
        }

        // The revision infos collected by findLatestRevision are stored in the project's revision
        // store, keyed by the SVN repository path.
        List revisionInfos = pendingRevisions.getRevisionInfos();
        if (!revisionInfos.isEmpty()) {
            String key = getSvnLocation().getRepositoryDir().getPath();
            getGitConfig().getRevisionStore().put(key, revisionInfos);
        }

        SyncEventDispatcher syncEvents = new SyncEventDispatcher(eventSink);

        // Both sides changed: FAIL_HARD always refuses, and CHECK_FAIL_SAFE_MODE refuses when the
        // fail-safe mode is GIT_SAFE. Otherwise SVN changes are fetched first, then up to
        // RETRY_COUNT rounds push the refs that fetching set aside, re-read the remote and fetch
        // again, and the remaining Git changes are pushed last.
        if (gitDirty && svnDirty) {
            if (rules == RecoveryMode.FAIL_HARD) {
                throw createOutOfSyncException(pendingRevisions, gitState);
            }

            if (rules == RecoveryMode.CHECK_FAIL_SAFE_MODE && failureRecovery == FailSafeMode.GIT_SAFE) {
                throw createOutOfSyncException(pendingRevisions, gitState);
            }

            // Starts with no pending refs, so the first fetch round reports a plain start event.
            List<PendingRef> unfetched = Collections.emptyList();

            unfetched = syncUnfetched(unfetched, logOutOfSync, pendingRevisions, fetchedTo, authData, syncEvents, cancelPolicy);

            int attempts = 0;

            // Example: with RETRY_COUNT 4 and refs still pending after every round, the loop runs
            // four push-and-fetch rounds and then moves on to the final push regardless.
            while (attempts < RETRY_COUNT && !unfetched.isEmpty()) {
                autoSyncGitToSvn(unfetched, authData, syncEvents, cancelPolicy);
                pendingRevisions = readRemoteState(authData);
                unfetched = syncUnfetched(unfetched, logOutOfSync, pendingRevisions, fetchedTo, authData, syncEvents, cancelPolicy);
                attempts++;
            }

            pushGitToSvn(authData, syncEvents, cancelPolicy);
        } else if (gitDirty) {
            // In install mode, branches and tags are first reset toward the SVN state, leaving
            // Git-side deletions and commits with no SVN mapping in place for the push.
            if (mode == SyncMode.INSTALL) {
                syncBranchesAndTags(authData, syncEvents, cancelPolicy);
            }

            pushGitToSvn(authData, syncEvents, cancelPolicy);
        } else if (svnDirty) {
            List<PendingRef> unfetched = Collections.emptyList();

            // The refs returned by the fetch are not acted on here; they stay in their backups.
            syncUnfetched(unfetched, logOutOfSync, pendingRevisions, fetchedTo, authData, syncEvents, cancelPolicy);
        } else {
            // Even when nothing changed, a start and finish pair is emitted so listeners still
            // receive the list of unsynced backup refs.
            syncEvents.started(TranslationDirection.SVN_TO_GIT);
            syncEvents.reportUnsyncedRefs(gitState.getUnsyncedRefs());
            syncEvents.finished(TranslationDirection.SVN_TO_GIT);

            EventLog.getInstance().debug("Everything is up-to-date.");
        }

        syncEvents.close();
        EventLog.getInstance().info("Sync complete for git location %s.", getSvnConfig().getName());
    }

    /**
     * Performs one SVN-to-Git round. The unfetched argument only selects which start and finish
     * events are emitted. logOutOfSync chooses a plain fetch followed by ref collection over the
     * fetch-back-preventing path. Any failure is reported to listeners before being wrapped and
     * rethrown. Returns the refs set aside by collectRefs during this round.
     */
    private List<PendingRef> syncUnfetched(List<PendingRef> unfetched, boolean logOutOfSync, RemoteRevisions pendingRevisions, long fetchedTo, AuthData authData, SyncEventDispatcher syncEvents, CancelPolicy cancelPolicy) throws LicenseException {
        EventLog.getInstance().debug("There are unfetched revisions in Subversion repository.");

        if (!unfetched.isEmpty()) {
            syncEvents.started(TranslationDirection.SVN_TO_GIT, unfetched);
        } else {
            syncEvents.started(TranslationDirection.SVN_TO_GIT);
        }
        syncEvents.revisionsPending(pendingRevisions.fetchedRevision, pendingRevisions.latestRevision);

        // The handle is built from the remote config read with the same credentials; it is null
        // unless in remote mirror mode or a dry run.
        SyncHandle handle = createAutoSyncHandle(logOutOfSync, readConfig(authData));

        try {
            List<PendingRef> newlyUnfetched;
            if (logOutOfSync) {
                newlyUnfetched = syncAndListRefs(fetchedTo, authData, syncEvents, cancelPolicy, handle);
            } else {
                newlyUnfetched = syncWithFetchBack(fetchedTo, authData, syncEvents, cancelPolicy, handle);
            }

            if (!unfetched.isEmpty()) {
                syncEvents.finished(TranslationDirection.SVN_TO_GIT, unfetched);
            } else {
                syncEvents.finished(TranslationDirection.SVN_TO_GIT);
            }
            return newlyUnfetched;
        } catch (Throwable th) {
            syncEvents.failed(TranslationDirection.SVN_TO_GIT, th);
            throw LicenseException.wrap(th);
        }
    }

    /**
     * A dry run or remote mirror mode gets options carrying a ref filter (only built for dry runs)
     * and the location's auto-sync settings; otherwise null is returned, which runSync treats as
     * single-threaded, unfiltered and not a dry run.
     */
    private SyncHandle createAutoSyncHandle(boolean dryRun, RemoteConfig config) {
        boolean autoSync = getGitConfig().getMirrorMode().isRemote() || dryRun;
        return autoSync ? RemoteSync.createOptions(config, createRefFilter(dryRun), svnConfig.getAutoSyncSettings()) : null;
    }

    /**
     * Pushes the refs that a previous fetch set aside. Failures are not rethrown: each distinct
     * backup group of those refs is looked up (repairing it under the backup lock) and has the
     * error message recorded and written back, so the retry loop in sync can continue.
     */
    private void autoSyncGitToSvn(List<PendingRef> unfetched, AuthData authData, SyncEventDispatcher syncEvents, CancelPolicy cancelPolicy) {
        if (unfetched.isEmpty()) {
            return;
        }

        EventLog.getInstance().info("Trying to automatically sync %s", unfetched);

        long start = System.currentTimeMillis();

        RepositoryPath svnUrl = getGitConfig().getSvnUrl();
        try {
            syncEvents.started(TranslationDirection.GIT_TO_SVN, unfetched);

            AutoSyncOptions autoSyncOptions = null;
            if (getGitConfig().getMirrorMode().isRemote()) {
                autoSyncOptions = RemoteSync.createPushOptions(svnUrl, null, true);
            }

            syncWithRetry(authData, syncEvents, cancelPolicy, autoSyncOptions);

            long elapsed = System.currentTimeMillis() - start;

            EventLog.getInstance().info("Location '%s' %s, automatic sync took %s ms.", getGitDir(), unfetched, elapsed);

            syncEvents.finished(TranslationDirection.GIT_TO_SVN, unfetched);
        } catch (Throwable th) {
            // Several refs may belong to one backup group, so group ids are collected into a set
            // to record the error once per group.
            Set<String> groups = new HashSet<String>();
            for (PendingRef ref : unfetched) {
                groups.add(ref.getGroupId());
            }

            for (String group : groups) {
                UnsyncedBackup backup = findUnsynced(group, true);
                if (backup != null) {
                    EventLog.getInstance().error(th, "Failed to automatically sync %s", backup);
                    backup.setError(th.getMessage());
                    writeBackupRefs(backup);
                }
            }
        }
    }

    /**
     * Pushes all pending Git changes to SVN. In remote mirror mode the push options are built from
     * the configured SVN URL. Unlike autoSyncGitToSvn, a failure is reported and then rethrown
     * wrapped.
     */
    private void pushGitToSvn(AuthData authData, SyncEventDispatcher syncEvents, CancelPolicy cancelPolicy) throws LicenseException {
        EventLog.getInstance().debug(getSvnConfig().getName() + ": There are unpushed commits or new references.");

        AutoSyncOptions autoSyncOptions = null;
        if (getGitConfig().getMirrorMode().isRemote()) {
            autoSyncOptions = RemoteSync.createPushOptions(getGitConfig().getSvnUrl(), null, false);
        }

        syncEvents.started(TranslationDirection.GIT_TO_SVN);
        try {
            syncWithRetry(authData, syncEvents, cancelPolicy, autoSyncOptions);
            syncEvents.finished(TranslationDirection.GIT_TO_SVN);
        } catch (Throwable th) {
            syncEvents.failed(TranslationDirection.GIT_TO_SVN, th);
            throw LicenseException.wrap(th);
        }
    }

    /**
     * Builds the message shown when both sides diverged and automatic recovery is not permitted.
     * It names the SVN URL or, without one, the local repository path; the count of unfetched
     * revisions; and each changed ref sorted by RefNameComparator, ending with the recovery
     * command to run.
     */
    private LicenseException createOutOfSyncException(RemoteRevisions remoteRevisions, UncommittedState gitState) {
        String svnUrl;
        if (getGitConfig().getSvnUrl() != null) {
            svnUrl = getGitConfig().getSvnUrl().toString();
        } else {
            svnUrl = translation.getSvnRepositoryDir().getAbsolutePath();
        }

        StringBuilder builder = new StringBuilder();

        builder.append("Subversion and Git repositories are out of sync and can not be synchronized:\n");

        builder.append("Subversion repository '");
        builder.append(svnUrl);
        builder.append("' has ");
        long unsyncedRevisions = remoteRevisions.getUnfetchedCount();
        builder.append(unsyncedRevisions);
        if (unsyncedRevisions == 1) {
            builder.append(" unsynced revision;\n");
        } else {
            builder.append(" unsynced revisions;\n");
        }

        builder.append("Git repository '");
        builder.append(getGitDir());
        builder.append("' has ");
        RefTreeDiff gitChanges = gitState.getDiff();
        int refCount = gitChanges.getChanges().size();
        builder.append(refCount);
        if (refCount == 1) {
            builder.append(" unsynced ref:\n");
        } else {
            builder.append(" unsynced refs:\n");
        }

        Map<RefKey, RefChange> changes = gitChanges.getChanges();
        List<RefKey> refs = new ArrayList<RefKey>(changes.keySet());
        Collections.sort(refs, new RefNameComparator(this));

        for (RefKey ref : refs) {
            RefChange result = changes.get(ref);
            if (ref.getRef().isBranch()) {
                builder.append("  branch '");
                builder.append(ref.getRef().getBranchName());
                builder.append("' ");
            } else if (ref.getRef().isTag()) {
                builder.append("  tag '");
                builder.append(ref.getRef().getTagName());
                builder.append("' ");
            } else {
                builder.append("  ");
                builder.append(ref);
                builder.append(" ");
            }

            // Both ids present means an update, only the old id a removal, only the new id a
            // creation; each id is shortened to its first seven characters.
            TreeId oldTree = result.getOld();
            TreeId newTree = result.getNew();
            if (oldTree != null && newTree != null) {
                builder.append("updated from ");
                builder.append(oldTree.toString().substring(0, 7));
                builder.append(" to ");
                builder.append(newTree.toString().substring(0, 7));
            } else if (oldTree != null && newTree == null) {
                builder.append("removed from ");
                builder.append(oldTree.toString().substring(0, 7));
            } else if (oldTree == null && newTree != null) {
                builder.append("set to ");
                builder.append(newTree.toString().substring(0, 7));
            }
            builder.append("\n");
        }

        builder.append("\n");
        builder.append("To attempt automated recover from the out of sync "
                + "state, run the following command:\n\n");

        builder.append("  subgit install --recover ");
        // Remote mirror mode tells the user to run recovery on the Git directory; local mode on
        // the SVN location.
        if (getGitConfig().getMirrorMode().isRemote()) {
            builder.append(getGitDir());
        } else {
            builder.append(svnUrl);
        }

        builder.append("\n\nIn case there are conflicts that prevent automated recovery,\n" + "instructions will be provided on how to resolve conflicts manually.");

        return LicenseException.create(builder.toString());
    }

    /**
     * Reads the auto-update refs from the remote config, sorted with RefComparator; with none it
     * returns false without further work. Otherwise it delegates to applySync with filter as the
     * in-sync flag and remoteTo as the expected revision, returning true only when applySync
     * marked revisions as fetched.
     */
    public boolean hasChangesToSync(long remoteTo, boolean filter, AuthData authData, MappingStore mappings, CancelPolicy cancelPolicy) {
        RepositoryHandle repo = openRepository(mappings, authData != null ? authData.getTunnelProvider() : null);

        try {
            configureConnection(repo, authData);

            RemoteConfig result = RemoteConfigReader.read(repo.getContext());
            List<RevisionMapping> autoUpdate = result == RemoteConfig.NONE ? Collections.<RevisionMapping>emptyList() : sortByName(((RemoteConfigReader) result).getAutoUpdateRefs());
            if (autoUpdate.size() <= 0) {
                return false;
            }

            return applySync(repo.getContext(), autoUpdate, filter, remoteTo, authData, cancelPolicy);
        } finally {
            repo.close();
        }
    }

    /**
     * Sorts a copy, so the list owned by the remote config is left unchanged.
     */
    private List<RevisionMapping> sortByName(List<RevisionMapping> names) {
        ArrayList<RevisionMapping> result = new ArrayList<RevisionMapping>(names);
        Collections.sort(result, new RefComparator(this));
        return result;
    }

    /**
     * Credentials and the spool location are applied only when authData is non-null, unlike other
     * callers that pass null through to configureConnection.
     */
    private RemoteConfig readConfig(AuthData authData) {
        ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
        RepositoryHandle repo = openRepository(MappingStore.DEFAULT, tunnelProvider);

        try {
            if (authData != null) {
                configureConnection(repo, authData);
            }

            return RemoteConfigReader.read(repo.getContext());
        } finally {
            repo.close();
        }
    }

    /**
     * Compares the ref tree built from the actual Git refs with the tree recorded for the SVN side
     * and bundles both with the unsynced backup groups; UncommittedState derives hasChanges and
     * the diff from them.
     */
    @SneakyThrows
    public UncommittedState getUncommittedState() {
        RefLayout refLayout = getSvnConfig().getLayout();
        RefTreeSource refTreeReader = new RefTreeReader(refLayout);
        RepositoryHandle repository = null;
        try {
            repository = openRepository(MappingStore.DEFAULT, null);
            SubGitContext ctx = repository.getContext();
            RefTargets gitRefs = readRefTargets(ctx, null);
            RefTree gitTree = buildRefTree(ctx, gitRefs);
            List<UnsyncedBackup> unsyncedRefs = groupUnsynced(gitRefs);
            RefTree svnTree = refTreeReader.read(ctx);

            return new UncommittedState(svnTree, gitTree, unsyncedRefs);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e, "Failed to detect uncommitted modifications at " + getGitDir());
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Reads the SVN remote's fetched revision and asks findLatestRevision for the latest SVN
     * revision. The raw list is filled with revision infos only in the duplicate sub-path case.
     * The state is built as (latest, fetched, infos), which hasUnfetched compares.
     */
    @SneakyThrows
    public RemoteRevisions readRemoteState(AuthData authData) {
        List remoteRevisions = new ArrayList();

        RepositoryHandle repo = null;

        try {
            ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
            repo = openRepository(MappingStore.DEFAULT, tunnelProvider);
            configureConnection(repo, authData);

            SvnRemote remote = getSvnRemote(repo);

            EventLog.getInstance().info("Checking remote '%s'.", remote.getUrl());

            long lastFetched = remote.getFetchedRevision();
            long lastSvn = findLatestRevision(repo.getContext(), remote, lastFetched, remoteRevisions);

            RemoteRevisions state = new RemoteRevisions(lastSvn, lastFetched, remoteRevisions);

            EventLog.getInstance().info("Revisions: %s", state);
            return state;
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Package-private lookup of the SVN remote; a Git repository without one cannot be
     * synchronized at all, hence the unrecoverable-error message.
     */
    @SneakyThrows
    SvnRemote getSvnRemote(RepositoryHandle repo) {
        RemoteRepo config = repo.getContext().getRemotes().find(RemoteName.SVN);
        if (config == null) {
            throw LicenseException.create("Unrecoverable error: git repository '%s' has no subversion remote configuration.", getGitDir());
        }
        return repo.getContext().getRemote(config);
    }

    /**
     * Despite its name this is not read-only: collectRefs backs up unsynced changes and restores
     * mapped refs to the SVN state before returning the pending refs.
     */
    @SneakyThrows
    public List<PendingRef> listRefs(AuthData authData, MappingStore mappings) {
        RepositoryHandle repository = null;
        try {
            ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
            repository = openRepository(mappings, tunnelProvider);
            configureConnection(repository, authData);

            SubGitContext ctx = repository.getContext();

            return collectRefs(ctx, mappings);
        } catch (Throwable th) {
            throw LicenseException.wrap(th);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Produces a creation request (from the zero id to the current target) for every listed ref
     * that has a note in the layout's translated mapping, so each appears as new.
     */
    @SneakyThrows
    public List<RefUpdateRequest> listUnsyncedRefs() {
        RepositoryHandle repo = null;
        try {
            repo = openRepository(MappingStore.DEFAULT, null);
            SubGitContext ctx = repo.getContext();

            RefLayout layout = getSvnConfig().getLayout();
            return listRefChanges(ctx, layout.getTranslatedMapping());
        } catch (Throwable th) {
            throw LicenseException.wrap(th);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Runs one fetch up to fetchedTo. The one-element arrays let ConflictCallback set flags during
     * the run. The window cache is configured before the fetch and reset in finally even on
     * failure. The fetched flag triggers notifyFetched only after the handle is closed, so the
     * repository is touched once its state is final.
     */
    @SneakyThrows
    private void syncRevisionTo(long fetchedTo, AuthData authData, MappingStore mappings, CancelPolicy cancelPolicy, SyncHandle handle) {
        boolean fetched[] = new boolean[1];
        fetched[0] = false;
        boolean failSafeWarning[] = new boolean[1];
        failSafeWarning[0] = false;
        RepositoryHandle repository = null;

        try {
            ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
            repository = openRepository(mappings, tunnelProvider);
            configureWindowCache();
            configureConnection(repository, authData);

            try {
                runSync(repository, fetchedTo, cancelPolicy, handle, fetched, failSafeWarning);
            } catch (Throwable e) {
                EventLog.getInstance().error(e);
                throw LicenseException.wrap(e);
            }
        } catch (Throwable e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
            resetWindowCache();
        }

        if (fetched[0]) {
            notifyFetched();
        }
    }

    /**
     * Fetches and then collects refs on a fresh handle, since syncRevisionTo closes its own. If
     * the fetch fails, collectRefs still runs on a fresh handle so refs fetched before the failure
     * are restored and backed up, and the fetch exception is rethrown afterwards.
     */
    public List<PendingRef> syncAndListRefs(long fetchedTo, AuthData authData, MappingStore mappings, CancelPolicy cancelPolicy, SyncHandle handle) {
        try {
            syncRevisionTo(fetchedTo, authData, mappings, cancelPolicy, handle);
        } catch (Throwable th) {
            RepositoryHandle repo = null;
            try {
                ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
                repo = openRepository(mappings, tunnelProvider);
                collectRefs(repo.getContext(), mappings);
            } finally {
                if (repo != null) {
                    repo.close();
                }
            }
            throw th;
        }

        RepositoryHandle repo = null;
        try {
            ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
            repo = openRepository(mappings, tunnelProvider);
            return collectRefs(repo.getContext(), mappings);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Fetches while skipping SVN revisions that this side created by pushing, since re-fetching
     * them would bring the same changes back. Pushed revisions come from the remote config's
     * auto-update refs. Fetches only the gaps between them plus foreign changes found in them, and
     * marks the pushed revisions as fetched by recording their known commits. Falls back to a
     * plain fetch when there is nothing to skip, and returns an empty list when no SVN remote
     * exists.
     */
    @SneakyThrows
    public List<PendingRef> syncWithFetchBack(long fetchedTo, AuthData authData, MappingStore mappings, CancelPolicy cancelPolicy, SyncHandle handle) {
        RepositoryHandle repository = null;
        EventLog.getInstance().debug("Starting fetch-back preventing procedure.");
        try {
            ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
            repository = openRepository(mappings, tunnelProvider);
            configureConnection(repository, authData);

            SubGitContext ctx = repository.getContext();
            RemoteConfig config = RemoteConfigReader.read(repository.getContext());
            List<RevisionMapping> autoUpdate = config == RemoteConfig.NONE ? Collections.<RevisionMapping>emptyList() : sortByName(((RemoteConfigReader) config).getAutoUpdateRefs());
            RemoteRepo repoInfo = ctx.getRemotes().find(RemoteName.SVN);
            if (repoInfo == null) {
                return Collections.emptyList();
            }

            SvnRemote remote = ctx.getRemote(repoInfo);
            long localFetchedTo = remote.getFetchedRevision();
            // A negative fetched revision means nothing has been fetched; it is treated as 0 for
            // range arithmetic.
            if (localFetchedTo < 0) {
                localFetchedTo = 0;
            }

            // Already at the target revision: a plain fetch with ref collection is enough.
            if (fetchedTo == localFetchedTo) {
                return syncAndListRefs(fetchedTo, authData, mappings, cancelPolicy, handle);
            }

            EventLog.getInstance().debug("Checking for fetch-back phase prevention feasibility.");
            RevisionRanges translatedRevisions = collectTranslatedRevisions(autoUpdate);
            if (translatedRevisions.getRanges().size() == 0) {
                return syncAndListRefs(fetchedTo, authData, mappings, cancelPolicy, handle);
            }

            // A negative target means "latest", taken from the remote.
            if (fetchedTo < 0) {
                fetchedTo = remote.getLatestRevision();
            }

            // Lower bound for gap search; when nothing is fetched yet it becomes one below the
            // revision findFirstRevision reports, if that revision is above 1.
            long minimumRevision = localFetchedTo;
            if (minimumRevision <= 0) {
                long lastTrunkRevision = RevisionLookup.findFirstRevision(ctx, remote);
                if (lastTrunkRevision > 1) {
                    minimumRevision = lastTrunkRevision - 1;
                }
            }

            RevisionRanges gaps = translatedRevisions.getGaps(minimumRevision + 1, fetchedTo);
            EventLog.getInstance().info("Gaps in translated revisions: %s.", gaps);

            RevisionRanges orderedRevisions;
            // Long.MAX_VALUE disables the early stop, so every pushed revision that also carries
            // foreign changes is collected.
            SortedSet<Long> missingRevisions = findMissingRevisions(remote, Long.MAX_VALUE, authData, translatedRevisions, autoUpdate, cancelPolicy);
            if (missingRevisions.size() == 0) {
                orderedRevisions = gaps;
            } else {
                orderedRevisions = new RevisionRanges();
                SortedSet<Long> orderedMissings = new TreeSet<Long>();
                orderedMissings.addAll(missingRevisions);
                for (RevisionRange gap : gaps.getRanges()) {
                    // Every gap is expanded into single revisions and merged with the missing ones
                    // in a TreeSet, which sorts and deduplicates. Example: missing {110} and gap
                    // 103–104 give {103, 104, 110}, which are then added back into ranges.
                    for (long rev = gap.getStart(); rev <= gap.getEnd(); rev++) {
                        orderedMissings.add(rev);
                    }
                }

                for (Long revision : orderedMissings) {
                    orderedRevisions.add(revision.longValue());
                }
            }

            try {
                // For each range, revisions before it are marked as fetched from pushed mappings
                // and then the range itself is fetched for real. Example: local fetched 100, one
                // range 103–104, target 106: 101–102 are marked, 103–104 fetched, and the tail
                // step marks 105–106.
                for (RevisionRange gap : orderedRevisions.getRanges()) {
                    long fetchBackRevision = gap.getStart() - 1;
                    if (localFetchedTo < fetchBackRevision) {
                        markFetchedUpTo(ctx, remote,
                                filterRevisions(autoUpdate, localFetchedTo + 1, fetchBackRevision),
                                fetchBackRevision);
                    }
                    syncRevisionTo(gap.getEnd(), authData, mappings, cancelPolicy, handle);
                    localFetchedTo = gap.getEnd();
                }

                if (localFetchedTo < fetchedTo) {
                    markFetchedUpTo(ctx, remote,
                            filterRevisions(autoUpdate, localFetchedTo + 1, fetchedTo),
                            fetchedTo);
                }
            } catch (Throwable th) {
                collectRefs(ctx, mappings);
                throw th;
            }

            return collectRefs(ctx, mappings);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Keeps mappings whose revision lies in the inclusive range start..end, preserving their
     * order.
     */
    private static List<RevisionMapping> filterRevisions(List<RevisionMapping> callbacks, long start, long end) {
        List<RevisionMapping> result = new ArrayList<RevisionMapping>();
        for (RevisionMapping callback : callbacks) {
            if (callback.getRevision() < start) {
                continue;
            }
            if (callback.getRevision() > end) {
                continue;
            }

            result.add(callback);
        }
        return result;
    }

    /**
     * Rewinds the SVN remote to a revision. With resetReferences, each SVN ref whose branch
     * existed at that revision is moved, with its mapped Git ref, to its commit at that revision;
     * the others are deleted; and layout refs not re-pointed are removed. With resetMetadata, a
     * MetadataStore rebuilds its mappings and rolls back to the revision.
     */
    @SneakyThrows
    public void resetTo(long revision, AuthData authData, boolean resetMetadata, boolean resetReferences) {
        RepositoryHandle repository = null;

        try {
            ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
            repository = openRepository(MappingStore.DEFAULT, tunnelProvider);
            configureConnection(repository, authData);

            SubGitContext ctx = repository.getContext();
            RemoteRepo repoConfig = ctx.getRemotes().get(RemoteName.SVN);
            SvnRemote remote = ctx.getRemote(repoConfig);

            // The set of branch specs valid at the target revision is read before the remote is
            // rewound.
            Set<RevisionNote> validNotes = RevisionLookup.getBranchSpecs(remote, revision, remote.getConfig().getMapping());

            remote.resetTo(revision);

            if (resetReferences) {
                BranchMapping metadata = repoConfig.getMapping();
                Set<RefName> mappedTrunks = new HashSet<RefName>();

                for (RefName trunk : ctx.getSvnRefs()) {
                    RevisionNote note = metadata.getNote(trunk);
                    if (note == null) {
                        continue;
                    }

                    boolean validTrunk = validNotes.contains(note);
                    if (validTrunk) {
                        TreeId tree = remote.getHistory(trunk).getCommitAt(revision);
                        // Only checked when assertions are enabled; otherwise a null commit goes
                        // on to MappingRefUpdater.
                        assert tree != null;
                        MappingRefUpdater.update(ctx, trunk, tree, true);
                        RefName branch = svnConfig.getLayout().getMappedRef(trunk);
                        if (branch != null) {
                            MappingRefUpdater.update(ctx, branch, tree, true);
                            mappedTrunks.add(branch);
                        }
                    } else {
                        MappingRefUpdater.delete(ctx, trunk);
                        RefName branch = svnConfig.getLayout().getMappedRef(trunk);
                        if (branch != null) {
                            MappingRefUpdater.delete(ctx, branch);
                        }
                    }
                }

                // Second pass: SVN-layout refs that were not re-pointed in the first pass are
                // deleted, so no ref survives that points past the reset revision.
                for (RefName mapped : RevisionLookup.listRefs(ctx)) {
                    if (!svnConfig.getLayout().isSvnRef(mapped)) {
                        continue;
                    }
                    if (mappedTrunks.contains(mapped)) {
                        continue;
                    }

                    MappingRefUpdater.delete(ctx, mapped);
                }
            }

            if (resetMetadata) {
                RefStore refs = ctx.getRefStore();
                if (refs instanceof MetadataStore) {
                    ((MetadataStore) refs).rebuildMappings();
                    ((MetadataStore) refs).rollbackToRevision(revision);
                }
            }

            EventLog.getInstance().info("Reset to revision %s, resetMetadata=%s resetReferences=%s.", revision, resetMetadata, resetReferences);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Returns the latest SVN revision. Without duplicate sub-paths it returns the HEAD revision of
     * the session root, or 0 when info finds nothing. With them, it returns the latest translated
     * revision when it equals the fetched one, HEAD when fetching has not passed the first
     * translated revision, and otherwise LogTranslator's result, which also fills infos. The
     * session is closed in finally.
     */
    @SneakyThrows
    private long findLatestRevision(SubGitContext ctx, SvnRemote remote, long fetchedTo, List infos) {
        SVNRepository svnRepository = null;
        try {
            if (hasSvnRemote()) {
                // Nothing fetched yet counts as revision 0.
                if (fetchedTo <= 0) {
                    fetchedTo = 0;
                }

                long latestTranslated = remote.getLatestRevision();
                if (latestTranslated == fetchedTo) {
                    return latestTranslated;
                }

                long minTranslatedTo = RevisionLookup.findFirstRevision(ctx, remote);
                if (minTranslatedTo <= 0) {
                    minTranslatedTo = 0;
                }

                svnRepository = remote.openSession();
                // Revision -1 asks SVNKit for the entry at HEAD.
                SVNDirEntry entry = svnRepository.info("", -1);
                if (entry == null) {
                    return 0;
                }

                if (fetchedTo <= minTranslatedTo) {
                    return entry.getRevision();
                }

                return LogTranslator.translate(ctx.getSvnContext(), remote.getUrl(),
                        fetchedTo, fetchedTo + 1,
                        latestTranslated, remote.getRepositoryRoot(true, true), minTranslatedTo, latestTranslated,
                        remote.getConfig().getMapping(),
                        new RevisionInfoCollector(this, infos));
            }

            svnRepository = remote.openSession();

            SVNDirEntry entry = svnRepository.info("", -1);
            if (entry == null) {
                return 0;
            }
            return entry.getRevision();
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } catch (SVNException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (svnRepository != null) {
                svnRepository.closeSession();
            }
        }
    }

    /**
     * Normalizes each location's SVN sub-path (null becomes empty, one leading and one trailing
     * slash are removed, "." becomes empty) and reports the first repeat. Example: "/trunk/" and
     * "trunk" both become "trunk", so the result is true. Zero or one location always yields
     * false.
     */
    private static boolean detectDuplicateSvnPaths(ProjectSettings config) {
        Set<GitLocationConfig> origins = config.getLocations();
        if (origins.size() <= 1) {
            return false;
        }

        Set<String> trimmedPaths = new HashSet<String>();
        for (GitLocationConfig origin : origins) {
            String path = origin.getSvnSubPath();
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

            if (trimmedPaths.contains(path)) {
                return true;
            } else {
                trimmedPaths.add(path);
            }
        }

        return false;
    }

    /**
     * Walks from path toward the root, at most depth + 1 times, returning the first entry that
     * exists; reaching the empty root path returns the root's info directly. Example: missing
     * "a/b/c" with existing "a/b" yields the entry of "a/b".
     */
    private SVNDirEntry findExistingEntry(SVNRepository repository, String path) throws SVNException {
        int depth = SvnPaths.getDepth(path);
        for (int i = 0; i <= depth; i++) {
            SVNDirEntry entry = repository.info(path, -1);
            if (entry != null) {
                return entry;
            } else {
                path = SvnPaths.getParent(path);
                if ("".equals(path)) {
                    return repository.info("", -1);
                }
            }
        }
        return null;
    }

    /**
     * The syncState override wins over the configured authenticator; when a root is configured the
     * credentials are wrapped in SubdirAuth. May return null when neither source provides
     * credentials.
     */
    private SvnCredentials createSyncStrategy() {
        String root = svnConfig.getRoot();
        SvnCredentials strategy = getSyncState() == null ? svnConfig.getAuthenticator() : getSyncState();
        if (strategy != null && root != null) {
            return new SubdirAuth(strategy, root);
        }

        return strategy;
    }

    /**
     * Configures and runs one SVN fetch: refs are updated but missing ones are not created,
     * metadata is stored, and thread count, dry-run flag and filters come from the handle (one
     * thread and no dry run when it is null). Cancellation propagates unchanged so callers can
     * recognize it; any other SyncException is wrapped with advice to verify the repository.
     */
    @SneakyThrows
    private void runSync(RepositoryHandle repository, long fetchedTo, CancelPolicy cancelPolicy, SyncHandle handle, boolean[] fetched, boolean[] failSafeWarning) {
        FetchCommand sync = repository.createFetch(RemoteName.SVN);

        if (handle != null && handle.getFetchFilter() != null) {
            sync.setFetchFilter(handle.getFetchFilter());
        }

        sync.setCreateMissingRefs(false);
        sync.setDryRun(handle != null ? handle.isDryRun() : false);
        sync.setSingleRef(null);
        sync.setSingleBranch(null);
        sync.setTargetRevision(fetchedTo);

        sync.setCredentials(createSyncStrategy());
        sync.setLayoutMapper(new LayoutMapper(svnConfig.getLayout()));
        sync.setFileModePolicy(svnConfig.isIgnoreFileModes() ? FileModePolicy.ALTERNATIVE : DEFAULT_FILE_MODE);
        sync.setThreads(FetchThreads.of(handle == null ? 1 : handle.getParallelism()));

        sync.setUpdateRefs(true);
        sync.setConflictCallback(new ConflictCallback(this, fetched, failSafeWarning));
        sync.setVerbose(false);
        // The minimal revision is read from the Git repository's stored config, which
        // initializeRepository writes from svnConfig.
        sync.setMinimalRevision(repository.getContext().getConfig().getMinimalRevision(RemoteName.SVN));
        sync.setStoreMetadata(true);

        sync.setSvnFilter(new SvnRefFilter(TreeFilterFactory.DEFAULT, new ExcludedPathsFilter(svnConfig.getExcludedPaths())));
        if (handle != null) {
            sync.setRefFilter(handle.getRefFilter());
        }

        // An exception callback is installed only when a fetch exception policy is configured.
        ExceptionPolicy policy = svnConfig.getFetchExceptionPolicy();
        if (policy != null) {
            ExceptionCallback handler = new ExceptionCallback(this, policy);
            sync.setExceptionCallback(handler);
        }

        try {
            sync.run(createCanceller(cancelPolicy));
        } catch (SyncException e) {
            if (e.getKind() == SyncErrorKind.CANCELLED) {
                throw e;
            } else {
                throw LicenseException.wrap(e, "Possible repository consistency problem: %s\nRun\n  %s verify %s\nto check it for consistency.", e.getMessage(), ProductInfo.getInstance().getCommandName(), ProcessUtil.quote(getTranslation().getSvnRepositoryDir().getAbsolutePath()));
            }
        }
    }

    /**
     * ProgressCallback adapts the cancel policy to the translation layer's cancel checks.
     */
    private CancelChecker createCanceller(CancelPolicy cancelPolicy) {
        return new ProgressCallback(this, cancelPolicy);
    }

    /**
     * Runs after a fetch. Builds the Git ref tree, analyzes it against the SVN tree, backs up
     * Git-side changes that are not in SVN, and restores mapped refs to the SVN state. Pending
     * refs that were neither non-fast-forward nor replaced are left untouched for the next push.
     * Lock failures trigger a re-read and retry. Returns the pending refs once each, in first-seen
     * order.
     */
    @SneakyThrows
    private List<PendingRef> collectRefs(SubGitContext ctx, MappingStore mappings) {
        Set<PendingRef> refDeltas = new LinkedHashSet<PendingRef>();

        RefTreeReader refsReader = new RefTreeReader(getSvnConfig().getLayout());
        RefCommitMapper refMapper = new RefCommitMapper(ctx, getSvnConfig().getLayout());

        // An empty update list resolves the refs as they currently are, with nothing overlaid.
        RefTargets backupTargets = readRefTargets(ctx, Collections.<RefUpdateRequest>emptyList());
        List<UnsyncedBackup> backupRefs = groupUnsynced(backupTargets);
        // Mapping stores that implement ListAware receive the backup groups as they were before
        // this call.
        if (mappings instanceof ListAware) {
            ((ListAware) mappings).setUnsyncedBackups(backupRefs);
        }

        RefTargets targets = backupTargets;
        List<UnsyncedBackup> unsyncedRefs = backupRefs;

        Map<RefName, RefUpdateResult> failedUpdates = Collections.emptyMap();

        for (int i = 0; i < RETRY_COUNT; i++) {
            RefTree newTree = buildRefTree(ctx, targets);
            RefTreeAnalysis directResult = new RefTreeAnalyzer(ctx, refMapper, Collections.<RefKey>emptyList(), newTree, refsReader.read(ctx)).analyze(CancelChecker.NEVER, NonFastForwardHandling.DETECT_NON_FAST_FORWARD_UPDATES);
            RefUpdateSummary rebasedResult = directResult.getSummary();
            Set<RefName> nonFastForwardRefs = collectNonFastForwardRefs(directResult.getNonFastForwardRefs());

            Set<RefName> rebasedRefs = toRefSet(rebasedResult);
            UnsyncedBackup backup;
            if (rebasedResult.hasUnsyncedChanges()) {
                backup = UnsyncedBackup.fromSummary(rebasedResult, unsyncedRefs);
            } else {
                backup = null;
            }

            if (backup != null) {
                createBackup(backup);
                refDeltas.addAll(backup.getRefs());
            }

            // excludeRefs returns the pending refs to keep as they are; non-fast-forward and
            // replaced refs are reset to SVN, their Git state being preserved in the backup
            // created above.
            failedUpdates = restoreRefs(ctx, targets,
                    excludeRefs(refDeltas, nonFastForwardRefs, rebasedRefs), mappings);
            if (failedUpdates.isEmpty()) {
                break;
            }

            // Example with RETRY_COUNT 4: passes 0 and 1 just retry; from pass 2 stale locks may
            // be cleared (when configured), and any failure still left throws immediately.
            if (2 * i >= RETRY_COUNT) {
                if (getSvnConfig().isUnlockStaleRefs()) {
                    failedUpdates = filterStaleLocks(ctx, failedUpdates);
                }

                if (!failedUpdates.isEmpty()) {
                    throw createLockFailureException(failedUpdates);
                }
            }

            // Targets are re-read because the restoration just performed, or another process, may
            // have moved refs since the last read.
            targets = readRefTargets(ctx, Collections.<RefUpdateRequest>emptyList());
            unsyncedRefs = groupUnsynced(targets);
        }

        if (!failedUpdates.isEmpty()) {
            throw createLockFailureException(failedUpdates);
        }

        return new ArrayList<PendingRef>(refDeltas);
    }

    /**
     * The handle is opened with the default mapping store while the given mappings go to
     * resetRefs, where restored refs are reported to it when it is a RefSink.
     */
    @SneakyThrows
    private void syncBranchesAndTags(AuthData authData, MappingStore mappings, CancelPolicy cancelPolicy) {
        RepositoryHandle repository = null;
        try {
            repository = openRepository(MappingStore.DEFAULT, authData != null ? authData.getTunnelProvider() : null);
            configureConnection(repository, authData);
            resetRefs(repository.getContext(), mappings, cancelPolicy);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Resets mapped refs to the SVN state without creating backups. Refs deleted on the Git side,
     * and refs modified to a commit that has no SVN mapping, are kept as they are; all other
     * mapped refs are restored. Lock failures are retried and escalated the same way as in
     * collectRefs.
     */
    private void resetRefs(SubGitContext ctx, MappingStore mappings, CancelPolicy cancelPolicy) throws LicenseException {
        RefTreeReader refsReader = new RefTreeReader(getSvnConfig().getLayout());
        RefCommitMapper refMapper = new RefCommitMapper(ctx, getSvnConfig().getLayout());
        RefTargets targets = readRefTargets(ctx, Collections.<RefUpdateRequest>emptyList());
        Map<RefName, RefUpdateResult> failedUpdates = Collections.emptyMap();
        for (int i = 0; i < RETRY_COUNT; i++) {
            RefTree newTree = buildRefTree(ctx, targets);

            RefTreeDiff mergeState = RefTreeDiff.compute(refsReader.read(ctx), newTree);

            Set<RefName> ownedRefs = new LinkedHashSet<RefName>();
            for (Map.Entry<RefKey, RefChange> entry : mergeState.getChanges().entrySet()) {
                RefKey refDelta = entry.getKey();
                RefChange delta = entry.getValue();
                if (delta.isDeleted()) {
                    ownedRefs.add(refDelta.getRef());
                    continue;
                }
                // Added or unmodified refs, or modifications whose new commit already maps to SVN,
                // are not kept; a modification to an unmapped commit is kept because it has not
                // been pushed yet.
                if (delta.isAdded() || !delta.isModified() || refMapper.map(delta.getNew()) != null) {
                    continue;
                }
                ownedRefs.add(refDelta.getRef());
            }

            failedUpdates = restoreRefs(ctx, targets, ownedRefs, mappings);
            if (failedUpdates.isEmpty()) {
                break;
            }

            if (2 * i >= RETRY_COUNT) {
                if (getSvnConfig().isUnlockStaleRefs()) {
                    failedUpdates = filterStaleLocks(ctx, failedUpdates);
                }

                if (!failedUpdates.isEmpty()) {
                    throw createLockFailureException(failedUpdates);
                }
            }

            targets = readRefTargets(ctx, Collections.<RefUpdateRequest>emptyList());
        }

        if (!failedUpdates.isEmpty()) {
            throw createLockFailureException(failedUpdates);
        }
    }

    /**
     * Projects ref keys to their names, keeping iteration order.
     */
    private static Set<RefName> toRefNames(Set<RefKey> refDeltas) {
        Set<RefName> refNames = new LinkedHashSet<RefName>(refDeltas.size());
        for (RefKey refDelta : refDeltas) {
            refNames.add(refDelta.getRef());
        }
        return refNames;
    }

    /**
     * For each lock failure, tries to remove a stale lock; only failures whose lock could not be
     * removed are returned. Entries that are not lock failures are dropped from the result.
     */
    private Map<RefName, RefUpdateResult> filterStaleLocks(SubGitContext ctx, Map<RefName, RefUpdateResult> failedUpdates) {
        Map<RefName, RefUpdateResult> result = new LinkedHashMap<RefName, RefUpdateResult>();
        for (Map.Entry<RefName, RefUpdateResult> entry : failedUpdates.entrySet()) {
            RefName refName = entry.getKey();
            RefUpdateResult updateResult = entry.getValue();
            if (updateResult.isLockFailure()) {
                if (!unlockIfStale(ctx, refName)) {
                    result.put(refName, updateResult);
                }
            }
        }
        return result;
    }

    /**
     * The lock file sits beside the ref file with a ".lock" suffix, as Git lays it out. The lock
     * is removed through JGit's LockFile only when it is stale, and the return value tells whether
     * removal succeeded.
     */
    private boolean unlockIfStale(SubGitContext ctx, RefName refName) {
        File refFile = new File(ctx.getRepository().getGitDir(), refName.getQualifiedName().getValue());
        File lockFile = new File(refFile.getParentFile(), refFile.getName() + ".lock");
        if (isLockStale(lockFile)) {
            boolean free = LockFile.unlock(refFile);
            EventLog.getInstance().info("Stale ref lock file detected for ref %s; unlocked: %s", refName, free);
            return free;
        }
        return false;
    }

    /**
     * A missing file has lastModified 0 and is never stale. Math.abs also treats timestamps far in
     * the future as stale. Example: a 90-second-old lock is stale; a 30-second-old one is not.
     */
    private boolean isLockStale(File lockFile) {
        long creationTime = lockFile.lastModified();
        if (creationTime <= 0) {
            return false;
        }

        long now = System.currentTimeMillis();
        long delta = Math.abs(now - creationTime);

        if (delta < STALE_LOCK_MILLIS) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Emits a creation request for each listed ref that has a note in the given mapping.
     */
    private List<RefUpdateRequest> listRefChanges(SubGitContext ctx, BranchMapping metadata) {
        List<RefUpdateRequest> changes = new ArrayList<RefUpdateRequest>();

        for (RefName ref : RevisionLookup.listRefs(ctx)) {
            RevisionNote note = metadata.getNote(ref);
            if (note != null) {
                RefUpdateRequest delta = new RefUpdateRequest(ref, TreeId.zeroId(), ctx.resolveRef(ref));
                changes.add(delta);
            }
        }

        return changes;
    }

    /**
     * Lists each failed update with its old and new ids shortened to five hex characters and the
     * lock file path to remove, built from the Git directory and the ref name.
     */
    private LicenseException createLockFailureException(Map<RefName, RefUpdateResult> errors) {
        StringBuilder builder = new StringBuilder();
        builder.append("Failed to update the following refs after 4 attempts:");
        for (RefUpdateResult updateResult : errors.values()) {
            RefUpdateRequest refUpdate = updateResult.getUpdate();
            builder.append("\n");
            builder.append(refUpdate.getRef());
            builder.append(" from ");
            builder.append(refUpdate.getOldId().toObjectId().abbreviate(5).name());
            builder.append(" to ");
            builder.append(refUpdate.getNewId().toObjectId().abbreviate(5).name());
            builder.append(":\n" + "  please delete the lock file if no other processes access Git repository:\n  ");
            builder.append(new File(getGitDir(), refUpdate.getRef() + ".lock"));
        }
        return LicenseException.create(builder.toString());
    }

    /**
     * Splits pending refs three ways: non-fast-forward, replaced, and the rest. Only the rest is
     * returned, as the refs restoreRefs must leave alone; the first two groups are just logged as
     * reset. A null input yields an empty set.
     */
    private Set<RefName> excludeRefs(Set<PendingRef> refDeltas, Set<RefName> nonFastForwardNames, Set<RefName> replacedNames) {
        if (refDeltas == null) {
            return Collections.emptySet();
        }

        Set<RefName> excluded = new LinkedHashSet<RefName>();
        Set<RefName> resetNonFastForwards = new LinkedHashSet<RefName>();
        Set<RefName> resetReplaced = new LinkedHashSet<RefName>();

        for (PendingRef refDelta : refDeltas) {
            if (nonFastForwardNames.contains(refDelta.getRef())) {
                resetNonFastForwards.add(refDelta.getRef());
            } else if (replacedNames.contains(refDelta.getRef())) {
                resetReplaced.add(refDelta.getRef());
            } else {
                excluded.add(refDelta.getRef());
            }
        }

        if (!resetNonFastForwards.isEmpty()) {
            EventLog.getInstance().info("Reset the following refs because they " + "were non-fast-forward updated: %s", resetNonFastForwards);
        }
        if (!resetReplaced.isEmpty()) {
            EventLog.getInstance().info("Reset the following refs because they " + "lead to branch replacements in SVN repository: %s", resetReplaced);
        }

        return excluded;
    }

    /**
     * A null set means the analysis did not perform detection, which is reported as an internal
     * error instead of being read as "none found".
     */
    private Set<RefName> collectNonFastForwardRefs(Set<RefKey> nonFastForwards) throws LicenseException {
        if (nonFastForwards == null) {
            throw LicenseException.create("Internal error: failed to detect non-fast-forward updates");
        }

        Set<RefName> result = new LinkedHashSet<RefName>();
        for (RefKey ref : nonFastForwards) {
            result.add(ref.getRef());
        }
        return result;
    }

    /**
     * Collects the names of refs the analysis reports as replaced.
     */
    private Set<RefName> toRefSet(RefUpdateSummary layoutResult) {
        Set<RefName> refs = new LinkedHashSet<RefName>();
        for (RefKey ref : layoutResult.getReplacedRefs()) {
            refs.add(ref.getRef());
        }
        return refs;
    }

    /**
     * For every ref listed by RevisionLookup.listRefs: when the layout maps it to a Git ref that
     * is not ignored, the Git ref is set to the same target. When the listed ref is an SVN-layout
     * ref whose source ref is missing from Git, HEAD links are adjusted and the listed ref is
     * deleted. Each write expects the previously read target. Lock failures are returned for
     * retry; other errors are gathered and thrown together after the loop.
     */
    @SneakyThrows
    private Map<RefName, RefUpdateResult> restoreRefs(SubGitContext ctx, RefTargets targets, Set<RefName> refsToIgnore, MappingStore mappings) {
        if (refsToIgnore == null) {
            refsToIgnore = Collections.emptySet();
        }
        if (refsToIgnore.isEmpty()) {
            EventLog.getInstance().debug("Restoring refs to reflect SVN state.");
        } else {
            EventLog.getInstance().info("Restoring refs to reflect SVN state; " + "keeping following refs untouched for further sync: %s", refsToIgnore);
        }

        Map<RefName, Throwable> generalErrors = new LinkedHashMap<RefName, Throwable>();
        Map<RefName, RefUpdateResult> lockErrors = new LinkedHashMap<RefName, RefUpdateResult>();

        RefLayout layout = svnConfig.getLayout();
        // HEAD is read once before the loop, so every deletion in this pass checks against the
        // same HEAD state.
        Ref ourHead = readHead(ctx.getRepository());
        RefSink refSink;
        // Mapping stores that implement RefSink receive every non-trivial update; the others get
        // the no-op sink.
        if (mappings instanceof RefSink) {
            refSink = (RefSink) mappings;
        } else {
            refSink = RefSink.NONE;
        }

        for (RefName newRef : RevisionLookup.listRefs(ctx)) {
            RefName existingRef = layout.getMappedRef(newRef);
            if (existingRef != null && !refsToIgnore.contains(existingRef)) {
                try {
                    RefUpdateResult updateResult = syncRef(ctx, existingRef, newRef, targetOf(targets, existingRef));
                    if (updateResult.isLockFailure()) {
                        lockErrors.put(updateResult.getUpdate().getRef(), updateResult);
                    } else if (!updateResult.getUpdate().isUnchanged()) {
                        refSink.accept(updateResult.getUpdate());
                    }
                } catch (LicenseException e) {
                    EventLog.getInstance().error(e);
                    generalErrors.put(existingRef, e);
                }
            }

            if (!layout.isSvnRef(newRef) || refsToIgnore.contains(newRef)) {
                continue;
            }

            RefName alternateRef = layout.getSourceRef(newRef);
            if (alternateRef != null && !hasRef(ctx, alternateRef)) {
                try {
                    updateSymbolicRefs(ctx, newRef, ourHead);
                    RefUpdateResult updateResult = forceRefUpdate(ctx, newRef, null, targetOf(targets, newRef));
                    if (updateResult.isLockFailure()) {
                        lockErrors.put(updateResult.getUpdate().getRef(), updateResult);
                    } else if (!updateResult.getUpdate().isUnchanged()) {
                        refSink.accept(updateResult.getUpdate());
                    }
                } catch (TranslationException e) {
                    EventLog.getInstance().error(e);
                    generalErrors.put(newRef, e);
                }
            }
        }

        if (!generalErrors.isEmpty()) {
            throw createRefUpdateException(generalErrors);
        }

        if (lockErrors.isEmpty()) {
            EventLog.getInstance().debug("Refs were successfully updated");
        } else {
            EventLog.getInstance().info("Failed to update some refs due to lock failure: %s", lockErrors.values());
        }

        return lockErrors;
    }

    /**
     * A ref absent from targets yields the zero id, which JGit's expected-old-id check treats as
     * "the ref must not exist".
     */
    private static TreeId targetOf(RefTargets targets, RefName ref) {
        TreeId newId = targets.getExpectedTarget(ref);
        if (newId == null) {
            return TreeId.zeroId();
        } else {
            return newId;
        }
    }

    /**
     * Scans backup groups for the given id. When the second argument is true, the group is
     * repaired while UNSYNCED_REF is locked; the lock is released even on failure. Returns null
     * when no group has that id.
     */
    public UnsyncedBackup findUnsynced(String id, boolean fix) {
        RepositoryHandle repository = openRepository(MappingStore.DEFAULT, null);
        try {
            SubGitContext ctx = repository.getContext();
            RefTargets refs = RefTargets.resolve(ctx, null);
            List<UnsyncedBackup> backups = groupUnsynced(refs);
            for (UnsyncedBackup backup : backups) {
                if (id.equals(backup.getId())) {
                    if (fix) {
                        RefLockHandle lock = RefLockHandle.acquire(repository, UNSYNCED_REF);
                        try {
                            backup.fix(lock);
                        } finally {
                            lock.release();
                        }
                    }
                    return backup;
                }
            }
        } finally {
            repository.close();
        }

        return null;
    }

    /**
     * Resolves only refs under the unsynced backup prefix and groups them.
     */
    public List<UnsyncedBackup> listBackupRefs() {
        RepositoryHandle repository = openRepository(MappingStore.DEFAULT, null);
        try {
            RefTargets refs = RefTargets.resolveFrom(repository.getContext(), "refs/subgit/unsynced/", null);
            return groupUnsynced(refs);
        } finally {
            repository.close();
        }
    }

    /**
     * Groups ref names by PendingRef.groupKey, skipping names without a key. A ref without a
     * target is logged and skipped, but its group is still created, so a group may be empty. The
     * result is sorted with BY_NAME and unmodifiable.
     */
    private List<UnsyncedBackup> groupUnsynced(RefTargets backupTargets) {
        Map<String, List<PendingRef>> groups = new LinkedHashMap<String, List<PendingRef>>();
        for (RefName refName : backupTargets.getNames()) {
            String id = PendingRef.groupKey(refName);
            if (id == null) {
                continue;
            }

            List<PendingRef> group = groups.get(id);
            if (group == null) {
                group = new ArrayList<PendingRef>();
                groups.put(id, group);
            }

            TreeId tree = backupTargets.getTarget(refName);
            if (tree == null) {
                EventLog.getInstance().info("Skipping unsynced commit: %s", refName);
            } else {
                PendingRef ref = PendingRef.create(refName, tree);
                if (ref != null) {
                    group.add(ref);
                }
            }
        }

        List<UnsyncedBackup> backups = new ArrayList<UnsyncedBackup>(groups.size());
        for (Map.Entry<String, List<PendingRef>> entry : groups.entrySet()) {
            backups.add(new UnsyncedBackup(entry.getKey(), entry.getValue()));
        }
        Collections.sort(backups, UnsyncedBackup.BY_NAME);
        return Collections.unmodifiableList(backups);
    }

    /**
     * Writes the backup record under the backup lock first, then points a backup ref at each
     * pending ref's target. An existing backup ref with a different target is logged as a possible
     * race, and the update still proceeds.
     */
    @SneakyThrows
    public UnsyncedBackup createBackup(UnsyncedBackup backup) {
        long now = SystemReader.getInstance().getCurrentTime();
        int offset = SystemReader.getInstance().getTimezone(now);
        final PersonIdent author = new PersonIdent(PRODUCT_NAME, SUPPORT_EMAIL, now, offset);

        EventLog.getInstance().info("Creating backup for %s", backup.getDescription());

        writeBackup(backup, author);

        RepositoryHandle repository = openRepository(MappingStore.DEFAULT, null);

        try {
            for (PendingRef pendingRef : backup.getRefs()) {
                TreeId existingTarget = MappingRefUpdater.update(
                        repository.getContext(), pendingRef.getBackupRef(), pendingRef.getTarget(), true,
                        author, "Unsynced changes detected '" + pendingRef.getBackupRef() + "'");

                if (existingTarget != null && !existingTarget.equals(pendingRef.getTarget())) {
                    EventLog.getInstance().info("Possible race condition: ref %s unexpectedly refers to %s", pendingRef.getBackupRef(), existingTarget);
                }
            }
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            repository.close();
        }

        return backup;
    }

    /**
     * Rewrites an existing backup record under the backup lock, for example after autoSyncGitToSvn
     * stored an error message on it.
     */
    public UnsyncedBackup writeBackupRefs(UnsyncedBackup backup) {
        long now = SystemReader.getInstance().getCurrentTime();
        int offset = SystemReader.getInstance().getTimezone(now);
        final PersonIdent author = new PersonIdent(PRODUCT_NAME, SUPPORT_EMAIL, now, offset);

        RepositoryHandle repository = openRepository(MappingStore.DEFAULT, null);
        RefLockHandle lock = null;
        try {
            lock = RefLockHandle.acquire(repository, UNSYNCED_REF);
            backup.update(lock, author);
        } finally {
            if (lock != null) {
                lock.release();
            }
            repository.close();
        }

        return backup;
    }

    /**
     * The lock is released and the handle closed even when writing fails.
     */
    private void writeBackup(UnsyncedBackup backup, final PersonIdent author) {
        RepositoryHandle repository = openRepository(MappingStore.DEFAULT, null);
        RefLockHandle lock = null;
        try {
            lock = RefLockHandle.acquire(repository, UNSYNCED_REF);
            backup.write(lock, author);
        } finally {
            if (lock != null) {
                lock.release();
            }
            repository.close();
        }
    }

    /**
     * For each ref in the backup, builds an update from its current target (zero when absent) to
     * the backed-up target, which is the change a restore would apply.
     */
    @SneakyThrows
    public List<RefUpdateRequest> readBackupTargets(UnsyncedBackup backup) {
        List<RefUpdateRequest> refs = new ArrayList<RefUpdateRequest>();

        RepositoryHandle repository = openRepository(MappingStore.DEFAULT, null);
        try {
            for (PendingRef ref : backup.getRefs()) {
                RefName name = ref.getRef();
                TreeId actualTarget = repository.getContext().findRef(name);
                if (actualTarget == null) {
                    actualTarget = TreeId.zeroId();
                }
                refs.add(new RefUpdateRequest(name, actualTarget, ref.getTarget()));
            }
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            repository.close();
        }

        return Collections.unmodifiableList(refs);
    }

    /**
     * Points the Git ref from at the target of SVN ref to. When both already match, an unchanged
     * result is returned without writing. When to does not resolve, the forced update becomes a
     * deletion. mapped is the expected current value.
     */
    private RefUpdateResult syncRef(SubGitContext ctx, RefName from, RefName to, TreeId mapped) throws LicenseException {
        try {
            TreeId newTree = ctx.resolveRef(to);
            TreeId oldTree = ctx.readRef(from);
            if (oldTree != null && oldTree.equals(newTree)) {
                return new RefUpdateResult(new RefUpdateRequest(from, oldTree, newTree), false);
            }

            return forceRefUpdate(ctx, from, newTree, mapped);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        }
    }

    /**
     * Forces the ref to tree, or deletes it when tree is null. With an expected old id, JGit
     * reports LOCK_FAILURE if the ref moved in the meantime, which callers retry. Fast-forward,
     * forced, new and no-change results succeed; any other result becomes a TranslationException.
     */
    private static RefUpdateResult forceRefUpdate(SubGitContext ctx, RefName ref, TreeId tree, TreeId mapped) {
        try {
            RefUpdate update = ctx.getRepository().updateRef(ref.getQualifiedName().getValue(), true);

            ObjectId newOid = tree != null ? tree.toObjectId() : null;
            ObjectId expectedOid = mapped == null ? null : mapped.toObjectId();

            PersonIdent ident = MetadataStore.createAuthorIdent();

            String message = newOid == null ? REF_DELETED_MESSAGE : REF_UPDATED_MESSAGE;
            update.setRefLogIdent(ident);
            update.setRefLogMessage(message, true);
            if (expectedOid != null) {
                update.setExpectedOldObjectId(expectedOid);
            }

            Result gitResult;
            if (newOid == null) {
                update.setForceUpdate(true);
                gitResult = update.delete();
            } else {
                update.setNewObjectId(newOid);
                gitResult = update.forceUpdate();
            }

            // A ref that did not exist has no old id, so the zero id is recorded instead.
            ObjectId oldOid = update.getOldObjectId();
            if (oldOid == null) {
                oldOid = ObjectId.zeroId();
            }
            RefUpdateRequest refUpdate = new RefUpdateRequest(ref,
                    TreeId.of(oldOid),
                    tree == null ? TreeId.zeroId() : tree);

            if (gitResult == Result.LOCK_FAILURE) {
                return new RefUpdateResult(refUpdate, true);
            } else if (gitResult != Result.FAST_FORWARD && gitResult != Result.FORCED && gitResult != Result.NEW && gitResult != Result.NO_CHANGE) {
                throw new IOException("Could not update '" + ref + "' to " + tree + ", reason: " + gitResult);
            } else {
                return new RefUpdateResult(refUpdate, false);
            }
        } catch (IOException e) {
            throw TranslationException.wrap(e);
        }
    }

    /**
     * A single error is rethrown wrapped as is so its message and type survive; several are merged
     * into one message with "unknown reason" for errors without text.
     */
    private LicenseException createRefUpdateException(Map<RefName, Throwable> errors) {
        if (errors.size() == 1) {
            return LicenseException.wrap(errors.values().iterator().next());
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Failed to update the following refs:");
        for (Map.Entry<RefName, Throwable> entry : errors.entrySet()) {
            builder.append("\n\t");
            builder.append(entry.getKey().toString());
            builder.append(": ");
            Throwable error = entry.getValue();
            if (error != null && error.getMessage() != null) {
                builder.append(error.getMessage());
            } else {
                builder.append("unknown reason");
            }
        }
        return LicenseException.create(builder.toString());
    }

    /**
     * Rejects updates whose stated old id no longer matches the ref. Non-zero requested ids are
     * peeled first, and zero ids on either side are normalized to null before comparing. Every
     * stale ref is listed in one SyncRejectedException.
     */
    @SneakyThrows
    public void checkRefUpdates(List<RefUpdateRequest> updates) {
        List<RefName> invalidRefs = new ArrayList<RefName>();

        RepositoryHandle repository = null;

        try {
            repository = openRepository(MappingStore.DEFAULT, null);
            SubGitContext ctx = repository.getContext();
            for (RefUpdateRequest update : updates) {
                TreeId oldTree = ctx.readRef(update.getRef());
                TreeId requestedTree = update.getOldId();
                if (!TreeId.zeroId().equals(requestedTree)) {
                    requestedTree = RefTargets.peel(ctx, requestedTree);
                }

                if (TreeId.zeroId().equals(oldTree)) {
                    oldTree = null;
                }
                if (TreeId.zeroId().equals(requestedTree)) {
                    requestedTree = null;
                }

                if (!org.eclipse.jgit.util.CompareUtils.areEqual(requestedTree, oldTree)) {
                    invalidRefs.add(update.getRef());
                }
            }
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }

        if (invalidRefs.size() > 0) {
            StringBuilder builder = new StringBuilder("The following references updates will be rejected because they are out of date:").append('\n');
            for (RefName refName : invalidRefs) {
                builder.append(refName.getQualifiedName()).append('\n');
            }

            throw new SyncRejectedException("%s", builder.toString());
        }
    }

    /**
     * Returns HEAD as JGit stores it, possibly symbolic; IO errors become TranslationException.
     */
    private Ref readHead(Repository repo) {
        try {
            return repo.getRefDatabase().getRef("HEAD");
        } catch (IOException e) {
            throw TranslationException.wrap(e);
        }
    }

    /**
     * Looks up trunkRef and stops unless its leaf is a branch under refs/heads/. It then follows
     * the chain of symbolic refs starting at headRef, and when a link points at that branch name,
     * that link is updated to the branch's object id. Nothing is changed when no link matches.
     */
    private void updateSymbolicRefs(SubGitContext ctx, RefName trunkRef, Ref headRef) {
        Ref headTarget;
        try {
            headTarget = ctx.getRepository().getRef(trunkRef.getQualifiedName().getValue());
        } catch (IOException e) {
            throw TranslationException.wrap(e);
        }

        if (headTarget == null) {
            return;
        }

        String headTargetName = headTarget.getLeaf().getName();
        if (!headTargetName.startsWith("refs/heads/")) {
            return;
        }

        while (headRef != null && headRef.isSymbolic()) {
            Ref symbolicTarget = headRef.getTarget();
            if (symbolicTarget == null) {
                return;
            }

            if (headTargetName.equals(symbolicTarget.getName())) {
                MappingRefUpdater.update(ctx, RefName.of(headRef.getName()), TreeId.fromObjectId(headTarget.getObjectId()), true);
                return;
            } else {
                headRef = symbolicTarget;
            }
        }
    }

    private boolean hasRef(SubGitContext ctx, RefName name) {
        return ctx.readRef(name) != null;
    }

    /**
     * Runs the push once; only a rejection whose message matches SVN's "path not present" error
     * triggers a second run with the retry flag set, and any other rejection propagates.
     */
    public void syncWithRetry(AuthData authData, MappingStore mappings, CancelPolicy cancelPolicy, AutoSyncOptions handle) throws SyncRejectedException {
        try {
            doSync(authData, mappings, cancelPolicy, handle, false);
        } catch (SyncRejectedException ex) {
            String message = ex.getMessage();
            if (message != null && message.startsWith("svn: E160016: Path '") && message.endsWith("' not present")) {
                // Retry once with the retry flag set when SVN reports a missing path.
                doSync(authData, mappings, cancelPolicy, handle, true);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Pushes Git changes to SVN. It resolves the Git refs (overlaid with the handle's ref
     * updates), checks path clashes, builds the Git tree and backup groups, and configures
     * GitToSvnTranslator from the location's settings. Then it runs the translator and lets
     * applySync mark pushed revisions as fetched. Library exceptions are mapped to user-facing
     * types, and the window cache is reset in finally.
     */
    @SneakyThrows
    private void doSync(AuthData authData, MappingStore mappings, CancelPolicy cancelPolicy, AutoSyncOptions handle, boolean retry) throws SyncRejectedException {
        RepositoryHandle repository = null;

        try {
            configureWindowCache();

            UnsyncedResolver resolver = UnsyncedResolver.wrap(mappings);

            ISVNTunnelProvider tunnelProvider = authData != null ? authData.getTunnelProvider() : null;
            repository = openRepository(resolver, tunnelProvider);
            SubGitContext ctx = repository.getContext();

            GitToSvnTranslator binding = new GitToSvnTranslator(ctx);

            List<RefUpdateRequest> updaters = handle == null ? null : handle.getRefUpdates();

            // A list for pushed revisions is created only when there is a handle that disallows
            // fetch-back; otherwise it stays null and applySync returns false without work.
            ArrayList<RevisionMapping> circularFetchGroups = handle != null && !handle.isFetchBackAllowed() ? new ArrayList<RevisionMapping>() : null;

            RefLayout refLayout = svnConfig.getLayout();
            RefTreeReader refReader = new RefTreeReader(refLayout);
            BranchResolver refMapper = new BranchResolver(resolver);

            RefTargets targets = readRefTargets(ctx, updaters);

            checkAddedRefClashes(ctx, updaters, targets);

            RefTree newTree = buildRefTree(ctx, targets);
            List<UnsyncedBackup> unsyncedRefs = groupUnsynced(targets);

            SvnCredentials strategy = getSyncState() == null ? svnConfig.getAuthenticator() : getSyncState();

            // Gap filling is enabled when the layout or the handle requests it, and is forced when
            // deletions are rejected.
            boolean fill = handle == null ? refLayout.isFillGaps() : refLayout.isFillGaps() || handle.isFillGaps();
            if (svnConfig.getDeletionPolicy() == RefPolicy.REJECT) {
                fill = true;
            }

            boolean allowMissingBranchSlash = svnConfig.isAllowMissingBranchSlash();
            boolean allowMissingTagSlash = svnConfig.isAllowMissingTagSlash();

            RefPolicy markBranches = svnConfig.getReplacementPolicy();
            RefPolicy markTags = svnConfig.getDeletionPolicy();
            boolean futureBranches = svnConfig.isAutoCreateBranches();
            boolean firstParentForMerges = svnConfig.isFirstParentMerges();

            PropertyMapping mapping = svnConfig.getPropertyMapping();
            ExceptionPolicy exceptionPolicy = svnConfig.getPushExceptionPolicy();

            binding.setCredentials(strategy);
            binding.setSvnTree(refReader);
            binding.setGitTree(newTree);
            binding.setBranchResolver(refMapper);
            binding.setLayoutMapper(new LayoutMapper(refLayout));
            binding.setLayout(refLayout);
            binding.setFillGaps(fill);
            binding.setAllowMissingBranchSlash(allowMissingBranchSlash);
            binding.setAllowMissingTagSlash(allowMissingTagSlash);
            binding.setReplacementPolicy(markBranches);
            binding.setDeletionPolicy(markTags);
            binding.setAutoCreateBranches(futureBranches);
            binding.setRetry(retry);
            binding.setFirstParentMerges(firstParentForMerges);
            binding.setPropertyMapping(mapping);
            binding.setExceptionPolicy(exceptionPolicy);
            binding.setAutoSyncOptions(handle);
            binding.setAuthData(authData);
            binding.setCircularFetchRefs(circularFetchGroups);
            // The resolver must know the repository and the current backup groups before the
            // translator starts.
            resolver.register(repository, unsyncedRefs);
            binding.run(createTransaction(resolver, cancelPolicy));

            // In-sync mode ignores missing revisions, and an expected revision of -1 disables the
            // expectation check, so the fetched mark advances over whatever this push produced.
            applySync(repository.getContext(), circularFetchGroups, true, -1, authData, cancelPolicy);
        } catch (CredentialsException strategyError) {
            EventLog.getInstance().error(strategyError);
            throw new SvnAccessException(strategyError, strategyError.getMessage());
        } catch (SvnCommandException subversionError) {
            EventLog.getInstance().error(subversionError);
            throw new SyncRejectedException(subversionError, subversionError.getMessage());
        } catch (NonFastForwardException nff) {
            EventLog.getInstance().error(nff);
            throw new AbstractTranslator(svnConfig.getLayout(), nff);
        } catch (RefPolicyException conflict) {
            EventLog.getInstance().error(conflict);
            throw ErrorMapper.toException(conflict);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
            resetWindowCache();
        }
    }

    /**
     * Marks revisions produced by pushes as fetched. It computes the pushed ranges, finds the
     * first gap revision that changes the project, and sets fetchTo to the last pushed revision or
     * one below that change. Unless in sync, it caps fetchTo below the first revision with foreign
     * changes. Example: pushed 101 and 104, project change at 102, gives 101; a missing revision
     * 101 then lowers it to 100. Returns false when nothing applies or expectedRevision differs.
     */
    @SneakyThrows
    private boolean applySync(SubGitContext ctx, List<RevisionMapping> circularFetchGroups, boolean insync, long expectedRevision, AuthData authData, CancelPolicy cancelPolicy) {
        if (circularFetchGroups == null) {
            return false;
        }

        try {
            RemoteRepo config = ctx.getRemotes().find(RemoteName.SVN);
            if (config == null) {
                return false;
            }

            SvnRemote remote = ctx.getRemote(config);
            long lastFetched = remote.getFetchedRevision();
            if (lastFetched < 0) {
                lastFetched = 0;
            }

            EventLog.getInstance().debug("Checking for fetch-back phase prevention feasibility.");

            RevisionRanges translatedRevisions = collectTranslatedRevisions(circularFetchGroups);

            EventLog.getInstance().info("Translated revisions: %s.", translatedRevisions);

            if (translatedRevisions.getRanges().size() == 0) {
                return false;
            }

            long minimumRevision = lastFetched;
            if (minimumRevision <= 0) {
                long lastTrunkRevision = RevisionLookup.findFirstRevision(ctx, remote);
                if (lastTrunkRevision > 1) {
                    minimumRevision = lastTrunkRevision - 1;
                }
            }

            // A limit of 1 stops the scan at the first revision found to carry changes that were
            // not pushed.
            SortedSet<Long> missingRevisions = findMissingRevisions(remote, 1, authData, translatedRevisions, circularFetchGroups, cancelPolicy);

            long missingRevision = insync ? -1 : missingRevisions.size() == 0 ? -1 : missingRevisions.first();

            if (missingRevision != -1) {
                EventLog.getInstance().info("Missing change: r%s.", missingRevision);
            }

            RevisionRanges filtered = translatedRevisions.getGapsAfter(minimumRevision);

            EventLog.getInstance().info("Gaps in translated revisions: %s.", filtered);

            long otherChangeRevision;
            if (filtered.isEmpty()) {
                otherChangeRevision = -1;
            } else {
                otherChangeRevision = findOtherChangeRevision(remote, authData, filtered, circularFetchGroups, cancelPolicy);
            }

            EventLog.getInstance().info("Revision of other changes is %s.", otherChangeRevision);

            long fetchTo = otherChangeRevision == -1 ? translatedRevisions.getLast() : otherChangeRevision - 1;
            if (expectedRevision != -1 && expectedRevision != fetchTo) {
                return false;
            }

            if (missingRevision != -1 && fetchTo != -1) {
                fetchTo = Math.min(fetchTo, missingRevision - 1);
            }

            markFetchedUpTo(ctx, remote, circularFetchGroups, fetchTo);

            return true;
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        }
    }

    /**
     * Scans the SVN log of each range for changes under the remote's path that no pushed mapping
     * accounts for, and returns their revisions sorted, stopping once maxRevisions are found.
     * Revisions that add, delete or replace layout paths become checkpoints; each branch spec
     * existing at a checkpoint must also have a pushed mapping. Ranges the server reports as not
     * found are skipped.
     */
    @SneakyThrows
    private SortedSet<Long> findMissingRevisions(SvnRemote remote, long maxRevisions, AuthData authData, RevisionRanges revisions, List<RevisionMapping> pendingPushes, CancelPolicy cancelPolicy) {
        BranchMapping metadata = remote.getConfig().getMapping();
        try {
            String trunkPath = remote.getPath();

            SVNRepository repository = remote.openSession();
            repository.setCanceller(new CancellerAdapter(createCanceller(cancelPolicy)));
            if (authData != null) {
                authData.refresh();
                ISVNAuthenticationManager am = authData.getAuthenticationManager();
                if (am != null) {
                    repository.setAuthenticationManager(am);
                }
            }

            Set<Long> checkpoints = new HashSet<Long>();
            SortedSet<Long> gaps = new TreeSet<Long>();

            for (RevisionRange revRange : revisions.getRanges()) {
                try {
                    @SuppressWarnings({"deprecation", "unchecked"})
                    Collection<SVNLogEntry> logEntries = repository.log(new String[]{""}, null, revRange.getStart(), revRange.getEnd(), true, true);
                    for (final SVNLogEntry logEntry : logEntries) {
                        long revision = logEntry.getRevision();

                        // Paths of one log entry are examined until one decides the entry: a
                        // checkpoint, a path outside the remote's path, or an unaccounted branch
                        // change each end the scan of that entry with break.
                        for (Map.Entry<String, SVNLogEntryPath> pathEntry : logEntry.getChangedPaths().entrySet()) {
                            SVNLogEntryPath path = pathEntry.getValue();
                            String changedPath = SvnPaths.canonicalize(pathEntry.getKey());
                            boolean metadataFileChanged = SvnPaths.isAncestor(trunkPath, changedPath, false) && path.getType() != 'M';
                            if (metadataFileChanged) {
                                checkpoints.add(logEntry.getRevision());
                                break;
                            }

                            boolean metadataTouched = SvnPaths.isAncestor(changedPath, trunkPath, false);
                            if (!metadataTouched) {
                                break;
                            }

                            String metadataPath = SvnPaths.getRelative(trunkPath, changedPath);
                            if (metadata.isMappedPath(metadataPath, true) && path.getType() != 'M') {
                                checkpoints.add(logEntry.getRevision());
                                break;
                            }

                            RevisionNote note = metadata.findNote(metadataPath);
                            if (note == null) {
                                continue;
                            }

                            boolean present = false;
                            for (RevisionMapping group : pendingPushes) {
                                // A change counts as pushed only when a mapping has both the same
                                // revision and the same ref name as the branch the changed path
                                // belongs to.
                                if (group.getRevision() == revision && note.getRefName().getName().equals(group.getRefName())) {
                                    present = true;
                                    break;
                                }
                            }

                            if (!present) {
                                gaps.add(revision);
                                if (gaps.size() >= maxRevisions) {
                                    return gaps;
                                }
                                break;
                            }
                        }
                    }
                } catch (SVNException e) {
                    if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                        continue;
                    }
                    throw e;
                }
            }

            for (Long checkpointRevision : checkpoints) {
                Set<RevisionNote> notes = RevisionLookup.getBranchSpecs(remote, checkpointRevision, metadata);
                for (RevisionNote note : notes) {
                    boolean present = false;
                    for (RevisionMapping group : pendingPushes) {
                        if (group.getRevision() == checkpointRevision && note.getRefName().getName().equals(group.getRefName())) {
                            present = true;
                            break;
                        }
                    }

                    if (!present) {
                        gaps.add(checkpointRevision);
                        if (gaps.size() >= maxRevisions) {
                            return gaps;
                        }
                    }
                }
            }

            return gaps;
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } catch (SVNException e) {
            throw LicenseException.wrap(e);
        }
    }

    /**
     * Builds revision ranges from the revision of every mapping.
     */
    private RevisionRanges collectTranslatedRevisions(List<RevisionMapping> revisions) {
        RevisionRanges translatedRevisions = new RevisionRanges();
        for (RevisionMapping group : revisions) {
            translatedRevisions.add(group.getRevision());
        }
        return translatedRevisions;
    }

    /**
     * Scans the log of each gap range for revisions that change the project. Each such revision
     * must be accepted by GapChecker or the installation is declared unrecoverable with a rebuild
     * instruction. Returns the first project-changing revision seen, or -1 when there is none.
     * Ranges reported as not found are skipped.
     */
    @SneakyThrows
    private long findOtherChangeRevision(SvnRemote remote, AuthData authData, RevisionRanges gaps, List<RevisionMapping> master, CancelPolicy cancelPolicy) {
        EventLog.getInstance().debug("Checking that no gaps belong to our project.");

        BranchMapping metadata = remote.getConfig().getMapping();
        try {
            SVNRepository repository = remote.openSession();
            repository.setCanceller(new CancellerAdapter(createCanceller(cancelPolicy)));
            if (authData != null) {
                authData.refresh();
                ISVNAuthenticationManager am = authData.getAuthenticationManager();
                if (am != null) {
                    repository.setAuthenticationManager(am);
                }
            }

            GapChecker gapChecker = new GapChecker(remote, master, metadata);

            long projectChangeRevision = -1;
            for (RevisionRange gap : gaps.getRanges()) {
                try {
                    @SuppressWarnings({"deprecation", "unchecked"})
                    Collection<SVNLogEntry> logEntries = repository.log(new String[]{""}, null, gap.getStart(), gap.getEnd(), true, true);
                    for (final SVNLogEntry logEntry : logEntries) {
                        EventLog.getInstance().info("Revision r%s belongs to the gap and changes the project", logEntry.getRevision());
                        EventLog.getInstance().debug("checking if the changes belong to repository layout.");
                        if (isProjectChange(logEntry, remote, metadata)) {
                            EventLog.getInstance().debug("The changes belong to the repository layout.");
                            if (!gapChecker.accepts(logEntry)) {
                                throw LicenseException.create("Revision r%s changed in SVN externally contradicts " + "current %s installation.\n" + "The error is not recoverable. Run\n" + "  %s install --rebuild %s\n" + "to reinstall and retranslate the repository.", logEntry.getRevision(), ProductInfo.getInstance().getName(), ProductInfo.getInstance().getCommandName(), ProcessUtil.quote(getTranslation().getSvnRepositoryDir().getAbsolutePath()));
                            }

                            if (projectChangeRevision == -1) {
                                projectChangeRevision = logEntry.getRevision();
                            }
                        }
                    }
                } catch (SVNException e) {
                    if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                        continue;
                    }
                    throw e;
                }
            }

            return projectChangeRevision;
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } catch (SVNException e) {
            throw LicenseException.wrap(e);
        }
    }

    /**
     * True when the entry adds, deletes or replaces a path outside the remote's path, or touches
     * an ancestor of that path that is a mapped layout path with a non-modify change or that has a
     * branch note. Entries touching only modified paths under the remote's path return false.
     */
    @SneakyThrows
    protected static boolean isProjectChange(SVNLogEntry logEntry, SvnRemote remote, BranchMapping metadata) {
        try {
            String localTrunkPath = remote.getPath();
            for (Map.Entry<String, SVNLogEntryPath> pathEntry : logEntry.getChangedPaths().entrySet()) {
                SVNLogEntryPath path = pathEntry.getValue();
                String changedPath = SvnPaths.canonicalize(pathEntry.getKey());
                boolean metadataFileChanged = !SvnPaths.isAncestor(localTrunkPath, changedPath, false) && path.getType() != 'M';
                if (metadataFileChanged) {
                    return true;
                }

                boolean metadataTouched = SvnPaths.isAncestor(changedPath, localTrunkPath, false);
                if (!metadataTouched) {
                    continue;
                }

                String metadataPath = SvnPaths.getRelative(localTrunkPath, changedPath);

                if (metadata.isMappedPath(metadataPath, false) && path.getType() != 'M') {
                    return true;
                }

                if (metadata.findNote(metadataPath) != null) {
                    return true;
                }
            }

            return false;
        } catch (TranslationException ex) {
            throw LicenseException.wrap(ex);
        }
    }

    /**
     * Records a commit mapping for each pushed revision up to targetRevision, skipping entries
     * without a commit or with the zero id, then stores targetRevision as the remote's fetched
     * revision so the next fetch starts after it. The loop stops at the first entry above the
     * target, so later entries are not recorded even if their revision is lower.
     */
    @SneakyThrows
    private void markFetchedUpTo(SubGitContext ctx, SvnRemote remote, List<RevisionMapping> notifiedRefs, long targetRevision) {
        EventLog.getInstance().debug("Starting fetch-back preventing procedure.");
        try {
            String branch = remote.getId();

            for (RevisionMapping pendingPush : notifiedRefs) {
                TreeId commit = pendingPush.getCommit();
                if (commit == null || commit.equals(TreeId.zeroId())) {
                    continue;
                }

                if (pendingPush.getRevision() > targetRevision) {
                    break;
                }

                ctx.getRefStore().addMapping(branch, pendingPush.getRefName(), pendingPush.getRevision(), commit);
            }

            remote.setFetchedRevision(targetRevision);

            EventLog.getInstance().info("Latest fetched revision is updated to %s.", targetRevision);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        }
    }

    /**
     * RevisionCallback ties push progress to both the mapping store and the cancel policy.
     */
    private CancelChecker createTransaction(MappingStore mappings, CancelPolicy cancelPolicy) {
        return new RevisionCallback(this, mappings, cancelPolicy);
    }

    /**
     * Package-private helper used by writeRevisionNote; the updates overlay the current refs
     * before the tree is built.
     */
    RefTree getRefTree(SubGitContext ctx, List<RefUpdateRequest> updates) {
        RefTargets backupTargets = readRefTargets(ctx, updates);
        return buildRefTree(ctx, backupTargets);
    }

    /**
     * Includes only refs the layout maps to a key, whose names are not in RefTreeReader.EXCLUDED,
     * that have a target, and whose target object is a commit. Objects that cannot be opened are
     * logged and left out, since the -1 type never equals OBJ_COMMIT.
     */
    private RefTree buildRefTree(SubGitContext ctx, RefTargets backupRefTargets) {
        ObjectDatabase odb = ctx.getRepository().getObjectDatabase();
        RefLayout layout = getSvnConfig().getLayout();
        RefTreeBuilder treeBuilder = new RefTreeBuilder();

        for (RefName refName : backupRefTargets.getNames()) {
            if (RefTreeReader.EXCLUDED.contains(refName.getName())) {
                continue;
            }

            RefKey refDelta = layout.toRefKey(refName);
            if (refDelta == null) {
                continue;
            }

            TreeId treeId = backupRefTargets.getTarget(refName);
            if (treeId == null) {
                continue;
            }

            int objectType = -1;
            try {
                objectType = odb.open(treeId.toObjectId()).getType();
            } catch (IOException e) {
                EventLog.getInstance().error(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", refName, refDelta, treeId);
            }
            if (objectType != Constants.OBJ_COMMIT) {
                continue;
            }

            treeBuilder.put(refDelta, treeId);
        }

        return treeBuilder.build();
    }

    /**
     * For each update, a non-zero new id must be readable from the object store; a missing object
     * yields a user error naming the OS user, as hinted for SSH pushes. A non-zero old id requires
     * the ref itself to be readable.
     */
    @SneakyThrows
    public void checkObjectsExist(List<RefUpdateRequest> refUpdates) {
        RepositoryHandle repository = null;
        try {
            repository = openRepository(MappingStore.DEFAULT, null);
            for (RefUpdateRequest update : refUpdates) {
                TreeId objectId = update.getNewId();
                if (!TreeId.zeroId().equals(objectId)) {
                    try {
                        repository.getContext().getRepository().open(objectId.toObjectId());
                    } catch (MissingObjectException e) {
                        throw UserException.wrap(e, "Unable to access target " + "object of '%s': %s\n" + "When pushing through SSH, make sure the system user (%s) on behalf of which\n" + "%s is running has permissions to access files of the user pushing new commits.", update.getRef().getQualifiedName(), objectId, System.getProperty("user.name"), ProductInfo.getInstance().getName());
                    } catch (IOException io) {
                        throw LicenseException.wrap(io);
                    }
                }

                if (!TreeId.zeroId().equals(update.getOldId())) {
                    try {
                        repository.getContext().readRef(update.getRef());
                    } catch (TranslationException e) {
                        throw UserException.wrap(e, "Unable to read '%s' reference", update.getRef().getQualifiedName());
                    }
                }
            }
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Converts LicenseException to TranslationException so callers' translation error handling
     * covers failures while resolving refs.
     */
    private RefTargets readRefTargets(SubGitContext ctx, List<RefUpdateRequest> updates) {
        try {
            return RefTargets.resolve(ctx, updates);
        } catch (LicenseException e) {
            throw TranslationException.wrap(e);
        }
    }

    /**
     * Touches the repository through FileUtil after a fetch that changed it.
     */
    private void notifyFetched() {
        FileUtil.touchRepository(getGitDir());
    }

    /**
     * Returns the SVN remote's fetched revision as stored in Git, without contacting the server.
     */
    @SneakyThrows
    public long getLatestSvnRevision() {
        RepositoryHandle repository = null;
        try {
            repository = openRepository(MappingStore.DEFAULT, null);
            return getSvnRemote(repository).getFetchedRevision();
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    public boolean isInstalled() {
        return HookInstaller.create(getSvnLocation().getRepositoryDir(), getGitDir(), getSvnRoot().getRuntime(), getGitConfig(), getSvnConfig()).isInstalled();
    }

    /**
     * A null rollback log is replaced by NONE, so callers may install without rollback. The hook
     * script path comes from the project's hooks config, and the rollback entry is added only
     * after installation succeeded.
     */
    public void installHooks(RollbackLog hooks) throws LicenseException {
        if (hooks == null) {
            hooks = RollbackLog.NONE;
        }

        File p = getSvnLocation().getRepositoryDir();
        File jgit = getGitDir();
        HookInstaller installer = HookInstaller.create(p, jgit, getSvnRoot().getRuntime(), getGitConfig(), getSvnConfig());

        File hookScript = HookPaths.getHookScript(p, gitConfig.getHooksConfig().getHooksPath());

        installer.installHooks(hookScript, svnConfig.getHookSettings(), gitConfig.isSharedRepository(), gitConfig.getHookOptions());

        hooks.add(new HooksInstalledAction(p, jgit, getSvnRoot(), gitConfig, svnConfig));
        EventLog.getInstance().info("%s hooks installed.", ProductInfo.getInstance().getName());
    }

    public void installTranslationHooks(RollbackLog hooks, HookOptions config) throws LicenseException {
        installHooks(hooks, config, true);
    }

    public void installBlockingHooks(RollbackLog hooks, HookOptions config) throws LicenseException {
        installHooks(hooks, config, false);
    }

    /**
     * true installs translation hooks with the strictness from the options; false installs
     * blocking hooks, which are never strict. The warning text is given a trailing newline when it
     * lacks one.
     */
    private void installHooks(RollbackLog hooks, HookOptions config, boolean mode) throws LicenseException {
        if (hooks == null) {
            hooks = RollbackLog.NONE;
        }

        File p = getSvnLocation().getRepositoryDir();
        File jgit = getGitDir();
        HookInstaller installer = HookInstaller.create(p, jgit, getSvnRoot().getRuntime(), getGitConfig(), getSvnConfig());

        String warnPrefix = config.getMessage();
        if (!warnPrefix.endsWith("\n")) {
            warnPrefix += "\n";
        }

        if (mode) {
            installer.installTranslationHooks(warnPrefix, config.isStrict(), config.getCharset());
            hooks.add(new InitialHooksInstalledAction(p, jgit, getSvnRoot(), getGitConfig(), getSvnConfig()));
            EventLog.getInstance().info("%s initial translation hooks installed.", ProductInfo.getInstance().getName());
        } else {
            installer.installBlockingHooks(warnPrefix, false, config.getCharset());
            hooks.add(new BlockingHooksInstalledAction(p, jgit, getSvnRoot(), gitConfig, svnConfig));
            EventLog.getInstance().info("%s temporary blocking hooks installed.", ProductInfo.getInstance().getName());
        }
    }

    /**
     * Installs hooks without recording a rollback entry.
     */
    public void installHooks() {
        HookInstaller installer = HookInstaller.create(translation.getSvnRepositoryDir(), getGitDir(), getSvnRoot().getRuntime(), getGitConfig(), getSvnConfig());
        installer.install();
    }

    public void removeHooks() {
        HookInstaller installer = HookInstaller.create(translation.getSvnRepositoryDir(), getGitDir(), getSvnRoot().getRuntime(), getGitConfig(), getSvnConfig());
        installer.uninstall();
    }

    /**
     * Builds without requiring the directory to exist and reports true only when an object
     * database is present; IO errors are logged and reported as absent.
     */
    public boolean isRepositoryPresent() {
        RepositoryBuilder builder = new RepositoryBuilder();
        builder.setGitDir(getGitDir());
        Repository repository = null;
        try {
            CommitWalker.configure(builder);

            builder.setup();
            repository = builder.build();
            return repository != null && repository.getObjectDatabase().exists();
        } catch (IOException e) {
            EventLog.getInstance().error(e);
            return false;
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Creates the bare repository when it has no object database, forces core.bare and the
     * shared-repository setting, applies defaults and saves before updateBareConfig, which rejects
     * non-bare repositories. Path encoding and the initial translation config follow.
     */
    @SneakyThrows
    public void createGitRepository() {
        RepositoryBuilder builder = createRepositoryBuilder(getGitDir(), false);
        Repository repository = null;
        try {
            repository = builder.build();
            if (!repository.getObjectDatabase().exists()) {
                repository.create(true);
            }

            repository.getConfig().setBoolean("core", null, "bare", true);
            repository.getConfig().setBoolean("core", null, "sharedRepository", gitConfig.isSharedRepository());
            FileUtil.applyDefaults(repository.getConfig());

            repository.getConfig().save();
            updateBareConfig();
            updateConfig();
            initializeRepository(true, null);
        } catch (IllegalArgumentException e) {
            throw LicenseException.wrap(e);
        } catch (IOException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    public void deleteGitRepository() {
        getSvnRoot().delete(true, new File[]{getGitDir()});
    }

    /**
     * Collects object files one level deep, plus all refs and logs, then the SVN metadata files.
     */
    public List<File> collectGitFiles(List<File> files) {
        if (files == null) {
            files = new ArrayList<File>();
        }

        File path = getGitDir();
        File objectsDir = new File(path, "objects");
        File logsDir = new File(path, "logs");
        File refsDir = new File(path, "refs");

        FileUtil.collectFiles(objectsDir, 1, false, files);
        FileUtil.collectFiles(refsDir, -1, false, files);
        FileUtil.collectFiles(logsDir, -1, true, files);

        collectSvnFiles(files);

        return files;
    }

    /**
     * Collects files directly in the svn metadata directory plus everything under its refs and
     * logs subdirectories.
     */
    public List<File> collectSvnFiles(List<File> files) {
        if (files == null) {
            files = new ArrayList<File>();
        }

        File path = getGitDir();

        File svnDir = new File(path, "svn");
        File refsDir = new File(svnDir, "refs");
        File logsDir = new File(svnDir, "logs");

        FileUtil.collectFiles(svnDir, 0, false, files);
        FileUtil.collectFiles(refsDir, -1, true, files);
        FileUtil.collectFiles(logsDir, -1, true, files);

        return files;
    }

    /**
     * Every handle gets a fresh MetadataStore over mappings as its ref store after the context is
     * refreshed. The caller must close the handle; if setup fails, a partly opened handle is
     * closed before the error is rethrown.
     */
    @SneakyThrows
    public RepositoryHandle openRepository(MappingStore mappings, ISVNTunnelProvider tunnelProvider) {
        RepositoryHandle repository = null;
        try {
            if (gitRepository != null) {
                repository = RepositoryHandle.open(gitRepository, new TunnelProviderAdapter(tunnelProvider), null, Collections.emptyList());
            } else {
                repository = RepositoryHandle.open(getGitDir(), new TunnelProviderAdapter(tunnelProvider), null, Collections.emptyList());
            }

            repository.getContext().refresh();
            repository.getContext().setRefStore(new MetadataStore(repository.getContext(), mappings));

            return repository;
        } catch (TranslationException e) {
            if (repository != null) {
                repository.close();
            }
            throw LicenseException.wrap(e);
        }
    }

    /**
     * Refuses directories that RepoLocation.detect does not recognize, then builds with mustExist
     * set so a missing repository fails instead of being created.
     */
    @SneakyThrows
    public static Repository openGitRepository(File jgit) {
        if (RepoLocation.detect(jgit) == null) {
            throw LicenseException.create("'%s' is not a Git repository.", jgit);
        }
        RepositoryBuilder builder = createRepositoryBuilder(jgit, true);
        try {
            return builder.build();
        } catch (IOException e) {
            throw LicenseException.wrap(e);
        }
    }

    /**
     * Clears the stored path encoding settings before writing the configured encoding.
     */
    @SneakyThrows
    public void updateConfig() {
        Repository repository = null;

        try {
            repository = openGitRepository(svnConfig.getGitDir());
            PathEncodingConfig config = new PathEncodingConfig(repository.getConfig());
            config.reset();
            config.setEncoding(svnConfig.getPathEncoding());
            config.save();
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } catch (IOException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Writes the location's minimal revision, path filters and extra config into the Git
     * repository's translation config. When not initial and the location does not translate
     * ignores or attributes that the attributes config reports, the corresponding files are added
     * as ignored-path patterns with an escaped dot, once each. The ignored-path list is written
     * only when non-empty.
     */
    @SneakyThrows
    public void initializeRepository(boolean initial, AttributesConfig attributes) {
        SubGitContext ctx = null;

        try {
            ctx = SubGitContext.open(svnConfig.getGitDir(), ContextMode.DEFAULT, LockMode.DEFAULT);
            ConfigStore configId = ctx.getConfig();
            configId.setMinimalRevision(RemoteName.SVN, svnConfig.getMinimalRevision());

            List<String> ignoredPaths = new ArrayList<String>(svnConfig.getIgnoredPaths());

            if (!initial && !svnConfig.isTranslateIgnores() && attributes != null && attributes.hasIgnores()) {
                if (!ignoredPaths.contains("\\.gitignore")) {
                    ignoredPaths.add("\\.gitignore");
                }
            }
            if (!initial && !svnConfig.isTranslateAttributes() && attributes != null && attributes.hasAttributes()) {
                if (!ignoredPaths.contains("\\.gitattributes")) {
                    ignoredPaths.add("\\.gitattributes");
                }
            }

            if (!initial && !svnConfig.isTranslateSvnAttributes() && attributes != null && attributes.hasSvnAttributes()) {
                if (!ignoredPaths.contains("\\.gitattributes")) {
                    ignoredPaths.add("\\.gitattributes");
                }
                if (!ignoredPaths.contains("\\.gitsvnattributes")) {
                    ignoredPaths.add("\\.gitsvnattributes");
                }
            }
            if (!ignoredPaths.isEmpty()) {
                configId.setIgnoredPaths(RemoteName.SVN, ignoredPaths);
            }
            configId.setIncludes(RemoteName.SVN, svnConfig.getIncludedPatterns());
            configId.setExcludes(RemoteName.SVN, svnConfig.getExcludedPatterns());

            if (gitConfig.getExtraGitConfig() != null) {
                configId.setExtra(gitConfig.getExtraGitConfig());
            }

            configId.save();
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Applies CommitWalker's builder settings and resolves the layout; setup IO errors become
     * LicenseException.
     */
    @SneakyThrows
    private static RepositoryBuilder createRepositoryBuilder(File jgit, boolean mustExist) {
        RepositoryBuilder builder = new RepositoryBuilder();
        builder.setGitDir(jgit);
        builder.setMustExist(mustExist);
        try {
            CommitWalker.configure(builder);
            builder.setup();
        } catch (IOException e) {
            throw LicenseException.wrap(e);
        }
        return builder;
    }

    /**
     * Compares the given SVN repository path with the one recorded on the Git side. An unreadable
     * record gives false, a different path throws InvalidConfigurationException, and a match gives
     * true.
     */
    public boolean checkSvnRepositoryPath(TranslatorConfig repositoryPath) throws InvalidConfigurationException {
        File realSvnRoot = repositoryPath.getRepositoryDir().getAbsoluteFile();
        File realSvnRoot2;
        try {
            realSvnRoot2 = findSvnInfo().getRepositoryDir().getAbsoluteFile();
        } catch (Throwable th) {
            return false;
        }

        if (realSvnRoot2 == null) {
            return true;
        }

        if (!realSvnRoot2.equals(realSvnRoot)) {
            File r = getGitLocation().getGitDir();
            throw new InvalidConfigurationException(r, "Invalid svn repository path " + "specified for git repository at %s\n" + "Expected: %s, actual: %s", r, realSvnRoot, realSvnRoot2);
        }

        return true;
    }

    private GitSideConfig findSvnInfo() {
        return GitSideConfig.load(getGitDir());
    }

    /**
     * Requires a bare repository and runs a non-forced init with the layout mapping and
     * translation attributes. For a remote sync target it also records the SVN repository path in
     * the translator section: relative to the Git directory when one contains the other, the
     * absolute path otherwise, and "." when they coincide.
     */
    @SneakyThrows
    public void updateBareConfig() {
        BranchMapping metadata = svnConfig.getLayout().getMapping();

        AttributesConfig repoInfo = new AttributesConfig(svnConfig.isTranslateProperties(), svnConfig.isTranslateIgnores(), svnConfig.isTranslateAttributes(), svnConfig.isTranslateEmptyDirectories(), svnConfig.isTranslateSvnAttributes());

        RepositoryHandle repository = null;

        try {
            repository = openRepository(MappingStore.DEFAULT, null);

            if (!repository.getContext().isBare()) {
                throw LicenseException.create("Git repository at '%s' is not " + "bare\nRun `git config core.bare true` on this repository", getGitDir());
            }

            SyncTarget target = createSyncTarget(repository.getContext());

            InitCommand configurator = repository.createInit(target, metadata, RemoteName.SVN, repoInfo);
            configurator.setForce(false);
            configurator.run(CancelChecker.NEVER);

            if (target instanceof RemoteSyncTarget) {
                repository.getContext().refresh();
                File svn = getTranslation().getConfig().getRepositoryDir();
                File jgit = getGitDir();

                String svnPath = svn.getAbsolutePath().replace(File.separatorChar, '/');
                String jgitPath = jgit.getAbsolutePath().replace(File.separatorChar, '/');

                String relPath;
                if (SVNPathUtil.isAncestor(jgitPath, svnPath)) {
                    relPath = FileUtil.getRelativePath(svnPath, jgitPath);
                } else if (SVNPathUtil.isAncestor(svnPath, jgitPath)) {
                    relPath = FileUtil.getRelativePath(svnPath, jgitPath);
                } else {
                    relPath = svnPath;
                }

                if (relPath == null || relPath.length() == 0) {
                    relPath = ".";
                }

                ConfigStore writeDir = repository.getContext().getConfig();
                writeDir.setString(TRANSLATOR_SECTION, RemoteName.SVN.toString(), PATH_KEY, relPath);
                writeDir.save();
            }
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Moves the metadata directory aside (registering the rename for rollback) and then rewrites
     * the bare config.
     */
    @SneakyThrows
    public void backupGitRepository(RollbackLog hooks) {
        RepositoryHandle repository = null;
        try {
            repository = openRepository(MappingStore.DEFAULT, null);
            moveToBackup(hooks, repository.getContext());
            updateBareConfig();
        } catch (SVNException svnex) {
            throw LicenseException.wrap(svnex);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * A previous backup is deleted first because the rename needs a free target name.
     */
    private void moveToBackup(RollbackLog hooks, SubGitContext ctx) throws SVNException {
        File mapped = ctx.getFiles().getMetadataDir();
        File backup = new File(mapped.getParentFile(), mapped.getName() + ".backup");
        if (backup.exists()) {
            SVNFileUtil.deleteFile(backup);
        }
        SVNFileUtil.rename(mapped, backup);

        hooks.add(new RenamedFileAction(backup, mapped));
    }

    /**
     * Passes the metadata directory to FileOps.deleteBackup, which derives the backup location
     * from it.
     */
    @SneakyThrows
    public void deleteBackup() {
        RepositoryHandle repository = null;
        try {
            repository = openRepository(MappingStore.DEFAULT, null);
            File backupDir = repository.getContext().getFiles().getMetadataDir();
            FileOps.deleteBackup(backupDir);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    public void checkMinimalRevision() {
        checkMinimalRevisionConsistency();
    }

    /**
     * Passes when both minimal revisions are unset or zero, or when the Git side is unset (-1) and
     * has no SVN remote or nothing fetched yet. Otherwise a positive configured value must equal
     * the Git value. Example: Git -1 with 500 fetched and configured 100 fails.
     */
    @SneakyThrows
    private void checkMinimalRevisionConsistency() {
        SubGitContext ctx = null;
        try {
            ctx = SubGitContext.open(getGitDir(), ContextMode.DEFAULT, LockMode.DEFAULT);
            long gitMin = ctx.getConfig().getMinimalRevision(RemoteName.SVN);
            long svnMin = svnConfig.getMinimalRevision();
            if (gitMin <= 0 && svnMin <= 0) {
                return;
            }

            if (gitMin == -1) {
                RemoteRepo remoteConfig = ctx.getRemotes().find(RemoteName.SVN);
                if (remoteConfig == null) {
                    return;
                }

                if (ctx.getRemote(remoteConfig).getFetchedRevision() <= 0) {
                    return;
                }
            }

            if (gitMin != svnMin && svnMin > 0) {
                throw UserException.create("Actual minimal revision of Git repository doesn't match " + "minimal revision specified in SVN repository config file.");
            }
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Delegates recovery of the Git directory to RepoRecoverer using this location's layout.
     */
    public void resetRepository() {
        RepoRecoverer recoverer = new RepoRecoverer(getGitDir(), svnConfig.getLayout());
        recoverer.recover();
    }

    /**
     * Ignores a null file. Revision 0 copies the file into the Git directory through FileRecovery;
     * any other revision goes to the handler.
     */
    public void recoverFile(File svnFile, long longRevision, FileRecoveryHandler recovery) throws LicenseException {
        if (svnFile == null) {
            return;
        }

        if (longRevision == 0) {
            FileRecovery fileRecovery = new FileRecovery();
            fileRecovery.setSource(svnFile);
            fileRecovery.setTarget(getGitDir());
            fileRecovery.run();
        } else {
            recovery.recover(svnFile);
        }
    }

    /**
     * Checks both receive hooks against the current installer and closes the installer before
     * returning.
     */
    public boolean hasHookChanges() {
        HookInstaller installer = HookInstaller.create(translation.getSvnRepositoryDir(), getGitDir(),
                getSvnRoot().getRuntime(), getGitConfig(), getSvnConfig());
        boolean prereceiveChanged = installer.isOutdated(getGitLocation().getPreReceiveHook());
        boolean postreceiveChanged = installer.isOutdated(getGitLocation().getPostReceiveHook());
        installer.close();

        return prereceiveChanged || postreceiveChanged;
    }

    /**
     * Returns false without action when no repository exists. The result is true when refs or the
     * directory were deleted; removing config options does not affect it.
     */
    public boolean deleteSvnData(EnumSet<DeleteOption> options) {
        if (!isRepositoryPresent()) {
            return false;
        }

        boolean result = false;

        if (options.contains(DeleteOption.DELETE_SVN_REFS)) {
            result |= deleteSvnRefs();
        }

        if (options.contains(DeleteOption.DELETE_SVN_DIRECTORY)) {
            result |= deleteSvnDirectory();
        }

        if (options.contains(DeleteOption.DELETE_SVN_CONFIG_OPTIONS)) {
            deleteSvnConfigOptions();
        }

        return result;
    }

    /**
     * Returns null instead of throwing when the repository or its config cannot be read.
     */
    public AttributesConfig getSvnRepositoryInfo() {
        RepositoryHandle repository = null;

        try {
            repository = openRepository(MappingStore.DEFAULT, null);
            return repository.getContext().getConfig().getAttributesConfig();
        } catch (TranslationException e) {
            return null;
        } catch (LicenseException e) {
            return null;
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Force-deletes every ref under refs/svn/. The result is true when at least one such ref was
     * found, whatever the individual delete results were.
     */
    @SneakyThrows
    private boolean deleteSvnRefs() {
        Repository repository = openGitRepository(getGitDir());
        boolean result = false;
        try {
            Set<String> refNames = repository.getAllRefs().keySet();
            for (String refName : refNames) {
                if (refName.startsWith("refs/svn/")) {
                    RefUpdate update = repository.getRefDatabase().newUpdate(refName, true);
                    update.setForceUpdate(true);
                    update.delete();
                    result |= true;
                }
            }
        } catch (IOException e) {
            throw LicenseException.wrap(e);
        } finally {
            repository.close();
        }

        return result;
    }

    /**
     * Returns false when the svn metadata directory does not exist, true after deleting it.
     */
    @SneakyThrows
    private boolean deleteSvnDirectory() {
        SubGitContext ctx = null;
        try {
            ctx = SubGitContext.open(getGitDir(), ContextMode.DEFAULT, LockMode.DEFAULT);
            File svnDir = ctx.getFiles().getSvnDir();
            if (!svnDir.exists()) {
                return false;
            }

            FileOps.delete(svnDir);
            return true;
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Removes the whole svn section when it is empty or holds only the path encoding key;
     * otherwise removes just that key so other options survive.
     */
    @SneakyThrows
    private void deleteSvnConfigOptions() {
        String keyName = "pathnameencoding";
        Repository repository = openGitRepository(getGitDir());
        try {
            StoredConfig config = repository.getConfig();
            Set<String> names = config.getNames("svn", null);
            boolean needRemoveSection = names.size() == 0 || (names.size() == 1 && names.iterator().next().equals(keyName));

            if (needRemoveSection) {
                config.unsetSection("svn", null);
            } else {
                config.unset("svn", null, keyName);
            }

            config.save();
        } catch (IOException e) {
            throw LicenseException.wrap(e);
        } finally {
            repository.close();
        }
    }

    /**
     * A configured SVN URL gives a remote target. Otherwise a local target is built from the path
     * between the Git and SVN directories (relative when one contains the other, absolute
     * otherwise, "." when empty) in platform separators, plus the location's sub-path, which is
     * dropped when null, "." or "/".
     */
    private SyncTarget createSyncTarget(SubGitContext ctx) {
        RepositoryPath svnUrl = gitConfig.getSvnUrl();
        if (svnUrl != null) {
            return new RemoteSyncTarget(svnUrl, null);
        }

        File jgit = ctx.getFiles().getGitDir();
        File svn = getSvnLocation().getRepositoryDir();

        String commonParent;

        String jgitPath = FileUtil.normalizePath(jgit.getAbsolutePath());
        String svnPath = FileUtil.normalizePath(svn.getAbsolutePath());

        if (SVNPathUtil.isAncestor(jgitPath, svnPath)) {
            commonParent = FileUtil.getRelativePath(svnPath, jgitPath);
        } else if (SVNPathUtil.isAncestor(svnPath, jgitPath)) {
            commonParent = FileUtil.getRelativePath(svnPath, jgitPath);
        } else {
            commonParent = svnPath;
        }

        commonParent = commonParent.replace('/', File.separatorChar);

        String subdir;
        String remoteRoot = svnConfig.getSvnSubPath();
        if (remoteRoot == null || ".".equals(remoteRoot) || "/".equals(remoteRoot)) {
            subdir = null;
        } else {
            subdir = remoteRoot;
        }
        return LocalSyncTargets.create(jgit, commonParent.length() == 0 ? "." : commonParent, subdir);
    }

    public RefsSyncer createRefsSyncer() {
        return new RefsSyncer(this);
    }

    /**
     * Falls back to the absolute path when canonical resolution fails, so lookups still work for
     * paths that cannot be resolved.
     */
    private static File canonicalize(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException er) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * When refresh reports changed credentials, the session pool is disposed so cached sessions
     * with old credentials are not reused; then the authentication manager is installed. The spool
     * location is applied even without credentials.
     */
    public void configureConnection(RepositoryHandle gitRepository, AuthData authData) {
        ISVNRepositoryPool pool = gitRepository.getContext().getSvnContext().getRepositoryPool();
        if (authData != null) {
            boolean recompute = authData.refresh();
            ISVNAuthenticationManager authManager = authData.getAuthenticationManager();

            if (recompute) {
                pool.dispose();
            }
            pool.setAuthenticationManager(authManager);
        }
        SpoolLocations.applyPoolSpoolLocation(pool, getTranslation(), getGitConfig());
    }

    /**
     * Copies the mapping ref's target to refs/notes/commits, the ref Git shows notes from by
     * default; failures are only logged.
     */
    public void updateNotes() {
        RepositoryHandle repo = null;
        try {
            repo = openRepository(MappingStore.DEFAULT, null);
            SubGitContext ctx = repo.getContext();
            TreeId mapping = ctx.readRef(MetadataStore.MAPPING_REF);
            if (mapping != null) {
                MappingRefUpdater.update(ctx, RefName.of("refs/notes/commits"), mapping, true, MetadataStore.createAuthorIdent(), "Update commit notes");
            }
        } catch (Throwable ex) {
            EventLog.getInstance().error(ex);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Reinstalls when the hooks directory is missing, or when AbstractSyncCommand judges the
     * existing directory to need it given the current installation state.
     */
    public void reinstallHooksIfNeeded(RollbackLog hooks) throws LicenseException {
        String defaultHookPath = getGitConfig().getHooksConfig().getHooksPath();
        File vendorHookSource = getTranslation().getConfig().getRepositoryDir();
        boolean reinstall;
        if (HookPaths.hasHooksDirectory(vendorHookSource, defaultHookPath)) {
            File realHookDir = HookPaths.getHooksDirectory(vendorHookSource, defaultHookPath);
            reinstall = AbstractSyncCommand.needsReinstall(realHookDir, isInstalled());
        } else {
            reinstall = true;
        }

        if (reinstall) {
            installHooks(hooks);
        }
    }

    /**
     * Writes an import note for the given period; exceptions propagate unwrapped.
     */
    public void writeImportNote(Date date, AuthorCounter counter) {
        RepositoryHandle repo = null;
        try {
            repo = openRepository(MappingStore.DEFAULT, null);
            SubGitContext ctx = repo.getContext();

            MetadataWriter importNote = new MetadataWriter(ctx);
            importNote.setNow(new Date());
            importNote.setSince(date);
            importNote.write(counter);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Writes a note describing Git-to-SVN translation since the given date.
     */
    public void writeTranslationNote(Date date, NoteTarget target) {
        RepositoryHandle repo = null;
        try {
            repo = openRepository(MappingStore.DEFAULT, null);
            SubGitContext ctx = repo.getContext();

            TranslationRecord translationNote = new TranslationRecord(ctx);
            translationNote.setNow(new Date());
            translationNote.setSince(date);
            translationNote.setDirection(TranslationDirection.GIT_TO_SVN);
            translationNote.write(target);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Writes a revision note using the ref tree of the current refs.
     */
    @SneakyThrows
    public void writeRevisionNote(Date date, NoteTarget target) {
        RepositoryHandle repo = null;
        try {
            repo = openRepository(MappingStore.DEFAULT, null);
            SubGitContext ctx = repo.getContext();

            RevisionWriter writeRevision = new RevisionWriter(ctx);
            writeRevision.setRefTree(getRefTree(ctx, null));
            writeRevision.setNow(new Date());
            writeRevision.setSince(date);
            writeRevision.write(target);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Switches the SVN remote to the configured URL after checking it names the same repository:
     * the stored UUID (from the translation or, failing that, the remote) must equal the new URL's
     * UUID, and the check is skipped when neither gives one. Cached credentials are dropped and
     * the remote config is replaced, keeping mapping, filters and options. An unchanged URL is a
     * no-op.
     */
    @SneakyThrows
    public void updateSvnUrl(AuthData authData) {
        RepositoryHandle repository = null;
        try {
            repository = openRepository(MappingStore.DEFAULT, authData != null ? authData.getTunnelProvider() : null);
            SubGitContext ctx = repository.getContext();
            configureConnection(repository, authData);

            RemoteRepo config = ctx.getRemotes().get(RemoteName.SVN);
            RepositoryPath oldUrl = config.getUrl();
            RepositoryPath newUrl = getGitConfig().getSvnUrl();

            if (newUrl == null) {
                throw new InvalidConfigurationException(getGitDir(), "SVN repository URL is not specified in '%s'", getSvnLocation().getConfigLocation());
            }

            if (oldUrl.equals(newUrl)) {
                return;
            }

            SvnRemote remote = ctx.getRemote(config);

            String oldRepositoryUUID;
            try {
                oldRepositoryUUID = getTranslation().getRepositoryUuid();
            } catch (LicenseException e) {
                try {
                    oldRepositoryUUID = remote.getRepositoryUuid(true);
                } catch (TranslationException ex) {
                    oldRepositoryUUID = null;
                }
            }

            if (oldRepositoryUUID != null) {
                String newRepositoryUUID = remote.openSession(newUrl, true).getRepositoryUUID(true);

                if (!oldRepositoryUUID.equals(newRepositoryUUID)) {
                    throw new InvalidConfigurationException(getGitDir(), "Unable to update SVN URL " + "from '%s' to %s: old repository UUID %s is not equal " + "to the new repository UUID %s", oldUrl, newUrl, oldRepositoryUUID, newRepositoryUUID);
                }
            }

            remote.forgetCredentials();

            RemoteRepo newConfig = new RemoteRepo(config.getName(), newUrl, config.getMapping(),
                    config.getIncludes(), config.getExcludes(), config.getOptions());
            RemoteRegistry registry = ctx.getRemotes();
            registry.put(newConfig);
            registry.save(ctx, ctx.getGitConfig(), ctx.getConfig());
        } catch (LicenseException e) {
            throw LicenseException.wrap(e);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } catch (SVNException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * WindowCacheConfig.install changes JGit's process-wide cache; the threshold is applied only
     * when positive.
     */
    private void configureWindowCache() {
        int streamThreshold = getSvnConfig().getStreamFileThreshold();
        if (streamThreshold > 0) {
            WindowCacheConfig windowConfig = new WindowCacheConfig();
            windowConfig.setStreamFileThreshold(streamThreshold);
            windowConfig.install();
        }
    }

    /**
     * Reinstalls JGit's default window cache settings, undoing configureWindowCache for the whole
     * process.
     */
    private void resetWindowCache() {
        WindowCacheConfig windowConfig = new WindowCacheConfig();
        windowConfig.install();
    }

    /**
     * Builds credentials from the settings when the translation has none, then describes the given
     * revisions under both layouts' mappings.
     */
    @SneakyThrows
    public String getRevisionInfo(RefLayout oldLayout, RefLayout newLayout, long[] revisions) {
        RepositoryHandle repository = null;
        try {
            File rootPath = getTranslation().getSvnRepositoryDir();
            AuthData authData = getTranslation().getAuthData();
            if (authData == null) {
                authData = AuthData.create(rootPath, gitConfig, getSvnConfig(), getTranslation().getCredentialsSource());
            }

            repository = openRepository(MappingStore.DEFAULT, authData != null ? authData.getTunnelProvider() : null);
            configureConnection(repository, authData);

            SvnRemote remote = getSvnRemote(repository);
            return RevisionLookup.describe(repository.getContext(), remote, oldLayout.getMapping(), newLayout.getMapping(), revisions);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } catch (SVNException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Returns null outside dry runs. In a dry run the filter covers only refs that have a note in
     * the layout mapping, read through a short-lived context that is always closed.
     */
    @SneakyThrows
    private RefFilter createRefFilter(boolean dryRun) {
        if (!dryRun) {
            return null;
        }
        BranchMapping metadata = getSvnConfig().getLayout().getMapping();
        Set<RefName> mappedRefs = new HashSet<RefName>();

        SubGitContext ctx = null;
        try {
            ctx = SubGitContext.open(getGitDir(), ContextMode.DEFAULT, LockMode.DEFAULT);
            for (RefName trunk : RevisionLookup.listRefs(ctx)) {
                if (metadata.getNote(trunk) != null) {
                    mappedRefs.add(trunk);
                }
            }
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }

        return new FilteredRefs(this, mappedRefs);
    }

    /**
     * Returns null and logs when the stored SVN URL cannot be read.
     */
    public String getBackupNote() {
        RepositoryHandle repo = null;
        try {
            repo = openRepository(MappingStore.DEFAULT, null);
            return SvnUrlStore.read(repo.getContext().getRepository());
        } catch (LicenseException e) {
            EventLog.getInstance().error(e);
            return null;
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Failures are logged and not propagated.
     */
    public void setBackupNote(String note) {
        RepositoryHandle repo = null;
        try {
            repo = openRepository(MappingStore.DEFAULT, null);
            SvnUrlStore.write(repo.getContext().getRepository(), note);
        } catch (LicenseException e) {
            EventLog.getInstance().error(e);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }

    /**
     * Requires exactly one remote. Branches in the configured layout that the stored mapping lacks
     * are looked up, and the result is one below the later of their revision and lastSvnRevision,
     * never below 0. Example: found 120, last 150 gives 149. Returns -1 when no branch was added
     * or none is found.
     */
    @SneakyThrows
    public long findRollbackRevision(long lastSvnRevision, AuthData authData) {
        RepositoryHandle handle = openRepository(MappingStore.DEFAULT, authData == null ? null : authData.getTunnelProvider());
        try {
            configureConnection(handle, authData);
            Collection<RemoteRepo> configs = handle.getContext().getRemotes().getAll();
            Checks.check(configs.size() == 1);
            RemoteRepo remoteConfig = configs.iterator().next();
            SvnRemote remote = handle.getContext().getRemote(remoteConfig);

            BranchMapping oldMetadata = getSvnConfig().getLayout().getMapping();
            BranchMapping newMetadata = remoteConfig.getMapping();
            Collection<RefName> addedBranches = new ArrayList<RefName>();
            addedBranches.addAll(oldMetadata.getBranches());
            addedBranches.removeAll(newMetadata.getBranches());
            if (addedBranches.size() == 0) {
                return -1;
            }

            long result = RevisionLookup.findRevision(handle.getContext(), remote, addedBranches);
            if (result == -1) {
                return -1;
            }
            result = Math.max(result, lastSvnRevision) - 1;
            if (result < 0) {
                result = 0;
            }
            return result;
        } catch (SVNException e) {
            throw LicenseException.wrap(e);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } finally {
            handle.close();
        }
    }
}
