/*
 * Models one commit in a graph whose edges are paths, each path being an ordered node list in
 * which a child comes before its parent. The node finds a child or parent by locating itself in a
 * path and taking the node just before or just after it. Besides paths, it carries optional push
 * info, a skipped flag and weakly held commit metadata. Same-package builder code fills the
 * mutable path collections through the package-private accessors, then calls freeze(), which swaps
 * them for read-only views.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsAssertException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsCommitGraphNode implements IGsCommitGraphNode {

    @NotNull
    private final GsObjectId commitId;

    @Nullable
    private GsPushedCommitInfo pushedCommitInfo;

    /**
     * Weak, so the metadata can be garbage-collected; once cleared, getCachedNodeInfo returns null
     * and callers must reload it from the repository.
     */
    private WeakReference<GsCommitGraphNodeInfo> nodeInfoReference;

    /**
     * LinkedHashSet keeps the order in which paths arrived and collapses paths that are equal
     * under GsCommitGraphPath.equals.
     */
    private Set<GsCommitGraphPath> incomingPaths;

    /**
     * Filled in parent order, so index i normally corresponds to parent i of the commit.
     */
    private List<GsCommitGraphPath> outgoingPaths;
    private boolean skipped;

    public GsCommitGraphNode(@NotNull final GsObjectId commitId) {
        this.commitId = commitId;
        this.pushedCommitInfo = null;
        this.incomingPaths = new LinkedHashSet<>();
        this.outgoingPaths = new ArrayList<>();
        this.skipped = false;
    }

    @NotNull
    public GsObjectId getCommitId() {
        return this.commitId;
    }

    public boolean isPushed() {
        return this.pushedCommitInfo != null;
    }

    @Nullable
    public GsPushedCommitInfo getPushedCommitInfo() {
        return this.pushedCommitInfo;
    }

    void markPushed(final GsPushedCommitInfo pushedCommitInfo) {
        this.pushedCommitInfo = pushedCommitInfo;
    }

    @Override
    public GsCommitGraphNodeInfo getCachedNodeInfo() {
        return nodeInfoReference.get();
    }

    void setNodeInfo(final GsCommitGraphNodeInfo nodeInfo) {
        this.nodeInfoReference = new WeakReference<GsCommitGraphNodeInfo>(nodeInfo);
    }

    public boolean isSkipped() {
        return this.skipped;
    }

    void markSkipped() {
        this.skipped = true;
    }

    /* Incoming paths */

    Set<GsCommitGraphPath> getMutableIncomingPaths() {
        return this.incomingPaths;
    }

    public Set<IGsCommitGraphPath> getIncomingPaths() {
        // The double cast only changes the static element type; callers get this node's live
        // collection, which is read-only only after freeze().
        return (Set<IGsCommitGraphPath>)(Set<?>)this.incomingPaths;
    }

    /* Outgoing paths */

    List<GsCommitGraphPath> getMutableOutgoingPaths() {
        return this.outgoingPaths;
    }

    public List<IGsCommitGraphPath> getOutgoingPaths() {
        return (List<IGsCommitGraphPath>)(List<?>)this.outgoingPaths;
    }

    /* Relations */

    public Set<IGsCommitGraphNode> getChildren() {
        // Children go into a set, so two incoming paths from the same child yield one entry, and
        // the result can be smaller than getChildrenCount(), which counts paths.
        final Set<IGsCommitGraphNode> children = new LinkedHashSet<IGsCommitGraphNode>(this.getIncomingPaths().size());
        for (final GsCommitGraphPath path : this.incomingPaths) {
            final IGsCommitGraphNode child = this.findChildOnPath(path);
            children.add(child);
        }
        return Collections.unmodifiableSet(children);
    }

    @NotNull
    private IGsCommitGraphNode findChildOnPath(final GsCommitGraphPath path) {
        // Walks the path until it meets this node by identity and keeps the node seen just before
        // it; for path [C, B, A] and this == A the result is B.
        IGsCommitGraphNode previousNode = null;
        for (final IGsCommitGraphNode node : path.asList()) {
            if (node == this) {
                break;
            }
            previousNode = node;
        }
        // Null here means this node came first on the path (or the path was empty), so there is no
        // child on it.
        if (previousNode == null) {
            throw new GsAssertException("Failed to find child for commit " + this.getCommitId() + " on path " + path);
        }
        return previousNode;
    }

    public int getChildrenCount() {
        return this.incomingPaths.size();
    }

    public List<IGsCommitGraphNode> getParents() {
        final List<IGsCommitGraphNode> parents = new ArrayList<IGsCommitGraphNode>(this.outgoingPaths.size());
        for (final GsCommitGraphPath path : this.outgoingPaths) {
            final IGsCommitGraphNode parent = this.findParentOnPath(path);
            // A path on which this node is last has no parent after it and is skipped, so this
            // list can be shorter than getParentsCount().
            if (parent != null) {
                parents.add(parent);
            }
        }
        return Collections.unmodifiableList(parents);
    }

    @Nullable
    public IGsCommitGraphNode findParentOnPath(final IGsCommitGraphPath path) {
        boolean foundItself = false;
        for (final IGsCommitGraphNode node : path.asList()) {
            if (node == this) {
                foundItself = true;
                continue;
            }
            if (foundItself) {
                return node;
            }
        }
        return null;
    }

    public int getParentsCount() {
        return this.outgoingPaths.size();
    }

    /* Freeze */

    void freeze() {
        // After this the package-private mutable getters return unmodifiable views, and any later
        // add throws UnsupportedOperationException.
        this.incomingPaths = Collections.unmodifiableSet(this.incomingPaths);
        this.outgoingPaths = Collections.unmodifiableList(this.outgoingPaths);
    }

    /* Object */

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        final GsCommitGraphNode node = (GsCommitGraphNode)o;

        // Equality and hash use only the commit id and push info; the skipped flag and the paths
        // are ignored.
        if (!this.commitId.equals(node.commitId)) {
            return false;
        }
        if (this.pushedCommitInfo != null ? !this.pushedCommitInfo.equals(node.pushedCommitInfo) : node.pushedCommitInfo != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = this.commitId.hashCode();
        result = 31 * result + (this.pushedCommitInfo != null ? this.pushedCommitInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final String state;
        // Push info takes precedence over the skipped flag when both are set.
        if (this.pushedCommitInfo != null) {
            state = this.pushedCommitInfo.toString();
        } else if (this.skipped) {
            state = "skipped";
        } else {
            state = "not pushed";
        }
        return "CommitGraphNode[" + this.commitId + " " + state + ']';
    }

}
