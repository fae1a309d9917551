/*
 * Base for processors that tally a per-node value along each path and propose branches for the
 * values that dominate it. Subclasses turn a node into a StatNodeAttribute or null and supply the
 * threshold. startPath, extendPath and finishPath feed each counted node into a PathAttribute,
 * which keeps a running total and a count per distinct attribute. suggestBranchCandidates then
 * asks every attribute whose share reaches the threshold for its branches. When a subclass enables
 * it, computeShelfProbability rates a path with one distinct value as a likely shelf.
 */
package org.tmatesoft.translator.push.processor;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNodeAttribute;
import org.tmatesoft.translator.push.IGsCommitGraphPathAttribute;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public abstract class GsCommitGraphPathStatProcessor implements IGsCommitGraphPathProcessor {

    private final TsRepositoryLayout repositoryLayout;

    public GsCommitGraphPathStatProcessor(TsRepositoryLayout repositoryLayout) {
        this.repositoryLayout = repositoryLayout;
    }

    @Override
    public abstract IGsCommitGraphPathAttribute.Type getSupportedAttributeType();

    @Override
    public abstract GsCommitGraphPathStatProcessor.StatNodeAttribute createNodeAttribute(GsCommitGraphNodeInfo nodeInfo, int parentCount);

    @Override
    public IGsCommitGraphPathAttribute createPathAttribute() {
        return new PathAttribute(getSupportedAttributeType());
    }

    @Override
    public void startPath(IGsCommitGraphPathAttribute pathAttribute, PathStartNode startNode) {
        IGsCommitGraphNodeAttribute nodeAttribute = startNode.getNodeAttribute();

        // The start node is counted only when it has at most one incoming path and at most one
        // parent.
        if (startNode.getIncomingPaths().size() <= 1 && startNode.getParentCount() <= 1) {
            PathAttribute statAttribute = (PathAttribute) pathAttribute;
            // A node without an attribute still raises the total, so it lowers every value's
            // share.
            if (nodeAttribute == null) {
                statAttribute.registerNoOccurrences();
            } else {
                statAttribute.addOccurrence((StatNodeAttribute) nodeAttribute);
            }
        }
    }

    @Override
    public void extendPath(IGsCommitGraphPathAttribute pathAttribute, PathNode node) {
        // Every node inside the path is counted. The cast requires any non-null node attribute to
        // be a StatNodeAttribute.
        IGsCommitGraphNodeAttribute nodeAttribute = node.getNodeAttribute();

        PathAttribute statAttribute = (PathAttribute) pathAttribute;
        if (nodeAttribute == null) {
            statAttribute.registerNoOccurrences();
        } else {
            StatNodeAttribute statNodeAttribute = (StatNodeAttribute) nodeAttribute;
            statAttribute.addOccurrence(statNodeAttribute);
        }
    }

    @Override
    public void finishPath(IGsCommitGraphPathAttribute attribute, PathEndNode endNode) {
        IGsCommitGraphNodeAttribute nodeAttribute = endNode.getNodeAttribute();

        PathAttribute statPathAttribute = (PathAttribute) attribute;
        // The end node is counted under the same single-parent, single-incoming-path rule as the
        // start node, and only when it is not already pushed.
        if (endNode.getIncomingPaths().size() <= 1 && endNode.getParentCount() <= 1 && !endNode.isPushed()) {
            if (nodeAttribute == null) {
                statPathAttribute.registerNoOccurrences();
            } else {
                StatNodeAttribute statNodeAttribute = (StatNodeAttribute) nodeAttribute;
                statPathAttribute.addOccurrence(statNodeAttribute);
            }
        }
    }

    @Override
    public List<GsBranchCandidate> suggestBranchCandidates(
            IGsCommitGraphPathAttribute attribute,
            GsCommitGraphPathShelfProbability shelfProbability) {
        // The shelf probability argument is not used here; only the occurrence shares decide.
        return suggestBranchNames(attribute, getOccurrencesThreshold());
    }

    protected abstract float getOccurrencesThreshold();

    /**
     * A subclass returns true to let computeShelfProbability give an answer; when it returns
     * false, that method returns null.
     */
    protected abstract boolean suggestShelfProbability();

    @Override
    public GsCommitGraphPathShelfProbability computeShelfProbability(IGsCommitGraphPathAttribute attribute) {
        if (!suggestShelfProbability()) {
            return null;
        }

        GsAssert.assertEquals(getSupportedAttributeType(), attribute.getType());
        PathAttribute statAttribute = (PathAttribute) attribute;

        // This counts distinct attribute values, not occurrences. A single value, however often it
        // appears, gives HIGH. No values or several values give NULL.
        if (statAttribute.getOccurrences().size() == 1) {
            return GsCommitGraphPathShelfProbability.HIGH;
        }

        return GsCommitGraphPathShelfProbability.NULL;
    }

    private List<GsBranchCandidate> suggestBranchNames(IGsCommitGraphPathAttribute attribute, float threshold) {
        GsAssert.assertEquals(getSupportedAttributeType(), attribute.getType());
        PathAttribute statAttribute = (PathAttribute) attribute;

        // Share is count / total. Example: a total of 5 with value A on 4 nodes gives 0.8 and
        // passes a 0.75 threshold. A zero total means the map is empty, because every
        // addOccurrence also raises the total, so no division runs.
        int total = statAttribute.getTotalOccurrenceCount();
        List<GsBranchCandidate> results = new ArrayList<GsBranchCandidate>(4);
        for (Map.Entry<StatNodeAttribute, Integer> e : statAttribute.getOccurrences().entrySet()) {
            StatNodeAttribute nodeAttribute = e.getKey();
            if (nodeAttribute == null) {
                continue;
            }
            float rate = (float) e.getValue() / total;
            if (rate >= threshold) {
                results.addAll(nodeAttribute.suggestBranches(getRepositoryLayout()));
            }
        }

        return results;
    }

    protected TsRepositoryLayout getRepositoryLayout() {
        return repositoryLayout;
    }

    /**
     * Implementations serve as map keys in PathAttribute. Their equals and hashCode must compare
     * by value for equal values on different nodes to be counted together.
     */
    public interface StatNodeAttribute extends IGsCommitGraphNodeAttribute {

        @NotNull
        List<GsBranchCandidate> suggestBranches(TsRepositoryLayout repositoryLayout);

        boolean equals(Object o);

        int hashCode();
    }

    /**
     * totalOccurrenceCount is never below the sum of the counts in the map. Both recording methods
     * raise it, but only addOccurrence with a non-null attribute adds a count.
     */
    public static class PathAttribute implements IGsCommitGraphPathAttribute {
        private final Type type;
        private int totalOccurrenceCount;
        private Map<StatNodeAttribute, Integer> occurrences;

        protected PathAttribute(Type type) {
            this.type = type;
            this.totalOccurrenceCount = 0;
            this.occurrences = null;
        }

        @Override
        public Type getType() {
            return type;
        }

        public int getTotalOccurrenceCount() {
            return totalOccurrenceCount;
        }

        private Map<StatNodeAttribute, Integer> getMutableOccurrences() {
            if (occurrences == null) {
                occurrences = new HashMap<StatNodeAttribute, Integer>();
            }
            return occurrences;
        }

        /**
         * Returns a read-only view. The backing map is created only on the first non-null
         * occurrence, and until then an empty map is returned.
         */
        public Map<StatNodeAttribute, Integer> getOccurrences() {
            if (occurrences == null) {
                return Collections.emptyMap();
            }
            return Collections.unmodifiableMap(occurrences);
        }

        public void addOccurrence(StatNodeAttribute nodeAttribute) {
            totalOccurrenceCount++;
            if (nodeAttribute == null) {
                return;
            }
            Integer count = getMutableOccurrences().get(nodeAttribute);
            if (count == null) {
                count = 0;
            }
            getMutableOccurrences().put(nodeAttribute, ++count);
        }

        public void registerNoOccurrences() {
            totalOccurrenceCount++;
        }
    }
}
