/*
 * Rates a tail node's primary branch by the branch candidates carried on its incoming paths.
 * prepareTailNode copies every such candidate onto the tail, and rateBranch returns the highest
 * rating among candidates whose reference equals the primary branch.
 */
package org.tmatesoft.translator.push.strategy;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.IGsCommitGraphPath;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;

public class GsIncomingPathBasedStrategy implements IGsBranchSchedulerStrategy {

	@Override
	public void prepareTailNode(GsMutableTailNode tail, GsCommitGraphDiff diff) {
		for (IGsCommitGraphPath incomingPath : tail.getIncomingPaths()) {
			for (GsBranchCandidate branchCandidate : incomingPath.getBranchCandidates()) {
				tail.addBranchCandidate(branchCandidate);
			}
		}
	}

	@NotNull
	@Override
	public GsScheduledCandidateRating rateBranch(final GsCommitGraphTailNode tail, final IGsTailNodeBuilderContext context) {
		final GsScheduledCandidateRating.MaximalRatingCalculator calculator = new GsScheduledCandidateRating.MaximalRatingCalculator();
		for (IGsCommitGraphPath incomingPath : tail.getIncomingPaths()) {
			for (GsBranchCandidate branchCandidate : incomingPath.getBranchCandidates()) {
				// Candidates for other references are ignored; if none match, the maximal
				// calculator stays at NULL.
				if (!branchCandidate.getReference().equals(tail.getPrimaryBranch())) {
					continue;
				}
				calculator.addRating(branchCandidate.getRating());
			}
		}
		return calculator.calculate();
	}
}
