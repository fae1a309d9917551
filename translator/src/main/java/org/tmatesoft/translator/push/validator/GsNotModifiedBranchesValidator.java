/*
 * Rejects a tail node whose primary branch the diff reports as not modified, and accepts every
 * other tail. A null primary branch is passed straight to isNotModifiedReference.
 */
package org.tmatesoft.translator.push.validator;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

public class GsNotModifiedBranchesValidator implements IGsCommitGraphTailNodeValidator {

    @Override
    public boolean isValidTailNode(@NotNull GsCommitGraphTailNode tailNode, GsCommitGraphDiff diff) {
        if (diff.isNotModifiedReference(tailNode.getPrimaryBranch())) {
            return false;
        }
        return true;
    }
}
