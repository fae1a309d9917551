/*
 * Kinds of entry in a tree. Only TREE reports isTree, and every other kind, MISSING included,
 * counts as a non-tree.
 */
package com.miratra.svngitkit.core.remote;

public enum TreeEntryKind {
    FILE(false),
    TREE(true),
    SYMLINK(false),
    GITLINK(false),
    MISSING(false);

    private final boolean tree;

    TreeEntryKind(boolean tree) {
        this.tree = tree;
    }

    public boolean isTree() {
        return tree;
    }

    public boolean isNonTree() {
        return !tree;
    }
}
