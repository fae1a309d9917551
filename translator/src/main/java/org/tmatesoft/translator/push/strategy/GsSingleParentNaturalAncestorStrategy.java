/*
 * Rates a tail node's natural ancestor for scheduling. When the tail has exactly one parent and
 * that parent's commit id equals the natural ancestor's, it returns CREATE_BRANCH_FROM_ITSELF;
 * otherwise it returns NULL. Preparation does nothing here, so the rating depends only on the tail
 * passed in.
 */
package org.tmatesoft.translator.push.strategy;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;

/**
 * If the Tail node has a single parent(natural ancestor) and the corresponding commit is the same, than create a new branch for Tail Node
 */
public class GsSingleParentNaturalAncestorStrategy implements IGsNaturalAncestorSchedulerStrategy {

    /**
     * Intentionally empty: this strategy adds no branch candidates while the tail is prepared.
     */
    @Override
    public void prepareTailNode(GsMutableTailNode tail, GsCommitGraphDiff diff) {
    }

    @NotNull
    @Override
    public GsScheduledCandidateRating rateAncestor(GsCommitGraphTailNode tail, IGsTailNodeBuilderContext context) {
        if (tail.getParentsCount() == 1) {
            final IGsCommitGraphNode ancestor = tail.getNaturalAncestor();
            if (ancestor != null) {
                final IGsCommitGraphNode parent = tail.getParents().get(0);
                // Commit ids are compared instead of node objects, so the match does not rest on
                // object identity.
                if (parent.getCommitId().equals(ancestor.getCommitId())) {
                    return GsScheduledCandidateRating.CREATE_BRANCH_FROM_ITSELF;
                }
            }
        }
        // Reached for zero or several parents, for a missing natural ancestor, or when the ids
        // differ.
        return GsScheduledCandidateRating.NULL;
    }
}
