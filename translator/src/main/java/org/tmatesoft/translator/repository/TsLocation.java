/*
 * Links one Git repository to the SVN translation setup and runs the operations on it: resolving
 * its configuration, linking it to SVN, syncing in both directions, recording conflicts of
 * unsynced changes, managing hooks and purging SVN data. Most operations open their own
 * GsOperationsFactory through createOperationsFactory, use the repository it wraps, and close it
 * in a finally block, so no factory is kept between calls. In sync, a snapshot of what was already
 * pushed is compared with a snapshot of the current local refs to find outgoing changes, and SVN
 * is asked for unfetched revisions; the method then picks fetch, dcommit, or a
 * fetch/push/fetch/push sequence. Conflicts are stored as refs whose names carry a conflict id,
 * plus notes under CONFLICT_NOTES_REF. fetch and dcommit install a process-wide JGit stream
 * threshold and reset it when they finish.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsOutOfDateException;
import com.miratra.svngitkit.core.internal.GsAdditionalConfig;
import com.miratra.svngitkit.core.internal.GsDefaultSvnUrlProvider;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsFsUrlProvider;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsRepositoryConfig;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnCanceller;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.IGsSvnUrlProvider;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.editors.IGsCommitCreationStrategy;
import com.miratra.svngitkit.core.internal.editors.IGsReferenceUpdater;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsFetch;
import com.miratra.svngitkit.core.operations.GsFetchUtil;
import com.miratra.svngitkit.core.operations.GsInit;
import com.miratra.svngitkit.core.operations.GsInitParameters;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;
import com.miratra.svngitkit.core.operations.GsProgressMessage;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsRetryCounter;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsUpdateRef;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsFetchedCommitHandler;
import com.miratra.svngitkit.core.operations.IGsLayoutChangeHandler;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;
import com.miratra.svngitkit.core.operations.IGsProgress;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.util.CompareUtils;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.client.ITsInstallListener;
import org.tmatesoft.translator.client.TsClasspath;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.client.undo.TsDeleteAction;
import org.tmatesoft.translator.client.undo.TsRenameAction;
import org.tmatesoft.translator.client.undo.TsUninstallBlockingGitHooksAction;
import org.tmatesoft.translator.client.undo.TsUninstallGitHooksAction;
import org.tmatesoft.translator.client.undo.TsUninstallInitialTranslationGitHooksAction;
import org.tmatesoft.translator.config.TsConflictRecoveryMode;
import org.tmatesoft.translator.config.TsFailSafeMode;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsMirrorMode;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsPreReceiveSyncListener;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphDiffBuilder;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphReferenceDiff;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.push.GsNonFastForwardUpdateException;
import org.tmatesoft.translator.push.GsPushCommitsHandler;
import org.tmatesoft.translator.push.GsPushedCommitDetector;
import org.tmatesoft.translator.push.GsTranslatorPush;
import org.tmatesoft.translator.push.IGsPushedSnapshotProvider;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsMessageDispatcher;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositorySync;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsInvalidGitConfigException;
import org.tmatesoft.translator.util.TsInvalidSvnConfigException;
import org.tmatesoft.translator.util.TsOutOfDateException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsRevisionRanges;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

/**
 * Built either from options already loaded (public constructor) or by detect, which finds the SVN
 * side from the Git directory. The only field that can change after construction is
 * authorsMapping.
 */
public class TsLocation {

	/**
	 * Notes ref for conflict notes. readConflict, updateConflictNotes and generateConflictNotes
	 * each load TsCommitNotes from it and close the handle before returning.
	 */
	public static final GsRef CONFLICT_NOTES_REF = GsRef.forName("refs/notes/subgit/unsynced");

	/**
	 * Section and option names under which linkToSvnRepository stores, in the additional config,
	 * the path between the Git directory and the translator directory. The default remote id is
	 * the subsection.
	 */
	public static final String TRANSLATOR_SECTION = "translator";
	public static final String TRANSLATOR_PATH_OPTION = "path";

	/**
	 * Reflog messages for local-ref updates and deletions made while mirroring remote refs, in
	 * updateOneReferenceToAnother and updateLocalReferencesToRemote.
	 */
	private static final String REFLOG_UPDATE_MESSAGE = "Reference was updated to reflect SVN state";
	private static final String REFLOG_DELETE_MESSAGE = "Reference was deleted to reflect SVN state";

	/**
	 * Identity stamped on conflict refs and conflict notes by writeConflict and
	 * updateConflictNotes. The name is computed once, when the class loads, from the readable
	 * version summary.
	 */
	public static final String COMMIT_AUTHOR_NAME = TsVersion.getInstance().getReadableSummary();
	public static final String COMMIT_AUTHOR_EMAIL = "support@translator.example";

	/**
	 * Finds the SVN side from the Git directory alone. See the private constructor for the
	 * proxy-then-mirror order and for the error raised when no location matches.
	 */
	public static TsLocation detect(TsGitRepositoryArea gitRepositoryArea, TsPlatform platform) throws TsException {
		return new TsLocation(gitRepositoryArea, platform);
	}

	/**
	 * Commit creation strategy that answers false for every log entry, so no separate commit is
	 * ever requested. doFetch uses it when the location does not create empty Git commits, and
	 * uses the tags-copied-only strategy otherwise.
	 */
	public static final IGsCommitCreationStrategy NO_SEPARATE = new IGsCommitCreationStrategy() {
		@Override public boolean shouldCreateSeparateCommit(GsRepository targetRepository, GsSvnRemote svnRemote,
			GsBranchBinding branchBinding, GsLogEntry logEntry, List<GsObjectId> parents,
			boolean shouldCheckDirectoriesExistence, boolean isFinalTagUpdate)
		{
			return false;
		}
	};


	@NotNull
	private final TsRepository repository;
	@NotNull
	private final TsRepositoryOptions repositoryOptions;
	private final TsLocationOptions locationOptions;
	private final TsGitRepositoryArea gitRepositoryArea;
	/**
	 * Computed once at construction from the repository options. It is true only when at least two
	 * locations normalize to the same translation root, and it switches getRevisionOfLatestChange
	 * from a single info call to a layout-aware log scan.
	 */
	private final boolean areTranslationRootsEqualForMultipleRepositories;
	/**
	 * Optional override of the author mapping. doFetch and dcommit use it when set and fall back
	 * to the location options' mapping when it is null.
	 */
	@Nullable
	private IGsAuthorMapping authorsMapping;

	/**
	 * The Git area is detected from the location's configured root. No SVN detection happens on
	 * this path, unlike detect.
	 */
	public TsLocation(@NotNull TsRepository repository, @NotNull TsRepositoryOptions repositoryOptions,
					  @NotNull TsLocationOptions locationOptions) {
		this.repository = repository;
		this.repositoryOptions = repositoryOptions;
		this.locationOptions = locationOptions;
		this.gitRepositoryArea = TsGitRepositoryArea.detect(locationOptions.getGitRepositoryRoot());
		this.areTranslationRootsEqualForMultipleRepositories = areTranslationRootsEqualForMultipleLocations(repositoryOptions);
	}

	/**
	 * Detection order matters. The Git directory is first treated as the translated repository
	 * itself (proxy mode). Only when that detection throws is it read as a mirror that links to a
	 * separate SVN repository area.
	 */
	private TsLocation(@NotNull TsGitRepositoryArea gitRepositoryArea, @NotNull TsPlatform platform) throws TsException {
		this.gitRepositoryArea = gitRepositoryArea;

		ITsRepositoryArea repositoryArea;
		TsRepository repository;
		try {
			//first assume that Git repository is a translated bare Git repository (proxy mode)
			repositoryArea = TsRepositoryAreaFactory.detect(gitRepositoryArea.getGitDirectory());
			repository = repositoryArea.createRepository(platform);
		} catch (TsException err) {
			//then consider that Git repository is an SVN mirror Git repository
			repositoryArea = detectLinkedSvnRepositoryArea();
			repository = TsMirrorRepository.newInstance(repositoryArea, platform);
		}

		this.repository = repository;
		// Options are loaded from whichever repository was found and then matched against this Git
		// directory below.
		this.repositoryOptions = repository.loadRepositoryOptions();

		// Both sides are canonicalized so symlinked or relative roots compare equal;
		// getCanonicalFile falls back to the absolute path on I/O errors. If several locations
		// resolve to this directory, the loop keeps the last one.
		File canonicalRoot = getCanonicalFile(getGitDirectory());
		TsLocationOptions options = null;
		for (TsLocationOptions locationOptions : repositoryOptions.getLocationOptions()) {
			File locationRoot = getCanonicalFile(locationOptions.getGitRepositoryRoot());
			if (canonicalRoot.equals(locationRoot)) {
				options = locationOptions;
			}
		}
		// No location points at this Git directory. This is reported as a Git configuration error
		// that names both the SVN repository and the Git directory.
		if (options == null) {
			throw new TsInvalidGitConfigException(canonicalRoot, "Invalid git repository configuration: " +
				"svn repository at '%s' is not linked to git repository at '%s'", repositoryArea.getRepositoryDirectory(),
				getGitDirectory());
		}

		this.locationOptions = options;
		this.areTranslationRootsEqualForMultipleRepositories = areTranslationRootsEqualForMultipleLocations(repositoryOptions);
	}

	@Nullable
	public IGsAuthorMapping getAuthorsMapping() {
		return authorsMapping;
	}

	/**
	 * Affects only later fetch and dcommit calls on this instance. Passing null brings back the
	 * location's own mapping.
	 */
	public void setAuthorsMapping(@Nullable IGsAuthorMapping authorsMapping) {
		this.authorsMapping = authorsMapping;
	}

	@NotNull
	public TsRepository getRepository() {
		return repository;
	}

	public TsGitRepositoryArea getGitRepositoryArea() {
		return gitRepositoryArea;
	}

	/**
	 * Taken from the repository each time; this class holds no separate SVN area.
	 */
	public ITsRepositoryArea getSvnRepositoryArea() {
		return repository.getRepositoryArea();
	}

	@NotNull
	public TsPlatform getPlatform() {
		return repository.getPlatform();
	}

	public TsLocationOptions getLocationOptions() {
		return locationOptions;
	}

	@NotNull
	public TsRepositoryOptions getRepositoryOptions() {
		return repositoryOptions;
	}

	/**
	 * Instance accessor for the flag cached by the constructors; the static method of the same
	 * name computes it.
	 */
	private boolean areTranslationRootsEqualForMultipleLocations() {
		return areTranslationRootsEqualForMultipleRepositories;
	}

	public File getGitDirectory() {
		return gitRepositoryArea.getGitDirectory();
	}

	public boolean gitDirectoryExists() {
		return getGitDirectory().isDirectory();
	}

	/**
	 * Registers deletion of the Git directory with the undoer, so rolling back the install removes
	 * it again.
	 */
	public void createGitDirectory(ITsUndoer undoer) {
		GsFileUtil.mkdirs(getGitDirectory());
		undoer.addUndoAction(new TsDeleteAction(getGitDirectory()));
	}

	/**
	 * Returns whatever TsFileUtil.backupPath reports for the Git directory.
	 */
	@NotNull
	public TsBackupInfo backupAndDeleteGitRepository() throws TsException {
		return TsFileUtil.backupPath(getGitDirectory());
	}

	/**
	 * Validates a location before install or sync and throws a config or user exception on the
	 * first problem, in this order: bindings with an empty SVN part, path encoding, minimal
	 * revision. A negative latestRevision skips the last check, so a caller that does not know the
	 * SVN head can pass -1.
	 */
	public void checkLocationOptions(long latestRevision, boolean allowInitialLayout) throws TsException {
		//prevent usage '' -> ''

		if (!allowInitialLayout) {
			// Collects the bindings whose SVN branch is "" or ".", i.e. bindings that map the
			// whole translation root. All of them are listed in one message instead of failing on
			// the first.
			List<GsBranchBinding> initialBindings = new ArrayList<GsBranchBinding>();
			for (GsBranchBinding binding : locationOptions.getLayout().allBindings()) {
				if (!"".equals(binding.getSvnBranch()) && !".".equals(binding.getSvnBranch())) {
					continue;
				}

				initialBindings.add(binding);
			}

			if (!initialBindings.isEmpty()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("Repository layout has an option with empty SVN part:\n\n");

				for (GsBranchBinding binding : initialBindings) {
					buffer.append("  ");
					buffer.append(binding);
					buffer.append("\n");
				}

				buffer.append("\nThese options are not allowed in local mirror mode; please use remote mirror mode instead.");
				throw TsInvalidSvnConfigException.create(buffer.toString());
			}
		}

		//check that file path encoding is supported

		final String pathEncoding = locationOptions.getPathEncoding();
		// The value "none", in any letter case, turns encoding off and is not a charset name, so
		// it skips the lookup. Any other value must be a charset the JVM knows; both failure kinds
		// point the user to the config file.
		if (!"none".equalsIgnoreCase(pathEncoding)) {
			try {
				Charset.forName(pathEncoding);
			} catch (UnsupportedCharsetException err) {
				throw TsUserException.create(err,
					"Unsupported path encoding '%s', check '%s' file.", pathEncoding,
					getSvnRepositoryArea().getUserVisibleConfigFile());
			} catch (IllegalCharsetNameException err) {
				throw TsUserException.create(err,
					"Illegal path encoding '%s', check '%s' file.", pathEncoding,
					getSvnRepositoryArea().getUserVisibleConfigFile());
			}
		}

		// Example: minimal revision 500 with SVN head 420 fails here. A head of -1 always passes.
		if (latestRevision >= 0 && locationOptions.getMinimalRevision() > latestRevision) {
			throw new TsInvalidSvnConfigException(repository.getRepositoryDirectory(),
				"Minimal revision specified in '%s' can't be larger than the latest SVN revision (%s).",
				getSvnRepositoryArea().getUserVisibleConfigFile(), latestRevision);
		}
	}

