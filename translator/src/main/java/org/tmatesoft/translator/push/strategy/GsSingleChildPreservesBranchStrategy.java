/*
 * Covers tail nodes with exactly one parent, favouring the branch or shelf that parent is already
 * on. prepareTailNode offers the parent's pushed direct references, with shelves at
 * FOLLOW_PARENT_ON_SHELF (0x100) and everything else at CREATE_BRANCH_FROM_ITSELF (0x1C). It also
 * offers the branch mapped from the parent's pushed SVN binding. rateBranch checks the primary
 * branch against the same two sources, and tails with zero or several parents get NULL.
 */
package org.tmatesoft.translator.push.strategy;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsSingleChildPreservesBranchStrategy implements IGsBranchSchedulerStrategy {

	@NotNull
	private final TsRepositoryLayout repositoryLayout;

	public GsSingleChildPreservesBranchStrategy(@NotNull TsRepositoryLayout repositoryLayout) {
		this.repositoryLayout = repositoryLayout;
	}

	@Override
	public void prepareTailNode(GsMutableTailNode tail, final GsCommitGraphDiff diff) {
		if (tail.getParentsCount() == 1) {
			final IGsCommitGraphNode parent = tail.getParents().get(0);
			final Set<GsCommitGraphReference> directReferences = diff.getPushedDirectReferences(parent);
			for (GsCommitGraphReference reference : directReferences) {
				final GsScheduledCandidateRating rating;
				// Every non-shelf reference, tags included, gets CREATE_BRANCH_FROM_ITSELF.
				if (reference.isShelf()) {
					rating = GsScheduledCandidateRating.FOLLOW_PARENT_ON_SHELF;
				} else {
					rating = GsScheduledCandidateRating.CREATE_BRANCH_FROM_ITSELF;
				}
				GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(reference, rating);
				tail.addBranchCandidate(branchCandidate);
			}
			final GsPushedCommitInfo commitInfo = parent.getPushedCommitInfo();
			if (commitInfo != null) {
				final GsBranchBinding parentBranchBinding = commitInfo.getBranchBinding();
				final GsCommitGraphReference parentBranch = repositoryLayout.getCommitGraphReferenceBySvnBranch(parentBranchBinding.getSvnBranch());
				if (parentBranch != null) {
					// The binding-derived candidate is always CREATE_BRANCH_FROM_ITSELF, even if
					// the mapped reference is a shelf. A reference found through both sources has
					// addBranchCandidate called for it a second time.
					final GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(parentBranch, GsScheduledCandidateRating.CREATE_BRANCH_FROM_ITSELF);
					tail.addBranchCandidate(branchCandidate);
				}
			}
		}
	}

	@NotNull
	@Override
	public GsScheduledCandidateRating rateBranch(GsCommitGraphTailNode tail, IGsTailNodeBuilderContext context) {
		if (tail.getParentsCount() == 1) {
			final IGsCommitGraphNode parent = tail.getParents().get(0);
			final Set<GsCommitGraphReference> directReferences = context.getDiff().getPushedDirectReferences(parent);
			final GsCommitGraphReference primaryBranch = tail.getPrimaryBranch();
			// A missing primary branch ends rating before either source is checked.
			if (primaryBranch == null) {
				return GsScheduledCandidateRating.NULL;
			}
			// Direct references are checked first, and the shelf test picks 0x100 over 0x1C.
			if (directReferences.contains(primaryBranch)) {
				if (primaryBranch.isShelf()) {
					return GsScheduledCandidateRating.FOLLOW_PARENT_ON_SHELF;
				} else {
					return GsScheduledCandidateRating.CREATE_BRANCH_FROM_ITSELF;
				}
			}
			final GsPushedCommitInfo commitInfo = parent.getPushedCommitInfo();
			if (commitInfo != null) {
				final GsBranchBinding parentBranchBinding = commitInfo.getBranchBinding();
				final GsCommitGraphReference parentBranch = repositoryLayout.getCommitGraphReferenceBySvnBranch(parentBranchBinding.getSvnBranch());
				// equals is called on the non-null primary branch, so a null mapping from the
				// layout just fails to match; a match is rated the same way as a direct-reference
				// match.
				if (primaryBranch.equals(parentBranch)) {
					if (primaryBranch.isShelf()) {
						return GsScheduledCandidateRating.FOLLOW_PARENT_ON_SHELF;
					} else {
						return GsScheduledCandidateRating.CREATE_BRANCH_FROM_ITSELF;
					}
				}
			}
		}
		return GsScheduledCandidateRating.NULL;
	}
}
