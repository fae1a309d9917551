/*
 * Turns the branch, shelf and tag references that point directly at a tail node into scheduling
 * ratings. prepareTailNode adds one branch candidate per direct reference. rateBranch rates only
 * the tail's primary branch, and only when that branch is itself one of the direct references.
 * Both paths go through computeRatingForReference, so a reference gets the same rating in either
 * one.
 */
package org.tmatesoft.translator.push.strategy;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;

/**
 * The TailNode contains the Direct References.
 * We need to create branches for all direct references.
 */
public class GsTailNodeDirectReferencesStrategy implements IGsBranchSchedulerStrategy {

    @Override
    public void prepareTailNode(GsMutableTailNode tail, GsCommitGraphDiff diff) {
        final Set<GsCommitGraphReference> directReferences = tail.getDirectReferences();
        for (GsCommitGraphReference reference : directReferences) {
            final GsScheduledCandidateRating rating = computeRatingForReference(tail.getDelegate(), reference);
            if (rating != null) {
                final GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(reference, rating);
                tail.addBranchCandidate(branchCandidate);
            }
        }
    }

    @NotNull
    @Override
    public GsScheduledCandidateRating rateBranch(GsCommitGraphTailNode tail, IGsTailNodeBuilderContext context) {
        final Set<GsCommitGraphReference> directReferences = tail.getDirectReferences();
        final GsCommitGraphReference primaryBranch = tail.getPrimaryBranch();
        // A primary branch that does not point directly at this tail gets NULL, even when it is
        // set.
        if (primaryBranch != null && directReferences.contains(primaryBranch)) {
            return computeRatingForReference(tail.getDelegate(), primaryBranch);
        }
        return GsScheduledCandidateRating.NULL;
    }

    /**
     * Shelves and branches share DIRECT_BRANCH_REFERENCE. Every other reference kind is treated as
     * a tag and rated by how the tail sits on paths.
     */
    private GsScheduledCandidateRating computeRatingForReference(IGsCommitGraphNode tail, @NotNull GsCommitGraphReference reference) {
        final GsScheduledCandidateRating rating;
        if (reference.isShelf() || reference.isBranch()) {
            rating = GsScheduledCandidateRating.DIRECT_BRANCH_REFERENCE;
        } else {
            rating = computeRatingForTag(tail);
        }
        return rating;
    }

    /**
     * No incoming paths gives DIRECT_TAG_REFERENCE, and incoming paths equal to the outgoing ones
     * give ON_PATH. Any other mix, for example two incoming and one outgoing, gives ON_BRANCH.
     */
    private GsScheduledCandidateRating computeRatingForTag(IGsCommitGraphNode tail) {
        if (tail.getIncomingPaths().isEmpty()) {
            return GsScheduledCandidateRating.DIRECT_TAG_REFERENCE;
        } else if (tail.getIncomingPaths().equals(tail.getOutgoingPaths())) {
            return GsScheduledCandidateRating.DIRECT_TAG_REFERENCE_ON_PATH;
        } else {
            return GsScheduledCandidateRating.DIRECT_TAG_REFERENCE_ON_BRANCH;
        }
    }
}
