package org.tmatesoft.translator.push.validator;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphPath;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

/**
 * Decides whether the primary branch of a tail node is acceptable for it,
 * based on the old and new snapshots of the commit graph.
 */
public class GsPrimaryBranchValidator implements IGsCommitGraphTailNodeValidator {

    /**
     * Checks run in order and the first decisive one wins. A missing primary branch rejects the
     * tail. A branch pointing directly at the tail always accepts it.
     */
    @Override
    public boolean isValidTailNode(@NotNull GsCommitGraphTailNode tail, GsCommitGraphDiff diff) {
        final GsCommitGraphReference primaryBranch = tail.getPrimaryBranch();
        if (primaryBranch == null) {
            return false;
        }

        if (tail.getDirectReferences().contains(primaryBranch)) {
            return true;
        }

        // True when the branch is a direct reference of some head in the new snapshot.
        final boolean fromNewSnapshot = isFromSnapshot(primaryBranch, diff.getNewSnapshot());
        if (fromNewSnapshot && !isReachableFromReference(primaryBranch, tail.getDelegate())) {
            // the branch was updated but none of the tail's incoming paths is reachable from it
            return false;
        }

        final boolean followsParentBranch = followsParentBranch(tail, diff);
        if (fromNewSnapshot && followsParentBranch) {
            // the branch was updated and we continue on the old branch
            return true;
        }

        if (fromNewSnapshot) {
            final IGsCommitGraphNode oldHead = findOldHead(primaryBranch, diff);
            if (oldHead != null && isReachableFromReference(primaryBranch, oldHead)) {
                // the branch was updated and some old head is an ancestor, so it goes along the updated branch
                return false;
            }
        }

        // If the branch is found only in the old snapshot, the tail is accepted only when its
        // natural ancestor carried that branch.
        if (!fromNewSnapshot && isFromSnapshot(primaryBranch, diff.getOldSnapshot())) {
            // the branch was not updated and we continue it
            return followsParentBranch;
        }

        // Accepted when the branch is in neither snapshot, or is a new-snapshot branch that no
        // check above rejected.
        return true;
    }

    /**
     * Looks up the ancestor by commit id among the old snapshot's direct references.
     */
    private boolean followsParentBranch(GsCommitGraphTailNode tail, GsCommitGraphDiff diff) {
        final IGsCommitGraphNode parent = tail.getNaturalAncestor();
        if (parent == null) {
            // no parents, we can't follow a parent
            return false;
        }
        final Set<GsCommitGraphReference> parentReferences = diff.getOldSnapshot().getDirectReferences(parent.getCommitId());
        return parentReferences.contains(tail.getPrimaryBranch());
    }

    private boolean isFromSnapshot(@NotNull GsCommitGraphReference reference, GsCommitGraphSnapshot snapshot) {
        for (GsObjectId headId : snapshot.getHeadIds()) {
            final Set<GsCommitGraphReference> references = snapshot.getDirectReferences(headId);
            if (references.contains(reference)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private IGsCommitGraphNode findOldHead(GsCommitGraphReference reference, GsCommitGraphDiff diff) {
        for (IGsCommitGraphNode tail : diff.getTails()) {
            for (IGsCommitGraphNode parent : tail.getParents()) {
                if (parent != null) {
                    final Set<GsCommitGraphReference> references = diff.getOldSnapshot().getDirectReferences(parent.getCommitId());
                    if (references.contains(reference)) {
                        return parent;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A node with no incoming paths is never reachable from any reference.
     */
    private boolean isReachableFromReference(@NotNull GsCommitGraphReference reference, IGsCommitGraphNode node) {
        for (IGsCommitGraphPath path : node.getIncomingPaths()) {
            if (path.getReachableReferences().contains(reference)) {
                return true;
            }
        }
        return false;
    }
}
