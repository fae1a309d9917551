/*
 * Contract for strategies that prepare a mutable tail node from the graph diff and rate the tail's
 * natural ancestor. rateAncestor is annotated non-null, so implementations return the NULL rating
 * instead of null.
 */
package org.tmatesoft.translator.push.strategy;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;

public interface IGsNaturalAncestorSchedulerStrategy {

    void prepareTailNode(GsMutableTailNode tail, GsCommitGraphDiff diff);

    @NotNull
    GsScheduledCandidateRating rateAncestor(GsCommitGraphTailNode tail, IGsTailNodeBuilderContext context);
}