	/**
	 * Two-way sync for this location. Outgoing Git changes and incoming SVN revisions are both
	 * measured up front, then one of four paths runs: divergent (both), push only, fetch only, or
	 * nothing. Null listener and canceller are replaced with dummies so later code needs no null
	 * checks. An exception from a fetch or push leaves the method before dispatcher.allDone runs.
	 */
	public void sync(@NotNull TsConflictRecoveryMode recoveryMode, boolean refetch,
					 @Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
					 @Nullable ITsSyncListener listener,
					 @Nullable ITsCanceller canceller) throws TsException
	{
		// Both modes are read once. The fail-safe mode matters only in the divergent case below.
		final TsMirrorMode mirrorMode = getRepositoryOptions().getMirrorMode();
		final TsFailSafeMode failSafeMode = getRepositoryOptions().getFailSafeMode();
		TsLogger.getLogger().info("Sync started for git location '%s', mirror mode: %s, recovery mode: %s, fail-safe mode: %s",
			locationOptions.getLocationId(), mirrorMode, recoveryMode, failSafeMode);

		if (listener == null) {
			listener = ITsSyncListener.DUMMY;
		}

		if (canceller == null) {
			canceller = ITsCanceller.DUMMY;
		}

		// Measured before any fetch can move Git refs.
		final PushableCommitsInfo pushableCommitsInfo = getPushableCommitsInfo();
		boolean hasCommitsToDCommit = pushableCommitsInfo.hasPushableCommits();

		UnfetchedRevisionsInfo unfetchedRevisionsInfo = getUnfetchedRevisionsInfo(authenticationManagerProvider);
		boolean hasRevisionsToFetch = unfetchedRevisionsInfo.hasUnfetchedRevisions();

		// When both sides changed, the code first tries to treat the SVN revisions as ones this
		// tool produced itself. If fetch-back prevention succeeds, the info is replaced so fetched
		// and last-modified revisions are equal. hasUnfetchedRevisions then becomes false, and the
		// push-only branch runs instead of the divergent one.
		if (hasCommitsToDCommit && hasRevisionsToFetch) {
			// lastModifiedRevision is passed as the expected value, so prevention happens only
			// when the computed new latest-fetched revision equals the last SVN change exactly.
			// Any other outcome returns false and leaves the state divergent.
			boolean prevented = maybePreventFetchBack(unfetchedRevisionsInfo.lastModifiedRevision, authenticationManagerProvider,
				ITsTranslationListener.DUMMY, canceller);

			if (prevented) {
				unfetchedRevisionsInfo = new UnfetchedRevisionsInfo(unfetchedRevisionsInfo.lastModifiedRevision,
					unfetchedRevisionsInfo.lastModifiedRevision, Collections.<ITsLayoutUpdateHandler.BranchCopy>emptyList());
				hasRevisionsToFetch = unfetchedRevisionsInfo.hasUnfetchedRevisions();
			}
		}

		// Branch copies are filled only by the layout-aware scan in getRevisionOfLatestChange.
		// They go to the layout update handler before any translation starts.
		final List<ITsLayoutUpdateHandler.BranchCopy> branchCopies = unfetchedRevisionsInfo.getBranchCopies();
		if (!branchCopies.isEmpty()) {
			final String repositoryPath = getSvnRepositoryArea().getRepositoryDirectory().getPath();
			getRepositoryOptions().getLayoutUpdateHandler().handleSvnLayoutUpdate(repositoryPath, branchCopies);
		}

		// One dispatcher serves the whole sync, so the listener gets each direction's events in
		// call order.
		final TsMessageDispatcher dispatcher = new TsMessageDispatcher(listener);

		// Divergent case: FAIL_HARD always aborts, and CHECK_FAIL_SAFE_MODE aborts only under
		// GIT_SAFE. Every other combination goes on to the automated fetch, push, fetch, push
		// sequence.
		if (hasCommitsToDCommit && hasRevisionsToFetch) {
			//DIVERGENT

			if (recoveryMode == TsConflictRecoveryMode.FAIL_HARD) {
				throw createOutOfSyncError(unfetchedRevisionsInfo, pushableCommitsInfo);
			}

			if (recoveryMode == TsConflictRecoveryMode.CHECK_FAIL_SAFE_MODE && failSafeMode == TsFailSafeMode.GIT_SAFE) {
				throw createOutOfSyncError(unfetchedRevisionsInfo, pushableCommitsInfo);
			}

			//1. Fetch
			TsConflict conflict = syncFetch(null, refetch, unfetchedRevisionsInfo, authenticationManagerProvider,
				dispatcher, canceller);

			// A conflict comes back only when the first fetch found pushable commits. Its heads
			// are pushed, SVN is queried again because that push changed it, and a second fetch
			// runs before the remaining commits are pushed.
			if (conflict != null) {
				//2. dcommit
				syncPushConflict(conflict, authenticationManagerProvider, dispatcher, canceller);

				//3. More fetch
				unfetchedRevisionsInfo = getUnfetchedRevisionsInfo(authenticationManagerProvider);
				// This second fetch reports as resolution of the same conflict, and the conflict
				// it returns is not used.
				syncFetch(conflict, refetch, unfetchedRevisionsInfo, authenticationManagerProvider, dispatcher, canceller);
			}

			//4. Even more dcommit
			syncPush(authenticationManagerProvider, dispatcher, canceller);
		} else if (hasCommitsToDCommit) {
			//we have outgoing changes only, push.
			syncPush(authenticationManagerProvider, dispatcher, canceller);
		} else if (hasRevisionsToFetch) {
			//MUST_UPDATE
			syncFetch(null, refetch, unfetchedRevisionsInfo, authenticationManagerProvider, dispatcher, canceller);
		} else {
			// Nothing needs translating in either direction, but existing conflicts are still
			// reported inside a full start/done cycle so listeners see them.
			dispatcher.startTranslation(TsTranslationDirection.SVN_TO_GIT);
			dispatcher.onExistingConflicts(pushableCommitsInfo.getConflicts());
			dispatcher.doneTranslation(TsTranslationDirection.SVN_TO_GIT);

			TsLogger.getLogger().info("Everything is up-to-date.");
		}

		dispatcher.allDone();

		TsLogger.getLogger().info("Sync complete for git location %s.", getLocationOptions().getLocationId());
	}

	/**
	 * Fetches SVN revisions into Git inside dispatcher events. It uses conflict-resolution events
	 * when called with a conflict (the second fetch of the divergent path) and plain translation
	 * events otherwise. Returns the conflict found while moving local refs to the fetched remote
	 * refs, or null.
	 */
	@Nullable
	private TsConflict syncFetch(@Nullable TsConflict conflict, boolean refetch, UnfetchedRevisionsInfo unfetchedRevisionsInfo,
								 TsAuthenticationManagerProvider authenticationManagerProvider,
								 TsMessageDispatcher dispatcher, ITsCanceller canceller) throws TsException
	{
		//1. start.
		TsLogger.getLogger().info("There are unfetched revisions " + "in Subversion repository.");
		if (conflict != null) {
			dispatcher.startConflictResolution(TsTranslationDirection.SVN_TO_GIT, conflict);
		} else {
			dispatcher.startTranslation(TsTranslationDirection.SVN_TO_GIT);
		}
		// A second start call carries the revision range, from last fetched to last modified.
		dispatcher.startTranslation(unfetchedRevisionsInfo.lastFetchedRevision, unfetchedRevisionsInfo.lastModifiedRevision);

		//2. fetch.
		TsFetchedCommitsProvider fetchedCommitsProvider = createFetchedCommitsProdiver(authenticationManagerProvider);
		// Custom fetch options are built only in proxy mode or on refetch; with refetch, the
		// reference updater leaves existing remote branches alone. Otherwise the options are null,
		// and doFetch uses a retry count of 1 and no glue fetch.
		final TsFetchOptions fetchOptions = (getRepositoryOptions().getMirrorMode().isProxy() || refetch
			? TsProxyRepositorySync.createProxyFetchOptions(fetchedCommitsProvider, createReferenceUpdater(refetch),
				locationOptions.useGlueFetch())
			: null);

		try {
			TsConflict newConflict = fetch(authenticationManagerProvider, dispatcher, canceller, fetchOptions);

			if (conflict != null) {
				dispatcher.doneConflictResolution(TsTranslationDirection.SVN_TO_GIT, conflict);
			} else {
				dispatcher.doneTranslation(TsTranslationDirection.SVN_TO_GIT);
			}

			return newConflict;
		} catch (Throwable err) {
			dispatcher.failedTranslation(TsTranslationDirection.SVN_TO_GIT, err);
			throw TsException.wrap(err);
		}
	}

	/**
	 * Pushes a conflict's Git heads to SVN as an automated resolution. A failure is not rethrown:
	 * the conflict is read again with its notes, marked as failed with the error message, and its
	 * notes are rewritten, so sync goes on to its next fetch.
	 */
	private void syncPushConflict(TsConflict conflict, TsAuthenticationManagerProvider authenticationManagerProvider,
								  TsMessageDispatcher dispatcher, ITsCanceller canceller) throws TsException
	{
		// sync only calls this with a non-null conflict; the guard covers other callers.
		if (conflict == null) return;

		TsLogger.getLogger().info("Trying to automatically sync %s", conflict);

		// Each delta moves a head ref from its current commit to the commit recorded in the
		// conflict; see toRefDeltas.
		final List<TsRefDelta> refDeltas = toRefDeltas(conflict);

		// Holds the start time, then is reused for the elapsed milliseconds once dcommit returns.
		long locationSyncTime = System.currentTimeMillis();
		final GsSvnUrl url = getRepositoryOptions().getSvnUrl();

		try {
			dispatcher.startConflictResolution(TsTranslationDirection.GIT_TO_SVN, conflict);

			dcommit(authenticationManagerProvider, dispatcher, canceller, TsProxyRepositorySync.createProxyPushOptions(url, refDeltas, true));

			locationSyncTime = System.currentTimeMillis() - locationSyncTime;
			TsLogger.getLogger().info("Location '%s' %s, automatic sync took %s ms.", getGitDirectory(), conflict, locationSyncTime);

			dispatcher.doneConflictResolution(TsTranslationDirection.GIT_TO_SVN, conflict);
		} catch (Throwable err) {
			//re-read the conflict and mark its automatic resolution as failed
			conflict = readConflict(conflict.getConflictId(), true);
			if (conflict != null) {
				TsLogger.getLogger().info(err, "Failed to automatically sync %s", conflict);
				conflict.autoResolveFailed(err.getMessage());
				updateConflictNotes(conflict);
			}
		}
	}

	/**
	 * Pushes outgoing Git commits to SVN. In proxy mode the push options carry the SVN URL with no
	 * explicit ref deltas; otherwise the options are null. Failures are reported to the dispatcher
	 * and rethrown.
	 */
	private void syncPush(TsAuthenticationManagerProvider authenticationManagerProvider,
						  TsMessageDispatcher dispatcher, ITsCanceller canceller) throws TsException
	{
		TsLogger.getLogger().info(getLocationOptions().getLocationId() + ": There are unpushed commits or new references.");

		final TsPushOptions pushOptions = (getRepositoryOptions().getMirrorMode().isProxy() ?
			TsProxyRepositorySync.createProxyPushOptions(getRepositoryOptions().getSvnUrl(), null, false) : null);

		dispatcher.startTranslation(TsTranslationDirection.GIT_TO_SVN);

		try {
			dcommit(authenticationManagerProvider, dispatcher, canceller, pushOptions);

			dispatcher.doneTranslation(TsTranslationDirection.GIT_TO_SVN);
		} catch (Throwable err) {
			dispatcher.failedTranslation(TsTranslationDirection.GIT_TO_SVN, err);
			throw TsException.wrap(err);
		}
	}

	/**
	 * Builds the user message for a divergent state the recovery mode may not repair. It gives the
	 * number of unsynced SVN revisions, then each changed Git ref with abbreviated commit ids,
	 * then the recovery command. The command names the Git directory in proxy mode and the SVN URL
	 * or repository path otherwise.
	 */
	private TsException createOutOfSyncError(UnfetchedRevisionsInfo unfetchedRevisionsInfo, PushableCommitsInfo pushableCommitsInfo) {
		// The configured SVN URL is preferred; without one, the local SVN repository directory
		// identifies the SVN side.
		final String svnRepositoryReference;
		if (getRepositoryOptions().getSvnUrl() != null) {
			svnRepositoryReference = getRepositoryOptions().getSvnUrl().toString();
		} else {
			svnRepositoryReference = repository.getRepositoryDirectory().getAbsolutePath();
		}

		final StringBuilder buffer = new StringBuilder();
		buffer.append("Subversion and Git repositories are out of sync and can not be synchronized:\n");

		buffer.append("Subversion repository '");
		buffer.append(svnRepositoryReference);
		buffer.append("' has ");

		final long unfetchedRevisionsCount = unfetchedRevisionsInfo.getUnfetchedRevisionsCount();
		buffer.append(unfetchedRevisionsCount);
		// Singular or plural wording: a count of 1 prints "revision", and 0 or 2 print
		// "revisions". The count is the absolute difference between last modified and last
		// fetched.
		if (unfetchedRevisionsCount == 1) {
			buffer.append(" unsynced revision;\n");
		} else {
			buffer.append(" unsynced revisions;\n");
		}

		buffer.append("Git repository '");
		buffer.append(getGitDirectory());
		buffer.append("' has ");

		// Reference changes between the pushed and latest snapshots; their count is printed before
		// the list.
		final GsCommitGraphReferenceDiff diff = pushableCommitsInfo.getDiff();
		final int refsCount = diff.getReferenceModifications().size();
		buffer.append(refsCount);
		if (refsCount == 1) {
			buffer.append(" unsynced ref:\n");
		} else {
			buffer.append(" unsynced refs:\n");
		}

		final List<GsCommitGraphReference> refs = new ArrayList<GsCommitGraphReference>(diff.getReferenceModifications().keySet());
		// Sorted by reference type, then by ref name as text, so the listing comes out in the same
		// order on every run.
		Collections.sort(refs, new Comparator<GsCommitGraphReference>() {
			@Override public int compare(GsCommitGraphReference r1, GsCommitGraphReference r2) {
				final int c1 = r1.getType().compareTo(r2.getType());
				if (c1 != 0) return c1;

				return r1.getRef().toString().compareTo(r2.getRef().toString());
			}
		});

		for (GsCommitGraphReference ref : refs) {
			final GsCommitGraphReferenceDiff.ReferenceModification mod = diff.getReferenceModifications().get(ref);
			// Local branches print their short name, tags print their tag name, and any other
			// reference prints in full.
			if (ref.getRef().isLocal()) {
				buffer.append("  branch '");
				buffer.append(ref.getRef().getShortName());
				buffer.append("' ");
			} else if (ref.getRef().isTag()) {
				buffer.append("  tag '");
				buffer.append(ref.getRef().getTagName());
				buffer.append("' ");
			} else {
				buffer.append("  ");
				buffer.append(ref);
				buffer.append(" ");
			}

			final GsObjectId oldCommitId = mod.getOldCommitId();
			final GsObjectId newCommitId = mod.getNewCommitId();

			// The three cases stand for update, removal and creation. A change with neither id
			// prints only the ref label. Ids are cut to the abbreviated length the pre-receive
			// listener uses.
			if (oldCommitId != null && newCommitId != null) {
				buffer.append("updated from ");
				buffer.append(oldCommitId.toString().substring(0, TsPreReceiveSyncListener.ABBREVIATED_COMMIT_ID_LENGTH));
				buffer.append(" to ");
				buffer.append(newCommitId.toString().substring(0, TsPreReceiveSyncListener.ABBREVIATED_COMMIT_ID_LENGTH));
			} else if (oldCommitId != null && newCommitId == null) {
				buffer.append("removed from ");
				buffer.append(oldCommitId.toString().substring(0, TsPreReceiveSyncListener.ABBREVIATED_COMMIT_ID_LENGTH));
			} else if (oldCommitId == null && newCommitId != null) {
				buffer.append("set to ");
				buffer.append(newCommitId.toString().substring(0, TsPreReceiveSyncListener.ABBREVIATED_COMMIT_ID_LENGTH));
			}

			buffer.append("\n");
		}

		buffer.append("\n");
		buffer.append("To attempt automated recover from the out of sync state, run the following command:\n\n");
		buffer.append("  subgit install --recover ");

		if (getRepositoryOptions().getMirrorMode().isProxy()) {
			buffer.append(getGitDirectory());
		} else {
			buffer.append(svnRepositoryReference);
		}

		buffer.append("\n\nIn case there are conflicts that prevent automated recovery,\ninstructions will be provided on how to resolve conflicts manually.");

		return TsException.create(buffer.toString());
	}

	/**
	 * Public entry used before a divergent sync. It reads every commit-to-revision binding stored
	 * in Git, sorts them by revision, and tries to mark SVN revisions as already fetched when the
	 * result matches lastModifiedRevision. Returns false when there are no bindings; the factory
	 * is closed in every case.
	 */
	public boolean maybePreventFetchBack(long lastModifiedRevision,
										 @Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
										 @NotNull ITsTranslationListener listener, @NotNull ITsCanceller canceller)
			throws TsException
	{
		final GsOperationsFactory operationsFactory = createOperationsFactory(listener,
			authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null);
		// A null provider is accepted here; the pool then gets only the repository-wide settings.
		this.configureRepositoryPool(operationsFactory, authenticationManagerProvider);

		try {
			final TsFetchedCommitsProvider fetchedCommitsProvider = TsFetchedCommitsProvider.createForRepository(operationsFactory.getRepository());
			List<GsCommitBinding> commitBindings = sortByRevisions(fetchedCommitsProvider.getCommitBindings());

			// size() <= 0 is simply the empty case.
			if (commitBindings.size() <= 0) {
				return false;
			}

			return maybePreventFetchBack(operationsFactory.getRepository(),
				commitBindings, lastModifiedRevision, authenticationManagerProvider, canceller);
		} finally {
			operationsFactory.close();
		}
	}

	/**
	 * Sorts a copy, so the provider's own list is left untouched. The break in preventFetchBack
	 * relies on this ascending revision order.
	 */
	private List<GsCommitBinding> sortByRevisions(List<GsCommitBinding> commitBindings) {
		commitBindings = new ArrayList<GsCommitBinding>(commitBindings);

		Collections.sort(commitBindings, new Comparator<GsCommitBinding>() {
			@Override
			public int compare(GsCommitBinding commitBinding1, GsCommitBinding commitBinding2) {
				return (int) (commitBinding1.getRevision() - commitBinding2.getRevision());
			}
		});

		return commitBindings;
	}

