/*
 * A run of commits between a start and an end node. It carries non-null branch candidates, the
 * references reachable from it and a non-null shelf probability, and it supports membership tests
 * for single nodes.
 */
package org.tmatesoft.translator.push;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathShelfProbability;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;

public interface IGsCommitGraphPath {
    @NotNull
    List<GsBranchCandidate> getBranchCandidates();

    IGsCommitGraphNode getStartNode();

    /**
     * Index of the start node's parent that lies on this path.
     */
    int getStartNodeParentIndex();

    IGsCommitGraphNode getEndNode();

    List<IGsCommitGraphNode> asList();

    Set<GsCommitGraphReference> getReachableReferences();

    @NotNull
    GsCommitGraphPathShelfProbability getShelfProbability();

    boolean contains(IGsCommitGraphNode node);
}
