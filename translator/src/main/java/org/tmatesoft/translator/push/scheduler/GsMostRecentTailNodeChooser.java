/*
 * Targets one specific commit: the constructor fixes the id of the pushable mutable tail with the
 * smallest commit time. As tails are generated, those carrying that id are collected as
 * candidates. chooseTarget first tries the smallest-time tail among the final tails. If that tail
 * neither has maximal rating nor a free primary branch, it scans the sorted candidates for one
 * whose primary branch is free.
 */
package org.tmatesoft.translator.push.scheduler;

import com.miratra.svngitkit.core.exceptions.GsAssertException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.generator.GsAbstractTailNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;

public class GsMostRecentTailNodeChooser implements IGsCommitTaskTargetChooser {

    /**
     * Set once in the constructor and compared against every generated tail in
     * handleGeneratedTailNode.
     */
    @NotNull
    private final GsObjectId mostRecentTailId;
    /**
     * Filled by handleGeneratedTailNode and sorted in place by sortCandidates.
     */
    @NotNull
    private final List<GsCommitGraphTailNode> mostRecentTailCandidates;

    /**
     * The set must be non-empty and must contain a pushable tail, otherwise findMostRecentTail
     * fails.
     */
    public GsMostRecentTailNodeChooser(Set<GsMutableTailNode> tails) {
        GsMutableTailNode mostRecentTail = findMostRecentTail(tails);
        mostRecentTailId = mostRecentTail.getCommitId();
        mostRecentTailCandidates = new ArrayList<>();
    }

    /**
     * Only tails with the chosen commit id are recorded. The method returns false only when such a
     * tail has maximal rating, and true otherwise.
     */
    @Override
    public boolean handleGeneratedTailNode(@NotNull GsCommitGraphTailNode tail) {
        if (mostRecentTailId.equals(tail.getCommitId())) {
            mostRecentTailCandidates.add(tail);
            if (tail.hasMaximalRating()) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    @Override
    public GsCommitGraphTailNode chooseTarget(Set<GsCommitGraphTailNode> tails) {
        // This is picked again from the given tails, so it need not carry the commit id fixed in
        // the constructor.
        GsCommitGraphTailNode mostRecentTailNode = findMostRecentTail(tails);
        if (mostRecentTailNode.hasMaximalRating()) {
            return mostRecentTailNode;
        }
        if (isPrimaryBranchFree(mostRecentTailNode, tails)) {
            return mostRecentTailNode;
        }
        List<GsCommitGraphTailNode> candidates = sortCandidates();
        for (GsCommitGraphTailNode candidate : candidates) {
            if (isPrimaryBranchFree(candidate, tails)) {
                return candidate;
            }
        }
        // When no candidate's primary branch is free, the last sorted candidate, which is the
        // lowest rated, is returned.
        return candidates.get(candidates.size() - 1);
    }

    /**
     * A tail with no primary branch counts as free. Otherwise another pushable tail on the same
     * primary branch with a strictly higher branch rating blocks it: with branch ratings 3 and 4
     * the first tail is not free, while 4 and 4 keep it free.
     */
    private boolean isPrimaryBranchFree(GsCommitGraphTailNode mostRecentTailNode, Set<GsCommitGraphTailNode> tails) {
        GsCommitGraphReference primaryBranch = mostRecentTailNode.getPrimaryBranch();
        if (primaryBranch == null) {
            return true;
        }
        for (GsCommitGraphTailNode tail : tails) {
            if (!tail.isPushable() || mostRecentTailNode.equals(tail)) {
                continue;
            }
            if (primaryBranch.equals(tail.getPrimaryBranch())) {
                if (mostRecentTailNode.getBranchRating() < tail.getBranchRating()) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<GsCommitGraphTailNode> sortCandidates() {
        // Orders candidates by descending total rating, then branch rating, then ancestor rating,
        // which puts branch before ancestor, unlike the rated chooser. Remaining ties go by
        // ascending primary-branch type, and any tie involving a missing primary branch counts as
        // equal. Collections.sort is stable, so full ties keep their collection order.
        Collections.sort(mostRecentTailCandidates, new Comparator<GsCommitGraphTailNode>() {
            @Override
            public int compare(GsCommitGraphTailNode node1, GsCommitGraphTailNode node2) {
                if (node1.getTotalRating() > node2.getTotalRating()) {
                    return -1;
                }
                if (node1.getTotalRating() < node2.getTotalRating()) {
                    return 1;
                }
                if (node1.getBranchRating() > node2.getBranchRating()) {
                    return -1;
                }
                if (node1.getBranchRating() < node2.getBranchRating()) {
                    return 1;
                }
                if (node1.getAncestorRating() > node2.getAncestorRating()) {
                    return -1;
                }
                if (node1.getAncestorRating() < node2.getAncestorRating()) {
                    return 1;
                }
                if (node1.getPrimaryBranch() == null || node2.getPrimaryBranch() == null) {
                    return 0;
                }
                return node1.getPrimaryBranch().getType().compareTo(node2.getPrimaryBranch().getType());
            }
        });
        return mostRecentTailCandidates;
    }

    /**
     * Returns the pushable tail with the smallest commit time, keeping the first one seen on ties.
     * Non-pushable tails are ignored, and an exception is thrown when none is pushable.
     */
    private <T extends GsAbstractTailNode> T findMostRecentTail(Set<T> tails) {
        GsAssert.assertTrue(!tails.isEmpty());
        T result = null;
        for (T node : tails) {
            if (node.isPushable()) {
                if (result == null) {
                    result = node;
                } else if (result.getNodeInfo().getCommitTime() > node.getNodeInfo().getCommitTime()) {
                    result = node;
                }
            }
        }
        if (result == null) {
            throw new GsAssertException("Failed to find git commit to push");
        }
        return result;
    }
}
