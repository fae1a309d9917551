/*
 * Enumerates combinations of tail nodes, one slot per mutable node, stepping through the per-node
 * generators like an odometer. Nodes that the default context already holds get a singleton
 * generator; the others get validated alternatives, capped so that the product of their counts
 * stays near NODE_STATES_LIMIT. pending holds the next combination and is advanced in place.
 * next() copies it into the single next set, rates that copy, and only then advances pending, so
 * each call returns the same object with new contents.
 */
package org.tmatesoft.translator.push.generator;

import com.miratra.svngitkit.core.exceptions.GsAssertException;

import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.scheduler.GsCommitTaskSchedulerContext;
import org.tmatesoft.translator.push.validator.IGsCommitGraphTailNodeValidator;

class GsTailNodeSetGenerator implements Iterator<GsTailNodeSet> {

  private final IGsTailNodeBuilderContext defaultBuilderContext;
  private final GsCommitTaskSchedulerContext schedulerContext;

  private final IGsTailNodeGenerator[] generators;
  /**
   * This same instance is returned by every call to next(), so its contents change on each call.
   */
  private GsTailNodeSet next;
  private GsTailNodeSet pending;

  GsTailNodeSetGenerator(IGsTailNodeBuilderContext defaultBuilderContext, GsCommitGraphDiff diff,
                         IGsCommitGraphTailNodeValidator validator,
                         List<GsMutableTailNode> mutableNodes,
                         GsCommitTaskSchedulerContext schedulerContext) {
    this.defaultBuilderContext = defaultBuilderContext;
    this.schedulerContext = schedulerContext;
    //assigning generators
    generators = new IGsTailNodeGenerator[mutableNodes.size()];
    // The per-node cap is the n-th root of the global limit plus one; with a limit of 100 and 2
    // nodes it is sqrt(100) + 1 = 11.
    final int nodeStatesLimit = (int) Math.pow(IGsTailNodeGenerator.NODE_STATES_LIMIT, 1.0 / mutableNodes.size()) + 1;
    for (int i = 0; i < mutableNodes.size(); i++) {
      GsMutableTailNode mutableNode = mutableNodes.get(i);
      GsCommitGraphTailNode node = defaultBuilderContext.getTailNode(mutableNode.getDelegate());
      if (node != null) {
        //do not build any alternatives for this node, use info from it instead
        generators[i] = new GsSingletonTailNodeGenerator(node);
      } else {
        generators[i] = new GsTailNodeGenerator(validator, diff, mutableNode, nodeStatesLimit);
      }
    }

    next = new GsTailNodeSet(mutableNodes.size());
    pending = generateInitialTailSet(mutableNodes.size());
  }

  /**
   * The product of all state counts plus one, used only to bound the search; generators with 2 and
   * 3 states give 7.
   */
  int getTailSetsCount() {
    int count = 1;
    for (IGsTailNodeGenerator generator : generators) {
      count *= generator.getStatesCount();
    }
    return count + 1;
  }

  /**
   * True while at least one generator still has a state it has not handed out.
   */
  private boolean hasNextTailSet() {
    for (IGsTailNodeGenerator generator : generators) {
      if (generator.hasNext()) {
        return true;
      }
    }
    return false;
  }

  private boolean isValidTailSet(GsTailNodeSet tailSet) {
    for (GsCommitGraphTailNode tail : tailSet) {
      if (tail == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Takes the first state from every generator; if any generator has none, no combination exists
   * and null is returned.
   */
  private GsTailNodeSet generateInitialTailSet(int size) {
    GsTailNodeSet initial = new GsTailNodeSet(size);
    if (!hasNextTailSet()) {
      return null;
    }
    //do not calculate ratings, just use initial values
    initial.resetRatings();
    for (int i = 0; i < size; i++) {
      IGsTailNodeGenerator generator = generators[i];
      if (!generator.hasNext()) {
        return null;
      }
      GsCommitGraphTailNode nextNode = generator.next();
      initial.setTail(i, nextNode);
    }
    // An incomplete first combination is advanced until every slot is filled or the search bound
    // runs out.
    if (isValidTailSet(initial)) {
      return initial;
    }
    return generateNextTailSet(initial);
  }

  private GsTailNodeSet generateNextTailSet(GsTailNodeSet previous) {
    // Bounded by the combination count so that a run of incomplete sets cannot loop without end.
    for (int i = 0; i < getTailSetsCount(); i++) {
      if (!hasNextTailSet()) {
        return null;
      }
      GsTailNodeSet next = tryNextTailSet(previous);
      if (isValidTailSet(next)) {
        return next;
      }
    }
    return null;
  }

  /**
   * Advances the first generator that still has a state; each exhausted generator before it is
   * reset and takes its first state. With two generators of two states each, the order is (a1,b1),
   * (a2,b1), (a1,b2), (a2,b2). The given set is changed in place.
   */
  private GsTailNodeSet tryNextTailSet(GsTailNodeSet tailSet) {
    //TODO: theoretically, choosing tails in certain order may speed up search
    for (int i = 0; i < generators.length; i++) {
      IGsTailNodeGenerator generator = generators[i];
      if (generator.hasNext()) {
        GsCommitGraphTailNode nextNode = generator.next();
        tailSet.setTail(i, nextNode);
        return tailSet;
      }
      if (i == generators.length - 1) {
        //last generator has no more values to provide
        //-> end of generation process
        return null;
      }
      //generator has run out of values
      //-> reset it and roll back to next one
      generator.reset();
      tailSet.setTail(i, generator.next());
    }
    return null;
  }

  public boolean hasNext() {
    return pending != null;
  }

  public GsTailNodeSet next() {
    if (pending == null) {
      // Returns null rather than throwing once the combinations are used up.
      return null;
    }
    //collect ratings as the first step, so that this data can be re-used later on
    pending.copyTo(next);
    next.calculateRating(defaultBuilderContext, schedulerContext);
    next.updateRatings();
    pending = generateNextTailSet(pending);
    return next;
  }

  public void remove() {
    throw new GsAssertException("Unsupported operation");
  }

}
