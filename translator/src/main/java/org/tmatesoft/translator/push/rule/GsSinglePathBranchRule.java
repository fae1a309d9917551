/*
 * Moves a tail node to its single parent when the tail lies on a lone path and carries no branch
 * or shelf reference, and the parent had exactly one reference in the old snapshot that the diff
 * reports as modified. The new tail carries that reference. In every other case the rule returns
 * null.
 */
package org.tmatesoft.translator.push.rule;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphNodeInfoLoader;
import org.tmatesoft.translator.push.generator.GsAbstractTailNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

public class GsSinglePathBranchRule implements IGsCommitTaskSchedulerRule {

    @Nullable
    @Override
    public GsCommitGraphTailNode apply(@NotNull GsAbstractTailNode tail,
                                       @NotNull GsCommitGraphDiff diff,
                                       @NotNull IGsCommitGraphNodeInfoLoader loader) throws GsException {
        // Only a tail with exactly one incoming and one outgoing path qualifies.
        if (tail.getIncomingPaths().size() != 1 || tail.getOutgoingPaths().size() != 1) {
            return null;
        }
        for (GsCommitGraphReference reference : tail.getDirectReferences()) {
            // A tail that a branch or shelf already points at is not moved.
            if (reference.isBranch() || reference.isShelf()) {
                return null;
            }
        }
        final List<IGsCommitGraphNode> parents = tail.getParents();
        // With a single path through the tail, exactly one parent is expected, and the assertion
        // checks this.
        GsAssert.assertTrue(parents.size() == 1,
                "Unexpected count of parents " + parents.size() + " for commit " + tail.getCommitId());
        final IGsCommitGraphNode parent = parents.get(0);
        if (parent.getIncomingPaths().size() != 1) {
            return null;
        }
        final Set<GsCommitGraphReference> parentReferences = diff.getOldSnapshot()
                .getDirectReferences(parent.getCommitId());
        // Zero or several old references make the choice ambiguous, so the rule does not apply.
        if (parentReferences.size() != 1) {
            return null;
        }
        final GsCommitGraphReference reference = parentReferences.iterator().next();
        // An unmodified reference gives nothing to carry over.
        if (diff.isNotModifiedReference(reference)) {
            return null;
        }
        return new GsCommitGraphTailNode(tail, reference, parent);
    }

}
