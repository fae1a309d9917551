/*
 * Turns each branch edit of a Subversion revision into a Git commit and the matching references.
 * addBranch and openBranch record the current branch and pass branch events to the parents finder,
 * while the tree state collects content. closeBranch writes that tree and calls commitTree, which
 * chooses parents and then reuses an already fetched commit, builds a new one carrying SVN
 * metadata, or points at the single unchanged parent. It then updates the branch reference,
 * optionally tags, notifies the commit handler and records the revision/commit pair in the
 * matcher. setLogEntry must come before any branch event, because logging, deleteBranch and
 * commitTree all read logEntry.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.IGsAtticReferenceNamingStrategy;
import com.miratra.svngitkit.core.internal.IGsFetchedCommitsProvider;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.walk.GsTree;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsReceivedCounter;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsUpdateRef;
import com.miratra.svngitkit.core.operations.IGsFetchedCommitHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.TagBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsCommitEditor extends GsAbstractEditor implements IGsCommitEditor, IGsReferenceUpdater
{
	private final GsRepository repository;
	private final GsSvnRemote remote;
	/**
	 * Receives the branch content; closeBranch writes it and reads its id for the commit.
	 */
	private final IGsTreeState tree;
	private final IGsParentsFinder parentsFinder;
	private final boolean processTags;

	private final GsReceivedCounter receivedCounter;

	/**
	 * Merges the parent by name, the parent by copy source and the merge parents into the final
	 * ordered parent list.
	 */
	private IGsParentsReporter parentsReporter;

	private GsLogEntry logEntry;

	/**
	 * Set by addBranch and openBranch and cleared at the end of commitTree, so closeBranch needs
	 * one of those calls before it.
	 */
	private GsBranchBinding currentBranchBinding;

	private IGsFetchedCommitHandler commitHandler;

	/**
	 * Reset to null when a branch is added or opened, so a caller never sees the previous branch's
	 * commit before closeBranch finishes.
	 */
	private GsObjectId committedId;

	// merge parents to use instead of the found ones for the given revision
	private long substituteRevision;
	private Collection<GsObjectId> substituteMergeParents;

	/**
	 * When null, references are changed directly through GsUpdateRef and the repository.
	 */
	private IGsReferenceUpdater referenceUpdater;
	private IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy;
	private IGsCommitCreationStrategy commitCreationStrategy;
	private IGsFetchedCommitsProvider fetchedCommitsProvider;

	public GsCommitEditor(IGsTreeState svnLayer, GsRepository repository, GsSvnRemote remote,
		IGsParentsReporter parentsReporter, IGsParentsFinder parentsFinder, boolean processTags,
		GsReceivedCounter receivedCounter)
	{
		this.repository = repository;
		this.remote = remote;
		this.tree = svnLayer;

		this.parentsReporter = parentsReporter;
		this.parentsFinder = parentsFinder;
		this.processTags = processTags;
		this.receivedCounter = receivedCounter;
		this.commitHandler = IGsFetchedCommitHandler.DUMMY;

		// The default of -1 keeps substituteMergeParents from ever matching until a revision is
		// set.
		this.substituteRevision = -1;

		this.atticReferenceNamingStrategy = IGsAtticReferenceNamingStrategy.DEFAULT;
		this.commitCreationStrategy = IGsCommitCreationStrategy.SEPARATE;
		this.fetchedCommitsProvider = IGsFetchedCommitsProvider.DEFAULT;
	}

	/**
	 * Picks the parents reporter and the parents finder as a matched pair, either both git-svn
	 * compatible or both default, with the finder built for the given URL prefix.
	 */
	public GsCommitEditor(IGsTreeState svnLayer, GsRepository repository, GsSvnRemote remote,
			boolean gitSvnCompatibleParentSearching, String urlPrefix, boolean processTags, GsReceivedCounter receivedCounter)
	{
		this(svnLayer, repository, remote,
			gitSvnCompatibleParentSearching ?
				IGsParentsReporter.GIT_SVN_REPORTER :
				IGsParentsReporter.DEFAULT_REPORTER,
			gitSvnCompatibleParentSearching ?
				new GsGitSvnParentsFinder(svnLayer, repository, remote, urlPrefix) :
				new GsDefaultParentsFinder(svnLayer, repository, remote, urlPrefix),
			processTags, receivedCounter);
	}

	public GsObjectId getCommittedId()
	{
		return committedId;
	}

	public void setParentsReporter(IGsParentsReporter parentsReporter)
	{
		this.parentsReporter = parentsReporter;
	}

	public IGsParentsReporter getParentsReporter()
	{
		return parentsReporter;
	}

	/**
	 * The flag is kept only by the tree state; this editor does not read it.
	 */
	public void setFirstFetch(boolean firstFetch)
	{
		tree.setFirstFetchFlag(firstFetch);
	}

	public void setSubstituteMergeParents(Collection<GsObjectId> substituteMergeParents)
	{
		this.substituteMergeParents = substituteMergeParents;
	}

	public void setSubstituteRevision(long substituteRevision)
	{
		this.substituteRevision = substituteRevision;
	}

	/**
	 * The parents finder is updated first, so if it throws, this editor keeps the previous log
	 * entry.
	 */
	public void setLogEntry(GsLogEntry logEntry) throws GsException
	{
		parentsFinder.setLogEntry(logEntry);
		this.logEntry = logEntry;
	}

	public void setAtticReferenceNamingStrategy(IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy)
	{
		this.atticReferenceNamingStrategy = atticReferenceNamingStrategy;
	}

	public void setCommitCreationStrategy(IGsCommitCreationStrategy commitCreationStrategy)
	{
		this.commitCreationStrategy = commitCreationStrategy;
	}

	public void setFetchedCommitsProvider(IGsFetchedCommitsProvider fetchedCommitsProvider)
	{
		this.fetchedCommitsProvider = fetchedCommitsProvider;
	}

	/**
	 * Nothing happens here; the revision comes from the log entry instead.
	 */
	@Override
	public void targetRevision(long revision) throws SVNException, GsException, IOException
	{
	}

	@Override
	public void deleteReference(GsRepository repository, GsRef gitReference) throws GsException
	{
		if (referenceUpdater != null)
		{
			referenceUpdater.deleteReference(repository, gitReference);
		}
		else
		{
			// Besides removing the reference, tracking branches that follow it are reset.
			GsUpdateRef.deleteRef(repository, gitReference);
			repository.resetAllTrackingBranches(gitReference);
		}
	}

	public void updateReference(GsRepository repository, GsRef gitReference, GsObjectId objectId, boolean detach) throws GsException
	{
		if (referenceUpdater != null)
		{
			referenceUpdater.updateReference(repository, gitReference, objectId, detach);
		}
		else
		{
			GsUpdateRef.setRefToCommit(repository, gitReference, objectId, detach);
			// Reloading lets later reads on the repository see the reference that was just
			// written.
			repository.reload();
		}
	}

	@Override
	public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException
	{
		// The finder records the copy source so that getParentByCopyFrom can return it when the
		// branch closes.
		parentsFinder.addBranch(branchBinding, copyFromPath, copyFromRevision);

		currentBranchBinding = branchBinding;
		logFetchingBranch();

		committedId = null;
	}

	@Override
	public void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException
	{
		// Outside compatibility mode, the branch's last commit is kept under an attic reference
		// before the branch reference goes away. For example, deleting at r10 looks up the commit
		// at or before r9 and names the attic reference after the revision the matcher gives for
		// r9.
		if (!repository.isCompatibilityMode())
		{
			final long revision = logEntry.getRevision();
			final IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branchBinding.getGitRef());
			final GsObjectId previousCommitId = revisionCommitMatcher.getObjectIdNotLatherThanRevision(revision - 1);

			if (previousCommitId != null)
			{
				final long atticRevision = revisionCommitMatcher.getRevisionBeforeRevision(revision - 1, 0);
				final GsRef ref = atticReferenceNamingStrategy.getAtticReferenceName(remote.getRemoteConfig().getRepositoryLayout(), branchBinding, atticRevision);

				// This attic reference is written detached, while the one in preventParentFromGC
				// is not.
				updateReference(repository, ref, previousCommitId, true);
			}
		}

		// The branch reference is deleted in both modes, whether or not an attic reference was
		// made.
		deleteReference(repository, branchBinding.getGitRef());
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException
	{
		return null;
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException, GsException, IOException
	{
		parentsFinder.changeDirProperty(name, value);
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding branchBinding, long revision) throws SVNException, GsException, IOException
	{
		parentsFinder.openBranch(branchBinding, revision);

		currentBranchBinding = branchBinding;
		logFetchingBranch();

		committedId = null;
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException
	{
		// The finder must finish its parent search before commitTree asks it for parents.
		parentsFinder.closeBranch();

		tree.writeTree();
		final GsObjectId treeId = tree.getId();

		commitTree(treeId);
	}

	public void setReferenceUpdater(@Nullable IGsReferenceUpdater referenceUpdater)
	{
		this.referenceUpdater = referenceUpdater;
	}

	public void setCommitHandler(IGsFetchedCommitHandler commitHandler)
	{
		this.commitHandler = commitHandler;
	}

	private void commitTree(GsObjectId treeId) throws GsException
	{
		// A null tree id is replaced by an empty tree written to the repository, so the commit
		// always has a tree.
		if (treeId == null)
		{
			final GsTree tree = new GsTree();
			treeId = tree.write(repository);
		}

		// A snapshot remote gets root commits with no parents.
		final List<GsObjectId> parents = repository.isSnapshot(remote.getRemoteId()) ?
			Collections.emptyList() : findCommitParents(logEntry.getRevision());

		final boolean isTag = isTag(remote, currentBranchBinding);

		// This is true only with exactly one parent whose tree equals the new tree; with zero or
		// two or more parents it is false.
		final boolean noChanges = parents.size() == 1 && treeId.equals(repository.treeIdByCommitId(parents.get(0)));
		final boolean copiedOnly = isCopiedOnly(currentBranchBinding, logEntry, parents, treeId, noChanges);

		// Whenever the content changed, a commit is always created; the strategy is asked only
		// about unchanged revisions.
		final boolean createSeparateCommit =
			!noChanges || commitCreationStrategy.shouldCreateSeparateCommit(repository, remote, currentBranchBinding, logEntry, parents,
				isTag, copiedOnly);

		// A null provider turns off reuse of already fetched commits.
		final GsObjectId alreadyFetchedCommitId = fetchedCommitsProvider == null ?
			null : fetchedCommitsProvider.getFetchedCommit(currentBranchBinding, logEntry.getRevision());

		boolean performCommitOrReferenceCreationActions = true;

		if (alreadyFetchedCommitId != null)
		{
			committedId = alreadyFetchedCommitId;

			final GsMetadataMessage metadata = repository.getMetadataStorage().getMetadataFor(committedId);
			// A reused commit gets SVN metadata only if it has none yet, so existing metadata is
			// kept.
			if (metadata == null)
			{
				final String branchPath = currentBranchBinding.getSvnBranch();
				final GsSvnUrl svnUrl = logEntry.getSvnUrl().appendPath(branchPath, false);
				final GsMetadataMessage newMetadata = new GsMetadataMessage(svnUrl, logEntry.getRevision(), logEntry.getUuid());

				repository.getMetadataStorage().setMetadata(committedId, newMetadata);
			}
		}
		else if (createSeparateCommit)
		{
			final CommitBuilder commit = new CommitBuilder();

			commit.setTreeId(GsObjectId.toObjectId(treeId));

			// The SVN author is used as both author and committer.
			commit.setAuthor(logEntry.getAuthor());
			commit.setCommitter(logEntry.getAuthor());

			final ObjectId[] parentsIds = new ObjectId[parents.size()];
			// The parents keep the order given by the reporter, so the parent by name stays first
			// when the reporter puts it there.
			for(int i = 0; i < parentsIds.length; i++)
			{
				parentsIds[i] = parents.get(i).toObjectId();
			}
			commit.setParentIds(parentsIds);

			final String branchPath = currentBranchBinding.getSvnBranch();
			final GsSvnUrl svnUrl = logEntry.getSvnUrl().appendPath(branchPath, false);
			final GsMetadataMessage metadata = new GsMetadataMessage(svnUrl, logEntry.getRevision(), logEntry.getUuid());

			committedId = repository.getMetadataStorage().setMetadataAndCommit(commit, logEntry.getMessage(), metadata);
		}
		else if (parents.size() > 0)
		{
			// The revision changed nothing and the strategy declined a separate commit, so the
			// branch points at its existing parent.
			committedId = parents.get(0);
		}
		else
		{
			performCommitOrReferenceCreationActions = false;
			committedId = null;
		}

		if (performCommitOrReferenceCreationActions)
		{
			GsAssert.getLogger().debug("fetched: hash = " + committedId + ", branch = " + currentBranchBinding.getGitRef() + ", revision = " + logEntry.getRevision());

			// The matcher's latest-revision check is turned off only while the matcher is fetched
			// and used for the attic check below, then restored.
			final boolean checkLatestFetchedRevision = remote.isCheckLatestFetchedRevisionInMatcher();
			remote.setCheckLatestFetchedRevisionInMatcher(false);

			final IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(currentBranchBinding.getGitRef());
			preventParentFromGC(currentBranchBinding, revisionCommitMatcher, logEntry.getRevision(), parents);

			remote.setCheckLatestFetchedRevisionInMatcher(checkLatestFetchedRevision);

			// the branch reference is updated before the tag is created
			updateReference(repository, currentBranchBinding.getGitRef(), committedId, true);

			// A tag is made only when tag processing is on and the branch path matches the
			// layout's tags binding.
			if (processTags && isTag)
			{
				final GsObjectId tagId = createTagFor(committedId, copiedOnly, createSeparateCommit, parents);
				final GsRef tagRef = suggestTagRef(remote, currentBranchBinding);

				updateReference(repository, tagRef, tagId, true);
			}

			commitHandler.handleFetched(committedId, currentBranchBinding, logEntry.getRevision());

			// For a snapshot remote the matcher is emptied, so it keeps only the pair recorded
			// next.
			if (repository.isSnapshot(remote.getRemoteId()))
			{
				revisionCommitMatcher.removeAll();
			}

			revisionCommitMatcher.putObjectIdRevisionPair(committedId, logEntry.getRevision());

			// The provider is told that the reused commit no longer needs to be kept.
			if (fetchedCommitsProvider != null && alreadyFetchedCommitId != null)
			{
				fetchedCommitsProvider.markFetchedCommitNotNecessary(alreadyFetchedCommitId, currentBranchBinding, logEntry.getRevision());
			}
		}

		// Clearing the binding means each closeBranch needs a fresh addBranch or openBranch.
		currentBranchBinding = null;
	}

	/**
	 * Builds an annotated tag object with the revision's message and author, names it after the
	 * branch reference name, and returns the tag object id, not the commit id.
	 */
	@NotNull
	private GsObjectId createTagFor(@NotNull GsObjectId committedId, boolean copiedOnly, boolean createSeparateCommit, @NotNull List<GsObjectId> parents) throws GsException
	{
		final GsObjectId commitId = suggestIdForTag(committedId, copiedOnly, createSeparateCommit, parents);

		final TagBuilder tag = new TagBuilder();
		tag.setMessage(logEntry.getMessage());
		tag.setObjectId(commitId.toObjectId(), 1);
		tag.setTagger(logEntry.getAuthor());
		tag.setTag(currentBranchBinding.getGitRef().getName());

		return repository.tag(tag);
	}

	@NotNull
	private GsObjectId suggestIdForTag(@NotNull GsObjectId committedId, boolean copiedOnly, boolean createSeparateCommit, @NotNull List<GsObjectId> parents) throws GsException
	{
		if (!createSeparateCommit)
		{
			return committedId;
		}

		if (!copiedOnly)
		{
			return committedId;
		}

		// a plain copy without changes: the tag points to the single parent commit
		GsAssert.assertEquals(1, parents.size());
		return parents.get(0);
	}

	/**
	 * This is true only when the log entry adds or replaces the branch path itself with a copy
	 * source and the tree equals the single parent's tree (noChanges). That also ensures the
	 * single-parent assertion in suggestIdForTag holds.
	 */
	private boolean isCopiedOnly(@NotNull GsBranchBinding currentBranchBinding, @NotNull GsLogEntry logEntry,
	                             @NotNull List<GsObjectId> parents, @NotNull GsObjectId treeId, boolean noChanges) throws GsException
	{
		final GsChangeSet changes = logEntry.getChanges();
		final GsChange branchChange = changes.getChange(currentBranchBinding.getSvnBranch());

		if (branchChange != null)
		{
			if (branchChange.hasCopyFrom())
			{
				if (branchChange.isAdded() || branchChange.isReplaced())
				{
					return noChanges;
				}
			}
		}

		return false;
	}

	/**
	 * Keeps the commit previously fetched for this branch reachable
	 * by pointing an attic reference at it when it is not among the new commit's parents.
	 *
	 * @param revisionCommitMatcher a mechanism used for searching
	 *                              GsObjectIds linked to this branch.
	 * @param targetRevision        the revision being fetched
	 * @param parents               the parents of the new commit
	 */
	private void preventParentFromGC(GsBranchBinding branchBinding, IGsRevisionCommitMatcher revisionCommitMatcher, long targetRevision, List<GsObjectId> parents) throws GsException
	{
		// A result of -1 means the matcher has no earlier revision for this branch, so there is
		// nothing to protect.
		final long revision = revisionCommitMatcher.getRevisionBeforeRevision(targetRevision - 1, 0);
		if (revision == -1)
		{
			return;
		}

		// This is the commit the branch held before this revision.
		final GsObjectId parentByNameCommitId = revisionCommitMatcher.getObjectIdNotLatherThanRevision(revision);
		if (parentByNameCommitId == null)
		{
			return;
		}

		boolean containsParentByName = false;
		for (GsObjectId objectId : parents)
		{
			if (objectId.equals(parentByNameCommitId))
			{
				containsParentByName = true;
			}
		}

		// If the new commit does not descend directly from the branch's previous commit, that
		// commit would become unreachable, so an attic reference named after its revision keeps
		// it.
		if (!containsParentByName)
		{
			final GsRef atticRef = atticReferenceNamingStrategy.getAtticReferenceName(remote.getRemoteConfig().getRepositoryLayout(), branchBinding, revision);
			updateReference(repository, atticRef, parentByNameCommitId, false);
		}
	}

	private List<GsObjectId> findCommitParents(long revision)
	{
		final GsObjectId parentByName = parentsFinder.getParentByName();
		final GsObjectId parentByCopyFrom = parentsFinder.getParentByCopyFrom();

		final List<GsObjectId> parentsByMerge;

		// Substitute merge parents apply only to the one chosen revision and are copied into a new
		// list, leaving the caller's collection untouched.
		if (null != substituteMergeParents && substituteRevision == revision)
		{
			parentsByMerge = new ArrayList<>();
			parentsByMerge.addAll(substituteMergeParents);
		}
		else
		{
			parentsByMerge = parentsFinder.getParentsByMerge();
		}

		return parentsReporter.reportParents(parentByName, parentByCopyFrom, parentsByMerge);
	}

	private void logFetchingBranch()
	{
		// This needs both currentBranchBinding and logEntry to be set, so it runs only after they
		// are assigned.
		GsAssert.getLogger().info("fetching: branch = " + currentBranchBinding.getGitRef() + ", revision = " + logEntry.getRevision() + ", receivedFileCount=" + receivedCounter.getOverallFileCount());
	}

	private static boolean isTag(GsSvnRemote remote, @NotNull GsBranchBinding currentBranchBinding)
	{
		final GsBranchBinding tagsBinding = remote.getRemoteConfig().getRepositoryLayout().getTagsBinding();
		// A layout with no tags binding never produces tags.
		return tagsBinding != null &&
			tagsBinding.fromSvnBranchIfMatches(currentBranchBinding.getSvnBranch()) != null;
	}

	@NotNull
	private static GsRef suggestTagRef(@NotNull GsSvnRemote remote, @NotNull GsBranchBinding currentBranchBinding)
	{
		final GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();
		GsBranchBinding tagsBinding = layout.getTagsBinding();

		tagsBinding = GsAssert.assertNotNull(tagsBinding);

		// The tag name is built from the parts of the branch path matched by the tags binding
		// pattern. The assertions can only fail if this is called for a branch that isTag
		// rejected.
		String tagName = tagsBinding.getSubstitutionsAsPathIfMatches(currentBranchBinding.getSvnBranch());
		tagName = GsAssert.assertNotNull(tagName);

		return GsRef.forTagName(tagName);
	}
}
