/*
 * Finds where another commit's first-parent chain meets the chain of a fixed main commit, stepping
 * along both chains in turn. The public method answers at once when the commit is already a known
 * main-chain entry. Otherwise it opens a RevWalk, runs the alternating walk and releases the walk
 * in a finally block. The main chain found so far lives in a field and grows across calls on one
 * instance, so later calls reuse it. Only parent 0 of any commit is followed.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

public class GsHistoryUntilMergeBaseDetection {
	private final GsRepository repository;

	/**
	 * Holds the main commit followed by the first-parent ancestors reached so far, so it is never
	 * empty.
	 */
	private final List<ObjectId> mainCommitHistory;

	public GsHistoryUntilMergeBaseDetection(GsRepository repository, RevCommit mainCommit) {
		this.repository = repository;
		mainCommitHistory = new ArrayList<ObjectId>();
		mainCommitHistory.add(mainCommit);
	}

	@NotNull
	public GsHistoryUntilMergeBase detectHistoryUntilMergeBase(RevCommit anotherCommit) throws GsException {
		// A commit already on the main chain is its own merge base, with no commits before it.
		if (isInMainCommitHistory(anotherCommit)) {
			return new GsHistoryUntilMergeBase(Collections.<RevCommit> emptyList(), anotherCommit);
		}

		final RevWalk revWalk = new RevWalk(repository.getGitRepository());
		try {
			return detectHistoryUntilMergeBase(revWalk, anotherCommit);
		} finally {
			GsJGitUtil.release(revWalk);
		}
	}

	private List<ObjectId> getMainCommitHistory() {
		return mainCommitHistory;
	}

	private boolean isInMainCommitHistory(RevCommit anotherCommit) {
		final List<ObjectId> mainCommitHistory = getMainCommitHistory();
		if (isInHistory(anotherCommit, mainCommitHistory))
			return true;
		return false;
	}

	private boolean isInHistory(RevCommit anotherCommit, List<ObjectId> history) {
		final int positionInHistory = getPositionInHistory(anotherCommit, history);
		return positionInHistory != -1;
	}

	@SuppressWarnings("rawtypes")
	private int getPositionInHistory(final RevCommit anotherCommit, final List history) {
		for (int i = 0; i < history.size(); i++) {
			final ObjectId commitId = (ObjectId)history.get(i);
			if (commitId.toObjectId().equals(anotherCommit.getId()))
				return i;
		}
		return -1;
	}

	private GsHistoryUntilMergeBase detectHistoryUntilMergeBase(RevWalk revWalk, RevCommit anotherCommit) throws GsException {
		final List<RevCommit> historyUntilMergeBase = new ArrayList<RevCommit>();
		historyUntilMergeBase.add(anotherCommit);

		while (true) {
			// Moves the main chain when the other chain has no parent left, or when the other
			// chain is longer while main can still move; otherwise moves the other chain. E.g.
			// main [M0], other [A0]: sizes are 1 and 1, so A1 is read; then sizes are 1 and 2, so
			// M1 is read, and if M1 equals A1 the result is [A0] with base A1.
			if (!hasMoreCommits(historyUntilMergeBase) || (historyUntilMergeBase.size() > getMainCommitHistory().size() && hasMoreCommits(getMainCommitHistory()))) {
				// Both chains ended without a shared commit, so the base is null.
				if (!hasMoreCommits(getMainCommitHistory()))
					return new GsHistoryUntilMergeBase(historyUntilMergeBase, null);

				final RevCommit commitInMainHistory = readNextCommit(revWalk, getMainCommitHistory());
				final int positionInHistory = getPositionInHistory(commitInMainHistory, historyUntilMergeBase);
				if (positionInHistory != -1) {
					// The entries before the match form the other side's own history.
					return new GsHistoryUntilMergeBase(historyUntilMergeBase.subList(0, positionInHistory), historyUntilMergeBase.get(positionInHistory));
				}
				mainCommitHistory.add(commitInMainHistory);
			} else {
				final RevCommit commitInAnotherHistory = readNextCommit(revWalk, historyUntilMergeBase);
				if (isInMainCommitHistory(commitInAnotherHistory)) {
					return new GsHistoryUntilMergeBase(historyUntilMergeBase, commitInAnotherHistory);
				}
				historyUntilMergeBase.add(commitInAnotherHistory);
			}
		}
	}

	private boolean hasMoreCommits(final List historyUntilMergeBase) throws GsException {
		GsAssert.assertTrue(historyUntilMergeBase.size() != 0);
		final RevCommit lastCommit = getLastRevCommit(historyUntilMergeBase);
		return lastCommit.getParentCount() > 0;
	}

	private RevCommit getLastRevCommit(final List historyUntilMergeBase) throws GsException {
		final ObjectId lastCommtId = (ObjectId)historyUntilMergeBase.get(historyUntilMergeBase.size() - 1);
		return getRevCommit(lastCommtId);
	}

	private RevCommit getRevCommit(final ObjectId commitId) throws GsException {
		if (commitId instanceof RevCommit)
			return (RevCommit)commitId;

		return repository.mapCommit(GsObjectId.fromObjectIdNotNull(commitId));
	}

	@SuppressWarnings("rawtypes")
	private RevCommit readNextCommit(RevWalk revWalk, List historyUntilMergeBase) throws GsException {
		final RevCommit lastRevCommit = getLastRevCommit(historyUntilMergeBase);
		final RevCommit nextCommit = lastRevCommit.getParent(0);

		try {
			// Parses the parent so that its own parents are known on the next pass; read errors
			// become GsException.
			revWalk.parseBody(nextCommit);
			return nextCommit;
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}
}
