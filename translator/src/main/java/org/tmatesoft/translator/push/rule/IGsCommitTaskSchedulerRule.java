/*
 * Declares one step of the commit task scheduler: given a tail node, the graph diff and a
 * node-info loader, a rule either produces a new tail node or declines.
 */
package org.tmatesoft.translator.push.rule;

import com.miratra.svngitkit.core.exceptions.GsException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.IGsCommitGraphNodeInfoLoader;
import org.tmatesoft.translator.push.generator.GsAbstractTailNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

public interface IGsCommitTaskSchedulerRule {

    /**
     * Returns null when the rule does not apply, as both shown rules do, and may throw
     * GsException.
     */
    @Nullable
    GsCommitGraphTailNode apply(@NotNull GsAbstractTailNode tail,
                                @NotNull GsCommitGraphDiff diff,
                                @NotNull IGsCommitGraphNodeInfoLoader loader) throws GsException;

}
