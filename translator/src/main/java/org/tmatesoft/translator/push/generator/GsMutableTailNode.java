/*
 * Accumulates the branch candidates and dependency collectors of a tail node that is not yet
 * fixed. Ratings offered for the same reference are folded into one summarizing calculator per
 * reference, and getBranchCandidates turns these into candidates sorted in reverse of their
 * natural order. Both collections are created only on first write, so readers get empty results
 * until then; calculateTotalCandidatesRating is the exception, because it creates the map when it
 * runs.
 */
package org.tmatesoft.translator.push.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating.Calculator;

public class GsMutableTailNode extends GsAbstractTailNode {

  /**
   * Stays null until a candidate with a nonzero score is added.
   */
  private Map<GsCommitGraphReference, Calculator> branchCandidates;
  private Set<DependencyCollector> dependencyCollectors;

  public GsMutableTailNode(IGsCommitGraphNode delegate, GsCommitGraphNodeInfo nodeInfo, Set<GsCommitGraphReference> directReferences) {
    super(delegate, nodeInfo, directReferences);
  }

  private Map<GsCommitGraphReference, Calculator> getMutablePrimaryBranchCandidates() {
    if (branchCandidates == null) {
      branchCandidates = new HashMap<GsCommitGraphReference, Calculator>();
    }
    return branchCandidates;
  }

  /**
   * Builds a new list on each call from the calculators' current values, so later additions change
   * later results.
   */
  public List<GsBranchCandidate> getBranchCandidates() {
    if (branchCandidates == null) {
      return Collections.emptyList();
    }
    List<GsBranchCandidate> result = new ArrayList<GsBranchCandidate>(branchCandidates.size());
    for (Map.Entry<GsCommitGraphReference, Calculator> entry : branchCandidates.entrySet()) {
      final GsCommitGraphReference reference = entry.getKey();
      final GsScheduledCandidateRating rating = entry.getValue().calculate();
      GsBranchCandidate candidate = GsBranchCandidate.createNoValidation(reference, rating);
      result.add(candidate);
    }
    Collections.sort(result, Collections.reverseOrder());
    return result;
  }

  public void addBranchCandidate(GsBranchCandidate branchCandidate) {
    // Zero-score candidates are dropped before any map entry is made, so they neither appear as
    // candidates nor create the map.
    if (branchCandidate.getRating().getScore() == 0) {
      return;
    }
    final GsCommitGraphReference reference = branchCandidate.getReference();

    Calculator calculator = getMutablePrimaryBranchCandidates().get(reference);
    if (calculator == null) {
      calculator = new GsScheduledCandidateRating.SummarizedRatingCalculator();
      getMutablePrimaryBranchCandidates().put(reference, calculator);
    }
    calculator.addRating(branchCandidate.getRating());
  }

  /**
   * Adds up each reference's calculated score and returns 0 when nothing has been added; unlike
   * the getters, it creates the map if it is missing.
   */
  int calculateTotalCandidatesRating() {
    int totalScore = 0;
    for (Calculator ratingCalculator : getMutablePrimaryBranchCandidates().values()) {
      totalScore += ratingCalculator.calculate().getScore();
    }
    return totalScore;
  }

  private Set<DependencyCollector> getMutableDependencies() {
    if (dependencyCollectors == null) {
      dependencyCollectors = new LinkedHashSet<DependencyCollector>();
    }
    return dependencyCollectors;
  }

  public Set<DependencyCollector> getDependencyCollectors() {
    if (dependencyCollectors == null) {
      return Collections.emptySet();
    }
    // Read-only view over the live set, so collectors added later show through it; insertion order
    // is kept.
    return Collections.unmodifiableSet(dependencyCollectors);
  }

  public void addDependencyCollector(DependencyCollector dependencyCollector) {
    getMutableDependencies().add(dependencyCollector);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("GsMutableTailNode[");
    sb.append(getCommitId());
    sb.append(" candidates=").append(branchCandidates);
    sb.append(']');
    return sb.toString();
  }

  /**
   * A collector reports the nodes this tail depends on by passing each one to the handler it is
   * given.
   */
  public interface DependencyHandler {

    void handleDependency(IGsCommitGraphNode node);

  }

  public interface DependencyCollector {

    void collectDependencies(DependencyHandler handler);

  }

}
