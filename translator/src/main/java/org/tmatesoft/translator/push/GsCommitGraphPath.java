/*
 * Holds one path of the commit graph while GsCommitGraphNodeBuilder builds it and answers queries
 * about it afterwards. The builder must call start once, extend for each inner node and finish
 * once; each step appends the node and passes per-processor data to every path processor. build
 * then turns the processors' attributes into a capped average shelf probability and a best-first
 * candidate list, applyCorrection may replace both, and freeze makes the collections read-only and
 * drops the attributes.
 */
package org.tmatesoft.translator.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathCorrector;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathShelfProbability;
import org.tmatesoft.translator.push.processor.IGsCommitGraphPathProcessor;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;

/**
 * A path built by GsCommitGraphNodeBuilder: it starts at a node, leaves it through one parent
 * slot and runs from child to parent until it finishes at the next separator node. Every path
 * processor keeps one attribute along the path; build() turns them into the branch candidates
 * and the shelf probability, which the corrector may still adjust before freeze().
 * Paths compare by identity.
 */
public class GsCommitGraphPath implements IGsCommitGraphPath {

    private final int startNodeParentIndex;
    /**
     * Grows during building and is wrapped read-only by freeze; index 0 is the start node.
     */
    private List<IGsCommitGraphNode> nodes;
    /**
     * One attribute per processor, kept in processor order; only valid between start and freeze.
     */
    private final Map<IGsCommitGraphPathProcessor, IGsCommitGraphPathAttribute> attributes;
    /**
     * A set, so a reference reached through several incoming paths is kept once, in first-seen
     * order.
     */
    private Set<GsCommitGraphReference> reachableReferences;
    private List<GsBranchCandidate> branchCandidates;
    /**
     * Stays NULL until build or applyCorrection sets it.
     */
    private GsCommitGraphPathShelfProbability shelfProbability;

    public GsCommitGraphPath(int startNodeParentIndex) {
        this.startNodeParentIndex = startNodeParentIndex;
        this.nodes = new ArrayList<IGsCommitGraphNode>();
        this.attributes = new LinkedHashMap<IGsCommitGraphPathProcessor, IGsCommitGraphPathAttribute>();
        this.reachableReferences = new LinkedHashSet<GsCommitGraphReference>();
        this.branchCandidates = new ArrayList<GsBranchCandidate>();
        this.shelfProbability = GsCommitGraphPathShelfProbability.NULL;
    }

    /* Building */

    /**
     * The references reachable from the path are those at its start node and those reachable
     * from the paths that lead into the start node.
     */
    void start(GsCommitGraphNode node, List<IGsCommitGraphNodeAttribute> nodeAttributes,
               List<IGsCommitGraphPathProcessor> pathProcessors,
               Set<GsCommitGraphReference> directReferences, int parentCount) {
        // The start node must come first, because getStartNode reads index 0.
        nodes.add(node);
        reachableReferences.addAll(directReferences);
        // Incoming paths must already hold their reachable references, so paths leading into this
        // node have to be started before this one.
        for (IGsCommitGraphPath incomingPath : node.getIncomingPaths()) {
            reachableReferences.addAll(incomingPath.getReachableReferences());
        }
        for (IGsCommitGraphPathProcessor processor : pathProcessors) {
            // Each processor gets a fresh attribute here; extend, finish and build look it up by
            // processor, so start must run before them.
            final IGsCommitGraphPathAttribute attribute = processor.createPathAttribute();
            attributes.put(processor, attribute);
            processor.startPath(attribute, new IGsCommitGraphPathProcessor.PathStartNode(directReferences,
                    node.getIncomingPaths(), findNodeAttribute(nodeAttributes, processor), startNodeParentIndex, parentCount));
        }
    }

    void extend(GsCommitGraphNode node, List<IGsCommitGraphNodeAttribute> nodeAttributes,
                List<IGsCommitGraphPathProcessor> pathProcessors) {
        nodes.add(node);
        // Position of the node within this path; the third node added gets 2.
        final int commitIdx = nodes.size() - 1;
        for (IGsCommitGraphPathProcessor processor : pathProcessors) {
            processor.extendPath(attributes.get(processor),
                    new IGsCommitGraphPathProcessor.PathNode(findNodeAttribute(nodeAttributes, processor), commitIdx));
        }
    }

    void finish(GsCommitGraphNode node, List<IGsCommitGraphNodeAttribute> nodeAttributes, int parentCount,
                List<IGsCommitGraphPathProcessor> pathProcessors) {
        nodes.add(node);
        final int commitIdx = nodes.size() - 1;
        for (IGsCommitGraphPathProcessor processor : pathProcessors) {
            // The end node passes its pushed flag and parent count, letting processors judge where
            // the path stops.
            processor.finishPath(attributes.get(processor), new IGsCommitGraphPathProcessor.PathEndNode(
                    findNodeAttribute(nodeAttributes, processor), node.getIncomingPaths(), node.isPushed(), commitIdx, parentCount));
        }
    }

