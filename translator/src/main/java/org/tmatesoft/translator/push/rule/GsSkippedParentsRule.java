/*
 * Moves a tail to its first parent when every parent is marked skipped, so the walk passes over
 * skipped commits without attaching a reference. It returns null for commits with no parents or
 * with any parent that is not skipped.
 */
package org.tmatesoft.translator.push.rule;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphNodeInfoLoader;
import org.tmatesoft.translator.push.generator.GsAbstractTailNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

public class GsSkippedParentsRule implements IGsCommitTaskSchedulerRule {

    @Nullable
    @Override
    public GsCommitGraphTailNode apply(@NotNull GsAbstractTailNode tail,
                                       @NotNull GsCommitGraphDiff diff,
                                       @NotNull IGsCommitGraphNodeInfoLoader loader) throws GsException {
        final List<IGsCommitGraphNode> parents = tail.getParents();
        // A commit with no parents has nothing to follow.
        if (parents.isEmpty()) {
            return null;
        }
        for (IGsCommitGraphNode parent : parents) {
            // A single parent that is not skipped is enough to make the rule inapplicable.
            if (!parent.isSkipped()) {
                return null;
            }
        }
        // just follow any skipped path
        final IGsCommitGraphNode parent = parents.get(0);
        // The reference is null because no reference is assigned when passing over skipped
        // commits.
        return new GsCommitGraphTailNode(tail, null, parent);
    }

}
