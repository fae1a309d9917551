/*
 * Pushes local Git commits to an SVN branch one at a time and keeps the Git side in step with what
 * SVN recorded. doRun calls dcommit, which collects the unsent commits reachable from ref into an
 * immutable State and picks the SVN remote and branch either from commit metadata or from
 * localBranchRemoteId. sendCommitsToSvn then turns each commit's tree diff into an SVN revision
 * through GsCommitDiff. With fetch-back on, each revision is fetched back and local history is
 * rewritten onto the fetched commit by replace or by rebase; with it off, metadata is written onto
 * the local commit directly. Every step returns a new State, while remote, branchBinding,
 * newBranchBinding and createBranchInSeparateCommit are mutable fields that the first successful
 * SVN commit rewrites.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsMergeException;
import com.miratra.svngitkit.core.exceptions.GsOutOfDateException;
import com.miratra.svngitkit.core.exceptions.GsUnstashedChangesException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsMergeInfoDetector;
import com.miratra.svngitkit.core.internal.GsMergeInfoUpdate;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.GsUncommittedWalk;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.autoprops.IGsAutoPropsApplier;
import com.miratra.svngitkit.core.internal.eol.GsEolUtil;
import com.miratra.svngitkit.core.internal.log.IGsIterator;
import com.miratra.svngitkit.core.internal.push.GsAlienCommitsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsDCommit extends GsOperation {

	/**
	 * Runs checkout, rebase and the clean-tree check, and is also handed to the fetch and replace
	 * operations this class starts.
	 */
	private final IGsGitToolKit gitToolKit;

	/**
	 * Tip of the history to push; after each replace or rebase it is walked again to rebuild the
	 * list of commits still to send.
	 */
	private GsRef ref;
	/**
	 * Set by initializeState, from localBranchRemoteId when no commit carries SVN metadata and
	 * otherwise from the walk's metadata; the metadata path asserts it is still null, so an
	 * instance supports a single run.
	 */
	private GsSvnRemote remote;

	/**
	 * SVN branch and its Git ref that commits go to; null for a history with no fetched commit
	 * until commitDiff promotes newBranchBinding into it.
	 */
	private GsBranchBinding branchBinding;
	private boolean ignoreNotModified;
	private boolean ignoreLocalChanges;

	private IGsBranchRemoteHandler handler;
	/**
	 * Branch to create or replace; commitDiff clears it after its first run, so only the first SVN
	 * revision of a run carries the branch creation.
	 */
	private GsBranchBinding newBranchBinding;
	private boolean autoRetry;

	private String commitMessageForSeparateCommit;
	/**
	 * Requests a first revision that only creates the branch and sends no content; checkParams
	 * requires newBranchBinding whenever this is set.
	 */
	private boolean createBranchInSeparateCommit;
	private boolean replaceExistingBranch;
	private boolean translateMerges;
	/**
	 * Chooses GsReplaceCommit over rebase for rewriting local history after fetch-back;
	 * translateMerges and a non-zero commitsToSkip are only accepted with it.
	 */
	private boolean useReplaceCommit;
	private boolean performReplace;

	private GsSvnRemoteId localBranchRemoteId;
	private boolean skipUuidCheck;

	/**
	 * Refs the replace handler is permitted to move while rewriting history.
	 */
	private Collection<GsRef> allowedToChange;
	/**
	 * Number of entries at the head of the toSend list that are never sent; see
	 * State.hasMoreCommitsToSend.
	 */
	private int commitsToSkip;

	private IGsAutoPropsApplier autoPropsApplier;
	private boolean gitSvnCompatibleParentSearching;
	private IGsAuthorMapping authorMapping;

	private boolean isFetchBackEnabled;
	private boolean excludeNaturalHistory;
	/**
	 * When set, receives every fetched-back SVN commit whose revision differs from the revision
	 * just committed.
	 */
	private GsAlienCommitsCollector alienCommitsCollector;
	private boolean detectRenames;

	public GsDCommit(@NotNull GsRepository repository, @NotNull IGsGitToolKit gitToolKit) {
		super(repository);
		this.gitToolKit = gitToolKit;
	}

	@Override
	public void doRun(@NotNull IGsProgress progress) throws GsException {
		State state = dcommit(progress);

		// The handler receives the last fetched commit, which is the commit fetched from SVN when
		// fetch-back is on and the last local commit sent when it is off, together with its
		// revision.
		if (handler != null) {
			final GsObjectId fetchedCommitId = GsObjectId.fromObjectId(state.lastFetchedCommit.getId());
			handler.handle(remote.getRemoteId(), ref, fetchedCommitId, 0, true, branchBinding, state.lastFetchedRevision, false, false);
		}
	}

	@Override
	protected void checkParams() throws GsException {
		GsAssert.assertNotNull(ref);
		if (createBranchInSeparateCommit) {
			GsAssert.assertNotNull(newBranchBinding);
		}
		GsAssert.assertNotNull(gitToolKit);
		// A non-zero skip count is only accepted with replace-based rewriting.
		if (!useReplaceCommit) {
			GsAssert.assertEquals(0, commitsToSkip);
		}
		// Merge translation is only accepted together with useReplaceCommit.
		if (translateMerges) {
			GsAssert.assertTrue(useReplaceCommit);
		}
	}

	@Override
	protected void setupDefaultValues() {
		setIgnoreNotModified(true);
		setIgnoreLocalChanges(false);
		setNewBranchBinding(null);
		setAutoRetry(false);
		setHandler(null);
		setCreateBranchInSeparateCommit(false);
		setReplaceExistingBranch(false);
		setTranslateMerges(false);
		setLocalBranchRemoteId(null);
		setSkipUuidCheck(false);
		setCommitsToSkip(0);
		setAutoPropsApplier(IGsAutoPropsApplier.DEFAULT);
		setGitSvnCompatibleParentSearching(true);
		setAuthorMapping(IGsAuthorMapping.DEFAULT);
		setFetchBackEnabled(true);
		setPerformReplace(true);
		setCommitMessageForSeparateCommit(null);
		setExcludeNaturalHistory(true);
		setAlienCommitsCollector(null);
		setDetectRenames(true);
	}

	/**
	 * Specifies end-point of the whole iteration chain. Must points to Git commit which is a sub-commit of SVN "dcommit remote name" object or to local git branch.
	 */
	public void setRef(GsRef ref) {
		this.ref = ref;
	}

	/**
	 * Allows or stops an operation of committing SVN revision which has no differences with HEAD version.
	 * The only case when there any modifications is "replace revision", which has differences in metadata only.
	 */
	public void setIgnoreNotModified(boolean ignoreNotModified) {
		this.ignoreNotModified = ignoreNotModified;
	}

	public void setFetchBackEnabled(final boolean fetchBackEnabled) {
		isFetchBackEnabled = fetchBackEnabled;
	}

	public boolean isFetchBackEnabled() {
		return isFetchBackEnabled;
	}

	public void setNewBranchBinding(GsBranchBinding newBranchBinding) {
		this.newBranchBinding = newBranchBinding;
	}

	/**
	 * Should skip it's behavior, if git repository is not in clean state (there are modified files).
	 */
	public void setIgnoreLocalChanges(boolean ignoreLocalChanges) {
		this.ignoreLocalChanges = ignoreLocalChanges;
	}

	/**
	 * Might enable operation retry when it sends data to svn, but remote commit currently points to different commit.
	 */
	public void setAutoRetry(boolean autoRetry) {
		this.autoRetry = autoRetry;
	}

	public void setHandler(IGsBranchRemoteHandler handler) {
		this.handler = handler;
	}

	public void setCreateBranchInSeparateCommit(boolean createBranchInSeparateCommit) {
		this.createBranchInSeparateCommit = createBranchInSeparateCommit;
	}

	public void setReplaceExistingBranch(boolean replaceExistingBranch) {
		this.replaceExistingBranch = replaceExistingBranch;
	}

	public void setUseReplaceCommit(boolean useReplaceCommit) {
		this.useReplaceCommit = useReplaceCommit;
	}

	public void setTranslateMerges(boolean translateMerges) {
		this.translateMerges = translateMerges;
	}

	public void setLocalBranchRemoteId(GsSvnRemoteId localBranchRemoteId) {
		this.localBranchRemoteId = localBranchRemoteId;
	}

	public void setSkipUuidCheck(boolean skipUuidCheck) {
		this.skipUuidCheck = skipUuidCheck;
	}

	public void setAllowedToChange(Collection<GsRef> allowedToChange) {
		this.allowedToChange = allowedToChange;
	}


	/** Allows to skip first commits so it couldn't be send. */
	public void setCommitsToSkip(int commitsToSkip) {
		this.commitsToSkip = commitsToSkip;
	}

	public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching) {
		this.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
	}

	public void setAuthorMapping(IGsAuthorMapping authorMapping) {
		this.authorMapping = authorMapping;
	}

	/** Provide access to change amending of svn:properties during committing. */
	public void setAutoPropsApplier(IGsAutoPropsApplier autoPropsApplier) {
		this.autoPropsApplier = autoPropsApplier;
	}

	/** Allow operation to perform git-level replacement or rebase after fetching back, or leave the git tree state as it is. */
	public void setPerformReplace(final boolean performReplace) {
		this.performReplace = performReplace;
	}

	/** Uses when createBranchInSeparateCommit == true. */
	public void setCommitMessageForSeparateCommit(final String commitMessageForSeparateCommit) {
		this.commitMessageForSeparateCommit = commitMessageForSeparateCommit;
	}

	/**
	 * Passed to the merge info detector when merges are translated.
	 */
	public void setExcludeNaturalHistory(boolean excludeNaturalHistory) {
		this.excludeNaturalHistory = excludeNaturalHistory;
	}

	public void setAlienCommitsCollector(@Nullable GsAlienCommitsCollector alienCommitsCollector) {
		this.alienCommitsCollector = alienCommitsCollector;
	}

	/**
	 * Details see in {@link GsCommitDiff#setDetectRenames(boolean)}
	 */
	public void setDetectRenames(boolean detectRenames) {
		this.detectRenames = detectRenames;
	}

	@Nullable
	public GsAlienCommitsCollector getAlienCommitsCollector() {
		return alienCommitsCollector;
	}

	@NotNull
	private State dcommit(@NotNull IGsProgress progress) throws GsException {
		// HEAD is captured before anything runs so it can be checked out again after fetch-back
		// has moved branches.
		final GsRefData headData = repository.resolveRefDataNotNull(GsRef.HEAD);
		// A bare repository has no working tree, so the local-change check runs only for non-bare
		// ones.
		if (!ignoreLocalChanges && !repository.isBare()) {
			checkForLocalChanges();
		}

		// initializeState sets remote, so the snapshot and UUID checks must come after it.
		State state = initializeState(ref);

		if (repository.isSnapshot(remote.getRemoteId())) {
			throw new GsException("The repository is \"snapshot\", unable to push");
		}

		if (!skipUuidCheck) {
			checkUuid();
		}

		try {
			state = sendCommitsToSvn(state, progress);
			// On success HEAD is restored too; only GsUnstashedChangesException skips the restore.
			restoreHeadIfNeeded(headData);
		} catch (GsUnstashedChangesException e) {
			// local changes were handled, don't restore
			throw e;
		} catch (GsException e) {
			// restore head on error if the fetch back updated it
			restoreHeadIfNeeded(headData);
			throw e;
		}
		return state;
	}

	private void restoreHeadIfNeeded(final GsRefData headData) throws GsException {
		// Fetching back updates branches (e.g. master) with new data and may leave HEAD detached.
		// If HEAD pointed to a ref before, check that ref out again.
		if (isFetchBackEnabled() && headData.isRef()) {
			retoreHeadToRef(headData);
		}
	}

	@NotNull
	private State initializeState(@NotNull GsRef ref) throws GsException {
		// Collects the walk's commits until it is exhausted or yields null; order matters because
		// State sends from the end of the list.
		GsUncommittedWalk uncommittedWalk = repository.getUncommittedWalk(ref);
		List<RevCommit> commits = new ArrayList<RevCommit>();
		IGsIterator<RevCommit> iterator = uncommittedWalk.iterator();
		while (iterator.hasNext()) {
			RevCommit commit = iterator.next();
			if (commit == null) {
				break;
			}
			commits.add(commit);
		}
		final RevCommit lastFetchedCommit;
		final long lastFetchedRevision;
		// With no fetched commit in the history, the remote must come from localBranchRemoteId and
		// branchBinding stays null, so the first commit relies on newBranchBinding for its target.
		if (uncommittedWalk.hasNoFetchedCommits()) {
			lastFetchedCommit = null;
			GsAssert.assertNotNull(
				localBranchRemoteId,
				"All history consists of local commits, don't know remoteId and branch where to send commits.");
			setupBranchAndConfig();
			lastFetchedRevision = remote.getLatestFetchedRevision();
		} else {
			lastFetchedCommit = uncommittedWalk.getLatestFetchedCommit();
			GsAssert.assertNull(remote);
			GsAssert.assertNull(branchBinding);
			// hasLocalCommits is true when at least one unsent commit exists; with none, a
			// differing newBranchBinding can only be created by a separate revision.
			setupBranchAndConfigByMetadata(uncommittedWalk, !(commits.size() == 0));
			lastFetchedRevision = uncommittedWalk.getRevision();
		}
		// The initial State uses the last fetched commit both as the fetched point and as the sent
		// commit, so the first diff is taken against its tree; committedRevision -1 marks that
		// nothing is committed yet.
		return new State(commits, commitsToSkip, lastFetchedCommit, lastFetchedCommit, lastFetchedRevision, false, -1, createEmptyReplaceCommitState());
	}

	private void checkUuid() throws GsException {
		remote.checkSvnRepositoryUuid();
	}

	private void retoreHeadToRef(@NotNull GsRefData headData) throws GsException {
		try {
			// Checks out the saved ref's target, then points HEAD back at the ref itself so it is
			// attached again; IOExceptions are wrapped.
			gitToolKit.checkout(repository, headData, true);
			GsUpdateRef.setRef(repository, GsRef.HEAD, headData);
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	private void checkForLocalChanges() throws GsException {
		// Uses the same precondition check that rebase later relies on as the clean-working-tree
		// test.
		gitToolKit.checkForRebasePossibility(repository);
	}

	private void setupBranchAndConfig() throws GsException {
		final GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
		// Fails if no remote config exists for localBranchRemoteId; no branch binding is known in
		// this case.
		final GsSvnRemoteConfig remoteConfig = repositoryConfiguration.getRemoteConfigNotNull(localBranchRemoteId);
		remote = repository.createSvnRemote(remoteConfig);
		branchBinding = null;
	}

	private void setupBranchAndConfigByMetadata(@NotNull GsUncommittedWalk uncommittedWalk, boolean hasLocalCommits) throws GsException {
		final GsSvnRemoteConfig remoteConfig = uncommittedWalk.getRemoteConfigNotNull();
		remote = repository.createSvnRemote(remoteConfig);
		branchBinding = GsAssert.assertNotNull(uncommittedWalk.getBranchBinding());

		// Example: metadata says the commits belong to trunk and newBranchBinding names another
		// branch with no local commits, so a branch-only revision is forced; if newBranchBinding
		// equals the current branch and replacement is off, nothing needs creating, so both
		// settings are cleared and commits go to the existing branch.
		if (newBranchBinding != null && !branchBinding.equals(newBranchBinding) && !hasLocalCommits) {
			createBranchInSeparateCommit = true;
		} else if (branchBinding.equals(newBranchBinding) && !replaceExistingBranch) {
			newBranchBinding = null;
			createBranchInSeparateCommit = false;
		}
	}

	@NotNull
	protected State sendCommitsToSvn(@NotNull State state, @NotNull IGsProgress progress) throws GsException {
		// The branch-only revision must precede all content commits so they land on the new
		// branch.
		if (shouldCreateBranchInSeparateCommit()) {
			state = createBranchInSeparateCommit(state, progress);
		}

		// Each call removes one commit from the end of toSend, so the loop ends once only the
		// skipped entries remain.
		while (state.hasMoreCommitsToSend()) {
			state = sendCommitToSvn(state, progress);
		}

		// A final replace or rebase onto the last fetched commit runs, and the list is rebuilt
		// from ref, so commits held back by commitsToSkip reappear in the returned State on top of
		// the rewritten history.
		if (isFetchBackEnabled()) {
			final GsObjectId fetchedCommmitId = GsObjectId.fromObjectId(state.lastFetchedCommit);
			replaceOrRebase(state.sent, state.toSend, state.replaceCommitState, fetchedCommmitId, false);

			final List<RevCommit> commits = loadCommitsFromRef(repository, ref);
			state = new State(commits, commitsToSkip, state.lastFetchedCommit, state.sent, state.lastFetchedRevision, false, state.committedRevision, state.replaceCommitState);
		}
		return state;
	}

	@NotNull
	private State sendCommitToSvn(@NotNull State state, @NotNull IGsProgress progress) throws GsException {
		progress.checkCancelled();

		RevCommit commit = state.getNextCommitToSend();
		final String commitMessage = getCommitMessage(commit);

		state = createSvnCommit(state, commit, commitMessage, progress);

		if (isFetchBackEnabled()) {
			// todo: which branch
			state = fetchAndReplaceIfNecessary(state, true);
		} else {
			// Without fetch-back, a real revision is recorded as metadata on the local commit
			// itself and bound to the branch's Git ref, making that commit the new fetched point;
			// -1 means GsCommitDiff produced no revision, and the previous revision is kept.
			if (state.committedRevision != -1) {
				final GsObjectId commitId = GsObjectId.fromObjectIdNotNull(commit);
				final String svnBranch = branchBinding.getSvnBranch();
				final GsSvnUrl svnBranchUrl = remote.getRemoteConfig().getFormalUrl().appendPath(svnBranch, false);
				final GsMetadataMessage metadata = new GsMetadataMessage(svnBranchUrl, state.committedRevision, remote.getRewrittenUuid());
				repository.getMetadataStorage().setMetadata(commitId, metadata);
				repository.getMetadataStorage().bindCommit(remote.getRewrittenUuid(), branchBinding.getGitRef().getName(), state.committedRevision, commitId);
				remote.updateLatestFetchedRevisionIfLess(state.committedRevision);
			}
			state = new State(
				state.toSend,
				state.toSkip,
				commit,
				commit,
				state.committedRevision == -1 ? state.lastFetchedRevision : state.committedRevision,
				false,
				state.committedRevision,
				state.replaceCommitState);
		}
		return state;
	}

	@NotNull
	private State createSvnCommit(@NotNull State state, @NotNull RevCommit commit, @NotNull String commitMessage, @NotNull IGsProgress progress) throws GsException {
		// parentTreeId is null when state.sent is null, which happens only when no commit was sent
		// and none was ever fetched.
		final GsObjectId parentTreeId = getTreeId(state.sent);
		final GsObjectId treeId = getTreeId(commit);
		// A translated merge commit that can reach any alien commit collected earlier in this run
		// stops the push with an error.
		if (translateMerges && isMergeCommit(commit)) {
			checkThatAlienCommitCouldAlterMergeCommit(commit);
		}
		final GsMergeInfoUpdate mergeInfoUpdate = getMergeInfo(commit);
		try {
			// The returned State drops the sent commit and records whether merge info was
			// attached; that flag becomes forceReplace, so a commit carrying merge info always
			// triggers a replace after fetch-back.
			final long committedRevision = commitDiff(parentTreeId, treeId, progress, commitMessage, state.lastFetchedRevision, mergeInfoUpdate);
			return new State(
				state.toSend.subList(0, state.toSend.size() - 1), // remove last element of toSend (the commit just sent)
				commitsToSkip,
				state.lastFetchedCommit,
				commit, // remember pushed commit
				state.lastFetchedRevision,
				mergeInfoUpdate != null,
				committedRevision,
				state.replaceCommitState
			);
		} catch (GsOutOfDateException ex) {
			// some commits from svn are here
			if (isFetchBackEnabled()) {
				// On out-of-date, commits already sent are rewritten onto the last fetched commit
				// before the exception propagates; the list reloaded from ref is discarded.
				final GsObjectId fetchedCommmitId = GsObjectId.fromObjectId(state.lastFetchedCommit);
				// state.sent is null, when no commits were ever sent and out-of-date occurs at the beginning
				if (state.sent != null) {
					replaceOrRebase(state.sent, state.toSend, state.replaceCommitState, fetchedCommmitId, false);
				}
				loadCommitsFromRef(repository, ref);
			}
			throw ex;
		}
	}

	private void checkThatAlienCommitCouldAlterMergeCommit(@NotNull RevCommit commit) throws GsException {
		final GsAlienCommitsCollector alienCommitsCollector = getAlienCommitsCollector();
		if (alienCommitsCollector == null) {
			return;
		}
		final List<RevCommit> alienCommits = alienCommitsCollector.getAlienCommits();
		// An empty collector list skips the ancestry walk entirely.
		if (alienCommits.size() > 0 && isAnyAlienCommitIsReachable(commit, alienCommits)) {
			throw new GsException(
				"Unable to send merge commit " + commit.getName() + " to the SVN repository. " +
				"While sending we've fetched commits that were done by someone else: " + alienCommitsCollector + ". " +
				"Please review fetched changes and retry."
			);
		}
	}

	private boolean isAnyAlienCommitIsReachable(@NotNull RevCommit commit, @NotNull List<RevCommit> alienCommits) throws GsException {
		final RevWalk revWalk = new RevWalk(repository.getGitRepository());
		try {
			revWalk.reset();
			// Walks every ancestor of the commit, the commit included, with no filter; contains
			// compares by object id, so the cost is ancestors times the number of alien commits.
			revWalk.markStart(revWalk.lookupCommit(commit.getId()));
			revWalk.setRevFilter(RevFilter.ALL);
			for (final RevCommit revCommit : revWalk) {
				if (alienCommits.contains(revCommit)) {
					return true;
				}
			}
		} catch (IOException e) {
			throw GsException.wrap(e);
		} finally {
			// Releases the walk's resources whether the search returned, failed or finished.
			revWalk.dispose();
		}
		return false;
	}

	@Nullable
	private GsObjectId getTreeId(@Nullable RevCommit commit) {
		return commit != null ? GsObjectId.fromObjectId(commit.getTree()) : null;
	}

	@NotNull
	private String getCommitMessage(@NotNull RevCommit commit) {
		// Trailing line endings are removed before the text becomes the SVN log message.
		return GsEolUtil.removeTrailingEol(GsRepositoryUtils.getPureMessage(commit));
	}

	private boolean shouldCreateBranchInSeparateCommit() {
		// Skipped when the new binding equals the current one and replacement is off, since no
		// branch needs creating then.
		return createBranchInSeparateCommit && checkForReplace();
	}

	@Nullable
	private GsMergeInfoUpdate getMergeInfo(@NotNull RevCommit commit) throws GsException {
		// A non-null result makes the sent commit force a replace after fetch-back, through
		// State.forceReplace.
		if (!translateMerges) {
			return null;
		}
		final GsMergeInfoDetector mergeInfoDetector = new GsMergeInfoDetector(
			repository,
			remote,
			branchBinding,
			GsObjectId.fromObjectId(commit)
		);
		mergeInfoDetector.setExcludeNaturalHistory(excludeNaturalHistory);
		return mergeInfoDetector.getMergeInfoUpdate();
	}

	private boolean checkForReplace() {
		// newBranchBinding must be non-null here; this is reached only while
		// createBranchInSeparateCommit is set, which checkParams and
		// setupBranchAndConfigByMetadata tie to a non-null binding.
		return !newBranchBinding.equals(branchBinding) || replaceExistingBranch;
	}

	@NotNull
	private State createBranchInSeparateCommit(@NotNull State state, @NotNull IGsProgress progress) throws GsException {
		progress.checkCancelled();
		final String message = getCommitMessageForSeparateCommit(state.lastFetchedRevision);
		// Both tree ids are the zero id, so no content changes are sent; because newBranchBinding
		// is set, commitDiff copies the branch from lastFetchedRevision and then switches
		// branchBinding to it.
		final long committedRevision = commitDiff(GsObjectId.zeroId(), GsObjectId.zeroId(), progress, message, state.lastFetchedRevision, null);
		// A branch-only revision that produced nothing is treated as a failure rather than
		// silently continuing.
		GsAssert.assertTrue(committedRevision != -1, "Unable to create a the branch in separate commit");
		// toSend is unchanged; only committedRevision moves to the branch-creation revision.
		state = new State(
			state.toSend,
			commitsToSkip,
			state.lastFetchedCommit,
			state.lastFetchedCommit,
			state.lastFetchedRevision,
			false,
			committedRevision,
			state.replaceCommitState
		);
		if (isFetchBackEnabled()) {
			// replace is false here, so local history is never rewritten after a branch-only
			// revision.
			state = fetchAndReplaceIfNecessary(state, false);
		} else {
			remote.updateLatestFetchedRevisionIfLess(state.committedRevision);
			// branchBinding is already the former newBranchBinding, so its Git ref is bound to the
			// new revision if that ref resolves.
			final GsRef gitRef = branchBinding.getGitRef();
			GsObjectId commitId = repository.resolveRef(gitRef);
			if (commitId != null) {
				repository.getMetadataStorage().bindCommit(remote.getRewrittenUuid(), gitRef.getName(), committedRevision, commitId);
			}
		}
		return state;
	}

	@NotNull
	private String getCommitMessageForSeparateCommit(long lastFetchedRevision) {
		if (commitMessageForSeparateCommit != null) {
			return commitMessageForSeparateCommit;
		} else {
			return suggestCommitMessageForSeparateCommit(lastFetchedRevision);
		}
	}

	@NotNull
	private String suggestCommitMessageForSeparateCommit(long lastFetchedRevision) {
		// Example: replaceExistingBranch off, new branch branches/x, current branch trunk,
		// lastFetchedRevision 42 gives "Created branch /branches/x from /trunk:42"; with no
		// current binding only the first part appears, and with revision -1 the ":42" part is
		// omitted.
		StringBuilder messageBuilder = new StringBuilder();
		if (replaceExistingBranch) {
			messageBuilder.append("Created or replaced");
		} else {
			messageBuilder.append("Created");
		}
		messageBuilder.append(" branch /");
		messageBuilder.append(newBranchBinding.getSvnBranch());
		if (branchBinding != null) {
			messageBuilder.append(" from /").append(branchBinding.getSvnBranch());
			if (lastFetchedRevision != -1) {
				messageBuilder.append(':').append(lastFetchedRevision);
			}
		}
		return messageBuilder.toString();
	}

	@NotNull
	private State fetchAndReplaceIfNecessary(@NotNull State stateBeforeFetch, boolean replace) throws GsException {
		// The fetch always runs; alien detection compares the fetched point before and after it,
		// so it must come before replaceIfNecessary builds the next State.
		final State stateAfterFetch = fetchCommitsBack(stateBeforeFetch);
		if (shouldDetectAlienCommits()) {
			detectAlienCommits(stateBeforeFetch, stateAfterFetch);
		}
		return replaceIfNecessary(stateBeforeFetch, stateAfterFetch, replace);
	}

	private boolean shouldDetectAlienCommits() {
		return getAlienCommitsCollector() != null;
	}

	private void detectAlienCommits(@NotNull State stateBeforeFetch, @NotNull State stateAfterFetch) throws GsException {
		// Only commits brought in by this fetch are examined: the history walk stops at the
		// previous fetched point.
		final RevCommit lastFetchedCommitBeforeFetch = stateBeforeFetch.lastFetchedCommit;
		final RevCommit lastFetchedCommitAfterFetch = stateAfterFetch.lastFetchedCommit;
		final long committedRevision = stateAfterFetch.committedRevision;
		// Checking if we have something to fetch
		if (lastFetchedCommitAfterFetch == null) {
			// Nothing to fetch
			return;
		}
		// Checking if we actually fetched something
		if (lastFetchedCommitBeforeFetch != null && lastFetchedCommitBeforeFetch.getId().equals(lastFetchedCommitAfterFetch.getId())) {
			// Nothing has been fetched, "lastFetchedCommit" was the same
			return;
		}
		// Something was fetched, need to walk through history to find alien commits
		collectAlienCommitsFromHistory(lastFetchedCommitBeforeFetch, lastFetchedCommitAfterFetch, committedRevision);
	}

	private void collectAlienCommitsFromHistory(@Nullable RevCommit lastFetchedCommitBeforeFetch, @NotNull RevCommit lastFetchedCommitAfterFetch, long committedRevision) throws GsException {
		final RevWalk revWalk = new RevWalk(repository.getGitRepository());
		try {
			// Follows first parents from the new fetched commit back to the old one, or through
			// all history when there was none; commits without metadata are ignored, and with
			// committedRevision -1 every fetched commit with metadata is reported.
			final IGsIterator<RevCommit> historyIterator = GsRepositoryUtils.createFirstParentHistoryIterator(revWalk, lastFetchedCommitAfterFetch);
			while (historyIterator.hasNext()) {
				final RevCommit commit = historyIterator.next();
				if (commit == null) {
					return;
				}
				if (lastFetchedCommitBeforeFetch != null && lastFetchedCommitBeforeFetch.getId().equals(commit.getId())) {
					return;
				}
				GsMetadataMessage metadata = repository.getMetadataStorage().getMetadataFor(GsObjectId.fromObjectIdNotNull(commit));
				if (metadata != null && metadata.getRevision() != committedRevision) {
					onAlienCommit(commit);
				}
			}
		} finally {
			revWalk.dispose();
		}
	}

	private void onAlienCommit(@NotNull RevCommit commit) {
		// Rechecks the collector because it is read through the getter.
		final GsAlienCommitsCollector alienCommitsCollector = getAlienCommitsCollector();
		if (alienCommitsCollector != null) {
			alienCommitsCollector.addAlienCommit(commit);
		}
	}

	@NotNull
	private State replaceIfNecessary(@NotNull State stateBefore, State stateAfter, boolean replace) throws GsException {
		// Rewrites only when the caller allows it and isNecessaryToReplace agrees; afterwards the
		// list is rebuilt from ref, the fetched commit becomes both fetched point and sent commit,
		// and a fresh replace state starts.
		if (isNecessaryToReplace(stateBefore, stateAfter) && replace) {
			final GsObjectId fetchedCommitId = GsObjectId.fromObjectIdNotNull(stateAfter.lastFetchedCommit.getId());
			// The last argument is true when the sent commit produced no SVN revision.
			replaceOrRebase(stateAfter.sent, stateAfter.toSend, stateAfter.replaceCommitState, fetchedCommitId, !stateAfter.sentCommitWasTranslatable());
			final List<RevCommit> newCommitsToSend = loadCommitsFromRef(repository, ref);
			return new State(
				newCommitsToSend,
				commitsToSkip,
				stateAfter.lastFetchedCommit,
				stateAfter.lastFetchedCommit,
				stateAfter.lastFetchedRevision,
				false,
				stateAfter.committedRevision,
				createEmptyReplaceCommitState()
			);
		} else {
			// todo: should we trigger replace when replace is not allowed but optimize place
			// somewhere inside repository from real commit to corresponding empty replace commit?
			final List<RevCommit> newCommitsToSend = stateAfter.toSend;
			return new State(
				newCommitsToSend,
				commitsToSkip,
				stateAfter.lastFetchedCommit,
				stateAfter.sent,
				stateAfter.lastFetchedRevision,
				false,
				stateAfter.committedRevision,
				stateAfter.replaceCommitState
			);
		}
	}

	@NotNull
	private GsReplaceCommitState createEmptyReplaceCommitState() throws GsException {
		// Each rewrite starts from empty bookkeeping so mappings from an earlier replace are not
		// applied again.
		return new GsReplaceCommitStateOptimized(repository);
	}

	private boolean isNecessaryToReplace(@NotNull State stateBefore, @NotNull State stateAfter) throws GsException {
		// Example: previous fetched commit F, sent commit S with parent F, fetched-back commit R;
		// the expected parent is F, and no replace happens when R's single parent is F, R's tree
		// equals S's and the next commit is not a merge.
		final RevCommit[] sentParentIds = getParents(stateBefore.sent);
		final ObjectId expectedReceivedParentId = getExpectedParentId(sentParentIds, stateBefore.lastFetchedCommit);

		if (stateAfter.forceReplace) {
			return true;
		}

		if (!stateAfter.sentCommitWasTranslatable()) {
			return true;
		}

		final ObjectId[] receivedParentIds = getParents(stateAfter.lastFetchedCommit);

		// Two root commits need no rewrite; any other parent count than exactly one on each side,
		// or a single parent other than the expected one, does.
		if (sentParentIds.length == 0 && receivedParentIds.length == 0) {
			return false;
		} else if (sentParentIds.length != 1 || receivedParentIds.length != 1 || !receivedParentIds[0].equals(expectedReceivedParentId)) {
			return true;
		}


		// Equal trees still require a replace when the next commit is a merge, so that merge is
		// rebuilt on the fetched commit.
		return !stateAfter.sent.getTree().equals(stateAfter.lastFetchedCommit.getTree()) || stateAfter.hasMoreCommitsToSend() && isMergeCommit(stateAfter.getNextCommitToSend());
	}

	@Nullable
	private ObjectId getExpectedParentId(@NotNull RevCommit[] sentParentIds, RevCommit lastFetchedCommit) {
		// Without a previous fetched point, the sent commit's single parent is expected; a root or
		// merge commit gives null.
		if (lastFetchedCommit != null) {
			return lastFetchedCommit;
		} else {
			return sentParentIds.length == 1 ? sentParentIds[0] : null;
		}
	}

	private void rebase(@Nullable RevCommit commit, @NotNull GsObjectId targetId) throws GsException {

		// The sent commit is passed to the tool kit's rebase as the commit id to skip.
		GsObjectId commitIdToSkip = commit == null ? null:GsObjectId.fromObjectId(commit);
		try {
			gitToolKit.checkForRebasePossibility(repository);

			// When ref is not HEAD its commit is checked out first, so the rebase works on ref's
			// history; afterwards ref is moved to the rebased HEAD.
			if (ref != GsRef.HEAD) {
				gitToolKit.checkout(repository, new GsRefData(repository.resolveRefNotNull(ref)), true);
			}

			final GsObjectId headId = repository.resolveRefNotNull(GsRef.HEAD);
			// Returning here also skips the final ref update, which is not needed since HEAD and
			// ref already point at the target.
			if(headId.equals(targetId)) {
				return;
			}

			gitToolKit.rebase(repository, null, commitIdToSkip, targetId);
		} catch (GsMergeException e) {
			// A conflicting rebase is aborted before the merge exception propagates.
			abortRebase();
			throw e;
		} catch (IOException e) {
			throw GsException.wrap(e);
		}

		if (ref != GsRef.HEAD) {
			GsUpdateRef.setRefToCommit(repository, ref, repository.resolveRefNotNull(GsRef.HEAD), false);
		}
	}

	private void abortRebase() throws GsException {
		try {
			gitToolKit.abortRebase(repository);
		} catch (IOException ex) {
			// If repository is already unstable, don't throw from here, log exception for debug (origin exception will be thrown away)
			GsAssert.getLogger().error("Unable to abort rebase", ex);
		}
	}

	private void replaceOrRebase(@NotNull RevCommit commit, List<RevCommit> toSend, @NotNull IGsReplaceCommitState replaceCommitState, @Nullable GsObjectId targetId, boolean untranslatable) throws GsException {
		if (targetId == null) {
			// nothing changed, nothing happened, svn informs us that out of date, but doesn't give up anything
			return;
		}
		if (!performReplace) {
			return;
		}
		// The choice depends only on useReplaceCommit.
		if (useReplaceCommit) { // untranslatable isn't checked, because rebase does replace even in this case
			replace(targetId, toSend, replaceCommitState);
		} else {
			rebase(commit, targetId);
		}
	}

	private void replace(@NotNull GsObjectId targetId, List<RevCommit> toSend, IGsReplaceCommitState replaceCommitState) throws GsException {
		// The seed is the next commit still to send: a root commit is put onto the target,
		// otherwise its first parent is mapped to the target, so remaining commits are rebuilt on
		// the fetched commit.
		if (toSend.size() != 0) {
			RevCommit parent = toSend.get(toSend.size() - 1);
			if (parent.getParentCount() == 0) {
				GsObjectId parentObjectId = GsObjectId.fromObjectIdNotNull(parent);
				replaceCommitState.putOntoCommit(parentObjectId, targetId);
				replaceCommitState.markVisited(parentObjectId);
			} else {

				RevCommit[] parentsOfParents = getParents(parent);
				GsObjectId parentOfParentObjectId = GsObjectId.fromObjectId(parentsOfParents[0]);
				replaceCommitState.putReplaceCommit(parentOfParentObjectId, targetId);
				replaceCommitState.markVisited(parentOfParentObjectId);
			}
		}

		Collection<GsRef> allGitRefs = repository.getAllGitRefs();
		// Each ref tip without a replacement is queued for rewriting; tips that already have one
		// are only marked visited.
		for (GsRef gitRef : allGitRefs) {
			GsObjectId startCommitId = repository.resolveRefNotNull(gitRef);
			if (replaceCommitState.getReplaceCommit(startCommitId) == null) {
				replaceCommitState.pushCommit(startCommitId);
			} else {
				replaceCommitState.markVisited(startCommitId);
			}
		}

		GsReplaceCommit replaceCommit = new GsReplaceCommit(repository, replaceCommitState, gitToolKit);

		replaceCommit.setAbortOnConflict(true);
		replaceCommit.setHandler(new GsDefaultReplaceCommitHandler(repository, gitToolKit, allowedToChange));

		replaceCommit.checkAndRun(IGsProgress.DUMMY);
		// Conflicts abort the replace, leaving it in merge state, which is reported as an error
		// here.
		if (replaceCommit.getState().isMergeState()) {
			// todo: rollback operation (use stash etc)
			throw new GsException("The received commits conflict with local commits, resolve conflicts manually or abort");
		}
		// With nothing left to send there is no seed, so ref is moved straight to the fetched
		// commit.
		if (toSend.size() == 0) {
			GsUpdateRef.setLeafSafely(repository, ref, new GsRefData(targetId), gitToolKit);
		}
	}

	@NotNull
	private State fetchCommitsBack(@NotNull State state) throws GsException {
		runFetch(state.sent, state.committedRevision);
		return getStateAfterFetch(state);
	}

	@NotNull
	private State getStateAfterFetch(@NotNull State state) throws GsException {
		// After fetching, the branch ref's tip is the commit SVN returned; its metadata revision
		// becomes lastFetchedRevision, and missing metadata is an error.
		GsRef remoteBranch = branchBinding.getGitRef();
		GsObjectId objectId = repository.resolveRefNotNull(remoteBranch);
		GsMetadataMessage metadata = repository.getMetadataStorage().getMetadataFor(objectId);
		if (metadata == null) {
			throw new GsException("Unexpected situation: the commit being fetched (" + objectId + ", branch: " + remoteBranch + ") is without metadata");
		}
		long latestFetchedRevision = metadata.getRevision();

		RevCommit fetchedBackCommit = repository.mapCommit(objectId);
		GsObjectId sentId = GsObjectId.fromObjectIdNotNull(state.sent);
		GsObjectId lastFetchedCommitId = GsObjectId.fromObjectId(state.lastFetchedCommit);
		// With replace commits, the sent local commit is mapped to the fetched commit unless it is
		// already the fetched point or the fetched commit itself, so later rewriting substitutes
		// it.
		if (!sentId.equals(lastFetchedCommitId) && !sentId.equals(objectId) && useReplaceCommit) {
			state.replaceCommitState.putReplaceCommit(sentId, objectId);
			state.replaceCommitState.markVisited(sentId);
		}
		// sent stays the local commit and forceReplace is carried over; only the fetched point and
		// revision move.
		return new State(state.toSend, commitsToSkip, fetchedBackCommit, state.sent, latestFetchedRevision, state.forceReplace, state.committedRevision, state.replaceCommitState);
	}

	private void runFetch(@NotNull RevCommit localCommit, long committedRevision) throws GsException {
		// should run fetch remote branch

		final GsFetch fetch = new GsFetch(repository, remote.getRemoteId(), gitToolKit);
		fetch.setTargetRevision(-1);

		// For a real revision the fetch receives it as substitute revision and, for translated
		// merges, the local merge's non-first parents; glue is turned off.
		if (committedRevision != -1) {
			fetch.setSubstituteRevision(committedRevision);
			if (translateMerges && isMergeCommit(localCommit)) {
				final Collection<GsObjectId> substituteMergeParents = getSubStituteMergeParents(localCommit);
				fetch.setSubstituteMergeParents(substituteMergeParents);
			}
			fetch.setGlueFeature(false);
		}

		// The UUID was already checked in dcommit unless skipUuidCheck was set, so the fetch skips
		// it.
		fetch.setSkipUuidCheck(true);
		fetch.setGitSvnCompatibleParentSearching(gitSvnCompatibleParentSearching);
		fetch.setAuthorMapping(authorMapping);
		fetch.setLocalBranchToCheckout(null);

		fetch.run(IGsProgress.DUMMY);
	}

	private boolean isMergeCommit(@NotNull RevCommit localCommit) {
		return localCommit.getParentCount() > 1;
	}

	@NotNull
	private Collection<GsObjectId> getSubStituteMergeParents(@NotNull RevCommit localCommit) {
		// Example: parents [A, B, C] give [B, C]; the first parent is left out.
		final Collection<GsObjectId> substituteMergeParents = new ArrayList<GsObjectId>(localCommit.getParentCount() - 1);
		final RevCommit[] mergeParents = getParents(localCommit);
		for (int i = 1; i < mergeParents.length; i++) {
			final RevCommit parent = mergeParents[i];
			substituteMergeParents.add(GsObjectId.fromObjectId(parent));
		}
		return substituteMergeParents;
	}

	@NotNull
	private RevCommit[] getParents(@NotNull RevCommit localCommit) {
		final RevCommit[] parents = localCommit.getParents();
		// A commit with unparsed parents yields an empty array instead of null, so callers can
		// read the length directly.
		return parents == null ? new RevCommit[0] : parents;
	}

	private long commitDiff(
			@Nullable GsObjectId parentTreeId,
			@Nullable GsObjectId treeId,
			@NotNull IGsProgress progress,
			@NotNull String commitMessage,
			long lastFetchedRevision,
			@Nullable GsMergeInfoUpdate mergeInfoUpdate) throws GsException {
		// branchBinding is null for a history with no fetched commit; newBranchBinding then names
		// the target.
		final GsCommitDiff commitDiffOperation = new GsCommitDiff(repository, remote, parentTreeId, treeId, branchBinding, lastFetchedRevision);
		commitDiffOperation.setNewBranchBinding(newBranchBinding);
		commitDiffOperation.setCommitMessage(commitMessage);
		commitDiffOperation.setIgnoreNotModified(ignoreNotModified);
		commitDiffOperation.setAutoRetry(autoRetry);
		// Branch-only mode mirrors the createBranchInSeparateCommit flag, which this method clears
		// after its first run.
		commitDiffOperation.setBranchCreationOnlyMode(createBranchInSeparateCommit);
		commitDiffOperation.setReplaceExistingBranch(replaceExistingBranch);
		// External changes are ignored only while replacing an existing branch.
		commitDiffOperation.setIgnoreExternalChanges(replaceExistingBranch);
		commitDiffOperation.setMergeInfoUpdate(mergeInfoUpdate);
		commitDiffOperation.setAutoPropsApplier(autoPropsApplier);
		commitDiffOperation.setDetectRenames(detectRenames);
		// A branch being created or replaced is copied from lastFetchedRevision.
		if (replaceExistingBranch || newBranchBinding != null) {
			commitDiffOperation.setCopyFromRevision(lastFetchedRevision);
		}
		commitDiffOperation.run(progress);
		// The first run with a new binding switches all later commits to it and turns branch
		// creation off, so subsequent diffs are plain commits on that branch.
		if (newBranchBinding != null) {
			branchBinding = newBranchBinding;
			newBranchBinding = null;
			createBranchInSeparateCommit = false;
		}
		// Callers treat -1 as no revision created.
		return commitDiffOperation.getCommittedRevision();
	}

	@NotNull
	private List<RevCommit> loadCommitsFromRef(@NotNull GsRepository repository, @NotNull GsRef ref) throws GsException {
		// Walks again from ref's current commit after history was rewritten, so the list reflects
		// the new commit ids.
		final GsObjectId refCommitId = repository.resolveRefNotNull(ref);
		final GsUncommittedWalk uncommittedWalk = repository.getUncommittedWalk(refCommitId);
		final List<RevCommit> commits = new ArrayList<RevCommit>();
		final IGsIterator<RevCommit> iterator = uncommittedWalk.iterator();
		while (iterator.hasNext()) {
			RevCommit commit = iterator.next();
			commits.add(commit);
		}
		return commits;
	}

	/**
	 * Immutable snapshot passed between steps; each step builds a new one instead of changing it.
	 */
	protected final static class State {

		/**
		 * Commits still to send; the next one is the last element, and sending removes it from the
		 * end.
		 */
		private final List<RevCommit> toSend;
		private final int toSkip;
		/**
		 * Latest commit known to match SVN; null when the history has none and nothing was sent.
		 */
		private final RevCommit lastFetchedCommit;
		/**
		 * Commit whose tree is the parent of the next diff: the last local commit sent, or the
		 * fetched commit after a replace.
		 */
		private final RevCommit sent;
		private final long lastFetchedRevision;
		/**
		 * True when the sent commit carried merge info; forces a replace after fetch-back.
		 */
		private final boolean forceReplace;
		/**
		 * -1 when the last step produced no SVN revision.
		 */
		private final long committedRevision;
		/**
		 * Replace bookkeeping shared by reference across States until a replace finishes.
		 */
		private final IGsReplaceCommitState replaceCommitState;

		private State(@NotNull List<RevCommit> toSend, int toSkip, @Nullable RevCommit lastFetchedCommit, @Nullable RevCommit sent, long lastFetchedRevision, boolean forceReplace, long committedRevision,
		              IGsReplaceCommitState replaceCommitState) {
			this.lastFetchedRevision = lastFetchedRevision;
			this.committedRevision = committedRevision;
			this.toSkip = toSkip;
			this.replaceCommitState = replaceCommitState;
			// The list is copied, so later changes to the caller's list do not affect this State.
			this.toSend = Collections.unmodifiableList(new ArrayList<RevCommit>(toSend));
			this.lastFetchedCommit = lastFetchedCommit;
			this.sent = sent;
			this.forceReplace = forceReplace;
		}

		@NotNull
		public RevCommit getNextCommitToSend() {
			// Asserts there is a commit to send, so callers must check hasMoreCommitsToSend first.
			GsAssert.assertTrue(hasMoreCommitsToSend());
			return toSend.get(toSend.size() - 1);
		}

		public boolean hasMoreCommitsToSend() {
			// Example: five commits with toSkip 2 send three, the last three entries, and stop
			// when two remain.
			return toSend.size() > toSkip;
		}

		public boolean sentCommitWasTranslatable() {
			// -1 means GsCommitDiff produced no revision for the last commit, which
			// isNecessaryToReplace treats as needing a replace.
			return committedRevision != -1;
		}
	}

}
