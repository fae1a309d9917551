/*
 * Contract for strategies that seed branch candidates on a mutable tail node from the graph diff
 * and rate the tail's primary branch. rateBranch is annotated non-null, so implementations return
 * the NULL rating instead of null.
 */
package org.tmatesoft.translator.push.strategy;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;

public interface IGsBranchSchedulerStrategy {

    void prepareTailNode(GsMutableTailNode tail, GsCommitGraphDiff diff);

    @NotNull
    GsScheduledCandidateRating rateBranch(GsCommitGraphTailNode tail, IGsTailNodeBuilderContext context);
}
