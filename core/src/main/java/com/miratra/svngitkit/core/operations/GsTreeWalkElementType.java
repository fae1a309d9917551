/*
 * Lists the kinds of tree-walk entries. Only TREE is tree-like; every other kind counts as
 * file-like.
 */
package com.miratra.svngitkit.core.operations;

public enum GsTreeWalkElementType {
	FILE(false),
	TREE(true),
	SYMLINK(false),
	GITLINK(false),
	MISSING(false);

	private final boolean treeLike;

	GsTreeWalkElementType(boolean treeLike) {
		this.treeLike = treeLike;
	}

	public boolean isTreeLike() {
		return treeLike;
	}

	public boolean isFileLike() {
		return !treeLike;
	}
}
