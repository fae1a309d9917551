/*
 * Wraps a commit graph node with its node info and direct references, and forwards commit id, push
 * state and paths to the wrapped node. Children and parents are fetched from the wrapped node on
 * first request and cached, so later changes there are not seen. References can be filtered by
 * type. A node counts as pushable when each parent is pushed or skipped.
 */
package org.tmatesoft.translator.push.generator;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphReference.Type;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphPath;

public abstract class GsAbstractTailNode {

	private final IGsCommitGraphNode delegate;
	private final GsCommitGraphNodeInfo nodeInfo;
	private final Set<GsCommitGraphReference> directReferences;

	/**
	 * Null until getChildren first reads it; parents is filled the same way by getParents.
	 */
	private Set<IGsCommitGraphNode> children;
	private List<IGsCommitGraphNode> parents;

	public GsAbstractTailNode(IGsCommitGraphNode delegate, GsCommitGraphNodeInfo nodeInfo, Set<GsCommitGraphReference> directReferences) {
		this.delegate = delegate;
		this.nodeInfo = nodeInfo;
		this.directReferences = directReferences;
	}

	public IGsCommitGraphNode getDelegate() {
		return delegate;
	}

	public Set<GsCommitGraphReference> getDirectBranches() {
		return getDirectReferences(Type.BRANCH);
	}

	public Set<GsCommitGraphReference> getDirectTags() {
		return getDirectReferences(Type.TAG);
	}

	public Set<GsCommitGraphReference> getDirectShelves() {
		return getDirectReferences(Type.SHELF);
	}

	/**
	 * With no types or a null array, the held set itself is returned. Otherwise a new
	 * insertion-ordered set keeps each reference whose type matches any given type, so BRANCH and
	 * TAG yield both kinds but no shelves.
	 */
	public Set<GsCommitGraphReference> getDirectReferences(Type... types) {
		if (types == null || types.length == 0) {
			return directReferences;
		}

		Set<GsCommitGraphReference> result = new LinkedHashSet<GsCommitGraphReference>(directReferences.size());

		for (GsCommitGraphReference ref : directReferences) {
			for (Type type : types) {
				if (ref.getType() == type) {
					result.add(ref);
				}
			}
		}

		return result;
	}

	@NotNull
	public GsObjectId getCommitId() {
		return delegate.getCommitId();
	}

	public boolean isPushed() {
		return delegate.isPushed();
	}

	public GsPushedCommitInfo getPushedCommitInfo() {
		return delegate.getPushedCommitInfo();
	}

	public GsCommitGraphNodeInfo getNodeInfo() {
		return nodeInfo;
	}

	public Set<IGsCommitGraphPath> getIncomingPaths() {
		return delegate.getIncomingPaths();
	}

	public List<IGsCommitGraphPath> getOutgoingPaths() {
		return delegate.getOutgoingPaths();
	}

	public Set<IGsCommitGraphNode> getChildren() {
		if (children == null) {
			children = delegate.getChildren();
		}
		return children;
	}

	public Set<GsObjectId> getChildrenCommitIds() {
		// Empty children give a shared immutable empty set rather than a new one.
		if (getChildren().isEmpty()) {
			return Collections.emptySet();
		}

		Set<GsObjectId> childrenIds = new LinkedHashSet<GsObjectId>();

		for (IGsCommitGraphNode child : getChildren()) {
			childrenIds.add(child.getCommitId());
		}

		return childrenIds;
	}

	public int getChildrenCount() {
		return getChildren().size();
	}

	public List<IGsCommitGraphNode> getParents() {
		if (parents == null) {
			parents = delegate.getParents();
		}
		return parents;
	}

	public int getParentsCount() {
		return getParents().size();
	}

	/**
	 * True for a root with no parents; false as soon as one parent is neither pushed nor skipped.
	 */
	public boolean isPushable() {
		for (IGsCommitGraphNode parent : getParents()) {
			if (!parent.isPushed() && !parent.isSkipped()) {
				return false;
			}
		}

		return true;
	}

}
