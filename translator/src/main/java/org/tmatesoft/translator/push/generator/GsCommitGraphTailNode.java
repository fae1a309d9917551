/*
 * Tail node fixed to one chosen state: a primary branch, whose null value marks the node as
 * skipped, and a natural ancestor. It also holds a branch rating and an ancestor rating, which
 * code in this package sets after construction. The total rating adds the two, unless either one
 * is Integer.MAX_VALUE, which makes the total maximal. Merge ancestors are the parents other than
 * the natural ancestor, and direct references can be listed without the primary branch.
 */
package org.tmatesoft.translator.push.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNode;

public class GsCommitGraphTailNode extends GsAbstractTailNode {

	@Nullable
	private final GsCommitGraphReference primaryBranch;
	@Nullable
	private final IGsCommitGraphNode naturalAncestor;

	private int branchRating;
	private int ancestorRating;

	public GsCommitGraphTailNode(IGsCommitGraphNode delegate,
								 GsCommitGraphNodeInfo nodeInfo,
								 Set<GsCommitGraphReference> directReferences,
								 @Nullable GsCommitGraphReference primaryBranch,
								 @Nullable IGsCommitGraphNode naturalAncestor) {
		super(delegate, nodeInfo, directReferences);

		this.primaryBranch = primaryBranch;
		this.naturalAncestor = naturalAncestor;
		// Ratings stay zero until the builder sets them from rules or strategies.
		this.branchRating = 0;
		this.ancestorRating = 0;
	}

	/**
	 * Reuses the delegate, node info and direct-reference set of another tail node; the
	 * no-argument getDirectReferences returns that set itself, not a filtered copy.
	 */
	public GsCommitGraphTailNode(GsAbstractTailNode origin,
								 @Nullable GsCommitGraphReference primaryBranch,
								 @Nullable IGsCommitGraphNode naturalAncestor) {
		this(origin.getDelegate(), origin.getNodeInfo(), origin.getDirectReferences(), primaryBranch, naturalAncestor);
	}

	@Nullable
	public GsCommitGraphReference getPrimaryBranch() {
		return primaryBranch;
	}

	public boolean isSkipped() {
		return primaryBranch == null;
	}

	@Nullable
	public IGsCommitGraphNode getNaturalAncestor() {
		return naturalAncestor;
	}

	public int getBranchRating() {
		return branchRating;
	}

	void setBranchRating(int branchRating) {
		this.branchRating = branchRating;
	}

	public int getAncestorRating() {
		return ancestorRating;
	}

	void setAncestorRating(int ancestorRating) {
		this.ancestorRating = ancestorRating;
	}

	public boolean hasMaximalRating() {
		return getBranchRating() == Integer.MAX_VALUE || getAncestorRating() == Integer.MAX_VALUE;
	}

	/**
	 * Ratings 3 and 4 give 7, while a branch rating of Integer.MAX_VALUE gives Integer.MAX_VALUE
	 * whatever the ancestor rating is.
	 */
	public int getTotalRating() {
		if (hasMaximalRating()) {
			return Integer.MAX_VALUE;
		}

		return getBranchRating() + getAncestorRating();
	}

	public Set<GsCommitGraphReference> getDirectReferencesSkippingPrimary() {
		if (getDirectReferences().isEmpty()) {
			return Collections.emptySet();
		}

		// Sized for all references but one, since at most the primary branch is dropped; with no
		// primary branch every reference is kept.
		Set<GsCommitGraphReference> references = new LinkedHashSet<GsCommitGraphReference>(getDirectReferences().size() - 1);

		for (GsCommitGraphReference reference : getDirectReferences()) {
			if (primaryBranch != null && primaryBranch.equals(reference)) {
				continue;
			}

			references.add(reference);
		}

		return references;
	}


	public List<IGsCommitGraphNode> getMergeAncestors() {
		List<IGsCommitGraphNode> parents = getParents();

		if (parents.isEmpty()) {
			return Collections.emptyList();
		}

		// A single parent yields the cached parents list itself, unless that parent is the natural
		// ancestor.
		if (parents.size() == 1) {
			if (parents.get(0).equals(naturalAncestor)) {
				return Collections.emptyList();
			} else {
				return parents;
			}
		}

		// With parents [A, B, C] and natural ancestor B the result is [A, C].
		List<IGsCommitGraphNode> mergeAncestors = new ArrayList<IGsCommitGraphNode>(parents.size());

		for (IGsCommitGraphNode parent : parents) {
			if (!parent.equals(naturalAncestor)) {
				mergeAncestors.add(parent);
			}
		}

		return mergeAncestors;
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("TailNode");
		buffer.append("[").append(getCommitId());
		buffer.append(", natural ancestor=").append(naturalAncestor);
		buffer.append(" rating=").append(ancestorRating);
		buffer.append(", primary branch=").append(primaryBranch);
		buffer.append(" rating=").append(branchRating);
		buffer.append('}');
		return buffer.toString();
	}
}
