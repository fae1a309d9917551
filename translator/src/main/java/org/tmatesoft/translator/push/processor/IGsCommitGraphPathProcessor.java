/*
 * Declares the contract for a processor that computes one kind of attribute along commit-graph
 * paths, together with value classes describing a path's start node, inner nodes and end node. A
 * processor makes per-node and per-path attributes, updates a path attribute through the start,
 * extend and finish callbacks, then derives a shelf probability and branch candidates from it. The
 * time implementation casts the attributes it receives to its own classes, so attributes passed in
 * must come from the same processor's create methods.
 */
package org.tmatesoft.translator.push.processor;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNodeAttribute;
import org.tmatesoft.translator.push.IGsCommitGraphPath;
import org.tmatesoft.translator.push.IGsCommitGraphPathAttribute;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;

public interface IGsCommitGraphPathProcessor {

    /**
     * This type tags the attributes this processor creates; the time processor returns TIME here
     * and from both of its attribute classes.
     */
    IGsCommitGraphPathAttribute.Type getSupportedAttributeType();

    /**
     * A null result leaves start, inner and end nodes without an attribute, and the time processor
     * then skips those nodes.
     */
    @Nullable
    IGsCommitGraphNodeAttribute createNodeAttribute(GsCommitGraphNodeInfo nodeInfo, int parentCount);

    IGsCommitGraphPathAttribute createPathAttribute();

    /**
     * Called with the node where a path begins; the time implementation records the first time
     * here only for nodes with at most one incoming path and one parent.
     */
    void startPath(IGsCommitGraphPathAttribute pathAttribute, PathStartNode startNode);

    /**
     * Called for each node along the path; commitIdx gives the node's position, and the time
     * implementation treats index 1 as a fallback first commit.
     */
    void extendPath(IGsCommitGraphPathAttribute pathAttribute, PathNode node);

    void finishPath(IGsCommitGraphPathAttribute pathAttribute, PathEndNode endNode);

    /**
     * The time implementation returns an empty list rather than null when no name fits.
     */
    List<GsBranchCandidate> suggestBranchCandidates(IGsCommitGraphPathAttribute attribute,
                                                    GsCommitGraphPathShelfProbability shelfProbability);

    /**
     * Null means the path gets no shelf rating, as the time processor returns for spans of zero or
     * less and for spans beyond five days.
     */
    @Nullable
    GsCommitGraphPathShelfProbability computeShelfProbability(IGsCommitGraphPathAttribute attribute);

    /**
     * Immutable description of the node where a path starts; both sets are kept as passed, not
     * copied.
     */
    static class PathStartNode {
        @NotNull
        private final Set<GsCommitGraphReference> directReferences;
        @NotNull
        private final Set<IGsCommitGraphPath> incomingPaths;
        @Nullable
        private final IGsCommitGraphNodeAttribute nodeAttribute;
        private final int parentIdx;
        private final int parentCount;

        public PathStartNode(@NotNull Set<GsCommitGraphReference> directReferences,
                             @NotNull Set<IGsCommitGraphPath> incomingPaths,
                             @Nullable IGsCommitGraphNodeAttribute nodeAttribute,
                             int parentIdx,
                             int parentCount) {
            this.directReferences = directReferences;
            this.incomingPaths = incomingPaths;
            this.nodeAttribute = nodeAttribute;
            this.parentIdx = parentIdx;
            this.parentCount = parentCount;
        }

        @NotNull
        public Set<GsCommitGraphReference> getDirectReferences() {
            return directReferences;
        }

        @NotNull
        public Set<IGsCommitGraphPath> getIncomingPaths() {
            return incomingPaths;
        }

        @Nullable
        public IGsCommitGraphNodeAttribute getNodeAttribute() {
            return nodeAttribute;
        }

        public int getParentIdx() {
            return parentIdx;
        }

        public int getParentCount() {
            return parentCount;
        }
    }

    /**
     * A node inside a path, with its optional attribute and its index along the path.
     */
    static class PathNode {
        @Nullable
        private final IGsCommitGraphNodeAttribute nodeAttribute;
        private final int commitIdx;

        public PathNode(@Nullable IGsCommitGraphNodeAttribute nodeAttribute, int commitIdx) {
            this.nodeAttribute = nodeAttribute;
            this.commitIdx = commitIdx;
        }

        @Nullable
        public IGsCommitGraphNodeAttribute getNodeAttribute() {
            return nodeAttribute;
        }

        public int getCommitIdx() {
            return commitIdx;
        }
    }

    /**
     * The node where a path ends, with the paths arriving at it, a pushed flag, its index and its
     * parent count.
     */
    static class PathEndNode {
        @Nullable
        private final IGsCommitGraphNodeAttribute nodeAttribute;
        @NotNull
        private final Set<IGsCommitGraphPath> incomingPaths;
        private final boolean pushed;
        private final int commitIdx;
        private final int parentCount;

        public PathEndNode(@Nullable IGsCommitGraphNodeAttribute nodeAttribute,
                           @NotNull Set<IGsCommitGraphPath> incomingPaths,
                           boolean pushed,
                           int commitIdx,
                           int parentCount) {
            this.nodeAttribute = nodeAttribute;
            this.incomingPaths = incomingPaths;
            this.pushed = pushed;
            this.commitIdx = commitIdx;
            this.parentCount = parentCount;
        }

        @Nullable
        public IGsCommitGraphNodeAttribute getNodeAttribute() {
            return nodeAttribute;
        }

        @NotNull
        public Set<IGsCommitGraphPath> getIncomingPaths() {
            return incomingPaths;
        }

        public boolean isPushed() {
            return pushed;
        }

        public int getCommitIdx() {
            return commitIdx;
        }

        public int getParentCount() {
            return parentCount;
        }
    }

}
