/*
 * Rescales the ratings of branch candidates on a set of commit-graph paths by comparing each path
 * with the other paths that propose the same reference. For each path, a PathProcessor walks
 * outward from the path's start node along incoming paths, one level per round. For each commit it
 * reaches, it records a TraversedNode holding depth, commit count and whether any passed commit
 * has direct references in the snapshot. Walking ends after BRANCH_LOOKAHEAD rounds, when no
 * processor can extend, or when every processor's frontier lies inside other processors' walks.
 * Each candidate's rating is then scaled by the averaged shelf probability and complexity
 * coefficient of commits reached by both walks; shelf probabilities are returned unchanged.
 */
package org.tmatesoft.translator.push.processor;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphPath;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;

/**
 * This processor is responsible for adjusting paths' branch candidates ratings
 * based on other paths that share the same candidates.
 */
public class GsCommitGraphPathCorrector {

    /**
     * Rating multipliers for the MEDIUM (0.8) and HIGH or HIGHEST (0.1) shelf penalties; when both
     * checks pass in correctBranchCandidate both apply, e.g. 100 × 0.1 × 0.8 = 8.
     */
    public static final float MEDIUM_SHELF_RATING_DECREASE_COEFFICIENT = 0.8f;
    public static final float HIGH_SHELF_RATING_DECREASE_COEFFICIENT = 0.1f;

    /**
     * Exclusive ceiling shared by all three shelf conditions: a node with 1000 or more commits
     * behind it never counts as shelf-like.
     */
    private static final int SHELF_COMMITS_COUNT_LIMIT = 1000;
    /**
     * Weights of getComplexity's linear score: 2 per commit, 47 per depth level, plus 157 once if
     * any commit on the way has direct references; e.g. 10 commits at depth 2 give 20 + 94 = 114.
     */
    private static final int COMMIT_COMPLEXITY_WEIGHT = 2;
    private static final int DEPTH_COMPLEXITY_WEIGHT = 47;
    private static final int REFERENCE_COMPLEXITY_WEIGHT = 157;
    /**
     * Clamp range for the raw complexity; a value outside it is returned clamped, without the
     * history coefficient being applied.
     */
    private static final int MINIMAL_NODE_COMPLEXITY = 1;
    private static final int MAXIMAL_NODE_COMPLEXITY = 1 << 10;
    private static final double MAXIMAL_RATIO = 1024; // Cannot be less than 1.
    private static final double MINIMAL_RATIO = 1 / 1024d; // Must be equal to 1 / MAXIMAL_RATIO.
    /**
     * Output range of normalizeComplexityCoefficient: ratios below 1 map into [0.5, 1] and ratios
     * above 1 into [1, about 1.0015].
     */
    private static final double MINIMAL_COMPLEXITY_COEFFICIENT = 0.5;
    private static final double MAXIMAL_COMPLEXITY_COEFFICIENT = 1 + 0.0015f;
    /**
     * The float casts mean the stored doubles are float approximations of 1.2, 0.4 and 0.6;
     * getHistoryCoefficient picks one of them.
     */
    private static final double NATURAL_HISTORY_INCREASE_COEFFICIENT = (float)1.2;
    private static final double SHELF_DECREASE_COEFFICIENT = (float)0.4;
    private static final double NOT_NATURAL_HISTORY_DECREASE_COEFFICIENT = (float)0.6;

    /**
     * At most this many extension rounds run in correct, and the first round only records the
     * path's start node.
     */
    private static final int BRANCH_LOOKAHEAD = 8;
    /**
     * Checked before a round, so a processor stops extending once it holds more than 256 nodes,
     * though the round that crosses the limit may add many more.
     */
    private static final int TRAVERSED_NODES_LIMIT = 256;

    /**
     * Consulted only by TraversedNode.addParent, to look up the direct references of commits on a
     * path.
     */
    private final GsCommitGraphSnapshot snapshot;

