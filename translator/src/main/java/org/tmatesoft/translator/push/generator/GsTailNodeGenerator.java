/*
 * Precomputes the validated tail-node alternatives for one mutable node, pairing each branch
 * candidate, taken in the node's rating order, with each of its parents. The set is fixed once
 * construction ends, is kept in insertion order, and can be walked again from the start after
 * reset.
 */
package org.tmatesoft.translator.push.generator;

import com.miratra.svngitkit.core.exceptions.GsAssertException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.validator.IGsCommitGraphTailNodeValidator;

class GsTailNodeGenerator implements IGsTailNodeGenerator {

  private final Set<GsCommitGraphTailNode> nodeStates;

  private Iterator<GsCommitGraphTailNode> iterator;

  GsTailNodeGenerator(IGsCommitGraphTailNodeValidator validator, GsCommitGraphDiff diff, GsMutableTailNode mutableNode, int limit) {
    final List<GsBranchCandidate> branchCandidates = mutableNode.getBranchCandidates();
    List<IGsCommitGraphNode> ancestors = mutableNode.getParents();
    if (ancestors.isEmpty()) {
      // A single null ancestor lets a commit without parents still produce one node per candidate.
      ancestors = Collections.singletonList(null);
    }

    // The capacity covers every candidate-ancestor pair plus a little slack; it does not limit the
    // set's size.
    nodeStates = new LinkedHashSet<GsCommitGraphTailNode>(ancestors.size() * branchCandidates.size() + 3);

    for (GsBranchCandidate branchCandidate : branchCandidates) {
      for (IGsCommitGraphNode ancestor : ancestors) {
        GsCommitGraphReference reference = branchCandidate.getReference();
        GsCommitGraphTailNode node = new GsCommitGraphTailNode(mutableNode, reference, ancestor);
        if (validator.isValidTailNode(node, diff)) {
          nodeStates.add(node);
        }
      }
      // The limit is checked only after all ancestors of a candidate have been tried, so the set
      // can go past it; with a limit of 5 and 2 ancestors, it stops once the size reaches 6.
      if (nodeStates.size() > limit) {
        break;
      }
    }

    reset();
  }

  public void reset() {
    iterator = nodeStates.iterator();
  }

  public int getStatesCount() {
    return nodeStates.size();
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public GsCommitGraphTailNode next() {
    return iterator.next();
  }

  public void remove() {
    throw new GsAssertException("Unsupported operation");
  }

}
