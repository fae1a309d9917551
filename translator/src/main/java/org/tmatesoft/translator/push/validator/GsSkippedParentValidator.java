/*
 * Rejects a tail node whose natural ancestor is marked skipped. A tail with no natural ancestor,
 * or with one that is not skipped, is valid, and other parents are not checked.
 */
package org.tmatesoft.translator.push.validator;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

public class GsSkippedParentValidator implements IGsCommitGraphTailNodeValidator {

    @Override
    public boolean isValidTailNode(@NotNull GsCommitGraphTailNode tailNode, GsCommitGraphDiff diff) {
        final IGsCommitGraphNode naturalAncestor = tailNode.getNaturalAncestor();
        if (naturalAncestor != null && naturalAncestor.isSkipped()) {
            return false;
        }
        return true;
    }

}
