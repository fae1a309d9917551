/*
 * Builds a tail node for a commit when no ordinary alternative fits, by choosing a branch
 * reference that the validator accepts against the diff. The first non-null, non-skipped parent
 * becomes the node's parent. If the layout has shelves, candidates come from the node itself, then
 * from the nearest incoming paths that carry any, then from the branches of pushed parents, and
 * last from a shelf named "tmp". Each candidate is tried first as a shelf under its own name, then
 * with numeric suffixes, then with commit-id prefixes. Callers get an exception, never null, when
 * every name fails.
 */
package org.tmatesoft.translator.push.generator;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphPath;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.push.validator.IGsCommitGraphTailNodeValidator;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsFallbackTailNodeGenerator {

  /**
   * Caps the numeric-suffix pass at suffixes ".0" through ".999" for each candidate.
   */
  private static final int FALLBACK_BRANCH_ATTEMPT_LIMIT = 1000;

  private final IGsCommitGraphTailNodeValidator validator;
  private final GsCommitGraphDiff diff;
  private final TsRepositoryLayout repositoryLayout;

  GsFallbackTailNodeGenerator(IGsCommitGraphTailNodeValidator validator, GsCommitGraphDiff diff, TsRepositoryLayout repositoryLayout) {
    this.validator = validator;
    this.diff = diff;
    this.repositoryLayout = repositoryLayout;
  }

  @NotNull
  GsCommitGraphTailNode generateFallbackNode(GsMutableTailNode mutableNode) throws GsException {
    // Stays null when there are no parents or every parent is null or skipped; the node is then
    // built without a parent.
    IGsCommitGraphNode naturalParent = null;

    if (!mutableNode.getParents().isEmpty()) {
      for (IGsCommitGraphNode parent : mutableNode.getParents()) {
        //noinspection ConstantConditions
        if (parent == null || parent.isSkipped()) {
          continue;
        }
        naturalParent = parent;
        break;
      }
    }

    final GsCommitGraphTailNode node = generateFallbackNode(mutableNode, naturalParent);
    // Null here means all three naming passes produced no reference that passed validation.
    if (node == null) {
      throw new GsException("Failed to find branch for commit " + mutableNode.getCommitId());
    }
    return node;
  }

  @Nullable
  private GsCommitGraphTailNode generateFallbackNode(GsMutableTailNode mutableNode, IGsCommitGraphNode parent) throws GsException {
    // Without shelves, no reference is assigned and the validator is not consulted at all.
    if (!repositoryLayout.hasShelves()) {
      return new GsCommitGraphTailNode(mutableNode, null, parent);
    }

    List<GsBranchCandidate> branchCandidates = mutableNode.getBranchCandidates();
    if (branchCandidates.isEmpty()) {
      //finding nearest node with branch candidates
      branchCandidates = collectChildrenBranchCandidates(mutableNode.getDelegate());
    }
    if (branchCandidates.isEmpty()) {
      //if no children were found, use parent commit graph reference
      branchCandidates = collectParentBranchCandidates(mutableNode);
    }
    if (branchCandidates.isEmpty()) {
      // Used only when every other source came up empty; getFallbackShelf throws if the layout
      // cannot suggest a shelf for "tmp".
      GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(getFallbackShelf(), GsScheduledCandidateRating.NULL);
      branchCandidates = Collections.singletonList(branchCandidate);
    }

    for (GsBranchCandidate branchCandidate : branchCandidates) {
      GsCommitGraphReference reference = branchCandidate.getReference();
      // A non-shelf candidate is remapped to a shelf with the same short name; if the layout
      // cannot suggest one, the candidate is skipped.
      if (!reference.isShelf()) {
        //TODO: check whether it necessary to reuse the same branch name, but with "shelf" type
        reference = repositoryLayout.suggestCommitGraphReference(reference.getShortName(), GsCommitGraphReference.Type.SHELF);
      }
      if (reference == null) {
        continue;
      }
      GsCommitGraphTailNode node = new GsCommitGraphTailNode(mutableNode, reference, parent);
      if (!validator.isValidTailNode(node, diff)) {
        continue;
      }
      return node;
    }

    //just trying to generate reference names with unique suffix
    for (GsBranchCandidate branchCandidate : branchCandidates) {
      // For a candidate named "feature" this tries "feature.0", "feature.1" and so on up to
      // "feature.999", returning the first that validates.
      for (int i = 0; i < FALLBACK_BRANCH_ATTEMPT_LIMIT; i++) {
        GsCommitGraphReference reference = branchCandidate.getReference();
        String name = reference.getShortName() + "." + i;
        GsCommitGraphReference transformedReference = repositoryLayout.suggestCommitGraphReference(name, GsCommitGraphReference.Type.SHELF);
        if (transformedReference != null) {
          GsCommitGraphTailNode node = new GsCommitGraphTailNode(mutableNode, transformedReference, parent);
          if (validator.isValidTailNode(node, diff)) {
            return node;
          }
        }
      }
    }

    //generating references with commit id in the name
    for (GsBranchCandidate branchCandidate : branchCandidates) {
      String commitId = mutableNode.getCommitId().toString();
      // Prefixes start at three characters and stop one short of the full id; for the id "abcdef"
      // and the candidate "feature" it tries "feature-abc", "feature-abcd" and "feature-abcde".
      for (int i = 3; i < commitId.length(); i++) {
        String shelfName = branchCandidate.getReference().getShortName() + "-" + commitId.substring(0, i);
        GsCommitGraphReference reference = repositoryLayout.suggestCommitGraphReference(shelfName, GsCommitGraphReference.Type.SHELF);
        if (reference != null) {
          GsCommitGraphTailNode node = new GsCommitGraphTailNode(mutableNode, reference, parent);
          if (validator.isValidTailNode(node, diff)) {
            return node;
          }
        }
      }
    }

    return null;
  }

  @NotNull
  private GsCommitGraphReference getFallbackShelf() throws GsException {
    //TODO: introduce source branch name for shelves
    final String name = "tmp";
    final GsCommitGraphReference reference = repositoryLayout.suggestCommitGraphReference(name, GsCommitGraphReference.Type.SHELF);
    if (reference == null) {
      throw new GsException("Failed to create a shelf for name '" + name + "': invalid refspec specified");
    }
    return reference;
  }

  /**
   * Walks incoming paths level by level from the given node, summing ratings per reference over
   * every path at the current level. It returns at the first level that yields any candidate,
   * sorted with the highest rating first. A path whose list holds more than one node adds its
   * start node to the next level, so single-node paths end the walk along that route.
   */
  private List<GsBranchCandidate> collectChildrenBranchCandidates(IGsCommitGraphNode node) {
    if (node.getIncomingPaths().isEmpty()) {
      return Collections.emptyList();
    }

    Set<IGsCommitGraphNode> interesting = new LinkedHashSet<IGsCommitGraphNode>();
    interesting.add(node);

    while (!interesting.isEmpty()) {
      Set<IGsCommitGraphNode> following = new LinkedHashSet<IGsCommitGraphNode>();
      Map<GsCommitGraphReference, GsScheduledCandidateRating.SummarizedRatingCalculator> candidates =
          new HashMap<GsCommitGraphReference, GsScheduledCandidateRating.SummarizedRatingCalculator>();

      for (IGsCommitGraphNode n : interesting) {
        for (IGsCommitGraphPath path : n.getIncomingPaths()) {
          for (GsBranchCandidate branchCandidate : path.getBranchCandidates()) {
            GsCommitGraphReference reference = branchCandidate.getReference();
            GsScheduledCandidateRating.SummarizedRatingCalculator calculator = candidates.get(reference);
            if (calculator == null) {
              calculator = new GsScheduledCandidateRating.SummarizedRatingCalculator();
              candidates.put(reference, calculator);
            }
            calculator.addRating(branchCandidate.getRating());
          }

          if (path.asList().size() > 1) {
            following.add(path.getStartNode());
          }
        }
      }

      if (!candidates.isEmpty()) {
        List<GsBranchCandidate> result = new ArrayList<GsBranchCandidate>();
        for (Map.Entry<GsCommitGraphReference, GsScheduledCandidateRating.SummarizedRatingCalculator> entry : candidates.entrySet()) {
          GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(entry.getKey(), entry.getValue().calculate());
          result.add(branchCandidate);
        }
        // Reverse of the candidates' natural order, matching the order that
        // GsMutableTailNode.getBranchCandidates produces.
        Collections.sort(result, Collections.reverseOrder());
        return result;
      }

      interesting = following;
    }

    return Collections.emptyList();
  }

  /**
   * Maps each parent's pushed SVN branch back to a graph reference and rates it
   * CREATE_BRANCH_FROM_ITSELF; parents with no pushed info or no matching reference add nothing.
   */
  private List<GsBranchCandidate> collectParentBranchCandidates(GsMutableTailNode node) {
    if (node.getParentsCount() == 0) {
      return Collections.emptyList();
    }

    List<GsBranchCandidate> result = new ArrayList<GsBranchCandidate>();
    for (IGsCommitGraphNode parent : node.getParents()) {
      GsPushedCommitInfo info = parent.getPushedCommitInfo();
      if (info == null) {
        continue;
      }
      GsCommitGraphReference parentBranch = repositoryLayout.getCommitGraphReferenceBySvnBranch(info.getBranchBinding().getSvnBranch());
      if (parentBranch == null) {
        continue;
      }
      GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(parentBranch, GsScheduledCandidateRating.CREATE_BRANCH_FROM_ITSELF);
      result.add(branchCandidate);
    }

    return result;
  }

}