	/**
	 * Builds a provider of stored commit bindings from a short-lived factory that is closed before
	 * returning. The pool is configured only when an authentication provider is given.
	 */
	private TsFetchedCommitsProvider createFetchedCommitsProdiver(@Nullable TsAuthenticationManagerProvider authenticationManagerProvider) throws TsException {
		final ISVNTunnelProvider tunnelProvider = authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null;
		final GsOperationsFactory operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, tunnelProvider);
		if (authenticationManagerProvider != null) {
			this.configureRepositoryPool(operationsFactory, authenticationManagerProvider);
		}

		try {
			return TsFetchedCommitsProvider.createForRepository(operationsFactory.getRepository());
		} finally {
			operationsFactory.close();
		}
	}

	//create snapshot before updating Git references
	@NotNull
	public PushableCommitsInfo getPushableCommitsInfo() throws TsException {
		final TsRepositoryLayout layout = getLocationOptions().getLayout();
		final IGsPushedSnapshotProvider pushedSnapshotProvider = new TsPushedSnapshotProvider(layout);

		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			final GsRepository repository = operationsFactory.getRepository();

			final TsResolvedReferences resolvedReferences = resolveReferences(repository, null);
			final GsCommitGraphSnapshot latestSnapshot = createLatestSnapshot(repository, resolvedReferences);
			final List<TsConflict> conflicts = readConflicts(resolvedReferences);
			final GsCommitGraphSnapshot pushedSnapshot = pushedSnapshotProvider.createPushedSnapshot(repository);

			return new PushableCommitsInfo(pushedSnapshot, latestSnapshot, conflicts);
		} catch (GsException err) {
			throw TsException.wrap(err, "Failed to detect uncommitted modifications at " + getGitDirectory());
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	@NotNull
	public UnfetchedRevisionsInfo getUnfetchedRevisionsInfo(TsAuthenticationManagerProvider authenticationManagerProvider) throws TsException {
		final List<ITsLayoutUpdateHandler.BranchCopy> branchCopies = new ArrayList<ITsLayoutUpdateHandler.BranchCopy>();

		GsOperationsFactory operationsFactory = null;
		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY,
				authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null);
			this.configureRepositoryPool(operationsFactory, authenticationManagerProvider);
			final GsSvnRemote remote = createSvnRemote(operationsFactory);

			TsLogger.getLogger().info("Checking remote '%s'.", remote.getUrl());

			long lastFetchedRevision = remote.getLatestFetchedRevision();
			long repositoryLatestRevision = getRevisionOfLatestChange(operationsFactory.getRepository(),
				remote, lastFetchedRevision, branchCopies);

			final UnfetchedRevisionsInfo info = new UnfetchedRevisionsInfo(repositoryLatestRevision, lastFetchedRevision, branchCopies);
			TsLogger.getLogger().info("Revisions: %s", info);

			return info;
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	@NotNull
	GsSvnRemote createSvnRemote(@NotNull GsOperationsFactory operationsFactory) throws TsException {
		final GsSvnRemoteConfig config = operationsFactory.getRepository().getRepositoryConfiguration().getRemoteConfig(GsSvnRemoteId.DEFAULT);
		if (config == null) {
			throw TsException.create("Unrecoverable error: git repository '%s' has no subversion remote configuration.",
				getGitDirectory());
		}
		return operationsFactory.getRepository().createSvnRemote(config);
	}

	@Nullable
	public TsConflict updateLocalReferencesToRemoteDetectConflict(@Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
			@NotNull ITsTranslationListener translationListener) throws TsException {
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(translationListener,
				authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null);
			this.configureRepositoryPool(operationsFactory, authenticationManagerProvider);
			final GsRepository repository = operationsFactory.getRepository();

			return updateLocalReferencesToRemoteDetectConflict(repository, translationListener);
		} catch (Throwable err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Runs one fetch and then mirrors remote refs into local refs while detecting a conflict. The
	 * one-element arrays let the anonymous commit handler in doFetch report back. Packing runs
	 * only after the factory is closed and the stream threshold is reset.
	 */
	@Nullable
	public TsConflict fetch(@Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
							@NotNull ITsTranslationListener translationListener,
							@NotNull ITsCanceller canceller,
							@Nullable TsFetchOptions fetchOptions) throws TsException {
		final boolean[] shouldPack = new boolean[]{false};
		final boolean[] anythingFetched = new boolean[]{false};

		GsOperationsFactory operationsFactory = null;
		TsConflict conflict = null;

		try {
			operationsFactory = createOperationsFactory(translationListener,
				authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null);
			// Set before the fetch and reset in the outer finally, so a failed fetch also gets the
			// default threshold back.
			configureStreamFileThreshold();
			this.configureRepositoryPool(operationsFactory, authenticationManagerProvider);

			try {
				doFetch(operationsFactory, canceller, fetchOptions, shouldPack, anythingFetched);
			} catch (Throwable err) {
				TsLogger.getLogger().info(err);
				throw TsException.wrap(err);
			} finally {
				// Runs even when doFetch failed, so local refs catch up with whatever the fetch
				// stored before it stopped.
				GsRepository repository = operationsFactory.getRepository();
				conflict = updateLocalReferencesToRemoteDetectConflict(repository, translationListener);
			}
		} catch (Throwable err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}

			resetStreamFileThreshold();
		}

		// Set by the commit handler when a fetched revision is a multiple of 128.
		if (shouldPack[0]) {
			pack();
		}

		return conflict;
	}

	/**
	 * Rolls this location back as if only revisions up to the given one had been fetched. The
	 * stored latest fetched revision is moved first, whatever the flags. With resetReferences,
	 * each remote branch ref is deleted if its branch is absent at that revision, or moved to the
	 * commit the ref's revision matcher gives for it, and its local counterpart follows. Local
	 * refs with no surviving remote are then removed. With resetMetadata, the metadata storage is
	 * rebuilt and trimmed to exclude commits after the revision.
	 */
	public void resetToRevision(long revision, final @Nullable TsAuthenticationManagerProvider authenticationManagerProvider, boolean resetMetadata, boolean resetReferences)
		throws TsException
	{
		GsOperationsFactory operationsFactory = null;

		try {
			// No tunnel provider is passed here, but the pool still gets the given credentials.
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			this.configureRepositoryPool(operationsFactory, authenticationManagerProvider);

			final GsRepository repository = operationsFactory.getRepository();

			final GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(GsSvnRemoteId.DEFAULT);
			final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);

			// Computed before any ref changes, from the layout at that revision; this set decides
			// which branches survive the reset.
			Set<GsBranchBinding> existingBranchBindings = TsSgkUtil.listExistingBranchesWithingLayout(remote,
					revision, remote.getRemoteConfig().getRepositoryLayout());

			remote.updateLatestFetchedRevision(revision);

			if (resetReferences) {
				final GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();

				final Set<GsRef> existingLocalReferences = new HashSet<>();

				Collection<GsRef> allGitSvnRefs = repository.getAllGitSvnRefs();

				for (GsRef remoteRef : allGitSvnRefs) {
					GsBranchBinding branchBinding = layout.bindingByGitBranch(remoteRef);
					if (branchBinding == null) continue;

					if (!existingBranchBindings.contains(branchBinding)) {
						GsUpdateRef.deleteRef(repository, remoteRef);

						// A deleted remote branch takes its local branch with it when the layout
						// maps one.
						GsRef localRef = locationOptions.getLayout().getLocalRefByRemote(remoteRef);
						if (localRef != null) {
							GsUpdateRef.deleteRef(repository, localRef);
						}

						continue;
					}

					// Commit for this ref at the target revision, taken from the ref's revision
					// matcher; both the remote ref and its local ref are forced to it.
					IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(remoteRef);
					GsObjectId objectId = revisionCommitMatcher.getObjectIdNotLatherThanRevision(revision);
					assert objectId != null;
					GsUpdateRef.setRefToCommit(repository, remoteRef, objectId, true);

					GsRef localRef = locationOptions.getLayout().getLocalRefByRemote(remoteRef);
					if (localRef != null) {
						GsUpdateRef.setRefToCommit(repository, localRef, objectId, true);
						existingLocalReferences.add(localRef);
					}
				}

				//delete Git refs for which there were no corresponding SVN references
				Collection<GsRef> allGitRefs = repository.getAllGitRefs();
				// Only refs the layout treats as local are touched here; refs outside the layout
				// stay as they are.
				for (GsRef localRef : allGitRefs) {
					if (locationOptions.getLayout().isLocalRef(localRef)
						&& !existingLocalReferences.contains(localRef)) {
						GsUpdateRef.deleteRef(repository, localRef);
					}
				}
			}

			if (resetMetadata) {
				final IGsMetadataStorage metadataStorage = repository.getMetadataStorage();
				// Only the translator's own storage supports the rebuild and trim; any other
				// storage is left unchanged.
				if (metadataStorage instanceof TsMetadataStorage) {
					((TsMetadataStorage)metadataStorage).rebuildForMonotonocity();
					((TsMetadataStorage)metadataStorage).resetToExcludeCommits(revision);
				}
			}
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Returns the revision of the last SVN change relevant to this location; the SVN session is
	 * closed in every case. When several locations share a translation root, the log between the
	 * fetched revision and the head is scanned against this layout, and branch copies are
	 * collected on the way. Otherwise the last-changed revision of the remote URL is used. A
	 * missing entry yields 0, which hasUnfetchedRevisions treats as nothing to fetch.
	 */
	private long getRevisionOfLatestChange(final GsRepository repository,
			@NotNull GsSvnRemote remote, long lastFetchedRevision,
			final List<ITsLayoutUpdateHandler.BranchCopy> branchCopies)
		throws TsException
	{
		SVNRepository svnRepository = null;
		try {
			if (areTranslationRootsEqualForMultipleLocations()) {
				//-1 is used to denote that there were no revisions at all
				if (lastFetchedRevision <= 0) {
					lastFetchedRevision = 0;
				}

				long latestRevision = remote.getLatestRevision();

				// The head equals what was fetched, so nothing is new, and no session is opened.
				if (latestRevision == lastFetchedRevision) {
					return latestRevision;
				}

				// Clamped at 0, like the fetched revision above.
				long minimalRevision = TsSgkUtil.getMinimalRevision(repository, remote);
				if (minimalRevision <= 0) {
					minimalRevision = 0;
				}

				svnRepository = remote.createOrReuseSvnRepository();
				// Info for the remote's root path; -1 asks for the latest revision.
				SVNDirEntry translationRootEntry = svnRepository.info("", -1);

				if (translationRootEntry == null) {
					return 0;
				}
				// Nothing past the minimal revision has been fetched yet, so the root's
				// last-changed revision is returned without a scan. Example: minimal 50 and
				// fetched 0 return the root entry's revision.
				if (lastFetchedRevision <= minimalRevision) {
					return translationRootEntry.getRevision();
				}

				// Example: fetched 100 starts the scan at 101. The head serves as the end
				// revision, and the minimal revision and layout are passed along as limits.
				final long startRevision = lastFetchedRevision + 1; //hint
				return GsFetchUtil.getLastModifiedRevision(repository.getSvnRepositoryPool(), remote.getUrl(), lastFetchedRevision, startRevision,
					latestRevision,	remote.getRepositoryRoot(true, true),
					minimalRevision, latestRevision, remote.getRemoteConfig().getRepositoryLayout(),
					new IGsLayoutChangeHandler() {
						@Override
						public void handleBranchCopy(@NotNull String path, long revision,
													 @NotNull String copyFromPath, long copyFromRevision) throws GsException {
							branchCopies.add(new ITsLayoutUpdateHandler.BranchCopy(path, revision, copyFromPath, copyFromRevision));
						}
					});
			} else {
				svnRepository = remote.createOrReuseSvnRepository();

				SVNDirEntry dirEntry = svnRepository.info("", -1);

				if (dirEntry == null) {
					return 0;
				}

				return dirEntry.getRevision();
			}
		} catch (GsException err) {
			throw TsException.wrap(err);
		} catch (SVNException err) {
			throw TsException.wrap(err);
		} finally {
			if (svnRepository != null) {
				svnRepository.closeSession();
			}
		}
	}

	//Normalizes the translation root of every location (leading and trailing slash removed, "." treated as "")
	//and checks whether two locations share the same root.
	private static boolean areTranslationRootsEqualForMultipleLocations(TsRepositoryOptions repositoryOptions) {
		Set<TsLocationOptions> locationsOptions = repositoryOptions.getLocationOptions();

		// A single location cannot share a root, so zero or one location returns false.
		if (locationsOptions.size() <= 1) return false;

		Set<String> uniqueTranslationRoots = new HashSet<String>();
		for (TsLocationOptions locationOptions : locationsOptions) {
			String translationRoot = locationOptions.getTranslationRoot();
			// null, "." and "/" all normalize to "". Only one slash is stripped at each end, so
			// "//a" becomes "/a".
			if (translationRoot == null) {
				translationRoot = "";
			}

			//remove slashes at the end and start
			if (translationRoot.startsWith("/")) {
				translationRoot = translationRoot.substring("/".length());
			}
			if (translationRoot.endsWith("/")) {
				translationRoot = translationRoot.substring(0, translationRoot.length() - "/".length());
			}
			if (".".equals(translationRoot)) {
				translationRoot = "";
			}

			// Returns on the first duplicate. Example: "/trunk/" and "trunk" both reach this check
			// as "trunk", so the result is true.
			if (uniqueTranslationRoots.contains(translationRoot)) return true;

			uniqueTranslationRoots.add(translationRoot);
		}

		return false;
	}

	/**
	 * Compares SVN's last relevant change with the last fetched revision and carries the branch
	 * copies seen during the scan. The constructor takes lastModifiedRevision first.
	 */
	public static class UnfetchedRevisionsInfo {

		private final long lastModifiedRevision;
		private final long lastFetchedRevision;
		private final List<ITsLayoutUpdateHandler.BranchCopy> branchCopies;

		public UnfetchedRevisionsInfo(long lastModifiedRevision, long lastFetchedRevision, List<ITsLayoutUpdateHandler.BranchCopy> branchCopies) {
			this.lastModifiedRevision = lastModifiedRevision;
			this.lastFetchedRevision = lastFetchedRevision;
			this.branchCopies = branchCopies;
		}

		/**
		 * A last-modified revision of 0 means SVN reported no relevant entry, so nothing counts as
		 * unfetched, even when fetched is -1. Otherwise revisions are unfetched only when SVN is
		 * ahead. Example: last 104, fetched 100 gives true; last 100, fetched 100 gives false.
		 */
		public boolean hasUnfetchedRevisions() {
			if (lastModifiedRevision == 0) return false;

			return lastModifiedRevision > lastFetchedRevision;
		}

		@Override
		public String toString() {
			final StringBuilder buffer = new StringBuilder();
			buffer.append("<fetched=").append(lastFetchedRevision);
			buffer.append("; last=").append(lastModifiedRevision);
			buffer.append('>');
			return buffer.toString();
		}

		@NotNull
		public List<ITsLayoutUpdateHandler.BranchCopy> getBranchCopies() {
			return branchCopies;
		}

		public long getLastModifiedRevision() {
			return lastModifiedRevision;
		}

		public long getLastFetchedRevision() {
			return lastFetchedRevision;
		}

		/**
		 * Absolute difference; in this class it feeds the out-of-sync message. Example: last 104,
		 * fetched 100 gives 4.
		 */
		public long getUnfetchedRevisionsCount() {
			return Math.abs(lastModifiedRevision - lastFetchedRevision);
		}
	}

	/**
	 * Returns the head info of the deepest existing path among svnBranch and its ancestors. It
	 * tries the full path, then drops one tail segment per step. Once the path becomes "", the
	 * root's info is returned directly. Null results only if no level exists within depth + 1
	 * attempts.
	 */
	@Nullable
	private SVNDirEntry findLastModifiedEntry(@NotNull SVNRepository svnRepository,
											  @NotNull String svnBranch) throws SVNException {
		int depth = GsPathUtil.getDepth(svnBranch);
		for (int i = 0; i <= depth; i++) {
			SVNDirEntry entry = svnRepository.info(svnBranch, -1);
			if (entry != null) {
				return entry;
			}

			svnBranch = GsPathUtil.removeTail(svnBranch);
			if ("".equals(svnBranch)) {
				return svnRepository.info("", -1);
			}
		}

		return null;
	}

	/**
	 * Configures and runs one fetch of the default remote up to the SVN head. When fetchOptions is
	 * present it supplies the reference updater, glue fetch, retry count and fetched-commits
	 * provider. The author mapping override wins over the location's mapping, and revisions before
	 * the stored minimal revision are skipped.
	 */
	private void doFetch(@NotNull GsOperationsFactory operationsFactory, @NotNull ITsCanceller canceller,
						 @Nullable TsFetchOptions fetchOptions,
						 final boolean[] shouldPack,
						 final boolean[] anythingFetched) throws GsException, TsException {
		final GsFetch fetch = operationsFactory.createFetch(GsSvnRemoteId.DEFAULT);
		if (fetchOptions != null && fetchOptions.getReferenceUpdater() != null) {
			fetch.setReferenceUpdater(fetchOptions.getReferenceUpdater());
		}
		fetch.setCreateEmptyDirectories(/*createEmptyDirectories*/ false);
		fetch.setGlueFeature(fetchOptions != null ? fetchOptions.isGlueFetch() : false);
		fetch.setLocalBranchToCheckout(null);
		fetch.setBranchBindingToCheckout(null);
		fetch.setTargetRevision(-1);
		fetch.setAuthorMapping(getAuthorsMapping() == null ? locationOptions.getAuthorMapping() : getAuthorsMapping());
		fetch.setAtticReferenceNamingStrategy(new TsAtticReferenceNamingStrategy(locationOptions.getLayout()));
		fetch.setCommitCreationStrategy(locationOptions.shouldCreateEmptyGitCommits()
			? IGsCommitCreationStrategy.NO_SEPARATE_TAGS_COPIED_ONLY
			: NO_SEPARATE);
		// The counter gets 1 without options and the configured retry count otherwise.
		fetch.setRetryCounter(GsRetryCounter.createFinite(fetchOptions == null ? 1 : fetchOptions.getRetriesCount()));
		fetch.setSendCopyFroms(/*sendCopyFroms*/ true);
		fetch.setCommitHandler(new IGsFetchedCommitHandler() {
			@Override
			public void handleFetched(@NotNull GsObjectId commitId,
									  @NotNull GsBranchBinding currentBranchBinding,
									  long revision) {
				//request repository packing every 128 revisions
				if ((revision & ((1 << 7) - 1)) == 0) {
					// Example: revision 256 gives 256 & 127 = 0 and requests packing; 257 gives 1
					// and does not.
					shouldPack[0] = true;
				}
				anythingFetched[0] = true;
			}
		});
		fetch.setGitSvnCompatibleParentSearching(/*gitSvnCompatibleParentSearching*/ false);

		//skip everything before the minimal revision
		fetch.setTargetMinimalRevision(operationsFactory.getRepository().getAdditionalConfig().getMinimalRevision(GsSvnRemoteId.DEFAULT));
		fetch.setOptimizeMinimalRevisionFetch(true);

		if (fetchOptions != null) {
			fetch.setFetchedCommitsProvider(fetchOptions.getFetchedCommitsProvider());
		}

		fetch.checkAndRun(cancelBy(canceller));
	}

	/**
	 * Adapts the translator canceller to the fetch progress callback. Progress values and text are
	 * ignored, and a TsCancelException is rethrown as GsCancelException with the same message so
	 * the operation stops.
	 */
	private IGsProgress cancelBy(@NotNull final ITsCanceller canceller) {
		return new IGsProgress() {
			@Override public void setProgress(long value, long maxValue) { }

			@Override public void setProgressText(long revision, String path, boolean wantMemoryFlush,
												  GsProgressMessage progressMessage, long overallSize) {
				//not used
			}

			@Override public void checkCancelled() throws GsCancelException {
				try {
					canceller.checkCancelled();
				} catch (TsCancelException err) {
					throw new GsCancelException(err.getMessage());
				}
			}
		};
	}


	/**
	 * Detects unsynced Git changes before local refs are overwritten. It reads existing conflicts
	 * and passes them to a conflicts-aware listener, diffs the latest local snapshot against the
	 * pushed snapshot, and when pushable commits remain builds and writes a new conflict from that
	 * diff. Only after that are local refs moved to their remote counterparts, so the conflict
	 * records local commits before they are replaced.
	 */
	@Nullable
	private TsConflict updateLocalReferencesToRemoteDetectConflict(@NotNull GsRepository repository,
			ITsTranslationListener translationListener) throws GsException, TsException {
		TsResolvedReferences refs = resolveReferences(repository, Collections.<TsRefDelta>emptyList());

		final List<TsConflict> existingConflicts = readConflicts(refs);

		// Only listeners that also implement ITsConflictsListener hear about existing conflicts.
		if (translationListener instanceof ITsConflictsListener) {
			ITsConflictsListener conflictsListener = (ITsConflictsListener) translationListener;
			conflictsListener.onExistingConflicts(existingConflicts);
		}

		final GsCommitGraphSnapshot latestSnapshot = createLatestSnapshot(repository, refs);
		final TsPushedSnapshotProvider pushedSnapshotProvider = new TsPushedSnapshotProvider(getLocationOptions().getLayout());

		// Uses the same pushed-snapshot provider and latest snapshot inputs as
		// getPushableCommitsInfo, with no large commits skipped.
		final GsCommitGraphDiffBuilder diffBuilder = new GsCommitGraphDiffBuilder(repository,
				new GsPushedCommitDetector(repository, getLocationOptions().getLayout()),
				Collections.emptyList(), latestSnapshot,
				pushedSnapshotProvider.createPushedSnapshot(repository));

		final GsCommitGraphDiff diff = diffBuilder.build(IGsProgress.DUMMY, /*skipLargeCommits*/ false);

		final TsConflict newConflict;

		if (diff.hasPushableCommits()) {
			// createFromDiff may return null. In that case nothing is written, though the log line
			// still prints the null.
			newConflict = TsConflict.createFromDiff(diff, existingConflicts);

			TsLogger.getLogger().info("Detected %s", newConflict);

			if (newConflict != null) {
				writeConflict(newConflict);
			}
		} else {
			newConflict = null;
		}

		updateLocalReferencesToRemote(repository, translationListener);

		return newConflict;
	}

	/**
	 * Makes each local ref mirror its remote counterpart according to the layout, and deletes
	 * local refs whose remote counterpart no longer resolves. Errors are collected per ref in the
	 * order met, so one failing ref does not stop the others, and they are thrown together at the
	 * end. Deltas that change something go to the listener when it also implements
	 * ITsRefUpdateListener.
	 */
	private void updateLocalReferencesToRemote(@NotNull GsRepository repository,
											   ITsTranslationListener translationListener) throws GsException, TsException {
		final Map<GsRef, Throwable> errors = new LinkedHashMap<GsRef, Throwable>();

		final TsRepositoryLayout layout = locationOptions.getLayout();

		// HEAD is read once, up front, so a local branch about to be deleted can first be detached
		// from it.
		final Ref head = resolveHead(repository.getGitRepository());

		final ITsRefUpdateListener refUpdateListener;
		if (translationListener instanceof ITsRefUpdateListener) {
			refUpdateListener = (ITsRefUpdateListener) translationListener ;
		} else {
			refUpdateListener = ITsRefUpdateListener.DUMMY;
		}

		// Each ref is checked in two roles: as a remote ref whose local counterpart must follow
		// it, and as a local ref whose remote counterpart may be gone.
		for (GsRef gitRef : repository.getAllGitRefs()) {
			GsRef localRef = layout.getLocalRefByRemote(gitRef);
			if (localRef != null) {
				try {
					TsRefDelta delta = updateOneReferenceToAnother(repository, localRef, gitRef);

					if (!delta.isNoChange()) {
						refUpdateListener.onRefUpdate(delta);
					}
				} catch (TsException err) {
					TsLogger.getLogger().info(err);
					errors.put(localRef, err);
				}
			}

			//N.B. For delete cases, localRef and gitRef are interchanged.
			if (layout.isLocalRef(gitRef)) {
				GsRef remoteRef = layout.getRemoteRefByLocal(gitRef);
				if (remoteRef != null && !referenceExists(repository, remoteRef)) {
					try {
						// If HEAD points at this branch, directly or through a chain of symbolic
						// refs, it is first detached at the branch's commit, so deleting the
						// branch does not leave HEAD pointing at a missing ref.
						maybeDereferenceRefFromHead(repository, gitRef, head);

						GsObjectId oldCommitId = GsUpdateRef.setRefToCommit(repository, gitRef, null, true,
								TsMetadataStorage.createCommitAuthor(), REFLOG_DELETE_MESSAGE);

						// A missing old value becomes the zero id, so the delta always holds two
						// ids.
						oldCommitId = oldCommitId == null ? GsObjectId.zeroId() : oldCommitId;

						TsRefDelta delta = new TsRefDelta(gitRef, oldCommitId, GsObjectId.zeroId());

						if (!delta.isNoChange()) {
							refUpdateListener.onRefUpdate(delta);
						}
					} catch (GsException err) {
						TsLogger.getLogger().info(err);
						errors.put(gitRef, err);
					}
				}
			}
		}

		// A single error is rethrown on its own, wrapped. Several are merged into one message; see
		// createReferenceUpdateError.
		if (!errors.isEmpty()) {
			throw createReferenceUpdateError(errors);
		}
	}

	/**
	 * Finds one conflict by id among the conflict refs. With loadNotes, the notes under
	 * CONFLICT_NOTES_REF are attached and their handle is closed right away. Returns null when no
	 * conflict has that id.
	 */
	@Nullable
	public TsConflict readConflict(@NotNull String conflictId, boolean loadNotes) throws TsException {
		final GsOperationsFactory operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
		try {
			final TsResolvedReferences refs = TsResolvedReferences.createForRepository(operationsFactory.getRepository(), null);
			List<TsConflict> conflicts = readConflicts(refs);

			for (TsConflict conflict : conflicts) {
				if (conflictId.equals(conflict.getConflictId())) {
					if (loadNotes) {
						final TsCommitNotes commitNotes = TsCommitNotes.load(operationsFactory, CONFLICT_NOTES_REF);
						try {
							conflict.loadConflictNotes(commitNotes);
						} finally {
							commitNotes.close();
						}
					}

					return conflict;
				}
			}

			return null;
		} finally {
			operationsFactory.close();
		}
	}

	/**
	 * Same read as readConflict, with no lookup and no notes; the list is unmodifiable and sorted.
	 */
	public List<TsConflict> readConflicts() throws TsException {
		final GsOperationsFactory operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
		try {
			final TsResolvedReferences refs = TsResolvedReferences.createForRepository(operationsFactory.getRepository(), null);
			return readConflicts(refs);
		} finally {
			operationsFactory.close();
		}
	}

	/**
	 * Groups conflict refs by the id taken from their name, keeping first-seen order, then sorts
	 * the conflicts with TsConflict.COMPARATOR and returns an unmodifiable list. Refs without a
	 * conflict id are ignored. The group is created before the commit id check, so an id whose
	 * refs all fail to resolve still yields a conflict with no heads.
	 */
	private List<TsConflict> readConflicts(TsResolvedReferences refs) {
		final Map<String, List<TsConflictHead>> conflicts = new LinkedHashMap<String, List<TsConflictHead>>();

		for (GsRef ref : refs.getAllReferences()) {
			final String conflictId = TsConflictHead.extractConflictId(ref);
			if (conflictId == null) continue;

			List<TsConflictHead> heads = conflicts.get(conflictId);
			if (heads == null) {
				heads = new ArrayList<TsConflictHead>();
				conflicts.put(conflictId, heads);
			}

			// A ref that does not resolve is logged and left out of its conflict.
			GsObjectId commitId = refs.getObjectId(ref);

			if (commitId == null) {
				TsLogger.getLogger().info("Skipping unsynced commit: %s", ref);
				continue;
			}

			TsConflictHead conflictHead = TsConflictHead.fromConflictRef(ref, commitId);
			if (conflictHead != null) {
				heads.add(conflictHead);
			}
		}

		final List<TsConflict> result = new ArrayList<TsConflict>(conflicts.size());

		for (Map.Entry<String, List<TsConflictHead>> e : conflicts.entrySet()) {
			result.add(new TsConflict(e.getKey(), e.getValue()));
		}

		Collections.sort(result, TsConflict.COMPARATOR);

		return Collections.unmodifiableList(result);
	}

	/**
	 * Stores a conflict. Notes are generated first, through their own factory; then each head's
	 * conflict ref is forced to the head's commit, with a reflog message naming the ref. A
	 * previous value that points elsewhere is logged as a possible race and overwritten.
	 */
	@NotNull
	public TsConflict writeConflict(@NotNull TsConflict conflict) throws TsException {
		// The author time comes from JGit's SystemReader, and the timezone is taken for that same
		// instant.
		final long when = SystemReader.getInstance().getCurrentTime();
		final int timezone = SystemReader.getInstance().getTimezone(when);
		final PersonIdent author = new PersonIdent(COMMIT_AUTHOR_NAME, COMMIT_AUTHOR_EMAIL, when, timezone);

		generateConflictNotes(conflict, author);

		final GsOperationsFactory operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
		try {
			for (TsConflictHead conflictHead : conflict.getHeads()) {
				final GsObjectId previousCommitId = GsUpdateRef.setRefToCommit(operationsFactory.getRepository(),
						conflictHead.getConflictRef(), conflictHead.getCommitId(), true, author,
						"Unsynced changes detected '" + conflictHead.getConflictRef() + "'");

				if (previousCommitId != null && !previousCommitId.equals(conflictHead.getCommitId())) {
					TsLogger.getLogger().info("Possible race condition: ref %s unexpectedly refers to %s",
						conflictHead.getConflictRef(), previousCommitId);
				}
			}
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			operationsFactory.close();
		}

		return conflict;
	}

	/**
	 * Rewrites the notes of an existing conflict with a fresh author time, for example after a
	 * failed automatic resolution. The notes handle is closed before the factory.
	 */
	@NotNull
	public TsConflict updateConflictNotes(@NotNull TsConflict conflict) throws TsException {
		final long when = SystemReader.getInstance().getCurrentTime();
		final int timezone = SystemReader.getInstance().getTimezone(when);
		final PersonIdent author = new PersonIdent(COMMIT_AUTHOR_NAME, COMMIT_AUTHOR_EMAIL, when, timezone);

		final GsOperationsFactory operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
		TsCommitNotes commitNotes = null;
		try {
			commitNotes = TsCommitNotes.load(operationsFactory, CONFLICT_NOTES_REF);
			conflict.updateConflictNotes(commitNotes, author);
		} finally {
			if (commitNotes != null) {
				commitNotes.close();
			}
			operationsFactory.close();
		}

		return conflict;
	}

	private void generateConflictNotes(TsConflict conflict, PersonIdent author) throws TsException {
		final GsOperationsFactory operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
		TsCommitNotes commitNotes = null;
		try {
			commitNotes = TsCommitNotes.load(operationsFactory, CONFLICT_NOTES_REF);
			conflict.generateConflictNotes(commitNotes, author);
		} finally {
			if (commitNotes != null) {
				commitNotes.close();
			}
			operationsFactory.close();
		}
	}

	/**
	 * Turns each conflict head into a delta from the head ref's current commit (the zero id if the
	 * ref does not resolve) to the commit saved in the conflict. The returned list is
	 * unmodifiable.
	 */
	public List<TsRefDelta> toRefDeltas(@NotNull TsConflict conflict) throws TsException {
		List<TsRefDelta> refDeltas = new ArrayList<TsRefDelta>();

		GsOperationsFactory operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
		try {
			for (TsConflictHead conflictHead : conflict.getHeads()) {
				GsRef ref = conflictHead.getHeadRef();
				GsObjectId commitId = operationsFactory.getRepository().resolveRefAny(ref);
				if (commitId == null) {
					commitId = GsObjectId.zeroId();
				}

				refDeltas.add(new TsRefDelta(ref, commitId, conflictHead.getCommitId()));
			}
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			operationsFactory.close();
		}

		return Collections.unmodifiableList(refDeltas);
	}

	/**
	 * Forces localRef to remoteRef's commit with the update reflog message and returns the change.
	 * The remote ref must resolve, or a GsException surfaces as TsException. Example: local at A
	 * and remote at B give delta A to B; a missing local ref gives zero to B.
	 */
	@NotNull
	private TsRefDelta updateOneReferenceToAnother(@NotNull GsRepository repository, @NotNull GsRef localRef,
												   @NotNull GsRef remoteRef) throws TsException {
		try {
			GsObjectId newCommitId = repository.resolveRefNotNull(remoteRef);
			GsObjectId oldCommitId = GsUpdateRef.setRefToCommit(repository, localRef, newCommitId, true,
					TsMetadataStorage.createCommitAuthor(), REFLOG_UPDATE_MESSAGE);
			oldCommitId = oldCommitId == null ? GsObjectId.zeroId() : oldCommitId;

			return new TsRefDelta(localRef, oldCommitId, newCommitId);
		} catch (GsException err) {
			throw TsException.wrap(err);
		}
	}

	/**
	 * A single error is wrapped as it is, keeping its message. Several are listed one per line as
	 * "ref: message", with "unknown reason" for errors that have no message.
	 */
	private TsException createReferenceUpdateError(Map<GsRef, Throwable> errors) {
		if (errors.size() == 1) {
			return TsException.wrap(errors.values().iterator().next());
		}

		StringBuilder message = new StringBuilder();
		message.append("Failed to update the following refs:");

		for (Map.Entry<GsRef, Throwable> entry : errors.entrySet()) {
			message.append("\n\t");
			message.append(entry.getKey().toString());
			message.append(": ");

			Throwable error = entry.getValue();
			if (error != null && error.getMessage() != null) {
				message.append(error.getMessage());
			} else {
				message.append("unknown reason");
			}
		}

		return TsException.create(message.toString());
	}

	/**
	 * Checks that each delta's expected old value still matches the ref in the repository, and
	 * rejects the whole batch with a TsOutOfDateException listing every mismatching ref. Zero ids
	 * on either side become null, so an absent ref and an expected zero id count as equal.
	 */
	public void checkRefDeltasOldStateCorrespondToLocalReferences(@NotNull List<TsRefDelta> refDeltas) throws TsException {
		final List<GsRef> rejectedRefs = new ArrayList<GsRef>();
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			final GsRepository repository = operationsFactory.getRepository();

			for (TsRefDelta refDelta : refDeltas) {
				GsObjectId actualOldLocalReferenceId = repository.resolveRef(refDelta.getRef());
				GsObjectId expectedOldLocalReferenceId = refDelta.getOldObjectId();

				if (GsObjectId.zeroId().equals(actualOldLocalReferenceId)) {
					actualOldLocalReferenceId = null;
				}
				if (GsObjectId.zeroId().equals(expectedOldLocalReferenceId)) {
					expectedOldLocalReferenceId = null;
				}

				if (!CompareUtils.areEqual(expectedOldLocalReferenceId, actualOldLocalReferenceId)) {
					rejectedRefs.add(refDelta.getRef());
				}
			}
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}

		if (rejectedRefs.size() > 0) {
			final StringBuilder stringBuilder = new StringBuilder(
					"The following references updates will be rejected because they are out of date:")
					.append('\n');
			for (final GsRef rejectedRef : rejectedRefs) {
				stringBuilder.append(rejectedRef.toRawRef()).append('\n');
			}

			throw new TsOutOfDateException("%s", stringBuilder.toString());
		}
	}

	/**
	 * The returned Ref may be symbolic; maybeDereferenceRefFromHead walks its targets.
	 */
	private Ref resolveHead(@NotNull Repository repository) throws GsException {
		try {
			return repository.getRefDatabase().getRef(Constants.HEAD);
		} catch (IOException err) {
			throw GsException.wrap(err);
		}
	}

	/**
	 * Only branches under refs/heads are considered. The branch's leaf name is compared with each
	 * target along HEAD's symbolic chain; on a match, that symbolic ref is rewritten as a detached
	 * ref to the branch's commit. A null or non-symbolic HEAD does nothing.
	 */
	private void maybeDereferenceRefFromHead(@NotNull GsRepository repository, @NotNull GsRef gitRef, @Nullable Ref head) throws GsException {
		Ref ref;

		try {
			ref = repository.getGitRepository().getRef(gitRef.toRawRef().getRawName());
		} catch (IOException err) {
			throw GsException.wrap(err);
		}

		if (ref == null) {
			return;
		}

		String refName = ref.getLeaf().getName();
		if (!refName.startsWith(Constants.R_HEADS)) {
			return;
		}

		while (head != null && head.isSymbolic()) {
			final Ref target = head.getTarget();
			if (target == null) return;

			if (refName.equals(target.getName())) {
				final GsRef refToUpdate = GsRef.forName(head.getName());
				GsObjectId commitId = GsObjectId.fromObjectId(ref.getObjectId());

				GsUpdateRef.setRefToCommit(repository, refToUpdate, commitId, /*detach*/ true);

				break;
			}

			head = target;
		}
	}

	private boolean referenceExists(@NotNull GsRepository repository, @NotNull GsRef gitRef) throws GsException {
		return repository.resolveRef(gitRef) != null;
	}

	/**
	 * Runs dcommit first without the directory existence check. Only when it fails as out of date
	 * with SVN's "path not present" error (E160016) is it retried once with the check on. Other
	 * out-of-date errors, and any error from the retry, propagate.
	 */
	public void dcommit(@Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
						@NotNull ITsTranslationListener listener, @NotNull ITsCanceller canceller,
						@Nullable TsPushOptions pushOptions) throws TsException {
		try {
			dcommit(authenticationManagerProvider, listener, canceller, pushOptions, /*!checkDirectoriesExistence*/ false);
		} catch (TsOutOfDateException err) {
			String message = err.getMessage();
			//retry with directories existence check when SVN reports a missing path
			if (message != null &&
				message.startsWith("svn: E160016: Path '") &&
				message.endsWith("' not present")) {
				dcommit(authenticationManagerProvider, listener, canceller,
					pushOptions, /*checkDirectoriesExistence*/ true);
				return;
			}

			throw err;
		}
	}

	/**
	 * Pushes outgoing Git commits to SVN. The commits to push come from diffing the pushed
	 * snapshot with a latest snapshot of local refs, resolved with the option deltas when given.
	 * Library exceptions are mapped to the translator's cancel, out-of-date and non-fast-forward
	 * exceptions. The factory is closed and the stream threshold reset in all cases.
	 */
	private void dcommit(@Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
						 @NotNull ITsTranslationListener translationListener, @NotNull ITsCanceller canceller,
						 @Nullable TsPushOptions pushOptions,
						 boolean checkDirectoriesExistence) throws TsException {
		GsOperationsFactory operationsFactory = null;

		try {
			configureStreamFileThreshold();

			// The conflict-resolving wrapper is the factory's listener and the push's commit
			// handler, and it is given the existing conflicts before the push runs.
			final TsResolveConflictsListener resolveConflictsListener = TsResolveConflictsListener.wrap(translationListener);
			operationsFactory = createOperationsFactory(resolveConflictsListener,
				authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null);
			GsRepository repository = operationsFactory.getRepository();

			final GsTranslatorPush push = new GsTranslatorPush(repository);
			final List<TsRefDelta> refDeltas = (pushOptions == null ? null : pushOptions.getRefDeltas());
			// Bindings are collected only when the options say the revision mapping must not be
			// updated. The list then feeds fetch-back prevention below; a null list makes that
			// step return false at once.
			final List<GsCommitBinding> outputCommitBindings = (pushOptions != null
				&& !pushOptions.shouldUpdateRevisionToCommitMapping()) ? new ArrayList<GsCommitBinding>() : null;

			final TsRepositoryLayout layout = locationOptions.getLayout();
			final IGsPushedSnapshotProvider pushedSnapshotProvider = new TsPushedSnapshotProvider(layout);
			final GsPushCommitsHandler commitsHandler = new GsPushCommitsHandler(resolveConflictsListener);

			final TsResolvedReferences resolvedReferences = resolveReferences(repository, refDeltas);
			final GsCommitGraphSnapshot latestSnapshot = createLatestSnapshot(repository, resolvedReferences);
			final List<TsConflict> conflicts = readConflicts(resolvedReferences);

			final IGsAuthorMapping authorMapping = getAuthorsMapping() == null ? locationOptions.getAuthorMapping() : getAuthorsMapping();
			// An initial layout always rejects non-fast-forward updates. Otherwise only push
			// options can ask for rejection, and with no options such updates are accepted.
			final boolean rejectNonFastForwardUpdates = pushOptions == null
				? layout.isInitial() : (layout.isInitial() || pushOptions.shouldRejectNonFastForwardUpdates());
			final boolean detectRenames = locationOptions.processRenames();
			final boolean keepGitCommitTime = locationOptions.keepGitCommitTime();
			final boolean createEmptySvnCommits = locationOptions.shouldCreateEmptySvnCommits();
			final TsRevisionPropertiesOptions revisionPropertiesOptions = locationOptions.getRevisionPropertiesOptions();

			push.setAuthorMapping(authorMapping);
			push.setPushedSnapshotProvider(pushedSnapshotProvider);
			push.setLatestSnapshot(latestSnapshot);
			push.setCommitsHandler(commitsHandler);
			push.setAtticReferenceNamingStrategy(new TsAtticReferenceNamingStrategy(layout));
			push.setRepositoryLayout(layout);
			push.setRejectNonFastForwardUpdates(rejectNonFastForwardUpdates);
			push.setDetectRenames(detectRenames);
			push.setKeepGitCommitTime(keepGitCommitTime);
			push.setCheckDirectoriesExistence(checkDirectoriesExistence);
			push.setCreateEmptySvnCommits(createEmptySvnCommits);
			push.setRevisionPropertiesOptions(revisionPropertiesOptions);
			push.setPushOptions(pushOptions);
			push.setAuthenticationManagerProvider(authenticationManagerProvider);
			push.setOutputCommitBindings(outputCommitBindings);

			resolveConflictsListener.init(operationsFactory, conflicts);

			push.checkAndRun(withProgress(resolveConflictsListener, canceller));

			// An expected revision of -1 means no expectation, so prevention covers whatever range
			// the bindings span.
			maybePreventFetchBack(operationsFactory.getRepository(), outputCommitBindings, -1, authenticationManagerProvider, canceller);
		} catch (GsCancelException err) {
			TsLogger.getLogger().info(err);
			throw new TsCancelException(err, err.getMessage());
		} catch (GsOutOfDateException err) {
			TsLogger.getLogger().info(err);
			throw new TsOutOfDateException(err, err.getMessage());
		} catch (GsNonFastForwardUpdateException err) {
			TsLogger.getLogger().info(err);
			throw new TsNonFastForwardUpdateException(locationOptions.getLayout(), err);
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}

			resetStreamFileThreshold();
		}
	}

	/**
	 * Decides how far the latest fetched revision can advance over revisions this tool produced.
	 * The bound revisions form ranges, and the gaps computed relative to the latest fetched
	 * revision are searched for changes by others that touch the layout. The first such revision
	 * caps the advance one below it; with no gaps the highest translated revision is used.
	 * Example: another change found at r105 gives 104; no gaps and translated maximum 106 give
	 * 106.
	 */
	private boolean maybePreventFetchBack(@NotNull GsRepository repository, @Nullable List<GsCommitBinding> commitBindings,
										  long expectedRevisionOfOtherChange,
										  @Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
										  @NotNull ITsCanceller canceller) throws TsException {
		if (commitBindings == null) return false;

		try {
			final GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfig(GsSvnRemoteId.DEFAULT);
			if (remoteConfig == null) {
				return false;
			}
			final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);

			long latestFetchedRevision = remote.getLatestFetchedRevision();
			// A value of -1 is treated as 0 when gaps are computed.
			if (latestFetchedRevision < 0) {
				latestFetchedRevision = 0;
			}

			TsLogger.getLogger().info("Checking for fetch-back phase prevention feasibility.");

			final TsRevisionRanges translatedRevisions = getTranslatedRevisions(commitBindings);
			TsLogger.getLogger().info("Translated revisions: %s.", translatedRevisions);
			if (translatedRevisions.getRanges().size() == 0) {
				//nothing was translated
				return false;
			}

			final long revisionOfOtherChange;
			final TsRevisionRanges gaps = translatedRevisions.getGaps(latestFetchedRevision);
			TsLogger.getLogger().info("Gaps in translated revisions: %s.", gaps);

			if (gaps.isEmpty()) {
				revisionOfOtherChange = -1;
			} else {
				revisionOfOtherChange = getRevisionOfOtherChangesWithinUrl(remote, authenticationManagerProvider, gaps, canceller);
			}

			TsLogger.getLogger().info("Revision of other changes is %s.", revisionOfOtherChange);

			final long revisionToUpdateLatestFetchedRevision = (revisionOfOtherChange == -1 ?
					translatedRevisions.getMaximalRevision() : revisionOfOtherChange - 1);

			// With an expected value, prevention applies only on an exact match. The sync path
			// passes SVN's last change here, and dcommit passes -1.
			if (expectedRevisionOfOtherChange != -1
					&& expectedRevisionOfOtherChange != revisionToUpdateLatestFetchedRevision) {
				return false;
			}

			preventFetchBack(repository, remote, commitBindings, revisionToUpdateLatestFetchedRevision);

			return true;
		} catch (GsException err) {
			throw TsException.wrap(err);
		}

	}

	/**
	 * Collects each binding's revision into one range set, whatever branch it belongs to.
	 */
	private TsRevisionRanges getTranslatedRevisions(@NotNull List<GsCommitBinding> commitBindings) {
		final TsRevisionRanges revisionRanges = new TsRevisionRanges();

		for (GsCommitBinding commitBinding : commitBindings) {
			revisionRanges.add(commitBinding.getRevision());
		}

		return revisionRanges;
	}

	/**
	 * Retrieves revision of commit modifying paths under {@link GsSvnRemoteConfig#getUrl()} that also belongs to gaps.
	 *
	 * @param remote             remote
	 * @param authenticationManagerProvider authentication manager provider for SVN connection
	 * @param gaps                revision ranges to check
	 * @param canceller          canceller to check for cancellation
	 * @return revision of such commit or {@code -1} if there is no such commits
	 */
	private long getRevisionOfOtherChangesWithinUrl(@NotNull GsSvnRemote remote,
													@Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
													@NotNull TsRevisionRanges gaps,
													@NotNull ITsCanceller canceller) throws TsException {
		TsLogger.getLogger().info("Checking that no gaps belong to our project.");

		final GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();

		try {
			final SVNRepository svnRepository = remote.createOrReuseSvnRepository();
			// Cancellation checks of this SVN session go through the same canceller adapter as
			// fetch.
			svnRepository.setCanceller(new GsSvnCanceller(cancelBy(canceller)));

			// Switches to the default user before taking its authentication manager, as
			// configureRepositoryPool does. A null manager leaves the session with its own.
			if (authenticationManagerProvider != null) {
				authenticationManagerProvider.setCurrentUserToDefault();
				final ISVNAuthenticationManager authenticationManager = authenticationManagerProvider.getAuthenticationManager();
				if (authenticationManager != null) {
					svnRepository.setAuthenticationManager(authenticationManager);
				}
			}

			final List<TsRevisionRanges.RevisionRange> gapRanges = gaps.getRanges();

			// Ranges are scanned in order and the first matching revision wins, so the cap falls
			// below the earliest change by others that is found.
			for (TsRevisionRanges.RevisionRange range : gapRanges) {
				try {
					// Log of the remote's root path over the gap range, with changed paths
					// included, so the paths can be checked against the layout.
					final Collection<?> logEntries = svnRepository.log(new String[]{""}, null,
							range.getStartRevision(), range.getEndRevision(), true, true);

					for (Object logEntryObject : logEntries) {
						final SVNLogEntry logEntry = (SVNLogEntry) logEntryObject;

						TsLogger.getLogger().info("Revision r%s belongs to the gap and changes the project", logEntry.getRevision());
						TsLogger.getLogger().info("checking if the changes belong to repository layout.");

						if (hasChangesWithinLayout(logEntry, remote, layout)) {
							TsLogger.getLogger().info("The changes belong to the repository layout.");
							return logEntry.getRevision();
						}
					}
				} catch (SVNException err) {
					if (err.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
						//request for non existing gap range
						continue;
					}
					// Any other SVN error stops the scan and is wrapped by the outer handler.
					throw err;
				}
			}

			return -1;
		} catch (GsException err) {
			throw TsException.wrap(err);
		} catch (SVNException err) {
			throw TsException.wrap(err);
		}
	}

	/**
	 * A revision counts only if some changed path lies strictly below the remote's URL prefix and,
	 * once that prefix is removed, maps to a layout binding. A path equal to the prefix itself is
	 * excluded (allowEqual false).
	 */
	private static boolean hasChangesWithinLayout(@NotNull SVNLogEntry logEntry, @NotNull GsSvnRemote remote,
												  @NotNull GsRepositoryLayout layout) throws TsException {

		try {
			final String urlPrefix = remote.getUrlPrefix();

			Map<?, ?> changedPaths = logEntry.getChangedPaths();
			for (Iterator<?> it = changedPaths.entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)it.next();
				String changedPath = (String)entry.getKey();
				changedPath = GsPathUtil.removeLeadingSlash(changedPath);

				if (!GsPathUtil.isAncestor(changedPath, urlPrefix, /*allowEqual*/ false)) {
					//changes outside the project
					continue;
				}

				changedPath = GsPathUtil.removePrefix(urlPrefix, changedPath);

				if (layout.bindingBySvnPath(changedPath) != null) {
					return true;
				}
			}

			return false;
		} catch (GsException err) {
			throw TsException.wrap(err);
		}


	}

	/**
	 * Sets latest fetched revision of the given remote to the given value
	 * and re-binds all SVN commits to Git commits from {@code commitBindings}
	 * if their's revision is less than or equal to the {@code maximalRevision}.
	 *
	 * @param repository      repository
	 * @param remote          remote
	 * @param commitBindings  list of commit bindings
	 * @param maximalRevision maximal revision
	 * @throws TsException if any subgit-related exception occurred
	 */
	private void preventFetchBack(@NotNull GsRepository repository, @NotNull GsSvnRemote remote,
								  List<GsCommitBinding> commitBindings, long maximalRevision) throws TsException {
		TsLogger.getLogger().info("Starting fetch-back preventing procedure.");

		try {
			final String uuid = remote.getRewrittenUuid();

			for (GsCommitBinding commitBinding : commitBindings) {
				final GsObjectId commitId = commitBinding.getCommitId();
				// Bindings without a real commit, with a null or zero id, are skipped instead of
				// bound.
				if (commitId == null || commitId.equals(GsObjectId.zeroId())) {
					continue;
				}

				// Stops at the first revision above the limit. This assumes ascending revision
				// order, which sortByRevisions provides on the sync path.
				if (commitBinding.getRevision() > maximalRevision) {
					break;
				}

				repository.getMetadataStorage().bindCommit(uuid, commitBinding.getRemoteRefName(),
						commitBinding.getRevision(), commitId);
			}

			// Bindings are written before the stored latest fetched revision is touched.
			remote.updateLatestFetchedRevisionIfLess(maximalRevision);
			TsLogger.getLogger().info("Latest fetched revision is updated to %s.", maximalRevision);
		} catch (GsException err) {
			throw TsException.wrap(err);
		}
	}

	/**
	 * Progress adapter for the push. The listener's translation start fires when the push reports
	 * BUILT_COMMIT_DIFF, with overallSize as the total, and cancellation is mapped as in cancelBy.
	 */
	private IGsProgress withProgress(@NotNull final ITsTranslationListener translationListener,
									 @NotNull final ITsCanceller canceller) {
		return new IGsProgress() {
			@Override public void setProgress(long value, long maxValue) { }

			@Override public void setProgressText(long revision, String path, boolean wantMemoryFlush,
												  GsProgressMessage progressMessage, long overallSize) {
				if (progressMessage == GsTranslatorPush.BUILT_COMMIT_DIFF) {
					translationListener.startTranslation(0, overallSize);
				}
			}

			@Override public void checkCancelled() throws GsCancelException {
				try {
					canceller.checkCancelled();
				} catch (TsCancelException err) {
					throw new GsCancelException(err.getMessage());
				}
			}
		};
	}

	/**
	 * Package-level overload that resolves refs, applying any deltas, before building the
	 * snapshot. The null cast in countGitCommitters selects it.
	 */
	@NotNull
	GsCommitGraphSnapshot createLatestSnapshot(@NotNull GsRepository repository, @Nullable List<TsRefDelta> refDeltas) throws GsException {
		TsResolvedReferences resolvedReferences = resolveReferences(repository, refDeltas);
		return createLatestSnapshot(repository, resolvedReferences);
	}

	/**
	 * Builds the latest snapshot from local refs. It leaves out forbidden refs, refs the layout
	 * does not map to a commit-graph reference, unresolved refs, objects that cannot be opened,
	 * and objects that are not commits, such as annotated tag objects.
	 */
	private GsCommitGraphSnapshot createLatestSnapshot(GsRepository repository, @NotNull TsResolvedReferences resolvedReferences) {
		final ObjectDatabase objectDatabase = repository.getGitRepository().getObjectDatabase();
		final TsRepositoryLayout layout = getLocationOptions().getLayout();
		final GsCommitGraphSnapshot.ByReferenceBuilder builder = new GsCommitGraphSnapshot.ByReferenceBuilder();

		for (GsRef ref : resolvedReferences.getAllReferences()) {
			if (TsPushedSnapshotProvider.FORBIDDEN_REFERENCES.contains(ref.getName())) {
				continue;
			}

			GsCommitGraphReference reference = layout.getCommitGraphReferenceByLocalRef(ref);

			if (reference == null) continue;

			GsObjectId commitId = resolvedReferences.getObjectId(ref);

			if (commitId == null) continue;

			//skip refs that don't resolve to an existing commit object
			int type = -1;
			try {
				// open throws for a missing object; the type then stays -1 and the ref is dropped
				// by the check below.
				final ObjectLoader loader = objectDatabase.open(commitId.toObjectId());
				type = loader.getType();
			} catch (IOException e) {
				TsLogger.getLogger().info(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object",
						ref, reference, commitId);
			}
			if (type != Constants.OBJ_COMMIT) continue;

			builder.addReference(reference, commitId);
		}

		return builder.build();
	}

	/**
	 * Converts TsException into GsException so methods that declare only GsException can propagate
	 * it.
	 */
	private TsResolvedReferences resolveReferences(GsRepository repository, List<TsRefDelta> refDeltas) throws GsException {
		try {
			return TsResolvedReferences.createForRepository(repository, refDeltas);
		} catch (TsException e) {
			throw GsException.wrap(e);
		}
	}

	/**
	 * Called after a fetch in which some fetched revision was a multiple of 128.
	 */
	private void pack() {
		TsFileUtil.packGitRepository(getGitDirectory());
	}

	/**
	 * Reads the default remote's stored latest fetched revision through a short-lived factory.
	 */
	public long getLatestFetchedRevision() throws TsException {
		GsOperationsFactory operationsFactory = null;
		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			final GsSvnRemote remote = createSvnRemote(operationsFactory);
			return remote.getLatestFetchedRevision();
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Builds a hook generator for this SVN and Git pair and asks it. The same generator setup
	 * repeats in each hook method below.
	 */
	public boolean areGitHooksInstalled() {
		final File svnRepositoryDirectory = getSvnRepositoryArea().getRepositoryDirectory();
		final File gitRepositoryRoot = getGitDirectory();
		final TsPlatform.Type platformType = getPlatform().getType();

		final TsHookGenerator gitHookGenerator = TsHookGenerator.createGitHookGenerator(svnRepositoryDirectory,
				gitRepositoryRoot, platformType, getRepositoryOptions(), getLocationOptions());

		return gitHookGenerator.areGitHooksInstalled();
	}

	/**
	 * Writes the regular hooks with the effective daemon classpath and the location's Java
	 * options, then registers their removal with the undoer. A null undoer is replaced with a
	 * dummy, so the undo step is simply dropped.
	 */
	public void installGitHooks(@Nullable ITsUndoer undoer) throws TsException {
		if (undoer == null) {
			undoer = ITsUndoer.DUMMY;
		}

		final File svnRepositoryDirectory = getSvnRepositoryArea().getRepositoryDirectory();
		final File gitRepositoryRoot = getGitDirectory();
		final TsPlatform.Type platformType = getPlatform().getType();

		final TsHookGenerator gitHookGenerator = TsHookGenerator.createGitHookGenerator(svnRepositoryDirectory,
				gitRepositoryRoot, platformType, getRepositoryOptions(), getLocationOptions());

		final TsClasspath classpath = TsClasspath.computeEffectiveClasspath(svnRepositoryDirectory, repositoryOptions.getDaemonOptions().getClasspath());

		gitHookGenerator.generateGitHooks(classpath, locationOptions.getJavaOptions(),
				repositoryOptions.isShared(), repositoryOptions.isDebugHooks());

		undoer.addUndoAction(new TsUninstallGitHooksAction(
				svnRepositoryDirectory, gitRepositoryRoot, getPlatform(), repositoryOptions, locationOptions));

		TsLogger.getLogger().info("%s hooks installed.", TsVersion.getInstance().getReadableProgramName());
	}

	public void installInitialTranslationGitHooks(ITsUndoer undoer, TsErrorReport blockedAccess) throws TsException {
		installTemporaryGitHooks(undoer, blockedAccess, true);
	}

	public void installBlockingGitHooks(ITsUndoer undoer, TsErrorReport blockedAccess) throws TsException {
		installTemporaryGitHooks(undoer, blockedAccess, false);
	}

	/**
	 * Shared body of the initial-translation and blocking installers. The description is made to
	 * end with a newline before it goes into the hook. The blocking variant passes false for the
	 * Git-enabled flag, while the initial-translation variant passes the report's own flag.
	 */
	private void installTemporaryGitHooks(ITsUndoer undoer, TsErrorReport blockedAccess,
										  boolean initialTranslation) throws TsException {
		if (undoer == null) {
			undoer = ITsUndoer.DUMMY;
		}

		final File svnRepositoryDirectory = getSvnRepositoryArea().getRepositoryDirectory();
		final File gitRepositoryRoot = getGitDirectory();
		final TsPlatform.Type platformType = getPlatform().getType();
		final TsHookGenerator gitHookGenerator = TsHookGenerator.createGitHookGenerator(svnRepositoryDirectory,
				gitRepositoryRoot, platformType, getRepositoryOptions(), getLocationOptions());

		String description = blockedAccess.getDescription();

		if (!description.endsWith("\n")) {
			description += "\n";
		}

		if (initialTranslation) {
			gitHookGenerator.generateInitialTranslationGitHooks(description, blockedAccess.isGitEnabled(), blockedAccess.isWarning());
			undoer.addUndoAction(new TsUninstallInitialTranslationGitHooksAction(
					svnRepositoryDirectory, gitRepositoryRoot, getPlatform(), getRepositoryOptions(), getLocationOptions()));

			TsLogger.getLogger().info("%s initial translation hooks installed.", TsVersion.getInstance().getReadableProgramName());
		} else {
			gitHookGenerator.generateBlockingGitHooks(description, false, blockedAccess.isWarning());
			undoer.addUndoAction(new TsUninstallBlockingGitHooksAction(
					svnRepositoryDirectory, gitRepositoryRoot, getPlatform(), repositoryOptions, locationOptions));

			TsLogger.getLogger().info("%s temporary blocking hooks installed.", TsVersion.getInstance().getReadableProgramName());
		}
	}

	public void uninstallInitialTranslationGitHooks() throws TsException {
		final File svnRepositoryRoot = repository.getRepositoryDirectory();
		final TsHookGenerator gitHookGenerator = TsHookGenerator.createGitHookGenerator(svnRepositoryRoot,
				getGitDirectory(), getPlatform().getType(), getRepositoryOptions(), getLocationOptions());

		gitHookGenerator.uninstallInitialTranslationGitHooks();
	}

	public void uninstallBlockingGitHooks() throws TsException {
		final File svnRepositoryRoot = repository.getRepositoryDirectory();
		final TsHookGenerator gitHookGenerator = TsHookGenerator.createGitHookGenerator(svnRepositoryRoot,
				getGitDirectory(), getPlatform().getType(), getRepositoryOptions(), getLocationOptions());

		gitHookGenerator.uninstallBlockingGitHooks();
	}

	/**
	 * True only when JGit can set up the directory and its object database exists. I/O failures
	 * are logged and count as absent.
	 */
	public boolean gitRepositoryExists() {
		final RepositoryBuilder builder = new RepositoryBuilder();
		builder.setGitDir(getGitDirectory());
		try {
			builder.setup();
			final Repository repository = builder.build();
			return repository != null && repository.getObjectDatabase().exists();
		} catch (IOException err) {
			TsLogger.getLogger().info(err);
			return false;
		}
	}

	/**
	 * Creates a bare repository when its object database is missing, sets core.bare and
	 * core.sharedRepository, applies default options and saves. It then links the repository to
	 * SVN, writes the path encoding and initializes the additional config. The config must be
	 * saved as bare first, because linkToSvnRepository refuses non-bare repositories.
	 */
	public void createAndSetupGitRepository() throws TsException {
		final RepositoryBuilder builder = getRepositoryBuilder(getGitDirectory(), /*mustExist*/ false);

		Repository repository = null;
		try {
			repository = builder.build();

			if (!repository.getObjectDatabase().exists()) {
				repository.create(/*bare*/ true);
			}

			repository.getConfig().setBoolean("core", /*subsection*/ null, "bare", /*isBare(!)*/ true);
			repository.getConfig().setBoolean("core", /*subsection*/ null,
				"sharedRepository", repositoryOptions.isShared());

			TsFileUtil.setDefaultGitRepositoryOptions(repository.getConfig());

			repository.getConfig().save();
			linkToSvnRepository();
			updateGitConfig();
			updateAdditionalConfig(/*initializeOrRebuild*/ true, null);
		} catch (IllegalArgumentException err) {
			throw TsException.wrap(err);
		} catch (IOException err) {
			throw TsException.wrap(err);
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	public void makeRepositoryFilesGroupWritable() {
		getPlatform().setGroupWritablePermission(/*fileOrDirectory*/ true, getGitDirectory());
	}

	/**
	 * Lists files that cannot be written under objects (depth 1), refs and logs (depth -1, with
	 * hidden files skipped in logs), plus the svn mapping area. A null list is replaced with a new
	 * one, and the filled list is returned.
	 */
	@NotNull
	public List<File> detectNonWritableFiles(List<File> nonWritableFiles) {
		if (nonWritableFiles == null) {
			nonWritableFiles = new ArrayList<File>();
		}

		final File gitDirectory = getGitDirectory();

		final File objectsDirectory = new File(gitDirectory, "objects");
		final File logsDirectory = new File(gitDirectory, "logs");
		final File refsDirectory = new File(gitDirectory, "refs");

		TsFileUtil.collectNonWritableFiles(objectsDirectory, /*depth*/ 1, /*excludeHiddenFiles*/ false, nonWritableFiles);
		TsFileUtil.collectNonWritableFiles(refsDirectory, /*depth*/ -1, /*excludeHiddenFiles*/ false, nonWritableFiles);
		TsFileUtil.collectNonWritableFiles(logsDirectory, /*depth*/ -1, /*excludeHiddenFiles*/ true, nonWritableFiles);

		detectNonWritableSvnGitMappingFiles(nonWritableFiles);

		return nonWritableFiles;
	}

	/**
	 * Same check for the svn area: the directory itself at depth 0, and its refs and logs at depth
	 * -1 with hidden files skipped.
	 */
	@NotNull
	public List<File> detectNonWritableSvnGitMappingFiles(List<File> nonWritableFiles) {
		if (nonWritableFiles == null) {
			nonWritableFiles = new ArrayList<File>();
		}

		final File gitDirectory = getGitDirectory();
		final File svnDirectory = new File(gitDirectory, "svn");
		final File svnRefDirectory = new File(svnDirectory, "refs");
		final File svnLogsDirectory = new File(svnDirectory, "logs");

		TsFileUtil.collectNonWritableFiles(svnDirectory, /*depth*/ 0, /*excludeHiddenFiles*/ false, nonWritableFiles);
		TsFileUtil.collectNonWritableFiles(svnRefDirectory, /*depth*/ -1, /*excludeHiddenFiles*/ true, nonWritableFiles);
		TsFileUtil.collectNonWritableFiles(svnLogsDirectory, /*depth*/ -1, /*excludeHiddenFiles*/ true, nonWritableFiles);

		return nonWritableFiles;
	}

	/**
	 * Opens a factory on this Git directory, reloads its repository and installs a
	 * TsMetadataStorage bound to the given listener. The caller owns the returned factory and must
	 * close it. On a GsException the half-built factory is closed before the error is wrapped.
	 */
	@NotNull
	public GsOperationsFactory createOperationsFactory(@NotNull ITsTranslationListener translationListener,
													   @Nullable ISVNTunnelProvider tunnelProvider) throws TsException {
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = GsOperationsFactory.createInstance(getGitDirectory(), new TsAuthenticationManager(tunnelProvider), null);
			operationsFactory.getRepository().reload();
			operationsFactory.getRepository().setMetadataStorage(new TsMetadataStorage(
				operationsFactory.getRepository(), translationListener));

			return operationsFactory;
		} catch (GsException err) {
			if (operationsFactory != null) {
				operationsFactory.close();
			}

			throw TsException.wrap(err);
		}
	}


	/**
	 * First checks that the directory is a Git repository at all, so the error says exactly that
	 * instead of surfacing a builder failure.
	 */
	@NotNull
	private static Repository createGitRepository(@NotNull File gitDirectory) throws TsException {
		final File directory = TsGitRepositoryArea.detectGitDirectory(gitDirectory);
		if (directory == null) {
			throw TsException.create("'%s' is not a Git repository.", gitDirectory);
		}

		final RepositoryBuilder builder = getRepositoryBuilder(gitDirectory, /*mustExist*/ true);

		try {
			return builder.build();
		} catch (IOException err) {
			throw TsException.wrap(err);
		}
	}

	/**
	 * Writes only the SVN path name encoding into the Git config of the location's root. Loading
	 * before setting and saving keeps the other stored options.
	 */
	public void updateGitConfig() throws TsException {
		Repository gitRepository = null;

		try {
			gitRepository = createGitRepository(locationOptions.getGitRepositoryRoot());

			final GsRepositoryConfig repositoryConfig = new GsRepositoryConfig(gitRepository.getConfig());

			repositoryConfig.load();

			repositoryConfig.setSvnPathNameEncoding(locationOptions.getPathEncoding());

			repositoryConfig.save();
		} catch (GsException err) {
			throw TsException.wrap(err);
		} catch (RuntimeException err) {
			throw TsException.wrap(err);
		} finally {
			if (gitRepository != null) {
				gitRepository.close();
			}
		}
	}

	/**
	 * Writes the minimal revision, skip patterns, include and exclude paths, and Git path into the
	 * additional config for the default remote. When not initializing, each feature that was on in
	 * oldInitParameters and is now off adds skip patterns, each added only once: ignores add
	 * .gitignore, EOLs add .gitattributes, and other properties add .gitattributes and
	 * .gitsvnattributes. Example: ignores switched from on to off add the .gitignore pattern to
	 * the location's list.
	 */
	public void updateAdditionalConfig(boolean initializeOrRebuild, @Nullable GsInitParameters oldInitParameters) throws TsException {
		GsRepository repository = null;

		try {
			repository = GsRepository.createInstance(locationOptions.getGitRepositoryRoot(), IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);

			final GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();

			additionalConfig.setMinimalRevision(GsSvnRemoteId.DEFAULT, locationOptions.getMinimalRevision());

			final List<String> skipPatterns = new ArrayList<String>(locationOptions.getSkipPatterns());

			if (!initializeOrRebuild && !locationOptions.processIgnores() && oldInitParameters != null && oldInitParameters.isProcessIgnores()
					&& !skipPatterns.contains("\\.gitignore")) {
				skipPatterns.add("\\.gitignore");
			}

			if (!initializeOrRebuild && !locationOptions.processEols() && oldInitParameters != null && oldInitParameters.isProcessEols()
					&& !skipPatterns.contains("\\.gitattributes")) {
				skipPatterns.add("\\.gitattributes");
			}

			if (!initializeOrRebuild && !locationOptions.processOtherProperties() && oldInitParameters != null && oldInitParameters.isProcessOtherProperties()) {
				if (!skipPatterns.contains("\\.gitattributes")) {
					skipPatterns.add("\\.gitattributes");
				}
				if (!skipPatterns.contains("\\.gitsvnattributes")) {
					skipPatterns.add("\\.gitsvnattributes");
				}
			}
			// Skip patterns are written only when the list is not empty; otherwise the stored
			// value is left as it is.
			if (!skipPatterns.isEmpty()) {
				additionalConfig.setSkipPatterns(GsSvnRemoteId.DEFAULT, skipPatterns);
			}

			additionalConfig.setIncludePaths(GsSvnRemoteId.DEFAULT, locationOptions.getIncludePaths());
			additionalConfig.setExcludePaths(GsSvnRemoteId.DEFAULT, locationOptions.getExcludePaths());

			// The Git path is written only when configured; otherwise the stored value is kept.
			if (repositoryOptions.getGitPath() != null) {
				additionalConfig.setGitPath(repositoryOptions.getGitPath());
			}

			additionalConfig.save();
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	/**
	 * Returns a builder with the directory set and setup already run. mustExist false lets
	 * createAndSetupGitRepository build a repository that is not on disk yet.
	 */
	@NotNull
	private static RepositoryBuilder getRepositoryBuilder(@NotNull File gitDirectory, boolean mustExist) throws TsException {
		final RepositoryBuilder builder = new RepositoryBuilder();
		builder.setGitDir(gitDirectory);
		builder.setMustExist(mustExist);

		try {
			builder.setup();
			return builder;
		} catch (IOException err) {
			throw TsException.wrap(err);
		}
	}

	/**
	 * True when the linked SVN repository is the given area's directory. Any failure to detect a
	 * link returns false, while a link to a different directory throws with the expected and
	 * actual paths.
	 */
	public boolean isLinkedToSvnRepository(ITsRepositoryArea repositoryArea) throws TsException {
		final File repositoryDirectory = repositoryArea.getRepositoryDirectory().getAbsoluteFile();
		final File linkedSvnRepositoryRoot;

		try {
			final TsMirrorRepositoryArea linkedRepositoryArea = detectLinkedSvnRepositoryArea();
			linkedSvnRepositoryRoot = linkedRepositoryArea.getRepositoryDirectory().getAbsoluteFile();
		} catch (Throwable err) {
			return false;
		}

		if (linkedSvnRepositoryRoot == null) {
			return true;
		}

		if (!linkedSvnRepositoryRoot.equals(repositoryDirectory)) {
			final File repositoryRoot = getGitRepositoryArea().getGitDirectory();
			throw new TsInvalidGitConfigException(repositoryRoot,
					"Invalid svn repository path specified for git repository at %s\nExpected: %s, actual: %s",
					repositoryRoot, repositoryDirectory, linkedSvnRepositoryRoot);
		}

		return true;
	}

	@NotNull
	private TsMirrorRepositoryArea detectLinkedSvnRepositoryArea() throws TsException {
		return TsMirrorRepositoryArea.detectLinkedSvnRepositoryArea(getGitDirectory());
	}

	/**
	 * Initializes the default SVN remote on this bare repository with the location's SVN layout
	 * and processing flags. When the URL provider is the URL-based one, the repository is reloaded
	 * and the path between the Git directory and the translator directory is saved in the
	 * additional config; an empty path becomes ".".
	 */
	public void linkToSvnRepository() throws TsException {
		final GsRepositoryLayout layout = locationOptions.getLayout().getSvnLayout();
		final GsInitParameters parameters = new GsInitParameters(/*processExternals*/ locationOptions.processExternals(),
			/*processIgnores*/ locationOptions.processIgnores(),
			/*processEols*/ locationOptions.processEols(),
			/*processTags*/ locationOptions.processTags(),
			/*processOtherProperties*/ locationOptions.processOtherProperties());
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);

			// A repository that is not bare is refused, with the command to make it bare.
			if (!operationsFactory.getRepository().isBare()) {
				throw TsException.create("Git repository at '%s' is not bare\nRun `git config core.bare=true` on this repository", getGitDirectory());
			}

			final IGsSvnUrlProvider svnUrlProvider = createSvnUrlProvider(operationsFactory.getRepository());
			final GsInit init = operationsFactory.createInit(svnUrlProvider, layout, GsSvnRemoteId.DEFAULT, parameters);
			init.setCompatibilityMode(/*compatibilityMode*/ false);

			init.checkAndRun(IGsProgress.DUMMY);

			if (svnUrlProvider instanceof GsDefaultSvnUrlProvider) {
				operationsFactory.getRepository().reload();

				final File translatorDirectory = getRepository().getRepositoryArea().getRepositoryDirectory();
				final File gitDirectory = getGitDirectory();

				// Separators become forward slashes so the SVN path utilities see the same form on
				// every platform.
				final String translatorPath = translatorDirectory.getAbsolutePath().replace(File.separatorChar, '/');
				final String gitPath = gitDirectory.getAbsolutePath().replace(File.separatorChar, '/');

				String relativePath;

				// The path is relative when one directory contains the other, and the absolute
				// translator path otherwise.
				if (SVNPathUtil.isAncestor(gitPath, translatorPath)) {
					relativePath = TsFileUtil.getRelativePath(translatorPath, gitPath);
				} else if (SVNPathUtil.isAncestor(translatorPath, gitPath)) {
					relativePath = TsFileUtil.getRelativePath(translatorPath, gitPath);
				} else {
					relativePath = translatorPath;
				}

				if (relativePath == null || relativePath.length() == 0) {
					relativePath = ".";
				}

				final GsAdditionalConfig additionalConfig = operationsFactory.getRepository().getAdditionalConfig();
				additionalConfig.setString(TRANSLATOR_SECTION, GsSvnRemoteId.DEFAULT.toString(), TRANSLATOR_PATH_OPTION, relativePath);

				additionalConfig.save();
			}
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Renames the current additional config to a .backup file, with an undo action that renames it
	 * back, and then runs linkToSvnRepository again.
	 */
	public void updateLinkedSvnRepository(@NotNull ITsUndoer undoer) throws TsException {
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			final GsRepository repository = operationsFactory.getRepository();

			backupConfigFile(undoer, repository);

			linkToSvnRepository();
		} catch (SVNException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * An older backup is deleted first, so the rename finds no file in its way.
	 */
	private void backupConfigFile(ITsUndoer undoer, GsRepository repository) throws SVNException {
		final File configFile = repository.getRepositoryArea().getAdditionalConfigFile();
		final File backupConfigFile = new File(configFile.getParentFile(), configFile.getName() + ".backup");

		if (backupConfigFile.exists()) {
			SVNFileUtil.deleteFile(backupConfigFile);
		}

		SVNFileUtil.rename(configFile, backupConfigFile);

		undoer.addUndoAction(new TsRenameAction(backupConfigFile, configFile));
	}

	/**
	 * Deletes the repository's additional config file; the factory is closed either way.
	 */
	public void removeLinkedSvnRepository() throws TsException {
		GsOperationsFactory operationsFactory = null;
		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			final GsRepository repository = operationsFactory.getRepository();

			final File configFile = repository.getRepositoryArea().getAdditionalConfigFile();
			GsFileUtil.deleteFile(configFile);
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}

	}

	public void checkIfRebuildRequired() throws TsException {
		checkForContradictingMinimalRevision();
	}

	/**
	 * Rejects an install whose minimal revision differs from the one stored in Git. There is no
	 * check when both are 0 or below; a stored -1 is also accepted when nothing was fetched or
	 * there is no remote config. Otherwise any positive requested value must equal the stored one.
	 * Example: stored 100 and requested 200 throw; stored 100 and requested 0 pass; stored -1,
	 * requested 50 and fetched 10 throw.
	 */
	private void checkForContradictingMinimalRevision() throws TsException {
		GsRepository repository = null;
		try {
			repository = GsRepository.createInstance(getGitDirectory(), IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);
			long actualMinimalRevision = repository.getAdditionalConfig().getMinimalRevision(GsSvnRemoteId.DEFAULT);
			long minimalRevisionToInstall = locationOptions.getMinimalRevision();

			if (actualMinimalRevision <= 0 && minimalRevisionToInstall <= 0) {
				return;
			}

			if (actualMinimalRevision == -1) {
				GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfig(GsSvnRemoteId.DEFAULT);

				if (remoteConfig == null) return;

				GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
				if (remote.getLatestFetchedRevision() <= 0) {
					//nothing has been fetched yet
					return;
				}
			}

			if (actualMinimalRevision != minimalRevisionToInstall && minimalRevisionToInstall > 0) {
				throw TsUserException.create("Actual minimal revision of Git repository doesn't match minimal revision specified in SVN repository config file.");
			}
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	public void migrateLayout() throws TsException {
		final TsGitRepositoryLayoutMigration layoutMigration = new TsGitRepositoryLayoutMigration(getGitDirectory(), locationOptions.getLayout());
		layoutMigration.run();
	}

	/**
	 * Runs a TsGitFetch from the source into this Git directory only when revisionsCount is 0.
	 * With any other count the listener warns and nothing is imported; a null source does nothing.
	 */
	public void maybeImportFromGitRepository(@Nullable File sourceGitRepository, long revisionsCount, ITsInstallListener listener) throws TsException {
		if (sourceGitRepository == null) return;

		if (revisionsCount == 0) {
			final TsGitFetch fetch = new TsGitFetch();
			fetch.setSource(sourceGitRepository);
			fetch.setTarget(getGitDirectory());
			fetch.run();
		} else {
			listener.warnOnFailedGitRepositoryImport(sourceGitRepository);
		}
	}

	/**
	 * Checks for hooks before uninstalling them. Returns true when either the pre-receive or the
	 * post-receive hook was a translator hook file.
	 */
	public boolean uninstallHooks() throws TsException {
		final File svnRepositoryRoot = repository.getRepositoryDirectory();
		final TsHookGenerator gitHookGenerator = TsHookGenerator.createGitHookGenerator(svnRepositoryRoot, getGitDirectory(),
				getPlatform().getType(), getRepositoryOptions(), getLocationOptions());

		final boolean hasPreReceiveHook = gitHookGenerator.isTranslatorHookFile(getGitRepositoryArea().getPreReceiveHookFile());
		final boolean hasPostReceiveHook = gitHookGenerator.isTranslatorHookFile(getGitRepositoryArea().getPostReceiveHookFile());

		gitHookGenerator.uninstallGitHooks();

		return hasPreReceiveHook || hasPostReceiveHook;
	}

	/**
	 * Returns true when refs or the svn area directory were deleted; removing config options never
	 * changes the result. A missing repository returns false at once.
	 */
	public boolean purge(EnumSet<TsRepository.PurgeOption> purgeOptions) throws TsException {
		if (!gitRepositoryExists()) return false;

		boolean purged = false;

		if (purgeOptions.contains(TsRepository.PurgeOption.DELETE_SVN_REFS)) {
			purged |= deleteSvnRelatedReferences();
		}

		if (purgeOptions.contains(TsRepository.PurgeOption.DELETE_SVN_DIRECTORY)) {
			purged |= deleteSvnAreaDirectory();
		}

		if (purgeOptions.contains(TsRepository.PurgeOption.DELETE_SVN_CONFIG_OPTIONS)) {
			deleteSvnRelatedOptionsFromConfig();
		}

		return purged;
	}

	/**
	 * Any failure yields null instead of an exception; updateAdditionalConfig treats null as
	 * having no previous parameters.
	 */
	@Nullable
	public GsInitParameters readCurrentInitialParameters() {
		GsOperationsFactory operationsFactory = null;
		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			GsRepository repository = operationsFactory.getRepository();
			return repository.getAdditionalConfig().getInitParameters();
		} catch (GsException err) {
			return null;
		} catch (TsException err) {
			return null;
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Force-deletes every ref under refs/svn/ and returns true when at least one matched.
	 */
	private boolean deleteSvnRelatedReferences() throws TsException {
		final Repository gitRepository = createGitRepository(getGitDirectory());
		boolean deleted = false;

		try {
			final Map<String, Ref> allRefs = gitRepository.getAllRefs();

			for (String refName : allRefs.keySet()) {
				final boolean isSvnRelated = refName.startsWith("refs/svn/");

				if (isSvnRelated) {
					final RefUpdate refUpdate = gitRepository.getRefDatabase().newUpdate(refName, /*detach*/ true);
					refUpdate.setForceUpdate(/*force*/ true);
					refUpdate.delete();

					deleted |= true;
				}
			}
		} catch (IOException err) {
			throw TsException.wrap(err);
		} finally {
			gitRepository.close();
		}

		return deleted;
	}

	private boolean deleteSvnAreaDirectory() throws TsException {
		GsRepository repository = null;
		try {
			repository = GsRepository.createInstance(getGitDirectory(),
					IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);
			final GsRepositoryArea repositoryArea = repository.getRepositoryArea();

			final File svnAreaDir = repositoryArea.getSvnAreaDir();

			if (!svnAreaDir.exists()) {
				return false;
			}

			GsFileUtil.deleteAll(svnAreaDir);

			return true;
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	/**
	 * When the svn section holds nothing, or only pathnameencoding, the whole section is removed;
	 * otherwise only pathnameencoding is removed and the other svn options stay. The Git
	 * repository is closed in every case.
	 */
	private void deleteSvnRelatedOptionsFromConfig() throws TsException {
		final String pathnameencoding = "pathnameencoding";
		final Repository gitRepository = createGitRepository(getGitDirectory());
		try {
			final StoredConfig config;

			try {
				config = gitRepository.getConfig();
			} catch (RuntimeException err) {
				throw TsException.wrap(err);
			}

			final Set<String> names = config.getNames("svn", /*subSection*/null);

			final boolean onlyPathNameEncodingIsMaybeSet = names.size() == 0 || names.size() ==1 &&
				names.iterator().next().equals(pathnameencoding);

			if (onlyPathNameEncodingIsMaybeSet) {
				config.unsetSection("svn", /*subSection*/null);
			} else {
				config.unset("svn", /*subSection*/null, pathnameencoding);
			}

			try {
				config.save();
			} catch (IOException err) {
				throw TsException.wrap(err);
			}
		} finally {
			gitRepository.close();
		}
	}

	/**
	 * A configured SVN URL is used directly. Otherwise a file-system provider is built from the
	 * path between the Git work tree and the SVN repository: relative when one contains the other,
	 * absolute otherwise, with OS separators, and "." when empty. A translation root of null, "."
	 * or "/" means the whole repository and is passed as null.
	 */
	@NotNull
	private IGsSvnUrlProvider createSvnUrlProvider(@NotNull GsRepository repository) throws GsException {
		final GsSvnUrl svnUrl = repositoryOptions.getSvnUrl();
		if (svnUrl != null) {
			return new GsDefaultSvnUrlProvider(svnUrl, null);
		}

		final File gitDirectory = repository.getRepositoryArea().getWorkTree();
		final File svnRepositoryRoot = getSvnRepositoryArea().getRepositoryDirectory();

		final String gitDirectoryAbsolutePath = TsFileUtil.normalizePath(gitDirectory.getAbsolutePath());
		final String svnRepositoryRootAbsolutePath = TsFileUtil.normalizePath(svnRepositoryRoot.getAbsolutePath());

		final String relativePath;
		if (SVNPathUtil.isAncestor(gitDirectoryAbsolutePath, svnRepositoryRootAbsolutePath)) {
			relativePath = TsFileUtil.getRelativePath(svnRepositoryRootAbsolutePath, gitDirectoryAbsolutePath);
		} else if (SVNPathUtil.isAncestor(svnRepositoryRootAbsolutePath, gitDirectoryAbsolutePath)) {
			relativePath = TsFileUtil.getRelativePath(svnRepositoryRootAbsolutePath, gitDirectoryAbsolutePath);
		} else {
			relativePath = svnRepositoryRootAbsolutePath;
		}

		final String relativePathOsSpecific = relativePath.replace('/', File.separatorChar);

		final String translationRoot = locationOptions.getTranslationRoot();
		return GsFsUrlProvider.create(gitDirectory,
				relativePathOsSpecific.length() == 0 ? "." : relativePathOsSpecific,
				translationRoot == null || ".".equals(translationRoot) || "/".equals(translationRoot) ? null : translationRoot);
	}

	public TsLocationDiagnostics createDiagnostics() {
		return new TsLocationDiagnostics(this);
	}

	/**
	 * Falls back to the absolute path when canonicalization fails, so comparisons still have a
	 * usable path.
	 */
	private static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException err) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * Points the factory's SVN pool at the default user's credentials. If switching to the default
	 * user changed the user, pooled sessions are disposed first so none keeps the old credentials.
	 * The repository-wide pool settings are applied with or without a provider.
	 */
	public void configureRepositoryPool(@NotNull GsOperationsFactory operationsFactory,
			@Nullable TsAuthenticationManagerProvider authenticationManagerProvider) {
		ISVNRepositoryPool svnRepositoryPool = operationsFactory.getRepository().getSvnRepositoryPool().getSvnRepositoryPool();
		if (authenticationManagerProvider != null) {
			final boolean userChanged = authenticationManagerProvider.setCurrentUserToDefault();
			final ISVNAuthenticationManager authenticationManager = authenticationManagerProvider.getAuthenticationManager();
			if (userChanged) {
				svnRepositoryPool.dispose();
			}
			svnRepositoryPool.setAuthenticationManager(authenticationManager);
		}

		TsRepositoryUtil.configureSvnRepositoryPool(svnRepositoryPool, getRepository(), getRepositoryOptions());
	}

	/**
	 * Forces refs/notes/commits to the commit of the SVN mapping reference, which git log shows as
	 * notes by default. Failures are only logged.
	 */
	public void updateCommitNotesToRevisionMapping() {
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			final GsRepository repository = operationsFactory.getRepository();

			updateOneReferenceToAnother(repository, GsRef.forName("refs/notes/commits"), TsMetadataStorage.SVN_MAP_REFERENCE);
		} catch (TsException err) {
			TsLogger.getLogger().info(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * When the classpath names a directory, hooks are installed only if the daemon version check
	 * there allows it, given whether hooks are installed now. Otherwise hooks are always
	 * installed.
	 */
	public void installGitHooksCheckVersion(ITsUndoer undoer) throws TsException {
		final String classpath = getRepositoryOptions().getDaemonOptions().getClasspath();
		final File repositoryDirectory = getRepository().getRepositoryArea().getRepositoryDirectory();

		final boolean shouldInstallGitHooks;
		if (TsClasspath.isClasspathDirectory(repositoryDirectory, classpath)) {
			final File daemonBinariesDirectory = TsClasspath.resolveEffectiveClasspathPath(repositoryDirectory, classpath);
			shouldInstallGitHooks = TsRepositoryInstall.checkDaemonVersionForHooksInstallation(daemonBinariesDirectory, areGitHooksInstalled());
		} else {
			shouldInstallGitHooks = true;
		}

		if (shouldInstallGitHooks) {
			installGitHooks(undoer);
		}
	}

	/**
	 * Walks translated commits from the current time back to checkEndDate and passes them to the
	 * counter.
	 */
	public void countTranslatedGitCommitters(Date checkEndDate, TsCommitterCounter counter) throws TsException {
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			final GsRepository repository = operationsFactory.getRepository();

			final TsTranslatedCommitLog log = new TsTranslatedCommitLog(repository);
			log.setStart(new Date());
			log.setEnd(checkEndDate);
			log.run(counter);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Same walk over commits reachable from the latest snapshot of local refs. The null cast picks
	 * the overload that resolves refs itself.
	 */
	public void countGitCommitters(Date checkEndDate, TsCommitterCounter counter) throws TsException {
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY, null);
			final GsRepository repository = operationsFactory.getRepository();

			final TsCommitSnapshotLog log = new TsCommitSnapshotLog(repository);
			log.setLatestSnapshot(createLatestSnapshot(repository, (List<TsRefDelta>) null));
			log.setStart(new Date());
			log.setEnd(checkEndDate);
			log.run(counter);
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Switches the stored URL of the default remote to the one in the repository options. The new
	 * URL must be set, and an unchanged URL returns early. The old UUID comes from the repository
	 * cache, else from the remote; when it is known, the new URL must report the same UUID or the
	 * change is refused. The cached repository root is then invalidated, and a copy of the remote
	 * config with only the URL replaced is saved.
	 */
	public void updateAdditionalConfigSvnUrl(@Nullable TsAuthenticationManagerProvider authenticationManagerProvider)
		throws TsException
	{
		GsOperationsFactory operationsFactory = null;

		try {
			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY,
				authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null);

			final GsRepository repository = operationsFactory.getRepository();
			configureRepositoryPool(operationsFactory, authenticationManagerProvider);

			final GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(GsSvnRemoteId.DEFAULT);
			final GsSvnUrl oldUrl = remoteConfig.getUrl();
			final GsSvnUrl newUrl = getRepositoryOptions().getSvnUrl();

			if (newUrl == null) {
				throw new TsInvalidGitConfigException(getGitDirectory(),
					"SVN repository URL is not specified in '%s'", getSvnRepositoryArea().getUserVisibleConfigDirectory());
			}

			// Unchanged URL: there is no UUID check and no config rewrite.
			if (oldUrl.equals(newUrl)) return;

			//get old UUID from the cache or compute it from remote config
			final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);

			String oldUuid;
			try {
				// A missing cache shows up as TsException. The remote is asked next, and if that
				// also fails the UUID check is skipped.
				oldUuid = getRepository().getCachedUuid();
			} catch (TsException e) {
				try {
					oldUuid = remote.getRewrittenUuid(true);
				} catch (GsException ignore) {
					oldUuid = null;
				}
			}

			if (oldUuid != null) {
				final SVNRepository svnRepository = remote.createRepository(newUrl, true);
				// true makes the session connect to the new URL to obtain its UUID.
				final String newUuid = svnRepository.getRepositoryUUID(true);

				if (!oldUuid.equals(newUuid)) {
					throw new TsInvalidGitConfigException(getGitDirectory(), "Unable to update SVN URL from '%s' to %s: old repository UUID %s is not equal to the new repository UUID %s", oldUrl, newUrl, oldUuid, newUuid);
				}
			}

			//invalidate cached repository root to force re-computation based on new URL
			remote.invalidateCachedRepositoryRoot();

			final GsSvnRemoteConfig newRemoteConfig = new GsSvnRemoteConfig(remoteConfig.getRemoteId(), newUrl,
				remoteConfig.getRepositoryLayout(), remoteConfig.getRewriteRoot(), remoteConfig.getRewriteUuid(), remoteConfig.isHidden());
			final GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
			repositoryConfiguration.putRemoteConfig(newRemoteConfig);

			repositoryConfiguration.save(repository, repository.getRepositoryConfig(), repository.getAdditionalConfig());
		} catch (TsException err) {
			throw TsException.wrap(err);
		} catch (GsException err) {
			throw TsException.wrap(err);
		} catch (SVNException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Installs a JGit window cache config with the location's threshold; 0 or below leaves the
	 * current config alone. The config is process-wide, so fetch and dcommit reset it in their
	 * finally blocks.
	 */
	private void configureStreamFileThreshold() {
		int streamFileThreshold = getLocationOptions().getStreamFileThreshold();
		if (streamFileThreshold > 0) {
			final WindowCacheConfig config = new WindowCacheConfig();
			config.setStreamFileThreshold(streamFileThreshold);
			config.install();
		}
	}

	/**
	 * Installing a default config replaces any threshold set by configureStreamFileThreshold.
	 */
	private void resetStreamFileThreshold() {
		//just install new one
		new WindowCacheConfig().install();
	}

	/**
	 * Compares two layouts against SVN through TsSgkUtil and returns the path it reports; the
	 * revision array is passed to it unchanged. Credentials come from the repository's provider,
	 * or are built from the options when it has none.
	 */
	public String getPathOfLayoutsEffectiveDifference(TsRepositoryLayout layout, TsRepositoryLayout anotherLayout, long[] revision) throws TsException {
		GsOperationsFactory operationsFactory = null;

		try {
			final File workingDirectory = getRepository().getRepositoryDirectory();
			final TsAuthenticationManagerProvider repositoryAuthenticationManagerProvider = getRepository().getAuthenticationManagerProvider();
			final TsAuthenticationManagerProvider authenticationManagerProvider = (repositoryAuthenticationManagerProvider != null
				? repositoryAuthenticationManagerProvider
				: TsAuthenticationManagerProvider.fromRepositoryOptions(workingDirectory, repositoryOptions,
				getLocationOptions(), getRepository().getAuthenticationOptions()));

			operationsFactory = createOperationsFactory(ITsTranslationListener.DUMMY,
				authenticationManagerProvider != null ? authenticationManagerProvider.getTunnelProvider() : null);

			configureRepositoryPool(operationsFactory, authenticationManagerProvider);
			final GsSvnRemote remote = createSvnRemote(operationsFactory);

			return TsSgkUtil.getPathOfLayoutsEffectiveDifference(operationsFactory.getRepository(), remote,
				layout.getSvnLayout(), anotherLayout.getSvnLayout(), revision);
		} catch (GsException err) {
			throw TsException.wrap(err);
		} catch (SVNException err) {
			throw TsException.wrap(err);
		} finally {
			if (operationsFactory != null) {
				operationsFactory.close();
			}
		}
	}

	/**
	 * Without keepExistingBranches, no updater is returned and the fetch uses its default.
	 * Otherwise every ref the SVN layout binds is captured now, and the updater skips both updates
	 * and deletions of those refs, so only refs absent before the fetch are written.
	 */
	@Nullable
	private IGsReferenceUpdater createReferenceUpdater(boolean keepExistingBranches) throws TsException {
		if (!keepExistingBranches) {
			return null;
		}

		GsRepositoryLayout svnLayout = getLocationOptions().getLayout().getSvnLayout();

		final Set<GsRef> existingRemoteBranches = new HashSet<>();

		GsRepository repository = null;
		try {
			repository = GsRepository.createInstance(getGitDirectory(),
					IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);

			Collection<GsRef> allGitRefs = repository.getAllGitRefs();
			for (GsRef ref : allGitRefs) {
				final GsBranchBinding remoteBinding = svnLayout.bindingByGitBranch(ref);

				if (remoteBinding != null) {
					//existing remote branches are left untouched by the fetch
					existingRemoteBranches.add(ref);
				}
			}
		} catch (GsException err) {
			throw TsException.wrap(err);
		} finally {
			if (repository != null) {
				repository.close();
			}
		}

		return new IGsReferenceUpdater() {
			@Override
			public void deleteReference(
					GsRepository repository, GsRef gitReference) throws GsException {
				if (!existingRemoteBranches.contains(gitReference)) {
					GsUpdateRef.deleteRef(repository, gitReference);
				}
			}

			@Override
			public void updateReference(GsRepository repository, GsRef gitReference,
					GsObjectId objectId, boolean detach) throws GsException {
				if (!existingRemoteBranches.contains(gitReference)) {
					GsUpdateRef.setRefToCommit(repository, gitReference, objectId, detach);
				}
			}
		};
	}

	/**
	 * Returns the namespace TsConflictUtil reports for the backup, or null after logging a
	 * failure. restoreConflicts takes that namespace back.
	 */
	@Nullable
	public String backupConflicts() {
		Repository gitRepository = null;

		try {
			gitRepository = createGitRepository(getGitDirectory());
			return TsConflictUtil.backupConflicts(gitRepository);
		} catch (TsException err) {
			TsLogger.getLogger().info(err);
			return null;
		} finally {
			if (gitRepository != null) {
				gitRepository.close();
			}
		}
	}

	public void restoreConflicts(String namespace) {
		Repository gitRepository = null;

		try {
			gitRepository = createGitRepository(getGitDirectory());
			TsConflictUtil.restoreBackup(gitRepository, namespace);
		} catch (TsException err) {
			TsLogger.getLogger().info(err);
		} finally {
			if (gitRepository != null) {
				gitRepository.close();
			}
		}
	}

	/**
	 * Pushed and latest snapshots, with the conflicts read alongside them. Any inequality between
	 * the two snapshots counts as pushable, and getDiff lists the per-ref changes between them.
	 */
	public static class PushableCommitsInfo {
		private final GsCommitGraphSnapshot oldSnapshot;
		private final GsCommitGraphSnapshot newSnapshot;
		private final List<TsConflict> conflicts;

		public PushableCommitsInfo(GsCommitGraphSnapshot oldSnapshot, GsCommitGraphSnapshot newSnapshot,
								   List<TsConflict> conflicts) {
			this.oldSnapshot = oldSnapshot;
			this.newSnapshot = newSnapshot;
			this.conflicts = conflicts;
		}

		public GsCommitGraphSnapshot getOldSnapshot() {
			return oldSnapshot;
		}

		public GsCommitGraphSnapshot getNewSnapshot() {
			return newSnapshot;
		}

		public List<TsConflict> getConflicts() {
			return conflicts;
		}

		public boolean hasPushableCommits() {
			return !oldSnapshot.equals(newSnapshot);
		}

		public GsCommitGraphReferenceDiff getDiff() {
			return GsCommitGraphReferenceDiff.create(oldSnapshot, newSnapshot);
		}
	}
}
