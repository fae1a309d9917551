/*
 * Favours keeping a tail node on the branch or shelf its parent is already on. prepareTailNode
 * walks the outgoing paths in order and offers two kinds of candidates: each parent's direct
 * references, and the branch mapped from the parent's pushed SVN binding. It also makes all
 * parents dependencies. rateBranch checks the same kinds of evidence along the path holding the
 * natural ancestor. Both methods scale ratings with calculateDecreaseCoefficient, which depends on
 * the path's position and its shelf probability, so the two must index paths the same way.
 */
package org.tmatesoft.translator.push.strategy;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphPath;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathShelfProbability;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsPreserveParentStrategy implements IGsBranchSchedulerStrategy {

	/**
	 * Applied to every outgoing path after the first; for example, CONTINUE_PARENT_BRANCH 3072
	 * becomes 3072 * 0.5 - 1 = 1535.
	 */
	private static final float NOT_NATURAL_HISTORY_DECREASE_COEFFICIENT = 0.5F;

	@NotNull
	private final TsRepositoryLayout repositoryLayout;

	public GsPreserveParentStrategy(@NotNull TsRepositoryLayout repositoryLayout) {
		this.repositoryLayout = repositoryLayout;
	}

	@Override
	public void prepareTailNode(final GsMutableTailNode tail, final GsCommitGraphDiff diff) {
		// parentIdx counts outgoing paths, not found parents, so it advances even when a path has
		// no parent; index 0 is the first path.
		int parentIdx = 0;
		for (IGsCommitGraphPath outgoingPath : tail.getOutgoingPaths()) {
			final IGsCommitGraphNode parent = tail.getDelegate().findParentOnPath(outgoingPath);
			if (parent == null) {
				++parentIdx;
				continue;
			}
			// References are read from the diff's old snapshot for the parent commit.
			final Set<GsCommitGraphReference> parentPushedDirectReferences = diff.getOldSnapshot().getDirectReferences(parent.getCommitId());
			addParentReferenceCandidates(tail, parentPushedDirectReferences,outgoingPath.getShelfProbability(), parentIdx);
			final GsPushedCommitInfo pushedCommitInfo = parent.getPushedCommitInfo();
			if (pushedCommitInfo != null) {
				final GsBranchBinding parentBranchBinding = pushedCommitInfo.getBranchBinding();
				final GsCommitGraphReference parentBranch = repositoryLayout.getCommitGraphReferenceBySvnBranch(parentBranchBinding.getSvnBranch());
				if (parentBranch != null) {
					// This candidate carries the full CREATE_BRANCH_FROM_ITSELF rating without the
					// path coefficient; rateBranch applies the coefficient when it rates the same
					// evidence.
					final GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(parentBranch, GsScheduledCandidateRating.CREATE_BRANCH_FROM_ITSELF);
					tail.addBranchCandidate(branchCandidate);
				}
			}
			++parentIdx;
		}
		// Every parent is registered as a dependency, independent of the candidate loop above.
		tail.addDependencyCollector(new GsMutableTailNode.DependencyCollector() {
			@Override
			public void collectDependencies(GsMutableTailNode.DependencyHandler handler) {
				for (IGsCommitGraphNode parent : tail.getParents()) {
					handler.handleDependency(parent);
				}
			}
		});
	}

	private void addParentReferenceCandidates(GsMutableTailNode tail, Set<GsCommitGraphReference> references, GsCommitGraphPathShelfProbability shelfProbability, int parentIdx) {
		final float decreaseRate = calculateDecreaseCoefficient(shelfProbability, parentIdx);
		for (GsCommitGraphReference reference : references) {
			final GsScheduledCandidateRating rating;
			// Shelves and branches get their continue rating scaled by the coefficient. Any other
			// kind of reference is still added, but at NULL.
			if (reference.isShelf()) {
				rating = GsScheduledCandidateRating.CONTINUE_PARENT_SHELF.multiplyBy(decreaseRate);
			}
			else if (reference.isBranch()) {
				rating = GsScheduledCandidateRating.CONTINUE_PARENT_BRANCH.multiplyBy(decreaseRate);
			}
			else {
				rating = GsScheduledCandidateRating.NULL;
			}
			final GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(reference, rating);
			tail.addBranchCandidate(branchCandidate);
		}
	}

	/**
	 * There are three cases. The first path with a shelf probability of at least MEDIUM uses that
	 * probability's own decrease rate, and any later path uses 0.5. A first path below MEDIUM uses
	 * 1.0, which multiplyBy returns unchanged.
	 */
	private float calculateDecreaseCoefficient(GsCommitGraphPathShelfProbability shelfProbability, int parentIdx) {
		if (parentIdx == 0 && shelfProbability.getValue() >= GsCommitGraphPathShelfProbability.MEDIUM.getValue()) {
			return shelfProbability.calculateDecreaseRate();
		}
		if (parentIdx != 0) {
			return NOT_NATURAL_HISTORY_DECREASE_COEFFICIENT;
		}
		return 1.0F;
	}

	@NotNull
	@Override
	public GsScheduledCandidateRating rateBranch(final GsCommitGraphTailNode tail, final IGsTailNodeBuilderContext context) {
		final IGsCommitGraphNode naturalAncestor = tail.getNaturalAncestor();
		// Nothing is rated without a natural ancestor, or when the primary branch is missing or is
		// a tag.
		if (naturalAncestor == null) {
			return GsScheduledCandidateRating.NULL;
		}
		final GsCommitGraphReference branch = tail.getPrimaryBranch();
		if (branch == null || branch.isTag()) {
			return GsScheduledCandidateRating.NULL;
		}
		int parentIdx = 0;
		for (IGsCommitGraphPath outgoingPath : tail.getOutgoingPaths()) {
			// Only paths containing the natural ancestor are rated; the others just advance
			// parentIdx so the coefficient matches prepareTailNode.
			if (!outgoingPath.contains(naturalAncestor)) {
				++parentIdx;
				continue;
			}
			final GsCommitGraphPathShelfProbability shelfProbability = outgoingPath.getShelfProbability();
			final float decreaseCoefficient = calculateDecreaseCoefficient(shelfProbability, parentIdx);
			final GsCommitGraphSnapshot oldSnapshot = context.getDiff().getOldSnapshot();
			final Set<GsCommitGraphReference> directPushedParentReferences = oldSnapshot.getDirectReferences(naturalAncestor.getCommitId());
			// The checks run in order and the first hit wins: the ancestor's old-snapshot
			// references, then the ancestor tail's primary branch, then the new-snapshot
			// references, then the pushed SVN binding. The first three give the same continue
			// rating.
			if (directPushedParentReferences.contains(branch)) {
				if (branch.isShelf()) {
					return GsScheduledCandidateRating.CONTINUE_PARENT_SHELF.multiplyBy(decreaseCoefficient);
				} else {
					return GsScheduledCandidateRating.CONTINUE_PARENT_BRANCH.multiplyBy(decreaseCoefficient);
				}
			}
			final GsCommitGraphTailNode tailAncestor = context.getTailNode(naturalAncestor);
			if (tailAncestor != null && branch.equals(tailAncestor.getPrimaryBranch())) {
				if (branch.isShelf()) {
					return GsScheduledCandidateRating.CONTINUE_PARENT_SHELF.multiplyBy(decreaseCoefficient);
				} else {
					return GsScheduledCandidateRating.CONTINUE_PARENT_BRANCH.multiplyBy(decreaseCoefficient);
				}
			}
			final GsCommitGraphSnapshot newSnapshot = context.getDiff().getNewSnapshot();
			final Set<GsCommitGraphReference> directParentReferences = newSnapshot.getDirectReferences(naturalAncestor.getCommitId());
			if (directParentReferences.contains(branch)) {
				if (branch.isShelf()) {
					return GsScheduledCandidateRating.CONTINUE_PARENT_SHELF.multiplyBy(decreaseCoefficient);
				} else {
					return GsScheduledCandidateRating.CONTINUE_PARENT_BRANCH.multiplyBy(decreaseCoefficient);
				}
			}
			final GsPushedCommitInfo pushedCommitInfo = naturalAncestor.getPushedCommitInfo();
			if (pushedCommitInfo != null) {
				final GsBranchBinding parentBranchBinding = pushedCommitInfo.getBranchBinding();
				final GsCommitGraphReference parentBranch = repositoryLayout.getCommitGraphReferenceBySvnBranch(parentBranchBinding.getSvnBranch());
				// branch is non-null here, so a null mapping from the layout simply fails to
				// match. A match gives 0x1C (28) scaled, for example 28 * 0.5 - 1 = 13 on a later
				// path.
				if (branch.equals(parentBranch)) {
					return GsScheduledCandidateRating.CREATE_BRANCH_FROM_ITSELF.multiplyBy(decreaseCoefficient);
				}
			}
		}
		// Reached only after every path containing the ancestor has been tried without a match.
		return GsScheduledCandidateRating.NULL;
	}
}