    /**
     * The shelf probability is the average of the processors' probabilities, each capped at what
     * its attribute type may claim; processors without an opinion (null) do not count. Candidates
     * suggested for the same reference add up, and the list is sorted best first.
     */
    void build(List<IGsCommitGraphPathProcessor> pathProcessors) {
        final GsCommitGraphPathShelfProbability.AverageProbabilityCalculator calculator =
                new GsCommitGraphPathShelfProbability.AverageProbabilityCalculator();
        for (IGsCommitGraphPathProcessor processor : pathProcessors) {
            final GsCommitGraphPathShelfProbability probability = processor.computeShelfProbability(attributes.get(processor));
            if (probability != null) {
                final GsCommitGraphPathShelfProbability cap = processor.getSupportedAttributeType().getShelfProbability();
                // A probability above the cap of the processor's attribute type is replaced by the
                // cap; for example 0.9 against a cap of 0.5 adds 0.5.
                calculator.addProbability(probability.getValue() <= cap.getValue() ? probability : cap);
            }
        }
        // Computed before candidates are suggested, because each processor receives this
        // probability when suggesting.
        shelfProbability = calculator.calculate();

        final Map<GsCommitGraphReference, GsScheduledCandidateRating.Calculator> ratings =
                new LinkedHashMap<GsCommitGraphReference, GsScheduledCandidateRating.Calculator>();
        for (IGsCommitGraphPathProcessor processor : pathProcessors) {
            // Needs the attributes, so build must run before freeze clears them.
            final List<GsBranchCandidate> suggested = processor.suggestBranchCandidates(attributes.get(processor), shelfProbability);
            if (suggested == null) {
                continue;
            }
            for (GsBranchCandidate candidate : suggested) {
                // Ratings for one reference are merged into a single calculator, so each reference
                // appears once in the result.
                GsScheduledCandidateRating.Calculator rating = ratings.get(candidate.getReference());
                if (rating == null) {
                    rating = new GsScheduledCandidateRating.SummarizedRatingCalculator();
                    ratings.put(candidate.getReference(), rating);
                }
                rating.addRating(candidate.getRating());
            }
        }
        final List<GsBranchCandidate> candidates = new ArrayList<GsBranchCandidate>(ratings.size());
        for (Map.Entry<GsCommitGraphReference, GsScheduledCandidateRating.Calculator> e : ratings.entrySet()) {
            candidates.add(GsBranchCandidate.createNoValidation(e.getKey(), e.getValue().calculate()));
        }
        // Reverse of the natural order, so the candidate that compares greatest comes first.
        Collections.sort(candidates, Collections.<GsBranchCandidate>reverseOrder());
        branchCandidates = candidates;
    }

    void applyCorrection(GsCommitGraphPathCorrector.Result correction) {
        // Copies before sorting, so the corrector's own list is not reordered.
        final List<GsBranchCandidate> candidates = new ArrayList<GsBranchCandidate>(correction.getBranchCandidates());
        Collections.sort(candidates, Collections.<GsBranchCandidate>reverseOrder());
        branchCandidates = candidates;
        shelfProbability = correction.getShelfProbability();
    }

    /**
     * Ends building: the path becomes read-only and the processor attributes are released.
     */
    void freeze() {
        // After this, further start, extend or finish calls throw UnsupportedOperationException on
        // the node list.
        nodes = Collections.unmodifiableList(nodes);
        reachableReferences = Collections.unmodifiableSet(reachableReferences);
        branchCandidates = Collections.unmodifiableList(branchCandidates);
        // Frees processor state; attribute lookups now return null.
        attributes.clear();
    }

    @Nullable
    private static IGsCommitGraphNodeAttribute findNodeAttribute(List<IGsCommitGraphNodeAttribute> nodeAttributes,
                                                                 IGsCommitGraphPathProcessor processor) {
        for (IGsCommitGraphNodeAttribute attribute : nodeAttributes) {
            // Matches by identity of the attribute type; the first match is returned.
            if (attribute.getType() == processor.getSupportedAttributeType()) {
                return attribute;
            }
        }
        // Null when the node carries no attribute of the processor's type, and processors then
        // receive null.
        return null;
    }

    /* IGsCommitGraphPath */

    @NotNull
    public List<GsBranchCandidate> getBranchCandidates() {
        return branchCandidates;
    }

    public IGsCommitGraphNode getStartNode() {
        // Throws IndexOutOfBoundsException if start was never called.
        return nodes.get(0);
    }

    public int getStartNodeParentIndex() {
        return startNodeParentIndex;
    }

    public IGsCommitGraphNode getEndNode() {
        return nodes.get(nodes.size() - 1);
    }

    public List<IGsCommitGraphNode> asList() {
        return Collections.unmodifiableList(nodes);
    }

    public Set<GsCommitGraphReference> getReachableReferences() {
        return reachableReferences;
    }

    @NotNull
    public GsCommitGraphPathShelfProbability getShelfProbability() {
        return shelfProbability;
    }

    public boolean contains(IGsCommitGraphNode node) {
        // Linear scan over the path's nodes.
        return nodes.contains(node);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder("CommitGraphPath[");
        // Node details are skipped for a path not yet started, so toString works at any stage.
        if (!nodes.isEmpty()) {
            buffer.append(getStartNode().getCommitId()).append(" (parent ").append(startNodeParentIndex).append(") .. ");
            buffer.append(getEndNode().getCommitId()).append(", ").append(nodes.size()).append(" commits");
        }
        buffer.append(", ").append(shelfProbability).append(", ").append(branchCandidates).append(']');
        return buffer.toString();
    }
}
