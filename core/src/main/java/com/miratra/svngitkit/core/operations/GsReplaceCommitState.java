/*
 * Holds in-memory bookkeeping for a replace-commit run: a stack of old commits still to process, a
 * visited set, maps from old commits to their replacements or onto-targets, and per-commit sets of
 * forbidden merge parents. markVisited and the stack methods work together so that a visited id
 * never stays pending. Nothing is written anywhere: persist does nothing, and abort only empties
 * the pending stack, leaving the tables intact.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRefData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.Nullable;

public class GsReplaceCommitState implements IGsReplaceCommitState {
	/*
	 * Stores links: old id -> rewritten id.
	 * [#getReplaceCommit(GsObjectId)]
	 * */

	protected final Map<GsObjectId, GsObjectId> translationTable = new HashMap<>();

	/*
	* Stores links: commit id -> id of the commit it is placed onto.
	* [#getOntoCommit(GsObjectId)]
	* */

	protected final Map<GsObjectId, GsObjectId> ontoTable = new HashMap<>();

	/*
	 * Set of old commit ids which were already visited.
	 * [#isVisited(GsObjectId)]
	 * */

	protected final Set<GsObjectId> visited = new HashSet<>();

	/*
	 * Stack of old commit ids still to be processed.
	 * */

	protected final Stack<GsObjectId> pendingCommits = new Stack<>();

	/*
	* Stores links: old commit id -> old forbidden ids.
	* There may be several forbidden ids corresponding to one old commit id.
	* [#isForbiddenMergeParent(GsObjectId, GsObjectId)]
	* */

	protected final Map<GsObjectId, Collection<GsObjectId>> forbiddenMergeParents = new HashMap<>();

	/**
	 * Set by callers through setMergeState; this class never reads it itself.
	 */
	protected boolean mergeState = false;

	/**
	 * Ref data recorded by setHead; the rebase stores HEAD's data here before rewriting.
	 */
	protected GsRefData refData;

	public GsReplaceCommitState() {
	}

	/**
	 * <p>Registers <tt>newCommitId</tt> as replacement of <tt>oldCommitId</tt>
	 * and queues all <tt>startPoints</tt> which are not yet visited.</p>
	 */
	public GsReplaceCommitState(GsObjectId oldCommitId, GsObjectId newCommitId, Collection<GsObjectId> startPoints) throws GsException {
		this();
		this.translationTable.put(oldCommitId, newCommitId);
		for (GsObjectId startPoint : startPoints) {
			// isVisited may be overridden, and an override runs here before subclass constructors
			// finish; in this class the visited set is still empty, so every start point is
			// pushed.
			if (!isVisited(startPoint)) {
				pendingCommits.push(startPoint);
			}
		}
	}

	@Nullable
	public GsObjectId getReplaceCommit(GsObjectId commitId) {
		return translationTable.get(commitId);
	}

	@Nullable
	public GsObjectId getOntoCommit(GsObjectId commitId) {
		return ontoTable.get(commitId);
	}

	public boolean isForbiddenMergeParent(GsObjectId commit, GsObjectId parentId) {
		Collection<GsObjectId> forbiddenParents = forbiddenMergeParents.get(commit);
		if (forbiddenParents == null) {
			return false;
		}
		return forbiddenParents.contains(parentId);
	}

	public void putReplaceCommit(GsObjectId oldCommit, GsObjectId replaceCommit) {
		translationTable.put(oldCommit, replaceCommit);
	}

	public void putOntoCommit(GsObjectId commit, GsObjectId ontoCommit) {
		ontoTable.put(commit, ontoCommit);
	}

	public void putForbiddenMergeParent(GsObjectId commitId, GsObjectId forbiddenMergeParent) {
		// Forbidden parents are kept in a HashSet per commit, so adding the same pair twice stores
		// it once.
		Collection<GsObjectId> forbiddenParents = forbiddenMergeParents.get(commitId);
		if (forbiddenParents == null) {
			forbiddenParents = new HashSet<>();
			forbiddenMergeParents.put(commitId, forbiddenParents);
		}
		forbiddenParents.add(forbiddenMergeParent);
	}

	public void markVisited(GsObjectId objectId) {
		visited.add(objectId);
		// Removes every occurrence of the id from the pending stack, not just the top, so a commit
		// queued twice is not processed after being visited.
		Iterator<GsObjectId> iterator = pendingCommits.iterator();
		while (iterator.hasNext()) {
			GsObjectId oldId = iterator.next();
			if (oldId.equals(objectId)) {
				iterator.remove();
			}
		}
	}

	public void popCommit() {
		// Popping an empty stack does nothing, whereas peekCommit throws EmptyStackException in
		// that case, so callers should check hasMoreCommits first.
		if (pendingCommits.size() > 0) {
			pendingCommits.pop();
		}
	}

	public GsObjectId peekCommit() {
		return pendingCommits.peek();
	}

	public void pushCommit(GsObjectId commitId) {
		pendingCommits.push(commitId);
	}

	public void setMergeState(boolean mergeState) {
		this.mergeState = mergeState;
	}

	public boolean hasMoreCommits() {
		return pendingCommits.size() > 0;
	}

	public boolean isMergeState() {
		return mergeState;
	}

	public GsRefData getHead() {
		return refData;
	}

	public void setHead(GsRefData refData) {
		this.refData = refData;
	}

	public boolean isVisited(GsObjectId commitId) throws GsException {
		return visited.contains(commitId);
	}

	public void persist() throws GsException {
	}

	public void abort() throws GsException {
		pendingCommits.clear();
	}

	/**
	 * Returns the live stack rather than a copy, so changes made by callers alter the pending
	 * commits.
	 */
	public Collection<GsObjectId> getOldCommits() {
		return pendingCommits;
	}
}