    public GsCommitGraphPathCorrector(GsCommitGraphSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Returns one Result per path, in the input set's iteration order. An empty set gives an empty
     * list, and a single path is returned untouched because there is nothing to compare it with.
     */
    public List<Result> correct(Set<IGsCommitGraphPath> paths) {
        if(paths.isEmpty()) {
            return Collections.emptyList();
        }

        if(paths.size() == 1) {
            IGsCommitGraphPath path = paths.iterator().next();
            Result result = new Result(path, path.getBranchCandidates(), path.getShelfProbability());
            return Collections.singletonList(result);
        }

        Set<PathProcessor> processors = buildProcessors(paths);

        // Each round extends every processor by one level, stopping early when none could extend
        // or when every walking processor's frontier is already covered by the others.
        for(int i = 0; i < BRANCH_LOOKAHEAD; i++) {
            boolean done = true;
            for(PathProcessor processor : processors) {
                boolean hasNext = processor.extendBoundaryNodes();
                if(hasNext) {
                    done = false;
                }
            }
            if(done) {
                break;
            }

            // Runs after extension so that the frontiers just produced are the ones compared;
            // covered processors are marked done and stop extending in later rounds.
            done = pathsMerged(processors);
            if(done) {
                break;
            }
        }

        return doCalculate(processors);
    }

    private Set<PathProcessor> buildProcessors(Set<IGsCommitGraphPath> paths) {

        // The LinkedHashSet keeps input order, which fixes the order of results; PathProcessor
        // does not override equals, so every path gets its own processor.
        Set<PathProcessor> processors = new LinkedHashSet<PathProcessor>(paths.size());
        for(IGsCommitGraphPath path : paths) {
            processors.add(new PathProcessor(path));
        }
        return processors;

    }

    /**
     * Marks a processor done when each of its boundary nodes is in at least one other processor's
     * traversal, so an empty frontier also counts as covered. Returns true only if every processor
     * that has started walking ends up done.
     */
    private boolean pathsMerged(Set<PathProcessor> processors) {

        boolean allPathsMerged = true;

        for(PathProcessor processor : processors) {
            if(processor.boundaryNodes == null) {
                continue;
            }

            boolean done = true;
            for(IGsCommitGraphNode boundaryNode : processor.boundaryNodes) {
                boolean merged = false;
                for(PathProcessor otherProcessor : processors) {
                    if(processor == otherProcessor) {
                        continue;
                    }

                    if(otherProcessor.traversed(boundaryNode.getCommitId())) {
                        merged = true;
                        break;
                    }
                }

                if(!merged) {
                    done = false;
                }
            }

            if(done) {
                processor.markDone();
            } else {
                allPathsMerged = false;
            }
        }

        return allPathsMerged;

    }

    private List<Result> doCalculate(Set<PathProcessor> processors) {

        List<Result> results = new ArrayList<Result>(processors.size());

        for(PathProcessor processor : processors) {
            IGsCommitGraphPath path = processor.path;

            // Each candidate is corrected on its own against all processors' traversals, and the
            // original order is kept.
            List<GsBranchCandidate> branchCandidates = new ArrayList<GsBranchCandidate>(path.getBranchCandidates().size());
            for(GsBranchCandidate branchCandidate : path.getBranchCandidates()) {
                GsBranchCandidate correctedBranchCandidate = correctBranchCandidate(branchCandidate, processor, processors);
                branchCandidates.add(correctedBranchCandidate);
            }

            GsCommitGraphPathShelfProbability correctedShelfProbability = correctShelfProbability(path.getShelfProbability());
            Result result = new Result(path, branchCandidates, correctedShelfProbability);
            results.add(result);
        }

        return results;

    }

    /**
     * Looks for other paths proposing the same reference. With none, only this path's own shelf
     * probability adjusts the rating. Otherwise commits reached by both walks are paired where
     * both nodes lead on to that reference; with no such pair, the candidate comes back unchanged.
     */
    private GsBranchCandidate correctBranchCandidate(GsBranchCandidate branchCandidate, PathProcessor processor, Set<PathProcessor> processors) {

        Set<PathProcessor> interestingProcessors = new LinkedHashSet<PathProcessor>(processors.size());
        for(PathProcessor otherProcessor : processors) {
            if(processor == otherProcessor) {
                continue;
            }

            for(GsBranchCandidate otherBranchCandidate : otherProcessor.path.getBranchCandidates()) {
                if(branchCandidate.getReference().equals(otherBranchCandidate.getReference())) {
                    interestingProcessors.add(otherProcessor);
                    break;
                }
            }
        }

        if(interestingProcessors.isEmpty()) {
            return correctShelfCandidate(branchCandidate, processor.path.getShelfProbability());
        }

        List<IntersectedNodePair> intersectedNodePairs = new ArrayList<IntersectedNodePair>();
        for(PathProcessor pathProcessor : interestingProcessors) {
            if(processor == pathProcessor) {
                continue;
            }

            List<IntersectedNodePair> intersected = intersectPaths(branchCandidate, processor, pathProcessor);
            intersectedNodePairs.addAll(intersected);
        }

        if(intersectedNodePairs.isEmpty()) {
            return branchCandidate;
        }

        // Shelf probabilities of all pairs are averaged by the calculator, while the complexity
        // coefficients are summed here and divided by the pair count further down.
        GsCommitGraphPathShelfProbability.AverageProbabilityCalculator calculator = new GsCommitGraphPathShelfProbability.AverageProbabilityCalculator();
        float summarizedComplexityCoefficient = 0.f;
        for(IntersectedNodePair intersectedNodePair : intersectedNodePairs) {
            GsCommitGraphPathShelfProbability shelfProbability = intersectedNodePair.calculateLeftShelfProbability();
            calculator.addProbability(shelfProbability);

            float complexityCoefficient = intersectedNodePair.calculateLeftNodeComplexityCoefficient();
            summarizedComplexityCoefficient += complexityCoefficient;
        }
        GsCommitGraphPathShelfProbability shelfProbability = calculator.calculate();

        // Only branch references get the shelf penalty, and both multiplications apply when the
        // averaged probability reaches both thresholds.
        if(branchCandidate.getReference().isBranch()) {
            if(shelfProbability.getValue() >= GsCommitGraphPathShelfProbability.HIGH.getValue()) {
                branchCandidate = branchCandidate.multiplyRatingBy(HIGH_SHELF_RATING_DECREASE_COEFFICIENT);
            }
            if(shelfProbability.getValue() >= GsCommitGraphPathShelfProbability.MEDIUM.getValue()) {
                branchCandidate = branchCandidate.multiplyRatingBy(MEDIUM_SHELF_RATING_DECREASE_COEFFICIENT);
            }
        }

        // The averaged coefficient applies to every reference kind; e.g. pairs giving 0.75 and
        // 1.0015 average to about 0.875.
        float complexityCoefficient = summarizedComplexityCoefficient / intersectedNodePairs.size();
        return branchCandidate.multiplyRatingBy(complexityCoefficient);

    }

    /**
     * Unlike the shared-reference case, the strong penalty needs HIGHEST rather than HIGH, and the
     * checks return early, so at most one multiplier is applied.
     */
    private GsBranchCandidate correctShelfCandidate(GsBranchCandidate branchCandidate, GsCommitGraphPathShelfProbability shelfProbability) {

        if(shelfProbability.getValue() >= GsCommitGraphPathShelfProbability.HIGHEST.getValue()) {
            return branchCandidate.multiplyRatingBy(HIGH_SHELF_RATING_DECREASE_COEFFICIENT);
        }
        if(shelfProbability.getValue() >= GsCommitGraphPathShelfProbability.MEDIUM.getValue()) {
            return branchCandidate.multiplyRatingBy(MEDIUM_SHELF_RATING_DECREASE_COEFFICIENT);
        }
        return branchCandidate;

    }

    private GsCommitGraphPathShelfProbability correctShelfProbability(GsCommitGraphPathShelfProbability shelfProbability) {

        return shelfProbability; // Do not correct shelf probability.

    }

    /**
     * Pairs every commit traversed by both processors where both TraversedNodes have an outgoing
     * path proposing the candidate's reference. The node from processor is the left side, so
     * coefficients are computed from the corrected path's viewpoint.
     */
    @NotNull
    private List<IntersectedNodePair> intersectPaths(GsBranchCandidate branchCandidate, PathProcessor processor, PathProcessor otherProcessor) {
        List<IntersectedNodePair> intersection = new ArrayList<IntersectedNodePair>();

        for(Map.Entry<GsObjectId, TraversedNode> entry : processor.traversedNodes.entrySet()) {
            GsObjectId commitId = entry.getKey();
            TraversedNode node = entry.getValue();
            TraversedNode otherNode = otherProcessor.traversedNodes.get(commitId);
            if(otherNode == null) {
                continue;
            }

            GsCommitGraphReference reference = branchCandidate.getReference();
            if(node.hasBranchCandidate(reference) && otherNode.hasBranchCandidate(reference)) {
                intersection.add(new IntersectedNodePair(reference, node, otherNode));
            }
        }

        return intersection;
    }


    /**
     * Walk state for one path. boundaryNodes is null before the first extension and afterwards
     * holds the frontier reached in the latest round, while traversedNodes maps each reached
     * commit to its accumulated measures.
     */
    private class PathProcessor {

        private IGsCommitGraphPath path;
        private Set<IGsCommitGraphNode> boundaryNodes;
        private Map<GsObjectId, TraversedNode> traversedNodes;
        private boolean done;

        private PathProcessor(IGsCommitGraphPath path) {
            this.path = path;
            boundaryNodes = null;
            traversedNodes = new HashMap<GsObjectId, TraversedNode>();
            done = false;
        }

        private boolean extendBoundaryNodes() {
            if(done) {
                return false;
            }

            // The first call records only the path's own start node and reports progress, so the
            // loop keeps going.
            if(boundaryNodes == null) {
                addFirstBoundaryNode();

                return true;
            } else if(boundaryNodes.isEmpty()) {
                return false;
            } else {
                if(traversedNodes.size() > TRAVERSED_NODES_LIMIT) {
                    // Stop extending once too many commits have been traversed.
                    return false;
                }

                // The new frontier is the start node of each incoming path of every current
                // boundary node; a node reached several times appears once in the set.
                Set<IGsCommitGraphNode> nextBoundaryNodes = new HashSet<IGsCommitGraphNode>();

                for(IGsCommitGraphNode boundaryNode : boundaryNodes) {
                    for(IGsCommitGraphPath incomingPath : boundaryNode.getIncomingPaths()) {
                        IGsCommitGraphNode nextBoundaryNode = addTraversedNodeForPath(incomingPath);
                        nextBoundaryNodes.add(nextBoundaryNode);
                    }
                }

                boundaryNodes = nextBoundaryNodes;

                return true;
            }
        }

        private void addFirstBoundaryNode() {
            boundaryNodes = new HashSet<IGsCommitGraphNode>();
            IGsCommitGraphNode node = addTraversedNodeForPath(path);
            boundaryNodes.add(node);
        }

        /**
         * Reuses any node already recorded for the commit, so a commit reached along several paths
         * keeps one TraversedNode whose measures take the maximum over those paths.
         */
        private IGsCommitGraphNode addTraversedNodeForPath(IGsCommitGraphPath path) {
            IGsCommitGraphNode node = path.getStartNode();

            TraversedNode traversedNode = traversedNodes.get(node.getCommitId());
            if(traversedNode == null) {
                traversedNode = new TraversedNode(node);
                traversedNodes.put(node.getCommitId(), traversedNode);
            }

            traversedNode.addPath(path, traversedNodes);

            return node;
        }

        private boolean traversed(GsObjectId commitId) {
            return traversedNodes.containsKey(commitId);
        }

        public void markDone() {
            done = true;
        }
    }

    /**
     * Per-commit measures within one walk: depth counts paths along the longest recorded chain,
     * commitsCount is the largest total path length, and hasReferencesOnPath becomes true once any
     * commit along a route has direct references.
     */
    private class TraversedNode {

        private final IGsCommitGraphNode commit;
        private int depth;
        private int commitsCount;
        private boolean hasReferencesOnPath;

        private TraversedNode(IGsCommitGraphNode commit) {
            this.commit = commit;
            this.depth = 0;
            this.commitsCount = 0;
            this.hasReferencesOnPath = false;
        }

        /**
         * Merges one more route into this node by taking maxima, so a later route never lowers the
         * values. Example: a parent at depth 2 with 5 commits and a 3-commit path give depth 3 and
         * count 8. With no recorded parent, the route counts as depth 0 and 0 commits. The
         * snapshot scan is skipped once references are already known.
         */
        private void addParent(@Nullable TraversedNode parent, IGsCommitGraphPath pathToChild) {
            int parentDepth = (parent == null ? 0 : parent.depth);
            int parentCommitsCount = (parent == null ? 0 : parent.commitsCount);
            depth = Math.max(depth, parentDepth + 1);
            commitsCount = Math.max(commitsCount, parentCommitsCount + pathToChild.asList().size());
            if(parent != null && parent.hasReferencesOnPath) {
                hasReferencesOnPath = true;
            }
            if(!hasReferencesOnPath) {
                for(IGsCommitGraphNode node : pathToChild.asList()) {
                    Set<GsCommitGraphReference> directReferences = snapshot.getDirectReferences(node.getCommitId());
                    if(!directReferences.isEmpty()) {
                        hasReferencesOnPath = true;
                        break;
                    }
                }
            }
        }

        /**
         * The parent is whatever node is already recorded for the path's end commit; if none is
         * recorded, this node gets depth 1 and just the path's commits.
         */
        private void addPath(IGsCommitGraphPath path, Map<GsObjectId, TraversedNode> traversedNodes) {
            IGsCommitGraphNode pathEndNode = path.getEndNode();
            TraversedNode traversedPathEndNode = traversedNodes.get(pathEndNode.getCommitId());
            addParent(traversedPathEndNode, path);

        }

        private boolean hasBranchCandidate(GsCommitGraphReference reference) {
            return getBranchCandidatePath(reference) != null;
        }

        /**
         * Among this commit's outgoing paths, picks the one whose candidate for the reference
         * scores highest. A score must exceed the NULL rating's, and ties keep the first path
         * found. Returns null when no outgoing path proposes the reference.
         */
        private IGsCommitGraphPath getBranchCandidatePath(GsCommitGraphReference reference) {
            if(commit.getOutgoingPaths().isEmpty()) {
                return null;
            }

            IGsCommitGraphPath referencePath = null;
            GsScheduledCandidateRating rating = GsScheduledCandidateRating.NULL;

            for(IGsCommitGraphPath path : commit.getOutgoingPaths()) {
                for(GsBranchCandidate branchCandidate : path.getBranchCandidates()) {
                    if(branchCandidate.getReference().equals(reference)) {
                        if(branchCandidate.getRating().getScore() > rating.getScore()) {
                            referencePath = path;
                            rating = branchCandidate.getRating();
                        }
                    }
                }
            }

            return referencePath;
        }

        /**
         * The depth limits 1, 3 and 5 nest, so a node meeting the strong condition also meets the
         * medium and weak ones.
         */
        private boolean appliesStrongShelfCondition() {
            // Strictest check: shallow depth, no references on the path and a limited number of commits.
            return depth <= 1 && !hasReferencesOnPath && commitsCount < SHELF_COMMITS_COUNT_LIMIT;
        }

        private boolean appliesMediumShelfCondition() {
            // Looser check allowing a somewhat deeper history.
            return depth <= 3 && !hasReferencesOnPath && commitsCount < SHELF_COMMITS_COUNT_LIMIT;
        }

        private boolean appliesWeakShelfCondition() {
            // Loosest check allowing the deepest history.
            return depth <= 5 && !hasReferencesOnPath && commitsCount < SHELF_COMMITS_COUNT_LIMIT;
        }

        /**
         * Example: 10 commits at depth 2 with no references give 114, which a coefficient of 1.2
         * turns into (int)(114 × 1.2) = 136. Raw scores clamped to 1 or 1024 skip the coefficient.
         * A candidate path for the reference is required, because getHistoryCoefficient
         * dereferences it.
         */
        private int getComplexity(GsCommitGraphReference reference) {
            int complexity =
                commitsCount * COMMIT_COMPLEXITY_WEIGHT +
                depth * DEPTH_COMPLEXITY_WEIGHT +
                (hasReferencesOnPath ? REFERENCE_COMPLEXITY_WEIGHT : 0);

            if(complexity < MINIMAL_NODE_COMPLEXITY) {
                return MINIMAL_NODE_COMPLEXITY;
            }

            if(complexity > MAXIMAL_NODE_COMPLEXITY) {
                return MAXIMAL_NODE_COMPLEXITY;
            }

            double historyCoefficient = getHistoryCoefficient(reference);

            return (int)(complexity * historyCoefficient);
        }

        /**
         * Uses the best-rated outgoing path for the reference. A shelf probability of HIGH or more
         * gives 0.4, a path whose getStartNodeParentIndex is 0 gives 1.2, and any other path gives
         * 0.6.
         */
        private double getHistoryCoefficient(GsCommitGraphReference reference) {
            IGsCommitGraphPath path = getBranchCandidatePath(reference);

            if(path.getShelfProbability().getValue() >= GsCommitGraphPathShelfProbability.HIGH.getValue()) {
                return SHELF_DECREASE_COEFFICIENT;
            }

            if(path.getStartNodeParentIndex() == 0) {
                return NATURAL_HISTORY_INCREASE_COEFFICIENT;
            }

            return NOT_NATURAL_HISTORY_DECREASE_COEFFICIENT;
        }
    }

    /**
     * One commit reached by two walks that both propose the same reference; left belongs to the
     * path being corrected and right to the other path.
     */
    private class IntersectedNodePair {

        private final GsCommitGraphReference reference;
        private final TraversedNode leftNode;
        private final TraversedNode rightNode;

        private IntersectedNodePair(GsCommitGraphReference reference, TraversedNode leftNode, TraversedNode rightNode) {
            this.reference = reference;
            this.leftNode = leftNode;
            this.rightNode = rightNode;
        }

        /**
         * Estimates the shelf probability of the left node, depending on which shelf condition
         * it satisfies while the right node does not satisfy the medium shelf condition.
         */
        @NotNull
        public GsCommitGraphPathShelfProbability calculateLeftShelfProbability() {
            // Checks run from strictest to loosest and the first match wins; if the right node
            // meets the medium condition, the result is always NULL.
            if(leftNode.appliesStrongShelfCondition() && !rightNode.appliesMediumShelfCondition()) {
                return GsCommitGraphPathShelfProbability.HIGHEST;
            }

            if(leftNode.appliesMediumShelfCondition() && !rightNode.appliesMediumShelfCondition()) {
                return GsCommitGraphPathShelfProbability.HIGH;
            }

            if(leftNode.appliesWeakShelfCondition() && !rightNode.appliesMediumShelfCondition()) {
                return GsCommitGraphPathShelfProbability.LOW;
            }

            return GsCommitGraphPathShelfProbability.NULL;
        }

        /**
         * Normalized ratio of left to right node complexity, scaled by the left node's history coefficient.
         */
        public float calculateLeftNodeComplexityCoefficient() {
            // Unless the raw complexity was clamped, the left node's history coefficient counts
            // twice: inside getComplexity and again below. Example: left 50 and right 200 give
            // ratio 0.25, which normalizes to about 0.625 and becomes about 0.75 after × 1.2.
            int leftComplexity = leftNode.getComplexity(reference);
            int rightComplexity = rightNode.getComplexity(reference);
            double ratio = (double)leftComplexity / (double)rightComplexity;
            double normalizedComplexityCoefficient = normalizeComplexityCoefficient(ratio);
            double historyCoefficient = leftNode.getHistoryCoefficient(reference);
            return (float)(normalizedComplexityCoefficient * historyCoefficient);
        }

        /**
         * Ratios within 0.00001 of 1 give exactly 1 instead of going through map.
         */
        private double normalizeComplexityCoefficient(double ratio) {
            final double epsilon = 0.00001;
            if(Math.abs(ratio - 1) <= epsilon) {
                return 1;
            }

            if(ratio < 1) {
                return map(ratio, MINIMAL_COMPLEXITY_COEFFICIENT, 1, MINIMAL_RATIO, 1, true);
            }

            return map(ratio, 1, MAXIMAL_COMPLEXITY_COEFFICIENT, 1, MAXIMAL_RATIO, false);
        }

        /**
         * Linear map on the distance from maximalRatio, with the fraction capped at 1. With
         * reverse (ratios below 1, maximalRatio 1), ratio 0.5 gives 1 − 0.5 × 0.5005 ≈ 0.75, and
         * ratios near 0 approach 0.5. Without reverse (maximalRatio 1024), ratio 2 gives 1 +
         * 0.0015 × 1022/1023 ≈ 1.0015, ratio 1024 gives 1, and ratios of 2048 or more give 1.0015
         * again.
         */
        private double map(double ratio, double from, double to, double minimalRatio, double maximalRatio, boolean reverse) {
            from = Math.min(from, to);
            to = Math.max(from, to);
            minimalRatio = Math.min(minimalRatio, maximalRatio);
            maximalRatio = Math.max(minimalRatio, maximalRatio);
            double ratioDiff = Math.abs(ratio - maximalRatio);
            double maximalRatioDiff = Math.abs(maximalRatio - minimalRatio);
            double normalizedRatio = Math.min(ratioDiff / maximalRatioDiff, 1);

            double result;
            if(reverse) {
                result = to - (to - from) * normalizedRatio;
            } else {
                result = from + Math.abs(to - from) * normalizedRatio;
            }

            return result;
        }

    }


    /**
     * Output for one input path: the path itself, its candidates in original order with corrected
     * ratings, and its shelf probability as it came in.
     */
    public static class Result {

        private final IGsCommitGraphPath incomingPath;
        private final List<GsBranchCandidate> branchCandidates;
        private final GsCommitGraphPathShelfProbability shelfProbability;

        private Result(IGsCommitGraphPath incomingPath, List<GsBranchCandidate> branchCandidates, GsCommitGraphPathShelfProbability shelfProbability) {
            this.incomingPath = incomingPath;
            this.branchCandidates = branchCandidates;
            this.shelfProbability = shelfProbability;
        }

        public IGsCommitGraphPath getIncomingPath() {
            return incomingPath;
        }

        @NotNull
        public List<GsBranchCandidate> getBranchCandidates() {
            return branchCandidates;
        }

        @NotNull
        public GsCommitGraphPathShelfProbability getShelfProbability() {
            return shelfProbability;
        }
    }

}
