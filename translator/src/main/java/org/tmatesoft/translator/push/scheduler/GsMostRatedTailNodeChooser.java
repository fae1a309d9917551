/*
 * Picks a push target by rating alone: among the pushable tails, it compares total rating, then
 * ancestor rating, then branch rating, then commit time. During generation it reports false as
 * soon as a tail with maximal rating appears.
 */
package org.tmatesoft.translator.push.scheduler;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

public class GsMostRatedTailNodeChooser implements IGsCommitTaskTargetChooser {

    /**
     * Returns false only for a tail that already has the maximal rating, and true for every other
     * tail.
     */
    @Override
    public boolean handleGeneratedTailNode(GsCommitGraphTailNode tail) {
        if (tail.hasMaximalRating()) {
            return false;
        }
        return true;
    }

    @NotNull
    @Override
    public GsCommitGraphTailNode chooseTarget(Set<GsCommitGraphTailNode> tails) {
        // The set must not be empty. Tails that cannot be pushed are skipped, and if none is
        // pushable the final assertion fails.
        GsAssert.assertTrue(!tails.isEmpty());
        GsCommitGraphTailNode target = null;
        for (GsCommitGraphTailNode tail : tails) {
            if (!tail.isPushable()) {
                continue;
            }
            if (target == null) {
                target = tail;
            } else {
                target = findMostRated(target, tail);
            }
        }
        return GsAssert.assertNotNull(target);
    }

    /**
     * Larger values win at each step. For example, with total ratings 5 and 5 and ancestor ratings
     * 2 and 3, the second tail wins. A full tie keeps the current leader, so among equal tails the
     * first one in iteration order is chosen.
     */
    private GsCommitGraphTailNode findMostRated(GsCommitGraphTailNode mostRatedTail, GsCommitGraphTailNode tail) {
        //total rating
        if (mostRatedTail.getTotalRating() > tail.getTotalRating()) {
            return mostRatedTail;
        }
        if (mostRatedTail.getTotalRating() < tail.getTotalRating()) {
            return tail;
        }
        //ancestor rating
        if (mostRatedTail.getAncestorRating() > tail.getAncestorRating()) {
            return mostRatedTail;
        }
        if (mostRatedTail.getAncestorRating() < tail.getAncestorRating()) {
            return tail;
        }
        //branch rating
        if (mostRatedTail.getBranchRating() > tail.getBranchRating()) {
            return mostRatedTail;
        }
        if (mostRatedTail.getBranchRating() < tail.getBranchRating()) {
            return tail;
        }
        //commit time
        if (mostRatedTail.getNodeInfo().getCommitTime() > tail.getNodeInfo().getCommitTime()) {
            return mostRatedTail;
        }
        if (mostRatedTail.getNodeInfo().getCommitTime() < tail.getNodeInfo().getCommitTime()) {
            return tail;
        }
        return mostRatedTail;
    }
}
