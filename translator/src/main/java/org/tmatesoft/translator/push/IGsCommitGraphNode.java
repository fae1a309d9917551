/*
 * A commit in the graph. It has a non-null commit id, pushed and skipped flags, optional pushed
 * and cached info, and links to its parents, children and the paths through it. Parents and
 * outgoing paths are lists and keep their order; children and incoming paths are sets.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsCommitGraphNode {
    @NotNull
    GsObjectId getCommitId();

    boolean isPushed();

    boolean isSkipped();

    @Nullable
    GsPushedCommitInfo getPushedCommitInfo();

    @Nullable
    GsCommitGraphNodeInfo getCachedNodeInfo();

    Set<IGsCommitGraphPath> getIncomingPaths();

    List<IGsCommitGraphPath> getOutgoingPaths();

    Set<IGsCommitGraphNode> getChildren();

    int getChildrenCount();

    List<IGsCommitGraphNode> getParents();

    int getParentsCount();

    IGsCommitGraphNode findParentOnPath(IGsCommitGraphPath path);

}
