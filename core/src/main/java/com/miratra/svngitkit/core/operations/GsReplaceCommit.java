/*
 * Rewrites history by substituting a replacement commit for an old one and recreating the commits
 * that descend from it so they point at rewritten parents. `doRun` records HEAD, walks commits
 * depth-first through an `IGsReplaceCommitState`, merges or reuses trees for each rewritten
 * commit, then restores HEAD and the HEAD reflog. Unless `abortOnConflict` is set, the state is
 * persisted after every step. A run stopped by a merge conflict can therefore be resumed through
 * `recoverFromMerge` once the index is resolved, or rolled back by a run built with `abort` set.
 * Artificial HEAD reflog entries keep new and old commits reachable until the backed-up reflog is
 * put back.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsMergeException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsJGitUtil;
import com.miratra.svngitkit.core.internal.GsMergeUtil;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsReflogEntry;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

public class GsReplaceCommit extends GsOperation {

	/**
	 * Takes the state from the repository alone; with `abort` true, `doRun` only rolls back.
	 */
	public GsReplaceCommit(@NotNull GsRepository repository, boolean abort, @NotNull IGsGitToolKit toolKit)
		throws GsException {
		super(repository);
		this.toolKit = toolKit;

		state = new GsReplaceCommitStateOptimized(repository);
		this.abort = abort;
		handler = IGsReplaceCommitHandler.DUMMY;
	}

	public GsReplaceCommit(
		GsRepository repository,
		GsObjectId oldCommitId,
		GsObjectId newCommitId,
		IGsGitToolKit toolKit) throws GsException {
		this(repository, oldCommitId, newCommitId, false, toolKit);
	}

	public GsReplaceCommit(
		@NotNull GsRepository repository,
		@NotNull GsObjectId oldCommitId,
		@NotNull GsObjectId newCommitId,
		boolean onto,
		@NotNull IGsGitToolKit toolKit) throws GsException {
		super(repository);
		this.toolKit = toolKit;

		// With `onto`, the replacement is rebuilt from the old commit's builder with `newCommitId`
		// as its single parent. For example, replacing A onto B yields A', which is built from A's
		// builder but whose parent is B.
		if (onto) {
			final RevCommit revCommit = repository.mapCommit(oldCommitId);
			final CommitBuilder commitBuilder = GsRepositoryUtils.createCommitBuilder(revCommit);
			commitBuilder.setParentId(newCommitId.toObjectId());
			newCommitId = repository.commit(commitBuilder);
		}

		// Equal ids leave nothing to rewrite, so the state gets no replacement.
		if (newCommitId.equals(oldCommitId)) {
			state = new GsReplaceCommitStateOptimized(repository);
		} else {
			// Every ref's current target becomes a start point, so the walk covers history
			// reachable from all refs.
			Collection<GsRef> refs = repository.getAllGitRefs();
			Collection<GsObjectId> startPoints = new ArrayList<>(refs.size());
			for (GsRef ref : refs) {
				startPoints.add(repository.resolveRefNotNull(ref));
			}
			state = new GsReplaceCommitStateOptimized(repository, oldCommitId, newCommitId, startPoints);

			handler = IGsReplaceCommitHandler.DUMMY;
		}
	}

	public GsReplaceCommit(
		@NotNull GsRepository repository,
		@NotNull IGsReplaceCommitState state,
		@NotNull IGsGitToolKit kit) {
		super(repository);
		toolKit = kit;

		this.state = state;
		handler = IGsReplaceCommitHandler.DUMMY;
	}

	@Override
	protected void doRun(IGsProgress progress) throws GsException {
		if (abort) {
			abort();
			return;
		}

		// The result is discarded; the call is there so that a HEAD that cannot be resolved stops
		// the run before anything changes.
		repository.resolveRefNotNull(GsRef.HEAD);

		try {
			// A run left in merge state already recorded HEAD and backed up the reflog, so it
			// resumes from the index instead of redoing both.
			if (state.isMergeState()) {
				recoverFromMerge();
			} else {
				GsRefData headData = repository.resolveRefDataNotNull(GsRef.HEAD);
				state.setHead(headData);

				// With `noMerge`, no checkout happens and the reflog is not touched, so the
				// toolkit check is skipped.
				if (!noMerge) {
					toolKit.checkForRebasePossibility(repository);
				}
				backupReflog();
				preventStartsFromGc();

				if (headData.isObjectId()) {
					preventFromGc(headData.getObjectId());
				}
			}

			handler.beforeReplace(state);

			dfs();

			restoreHead();
			handler.onSuccessfulReplace(state);
			restoreReflog();

			state.abort();
		} finally {
			// After a conflict with `abortOnConflict` off, the repository is not reloaded, leaving
			// the conflicting index for the user to resolve.
			if (abortOnConflict || !state.isMergeState()) {
				repository.reload();
			}
		}
	}

	@Override
	protected void checkParams() throws GsException {

	}

	public @NotNull IGsReplaceCommitState getState() {
		return state;
	}

	public void setNoMerge(boolean noMerge) {
		this.noMerge = noMerge;
	}

	public void setAbortOnConflict(boolean abortOnConflict) {
		this.abortOnConflict = abortOnConflict;
	}

	public void setHandler(@NotNull IGsReplaceCommitHandler handler) {
		this.handler = handler;
	}

	private void backupReflog() throws GsException {
		if (noMerge) {
			return;
		}
		// `reflogExisted` is passed to `restoreReflog` so the restore knows whether a HEAD reflog
		// existed before.
		reflogExisted = GsRepositoryUtils.backupReflog(repository, GsRef.HEAD, BACKUP_HEAD_REFLOG_FILE_NAME);
	}

	private void restoreReflog() throws GsException {
		if (noMerge) {
			return;
		}
		GsRepositoryUtils.restoreReflog(repository, GsRef.HEAD, BACKUP_HEAD_REFLOG_FILE_NAME, reflogExisted);
		repository.reload();
	}

	private void restoreHead() throws GsException {
		GsRefData refData = state.getHead();
		// A null head means HEAD was never recorded, so there is nothing to restore.
		if (refData == null) {
			return;
		}

		try {
			if (!noMerge) {
				toolKit.checkout(repository, refData, true);
			}
			GsUpdateRef.setRef(repository, GsRef.HEAD, refData);
			repository.reload();
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	/**
	 * The reflog is restored first so the artificial entries go away before the handler is
	 * notified and HEAD is reset.
	 */
	private void abort() throws GsException {
		restoreReflog();

		handler.onAbortReplace(state);
		state.abort();

		restoreHead();
	}

	/**
	 * Use after failed merge.
	 */
	private void recoverFromMerge() throws GsException {
		GsObjectId mergedTreeId;
		try {
			mergedTreeId = writeIndex();
		} catch (IOException e) {
			throw GsException.wrap(e);
		}

		// The commit whose merge stopped is still on top of the state. Parents with a replacement
		// are substituted, and the others are kept as they were.
		GsObjectId currentCommit = state.peekCommit();
		RevCommit revCommit = repository.mapCommit(currentCommit);
		ObjectId[] newParents = new ObjectId[revCommit.getParentCount()];
		RevCommit[] oldParents = revCommit.getParents();
		for (int i = 0; i < oldParents.length; i++) {
			GsObjectId newParent = state.getReplaceCommit(GsObjectId.fromObjectId(oldParents[i]));
			newParents[i] = newParent != null ? newParent.toObjectId() : oldParents[i];
		}

		afterSuccessfulMerge(currentCommit, revCommit, newParents, mergedTreeId);
		if (!abortOnConflict) {
			state.persist();
		}
	}

	/**
	 * Should not create GIT commits that will affect state.
	 */
	private GsObjectId writeIndex() throws IOException, GsException {
		Repository gitRepository = repository.getGitRepository();
		DirCache dirCache = new DirCache(gitRepository.getIndexFile(), gitRepository.getFS());
		dirCache.read();
		// Writing a tree is impossible while conflict stages remain in the index.
		if (dirCache.hasUnmergedPaths()) {
			throw new GsException("Unable to proceed: you should resolve conflict first");
		}
		ObjectInserter objectInserter = gitRepository.newObjectInserter();
		try {
			final ObjectId treeId = dirCache.writeTree(objectInserter);
			return GsObjectId.fromObjectId(treeId);
		} finally {
			GsJGitUtil.release(objectInserter);
		}
	}

	@Override
	protected void setupDefaultValues() {
		setNoMerge(DEFAULT_NO_MERGE);
		setAbortOnConflict(DEFAULT_ABORT_ON_CONFLICT);
		abort = DEFAULT_ABORT;
		setHandler(DEFAULT_HANDLER);
	}

	private void dfs() throws GsException {
		// Each commit is handled only once all its parents are visited. Until then its unvisited
		// parents are pushed above it and it is peeked again later. For example, if C's parent B
		// is unvisited, B is pushed and handled first, then C is rewritten against B's
		// replacement.
		while (state.hasMoreCommits()) {
			GsObjectId currentCommit = state.peekCommit();
			preventFromGc(currentCommit);

			RevCommit commit = repository.mapCommit(currentCommit);

			RevCommit[] parents = commit.getParents();
			boolean pushed = false; // true if some parent still has to be visited first
			for (RevCommit parent : parents) {
				GsObjectId parentId = GsObjectId.fromObjectId(parent);
				if (!state.isVisited(parentId)) {
					state.pushCommit(parentId);
					pushed = true;
				}
			}

			if (!pushed) {
				if (parents.length > 0) {
					process(commit, parents);
				} else {
					processReplaceOnto(commit);
				}
				state.markVisited(currentCommit);
			}

			// Saving after every iteration lets an interrupted run continue from its last
			// completed step.
			if (!abortOnConflict) {
				state.persist();
			}
		}
	}

	/**
	 * If any of the parents has a replacement we'll create a replacement commit and record it in the state.
	 * <p>If no changes in parents then do nothing.</p>
	 */
	private void process(@NotNull RevCommit commit, @NotNull RevCommit[] parents) throws GsException {
		// For example, with parents [P1, P2] where only P1 was replaced by P1', the new parents
		// are [P1', P2] and a merge runs. If no parent was replaced, the commit is kept unchanged.
		parents = excludeForbiddenMergeCommits(commit, parents);

		ObjectId[] newParents = new ObjectId[parents.length];
		boolean replaced = false;
		for (int i = 0; i < parents.length; i++) {
			RevCommit parent = parents[i];

			GsObjectId parentId = GsObjectId.fromObjectId(parent);
			GsObjectId replaceParent = state.getReplaceCommit(parentId);
			if (replaceParent != null) {
				newParents[i] = replaceParent.toObjectId();
				replaced = true;
			} else {
				newParents[i] = parent;
			}
		}

		if (!replaced) {
			return;
		}

		merge(commit, parents, newParents);
	}

	private void processReplaceOnto(@NotNull RevCommit commit) throws GsException {
		GsObjectId commitId = GsObjectId.fromObjectId(commit);
		GsObjectId ontoCommitId = state.getOntoCommit(commitId);
		if (ontoCommitId == null) {
			return;
		}
		GsAssert.assertEquals(0, commit.getParentCount());

		// A root commit has no parent to compare with. An empty-tree, parentless commit serves as
		// its old base, so merging onto the onto commit carries all of the root commit's files.
		final RevCommit virtualParent = createCommitWithEmptyTreeAndNoParents(commit);
		merge(commit, new RevCommit[]{virtualParent}, new ObjectId[]{ontoCommitId.toObjectId()});
	}

	private void merge(
		@NotNull RevCommit commit,
		@NotNull RevCommit[] parents,
		@NotNull ObjectId[] newParents) throws GsException {
		// The merge flag is persisted before merging so that a conflict leaves a resumable marker.
		if (!abortOnConflict) {
			state.setMergeState(true);
			state.persist();
		}

		GsObjectId treeId;
		try {
			// `noMerge` reuses the commit's own tree, so nothing is merged.
			treeId = noMerge ? GsObjectId.fromObjectIdNotNull(commit.getTree()) : callMergeRanges(commit, parents, newParents);
			GsAssert.assertNotNull(treeId);
		} catch (GsMergeException e) {
			// With `abortOnConflict` off, the conflict propagates without rollback and the
			// persisted merge state is kept for resuming. Any other failure always rolls back.
			if (abortOnConflict) {
				abort();
			}
			throw e;
		} catch (IOException e) {
			abort();
			throw GsException.wrap(e);
		} catch (GsException e) {
			abort();
			throw e;
		}

		GsObjectId currentCommit = GsObjectId.fromObjectIdNotNull(commit);
		afterSuccessfulMerge(currentCommit, commit, newParents, treeId);
	}

	private void afterSuccessfulMerge(
		@NotNull GsObjectId currentCommit,
		@NotNull RevCommit mergedCommit,
		@NotNull ObjectId[] newParents,
		@NotNull GsObjectId treeId) throws GsException {
		GsObjectId committedId = createMergeCommit(mergedCommit, newParents, treeId);
		state.putReplaceCommit(currentCommit, committedId);

		// Marking the new commit as visited too keeps the walk from treating it as a commit to
		// rewrite.
		state.markVisited(currentCommit);
		state.markVisited(committedId);

		state.setMergeState(false);
	}

	private @NotNull RevCommit[] excludeForbiddenMergeCommits(@NotNull RevCommit commit, @NotNull RevCommit[] newParents) {
		// The first parent is always kept, and forbidden extra parents are dropped. For example,
		// [P1, P2, P3] with P2 forbidden becomes [P1, P3].
		if (newParents.length <= 1) {
			return newParents;
		}

		ArrayList<ObjectId> parents = new ArrayList<>(1);
		parents.add(newParents[0]);
		for (int i = 1; i < newParents.length; i++) {
			ObjectId newParent = newParents[i];
			boolean mergeParentIsForbidden =
					state.isForbiddenMergeParent(GsObjectId.fromObjectId(commit.getId()), GsObjectId.fromObjectIdNotNull(newParent));
			if (!mergeParentIsForbidden) {
				parents.add(newParent);
			}
		}
		return parents.toArray(new RevCommit[0]);
	}

	private GsObjectId callMergeRanges(@NotNull RevCommit commit,
									   @NotNull ObjectId[] oldParents,
									   @NotNull ObjectId[] newParents
	) throws GsException, IOException {
		List<GsObjectId> starts = new ArrayList<>();
		for (ObjectId oldParent : oldParents) {
			starts.add(GsObjectId.fromObjectId(oldParent));
		}

		List<GsObjectId> ends = new ArrayList<>();
		for (ObjectId newParent : newParents) {
			ends.add(GsObjectId.fromObjectId(newParent));
		}

		return GsMergeUtil.mergeRanges(repository, commit, starts, ends, toolKit);
	}

	private GsObjectId createMergeCommit(
		@NotNull RevCommit commit,
		@NotNull ObjectId[] newParents,
		@NotNull GsObjectId treeId) throws GsException {
		final CommitBuilder commitBuilder = GsRepositoryUtils.createCommitBuilder(commit);
		commitBuilder.setTreeId(treeId.toObjectId());
		commitBuilder.setParentIds(newParents);

		GsObjectId committedId = repository.commit(commitBuilder);
		preventFromGc(committedId);
		return committedId;
	}


	/**
	 * Adds a HEAD reflog entry from the zero id to the commit so that unreferenced rewritten or
	 * old commits stay reachable. The entries vanish when the backed-up reflog is restored.
	 */
	public void preventFromGc(@NotNull GsObjectId commitId) throws GsException {
		if (noMerge) {
			return;
		}
		repository.addReflogEntry(GsRef.HEAD,
								  new GsReflogEntry(GsObjectId.zeroId(), commitId, new PersonIdent("prevent", "from@gc"),
													"Artificial commit to prevent from gc"));
	}

	private void preventStartsFromGc() throws GsException {
		if (noMerge) {
			return;
		}
		Collection<GsObjectId> oldCommits = state.getOldCommits();

		for (GsObjectId oldCommit : oldCommits) {
			preventFromGc(oldCommit);
			GsObjectId newCommit = state.getReplaceCommit(oldCommit);
			if (newCommit != null) {
				preventFromGc(newCommit);
			}
		}
	}

	private RevCommit createCommitWithEmptyTreeAndNoParents(@NotNull RevCommit templateCommit) throws GsException {
		final GsObjectId emptyTreeId = GsRepositoryUtils.createEmptyTree(repository);
		final CommitBuilder commitBuilder = GsRepositoryUtils.createCommitBuilder(templateCommit);
		commitBuilder.setTreeId(emptyTreeId.toObjectId());
		commitBuilder.setParentIds(new ObjectId[0]);

		final GsObjectId committedId = repository.commit(commitBuilder);
		return repository.mapCommit(committedId);
	}

	/**
	 * Name of the backup of the HEAD reflog.
	 */
	private static final String BACKUP_HEAD_REFLOG_FILE_NAME = "reflog.HEAD.backup";
	/**
	 * These defaults are applied by `setupDefaultValues`.
	 */
	private static final boolean DEFAULT_NO_MERGE = false;
	private static final boolean DEFAULT_ABORT_ON_CONFLICT = true;
	private static final boolean DEFAULT_ABORT = false;
	private static final IGsReplaceCommitHandler DEFAULT_HANDLER = IGsReplaceCommitHandler.DUMMY;

	private final IGsGitToolKit toolKit;
	private final IGsReplaceCommitState state;

	/**
	 * When true, original trees are reused, with no checkout and no reflog changes.
	 */
	private boolean noMerge;
	/**
	 * When true, a conflict rolls everything back and progress is never persisted.
	 */
	private boolean abortOnConflict;

	private boolean abort;
	private boolean reflogExisted;
	private IGsReplaceCommitHandler handler;
}
