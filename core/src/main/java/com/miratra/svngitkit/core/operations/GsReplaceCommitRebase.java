/*
 * Rebases the commits of a source ref (HEAD when none is given) onto a target ref by building a
 * replace-commit state and handing it to GsReplaceCommit. When that path throws GsMergeException,
 * it falls back to the git toolkit's rebase. The source's first-parent history is walked until it
 * meets the target's history, and the commits found on the way are the ones to rewrite. Source
 * commits whose trees match target commits at the merge-base end are mapped instead of replayed.
 * If nothing remains to rewrite, the source ref is simply moved to the target commit.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsMergeException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.log.IGsIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsReplaceCommitRebase {
	private final GsRepository repository;
	private final IGsGitToolKit gitToolKit;

	public GsReplaceCommitRebase(GsRepository repository, IGsGitToolKit gitToolKit) {
		this.repository = repository;
		this.gitToolKit = gitToolKit;
	}

	/**
	 * Any GsException other than GsMergeException from the replace-commit path propagates
	 * unchanged; only merge failures trigger the fallback.
	 */
	public void run(@Nullable GsRef source, @NotNull GsRef target) throws GsException {
		GsRef sourceNotNull = source == null ? GsRef.HEAD : source;
		try {
			rebaseWithReplaceCommit(sourceNotNull, target);
		}
		catch (GsMergeException e) {
			// The failure is logged, not rethrown, and the same source and target go to the
			// toolkit rebase, whose own exceptions reach the caller.
			GsAssert.getLogger().error("Rebase with replace-commit failed: "+e.getMessage()+"; trying to perform \"git rebase\"", e);
			rebaseWithGitToolKit(sourceNotNull, target);
		}
	}

	private void rebaseWithGitToolKit(@NotNull GsRef source, @NotNull GsRef target) throws GsException {
		try {
			// Upstream stays null when the last commit of the source's history is absent from the
			// target's history; otherwise it is the target commit id, which is passed again as the
			// final argument.
			GsObjectId upstream = isRebaseOnto(source, target) ? null : repository.resolveRefNotNull(target);
			gitToolKit.rebase(repository, new GsRefData(source),
					upstream,
					repository.resolveRefNotNull(target));
		}
		catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	private void rebaseWithReplaceCommit(@NotNull GsRef source, @NotNull GsRef target) throws GsException {
		RevCommit sourceRevCommit = GsRepositoryUtils.resolveRevCommit(repository, source);
		RevCommit targetRevCommit = GsRepositoryUtils.resolveRevCommit(repository, target);

		IGsReplaceCommitState state = createAndSetupReplaceState(sourceRevCommit, targetRevCommit);

		// A null state means the source has nothing left to rewrite, either from the start or
		// after tree-equal commits were paired off, so the ref is moved instead.
		if (state != null) {
			runReplaceCommit(state);
		} else {
			fastForward(source, target);
		}
	}

	private void runReplaceCommit(@NotNull IGsReplaceCommitState state) throws GsException {
		GsReplaceCommit replaceCommit = new GsReplaceCommit(repository, state, gitToolKit);
		replaceCommit.setHandler(new GsDefaultReplaceCommitHandler(repository, gitToolKit, null));
		// Conflicts are set to abort; a GsMergeException leaving checkAndRun is caught by run,
		// which retries with the toolkit rebase.
		replaceCommit.setAbortOnConflict(true);
		replaceCommit.checkAndRun(IGsProgress.DUMMY);
	}

	private void fastForward(@NotNull GsRef source, @NotNull GsRef target) throws GsException {
		GsObjectId targetId = repository.resolveRefNotNull(target);
		// The check runs before the ref update, so a failing check leaves the source ref
		// untouched.
		gitToolKit.checkForRebasePossibility(repository);
		GsUpdateRef.setLeafSafely(repository, source, new GsRefData(targetId), gitToolKit);
	}

	@Nullable
	private IGsReplaceCommitState createAndSetupReplaceState(@NotNull RevCommit sourceRevCommit, @NotNull RevCommit targetRevCommit) throws GsException {
		RevWalk revWalk = new RevWalk(repository.getGitRepository());
		try {
			return createAndSetupReplaceCommitState(sourceRevCommit, targetRevCommit, revWalk);
		} finally {
			// Disposing in finally releases the walk whether the history scan returns or throws.
			revWalk.dispose();
		}
	}

	// Walks the first-parent history of the source until a commit of the target history (the merge base) is reached.
	@Nullable
	private IGsReplaceCommitState createAndSetupReplaceCommitState(@NotNull RevCommit sourceRevCommit, @NotNull RevCommit targetRevCommit, @NotNull RevWalk revWalk) throws GsException {
		List<RevCommit> targetHistory = GsRepositoryUtils.getHistory(repository, targetRevCommit);

		RevCommit mergeBase = null;
		List<RevCommit> sourceHistoryUntilMergeBase = new ArrayList<>();

		IGsIterator<RevCommit> sourceIterator = GsRepositoryUtils.createFirstParentHistoryIterator(revWalk, sourceRevCommit);
		while (sourceIterator.hasNext()) {
			RevCommit revCommit = sourceIterator.next();
			// Membership is a linear scan of the target history for each source commit, so the
			// search costs source length times target length.
			if (contains(targetHistory, revCommit)) {
				mergeBase = revCommit;
				break;
			}
			sourceHistoryUntilMergeBase.add(revCommit);
		}

		// If the walk ended without a merge base, mergeBase is null and the whole target history
		// is kept.
		List<RevCommit> targetCommitsUntilMergeBase = subHistoryUntil(targetHistory, mergeBase);

		return createAndSetupReplaceState(sourceHistoryUntilMergeBase, targetCommitsUntilMergeBase, mergeBase);
	}

	/**
	 * Returns null when the source should just be fast-forwarded, otherwise a filled state.
	 * Example with source commits [S3, S2, S1] above base B and target commits [T2, T1]: if S1 and
	 * T1 have equal trees, S1 maps to T1 and both are dropped; S2 and T2 differ, so trimming
	 * stops, S3 is pushed, B (S1's first parent) maps to T2, and S3 and S2 are each forbidden to
	 * take T2 as a merge parent.
	 */
	@Nullable
	private IGsReplaceCommitState createAndSetupReplaceState(@NotNull List<RevCommit> sourceHistoryUntilMergeBase, @NotNull List<RevCommit> targetHistoryUntilMergeBase, RevCommit mergeBase) throws GsException {
		IGsReplaceCommitState state = createInitialReplaceCommitState();

		// An empty source list means the source commit itself lies in the target history.
		if (!canFastForward(sourceHistoryUntilMergeBase)) {
			RevCommit lastSourceCommit = getLastElement(sourceHistoryUntilMergeBase);
			lastSourceCommit = GsAssert.assertNotNull(lastSourceCommit);
			// A parentless oldest commit means no merge base was met, so tree matching is skipped
			// and the commit gets an onto link instead.
			if (!isRebaseOnto(lastSourceCommit)) {
				processCommitsWithSameTreesFromTail(sourceHistoryUntilMergeBase, targetHistoryUntilMergeBase, state);
				// Trimming can consume every source commit, in which case the target already holds
				// the same trees and a fast-forward suffices.
				if (canFastForward(sourceHistoryUntilMergeBase)) {
					return null;
				}
			}

			RevCommit firstSourceCommit = sourceHistoryUntilMergeBase.get(0);
			// With no target commits left above the merge base, the merge base itself becomes the
			// new base.
			RevCommit firstTargetCommit = targetHistoryUntilMergeBase.size() == 0 ? mergeBase : targetHistoryUntilMergeBase.get(0);
			firstTargetCommit = GsAssert.assertNotNull(firstTargetCommit);

			setupReplaceCommitState(state, targetHistoryUntilMergeBase, firstSourceCommit);
			fillReplaceCommitTable(lastSourceCommit, firstTargetCommit, state);
			fillForbiddenMergeCommitsTable(state, sourceHistoryUntilMergeBase, targetHistoryUntilMergeBase);
		} else {
			return null;
		}

		return state;
	}

	/**
	 * Forbids every remaining source commit from having any remaining target commit as a merge
	 * parent; with 3 source and 2 target commits this stores 6 pairs.
	 */
	private void fillForbiddenMergeCommitsTable(@NotNull IGsReplaceCommitState state, @NotNull List<RevCommit> sourceHistoryUntilMergeBase, @NotNull List<RevCommit> targetHistoryUntilMergeBase) {
		for (RevCommit sourceCommit : sourceHistoryUntilMergeBase) {
			GsObjectId sourceId = GsObjectId.fromObjectIdNotNull(sourceCommit.getId());
			for (RevCommit targetCommit : targetHistoryUntilMergeBase) {
				GsObjectId tagetId = GsObjectId.fromObjectIdNotNull(targetCommit.getId());
				state.putForbiddenMergeParent(sourceId, tagetId);
			}
		}
	}

	private boolean canFastForward(@NotNull List<RevCommit> sourceHistoryUntilMergeBase) {
		return sourceHistoryUntilMergeBase.size() == 0;
	}

	@NotNull
	private IGsReplaceCommitState createInitialReplaceCommitState() {
		return new GsReplaceCommitState();
	}

	private void setupReplaceCommitState(@NotNull IGsReplaceCommitState state, @NotNull List<RevCommit> targetHistoryUntilMergeBase, @NotNull RevCommit firstSourceCommit) throws GsException {
		// The pending stack is still empty here, so after the push it holds just the newest
		// remaining source commit, with HEAD's ref data recorded alongside.
		markTargetHistoryVisited(state, targetHistoryUntilMergeBase);
		state.setHead(repository.resolveRefData(GsRef.HEAD));
		state.pushCommit(GsObjectId.fromObjectId(firstSourceCommit));
	}

	/**
	 * In the normal case, the first parent of the original oldest source commit (the merge base)
	 * maps to the first target commit; in the unrelated case, the parentless commit is placed onto
	 * it.
	 */
	private void fillReplaceCommitTable(@NotNull RevCommit lastSourceCommit, @NotNull RevCommit firstTargetCommit, @NotNull IGsReplaceCommitState state) throws GsException {
		if (!isRebaseOnto(lastSourceCommit)) {
			putReplacePair(state, lastSourceCommit.getParent(0), firstTargetCommit);
		} else {
			putOntoPair(state, lastSourceCommit, firstTargetCommit);
		}
	}

	/**
	 * Used by the fallback; it resolves both full histories and reports true when the last commit
	 * of the source's history is absent from the target's history.
	 */
	private boolean isRebaseOnto(GsRef source, GsRef target) throws GsException {
		RevCommit sourceRevCommit = GsRepositoryUtils.resolveRevCommit(repository, source);
		List<RevCommit> sourceHistory = GsRepositoryUtils.getHistory(repository, sourceRevCommit);
		RevCommit lastSourceCommit = getLastElement(sourceHistory);
		lastSourceCommit = GsAssert.assertNotNull(lastSourceCommit);
		RevCommit targetRevCommit = GsRepositoryUtils.resolveRevCommit(repository, target);
		List<RevCommit> targetHistory = GsRepositoryUtils.getHistory(repository, targetRevCommit);
		return !contains(targetHistory, lastSourceCommit);
	}

	private boolean isRebaseOnto(@NotNull RevCommit lastSourceCommit) {
		return lastSourceCommit.getParentCount() == 0;
	}

	/**
	 * Pairs off commits from the merge-base end of both lists while their trees match, mutating
	 * both lists; the target list may be a subList view, so removals also shrink the list it was
	 * cut from.
	 */
	private void processCommitsWithSameTreesFromTail(@NotNull List<RevCommit> sourceCommits, @NotNull List<RevCommit> targetCommits, IGsReplaceCommitState state) {
		while (true) {
			RevCommit lastSourceCommit = getLastElement(sourceCommits);
			RevCommit lastTargetCommit = getLastElement(targetCommits);
			if (lastSourceCommit == null || lastTargetCommit == null || !areEqualByTreeId(lastSourceCommit, lastTargetCommit)) {
				break;
			}
			putReplacePair(state, lastSourceCommit, lastTargetCommit);
			sourceCommits.remove(lastSourceCommit);
			targetCommits.remove(lastTargetCommit);
		}
	}

	private void markTargetHistoryVisited(@NotNull IGsReplaceCommitState state, @NotNull List<RevCommit> history) {
		for (RevCommit revCommit : history) {
			state.markVisited(GsObjectId.fromObjectId(revCommit));
		}
	}

	private void putReplacePair(@NotNull IGsReplaceCommitState state, @NotNull RevCommit sourceRevCommit, @NotNull RevCommit targetRevCommit) {
		GsObjectId sourceId = GsObjectId.fromObjectId(sourceRevCommit.getId());
		GsObjectId targetId = GsObjectId.fromObjectId(targetRevCommit.getId());
		state.putReplaceCommit(sourceId, targetId);
	}
	private void putOntoPair(@NotNull IGsReplaceCommitState state, @NotNull RevCommit sourceRevCommit, @NotNull RevCommit targetRevCommit) {
		GsObjectId sourceId = GsObjectId.fromObjectId(sourceRevCommit.getId());
		GsObjectId targetId = GsObjectId.fromObjectId(targetRevCommit.getId());
		state.putOntoCommit(sourceId, targetId);
	}

	/**
	 * Returns the part before the truncation commit as a view backed by history, or the whole list
	 * when the commit is null or absent; for example [T2, T1, B, A] truncated at B gives [T2, T1].
	 */
	@NotNull
	private List<RevCommit> subHistoryUntil(@NotNull List<RevCommit> history, @Nullable RevCommit truncantionCommit) {
		if (truncantionCommit == null) {
			return history;
		}

		int truncationIndex = indexOf(history, truncantionCommit);
		if (truncationIndex == -1) {
			return history;
		}

		return history.subList(0, truncationIndex);
	}

	private int indexOf(@NotNull List<RevCommit> history, @NotNull RevCommit truncantionCommit) {
		for (int i = 0; i < history.size(); i++) {
			RevCommit targetHistoryCommit = history.get(i);
			if (areEqualById(targetHistoryCommit, truncantionCommit)) {
				return i;
			}
		}
		return -1;
	}

	private boolean contains(@NotNull List<RevCommit> targetHistory, @NotNull RevCommit revCommit) {
		for (RevCommit targetHistoryCommit : targetHistory) {
			if (areEqualById(targetHistoryCommit, revCommit)) {
				return true;
			}
		}
		return false;
	}

	private boolean areEqualById(@NotNull RevCommit commit1, @NotNull RevCommit commit2) {
		return commit1.getId().equals(commit2.getId());
	}

	/**
	 * Only snapshots are compared, so commits with different messages or parents still match.
	 */
	private boolean areEqualByTreeId(@NotNull RevCommit commit1, @NotNull RevCommit commit2) {
		return commit1.getTree().getId().equals(commit2.getTree().getId());
	}

	/**
	 * Null on an empty list, which callers use as a stop condition or guard with assertNotNull.
	 */
	@Nullable
	private <T> T getLastElement(@NotNull List<T> list) {
		if (list.size() == 0) {
			return null;
		}
		return list.get(list.size() - 1);
	}

}
