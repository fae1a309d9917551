/*
 * Proposes master as the target for parentless tail nodes and lowers that proposal for each older
 * root. prepareTailNode adds the master candidate at NO_PARENT_GO_TO_MASTER and registers every
 * parentless tail in the diff as a dependency. rateBranch starts from 0xC00 and subtracts 0x80 for
 * each other parentless tail whose commit is strictly older.
 */
package org.tmatesoft.translator.push.strategy;

import com.miratra.svngitkit.core.operations.GsRef;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsNoParentGoToMasterStrategy implements IGsBranchSchedulerStrategy {

	private static final int DECREASE_RATING_STEP = 0x80;

	private final TsRepositoryLayout repositoryLayout;

	public GsNoParentGoToMasterStrategy(TsRepositoryLayout repositoryLayout) {
		this.repositoryLayout = repositoryLayout;
	}

	@Nullable
	private GsCommitGraphReference getInitialBranch() {
		if (repositoryLayout.isLocalRef(GsRef.MASTER)) {
			return GsCommitGraphReference.create(GsRef.MASTER, GsCommitGraphReference.Type.BRANCH);
		}
		return null;
	}

	@Override
	public void prepareTailNode(final GsMutableTailNode tail, final GsCommitGraphDiff diff) {
		// Tails that have parents get nothing from this strategy.
		if (tail.getParentsCount() != 0) {
			return;
		}
		final GsCommitGraphReference initialBranch = getInitialBranch();
		if (initialBranch == null) {
			return;
		}
		final GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(initialBranch, GsScheduledCandidateRating.NO_PARENT_GO_TO_MASTER);
		tail.addBranchCandidate(branchCandidate);
		// The collector reads the diff only when it is invoked, and hands each parentless tail
		// node to the handler.
		tail.addDependencyCollector(new GsMutableTailNode.DependencyCollector() {
			@Override
			public void collectDependencies(GsMutableTailNode.DependencyHandler handler) {
				for (IGsCommitGraphNode node : diff.getTails()) {
					if (node.getParentsCount() != 0) {
						continue;
					}
					handler.handleDependency(node);
				}
			}
		});
	}

	@NotNull
	@Override
	public GsScheduledCandidateRating rateBranch(GsCommitGraphTailNode tail, IGsTailNodeBuilderContext context) {
		if (tail.getParentsCount() != 0) {
			return GsScheduledCandidateRating.NULL;
		}
		final List<GsCommitGraphTailNode> otherTails = new ArrayList<GsCommitGraphTailNode>(2);
		for (IGsCommitGraphNode otherTailNode : context.getDiff().getTails()) {
			if (otherTailNode.getParentsCount() != 0) {
				continue;
			}
			// Parentless tails without a tail node in the context are skipped and cause no
			// decrease.
			final GsCommitGraphTailNode otherTail = context.getTailNode(otherTailNode);
			if (otherTail == null) {
				continue;
			}
			otherTails.add(otherTail);
		}
		GsScheduledCandidateRating rating = GsScheduledCandidateRating.NO_PARENT_GO_TO_MASTER;
		for (GsCommitGraphTailNode otherTail : otherTails) {
			// Only strictly older commits lower the rating, so equal times leave it alone. For
			// example, two older roots give 3072 - 2 * 128 = 2816, and twenty-four would reach
			// NULL.
			if (otherTail.getNodeInfo().getCommitTime() < tail.getNodeInfo().getCommitTime()) {
				rating = rating.decrease(DECREASE_RATING_STEP);
			}
		}
		return rating;
	}
}
