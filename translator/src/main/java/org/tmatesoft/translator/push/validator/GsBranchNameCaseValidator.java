/*
 * Rejects a tail node whose primary branch name differs only in letter case from a reference name
 * in the old or the new commit-graph snapshot. Each snapshot is scanned across all head ids and
 * their direct references. A tail with no primary branch passes.
 */
package org.tmatesoft.translator.push.validator;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

public class GsBranchNameCaseValidator implements IGsCommitGraphTailNodeValidator {

    @Override
    public boolean isValidTailNode(@NotNull GsCommitGraphTailNode tailNode, GsCommitGraphDiff diff) {
        final GsCommitGraphReference branch = tailNode.getPrimaryBranch();
        if (branch == null) {
            return true;
        } else {
            // Both snapshots must pass, so a clash present only before or only after the change
            // still rejects the tail.
            return isValidBranch(branch, diff.getOldSnapshot()) && isValidBranch(branch, diff.getNewSnapshot());
        }
    }

    private boolean isValidBranch(@NotNull GsCommitGraphReference branch, @NotNull GsCommitGraphSnapshot snapshot) {
        final String branchName = branch.getRef().getName();
        for (GsObjectId headId : snapshot.getHeadIds()) {
            final Set<GsCommitGraphReference> refs = snapshot.getDirectReferences(headId);
            for (GsCommitGraphReference ref : refs) {
                final String refName = ref.getRef().getName();
                // An exact match is the branch itself and is allowed; only pairs such as Main and
                // main fail.
                if (!refName.equals(branchName) && refName.equalsIgnoreCase(branchName)) {
                    return false;
                }
            }
        }
        return true;
    }
}
