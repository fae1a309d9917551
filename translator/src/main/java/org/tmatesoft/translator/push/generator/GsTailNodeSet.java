/*
 * Holds one tail-node slot for each mutable node, with parallel arrays of branch and ancestor
 * scores for each slot. calculateRating fills the scores through the scheduler context, using a
 * Context that can also find sibling tails in this set, and updateRatings then writes them onto
 * the nodes. copyTo lets one instance be refilled from another rather than reallocated.
 */
package org.tmatesoft.translator.push.generator;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.util.Arrays;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.scheduler.GsCommitTaskSchedulerContext;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;

class GsTailNodeSet implements Iterable<GsCommitGraphTailNode> {

  /**
   * Index i in all three arrays refers to the same slot; a null slot has not been chosen yet.
   */
  private final GsCommitGraphTailNode[] tails;
  private final int[] branchRatings;
  private final int[] ancestorRatings;

  GsTailNodeSet(int size) {
    tails = new GsCommitGraphTailNode[size];
    branchRatings = new int[size];
    ancestorRatings = new int[size];
  }

  void calculateRating(IGsTailNodeBuilderContext defaultContext, GsCommitTaskSchedulerContext schedulerContext) {
    final Context context = new Context(defaultContext);
    for (int i = 0; i < tails.length; i++) {
      GsScheduledCandidateRating branchRating = GsScheduledCandidateRating.NULL;
      GsScheduledCandidateRating ancestorRating = GsScheduledCandidateRating.NULL;
      GsCommitGraphTailNode tail = tails[i];
      // A null slot scores as NULL's score.
      if (tail != null) {
        branchRating = schedulerContext.rateBranch(tail, context);
        ancestorRating = schedulerContext.rateAncestor(tail, context);
      }
      branchRatings[i] = branchRating.getScore();
      ancestorRatings[i] = ancestorRating.getScore();
    }
  }

  int getSize() {
    return tails.length;
  }

  /**
   * Branch scores 3 and 2 with ancestor scores 1 and 0 give 6.
   */
  int getTotalRating() {
    return getTotalBranchRating() + getTotalAncestorRating();
  }

  int getTotalBranchRating() {
    int totalRating = 0;
    for (int rating : branchRatings) {
      totalRating += rating;
    }
    return totalRating;
  }

  int getTotalAncestorRating() {
    int totalRating = 0;
    for (int rating : ancestorRatings) {
      totalRating += rating;
    }
    return totalRating;
  }

  GsTailNodeSet copy() {
    GsTailNodeSet copy = new GsTailNodeSet(getSize());
    copyTo(copy);
    return copy;
  }

  void copyTo(GsTailNodeSet set) {
    // Sizes must match because each arraycopy moves the whole source array.
    GsAssert.assertEquals(getSize(), set.getSize());

    // Copies node references, so both sets point to the same node objects.
    System.arraycopy(tails, 0, set.tails, 0, tails.length);
    System.arraycopy(branchRatings, 0, set.branchRatings, 0, branchRatings.length);
    System.arraycopy(ancestorRatings, 0, set.ancestorRatings, 0, ancestorRatings.length);
  }

  int getAncestorRating(int idx) {
    return ancestorRatings[idx];
  }

  int getBranchRating(int idx) {
    return branchRatings[idx];
  }

  void setTail(int idx, GsCommitGraphTailNode node) {
    tails[idx] = node;
  }

  public Iterator<GsCommitGraphTailNode> iterator() {
    // Iterates a fixed-size list view of the array, including null slots, in slot order.
    return Arrays.asList(tails).iterator();
  }

  /**
   * Writes scores onto the node objects themselves, which copyTo may share with other sets.
   */
  void updateRatings() {
    for (int i = 0; i < tails.length; i++) {
      GsCommitGraphTailNode tail = tails[i];
      if (tail != null) {
        tail.setBranchRating(branchRatings[i]);
        tail.setAncestorRating(ancestorRatings[i]);
      }
    }
  }

  void resetRatings() {
    for (int i = 0; i < tails.length; i++) {
      branchRatings[i] = 0;
      ancestorRatings[i] = 0;
    }
  }

  private class Context implements IGsTailNodeBuilderContext {

    private final IGsTailNodeBuilderContext defaultContext;

    private Context(IGsTailNodeBuilderContext defaultContext) {
      this.defaultContext = defaultContext;
    }

    @NotNull
    public GsCommitGraphDiff getDiff() {
      return defaultContext.getDiff();
    }

    /**
     * The default context wins; otherwise this searches slots in order by commit id and gives up
     * at the first null slot, so tails after a gap are not found.
     */
    public GsCommitGraphTailNode getTailNode(@NotNull IGsCommitGraphNode node) {
      GsCommitGraphTailNode builtNode = defaultContext.getTailNode(node);
      if (builtNode != null) {
        return builtNode;
      }

      for (GsCommitGraphTailNode tail : tails) {
        if (tail == null) {
          //tail set generation is not yet complete
          return null;
        }
        if (tail.getCommitId().equals(node.getCommitId())) {
          return tail;
        }
      }

      return null;
    }

  }

}
