/*
 * Keeps a tree of path segments in which every node knows its parent and maps child segment names
 * to subtrees, with the root (parent null) standing for the empty path. Paths are added segment by
 * segment, and the nodes without children are the leaves. Leaf-oriented operations keep the leaf
 * set minimal: adding a leaf under an existing leaf is ignored, and adding a path that already
 * exists collapses its subtree. Lookups, wildcard matching and removals all walk the tree by
 * consuming the first segment and recursing on the subpath, while names and full paths are rebuilt
 * by walking back up through parents.
 */
package org.tmatesoft.translator.history.tree;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.history.generator.TsLayoutPath;

public class TsPathTree {

    private TsPathTree parent;
    private final Map<String, TsPathTree> children;

    public TsPathTree() {
        this(null);
    }

    private TsPathTree(TsPathTree parent) {
        this.children = new HashMap<String, TsPathTree>();
        this.parent = parent;
    }

    /**
     * Creates any missing nodes along the path, so adding "a/b" to an empty tree yields root → a →
     * b; an empty path changes nothing.
     */
    public void add(TsLayoutPath path) {
        if (path.segmentsCount() == 0) return;
        if (!children.containsKey(path.segment(0))) {
            children.put(path.segment(0), new TsPathTree(this));
        }
        children.get(path.segment(0)).add(path.subpath(1));
    }

    public void addAsLeafs(TsPathTree tree) {
        Set<TsLayoutPath> leafs = tree.leafs(null);
        for (TsLayoutPath leaf : leafs) {
            addAsLeaf(leaf);
        }
    }

    /**
     * With leaf "a/b", adding "a/b/c" stops at ancestor "a/b", which is a non-root leaf, so
     * nothing is added; adding "a" reaches node "a" itself and clears its children, so "a"
     * replaces "a/b" as the leaf.
     */
    public void addAsLeaf(TsLayoutPath path) {
        TsPathTree existingTree = getAncestor(path);
        if (path.equals(existingTree.asPath())) {
            existingTree.children.clear();
        } else if (existingTree.parent == null || !existingTree.isEmpty()){
            add(path);
        }
    }

    // Returns the deepest existing node along the given path.
    public TsPathTree getAncestor(TsLayoutPath path) {
        if (path.segmentsCount() == 0) return this;
        TsPathTree child = children.get(path.segment(0));
        if (child == null) return this;
        return child.getAncestor(path.subpath(1));
    }

    /**
     * Prints each child name on its own line, followed by that child's subtree shifted two spaces
     * per level; sibling order follows HashMap iteration, not sorted order.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String childName : children.keySet()) {
            sb.append(childName + "\n");
            TsPathTree child = children.get(childName);
            if (!child.isEmpty()) {
                sb.append(indent(2, child.toString()));
            }
        }
        return sb.toString();
    }

    /**
     * String.split drops trailing empty strings, so a nested block ending in "\n" does not produce
     * blank indented lines.
     */
    private String indent(int i, String str) {
        String[] lines = str.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            for (int j = 0; j < i; j++) sb.append(" ");
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * Leaves are collected before the node is detached, because name() and asPath() rely on the
     * parent still holding this node; after detaching, name() returns null.
     */
    public Set<TsLayoutPath> removeAsLeaf(TsLayoutPath path) {
        Set<TsLayoutPath> removedLeafs;
        if (path.segmentsCount() == 0 && parent != null) {
            removedLeafs = leafs(null);
            parent.children.remove(name());
        } else if (path.segmentsCount() > 0 && children.containsKey(path.segment(0))) {
            removedLeafs = children.get(path.segment(0)).removeAsLeaf(path.subpath(1));
            // Prunes ancestors that become childless on the way back up, so removing leaf "a/b"
            // when "a" has no other child removes "a" too; the root is never detached.
            if (children.isEmpty() && parent != null) {
                parent.children.remove(name());
            }
        } else {
            removedLeafs = Collections.emptySet();
        }
        return removedLeafs;
    }

    /**
     * Unlike removeAsLeaf, this does not prune ancestors that become empty, so a parent can turn
     * into a leaf; a "*" segment clears every child of this node and ignores the rest of the path.
     */
    public void remove(TsLayoutPath path) {
        if (parent != null && path.segmentsCount() == 0) {
            parent.children.remove(name());
        } else if (path.segmentsCount() > 0 && path.segment(0).equals("*")) {
            children.clear();
        } else if (path.segmentsCount() > 0 && children.containsKey(path.segment(0))) {
            children.get(path.segment(0)).remove(path.subpath(1));
        }
    }

    /**
     * Returns null as soon as a segment has no matching child.
     */
    public TsPathTree findTree(TsLayoutPath path) {
        if (path.segmentsCount() == 0) {
            return this;
        }
        if (children.containsKey(path.segment(0))) {
            return children.get(path.segment(0)).findTree(path.subpath(1));
        }
        return null;
    }

    public void matching(TsLayoutPath pattern, Set<TsLayoutPath> matching) {
        if (pattern.segmentsCount() == 0) {
            matching.add(asPath());
        } else {
            String segment = pattern.segment(0);
            TsLayoutPath next = pattern.subpath(1);

            if ("*".equals(segment)) {
                for (TsPathTree child : children.values()) {
                    child.matching(next, matching);
                }
            } else {
                if (children.containsKey(segment)) {
                    children.get(segment).matching(next, matching);
                }
            }
        }
    }

    /**
     * Pass null to start a new sorted TreeSet; the same set is then filled recursively. A tree
     * with no children reports its own path, so an empty root yields just the root path.
     */
    public Set<TsLayoutPath> leafs(Set<TsLayoutPath> leafs) {
        leafs = leafs != null ? leafs : new TreeSet<TsLayoutPath>();
        if (children.isEmpty()) {
            leafs.add(asPath());
        } else {
            for (TsPathTree child : children.values()) {
                child.leafs(leafs);
            }
        }
        return leafs;
    }

    /**
     * Finds this node's key by an identity scan over the parent's map, so the cost grows with the
     * number of siblings.
     */
    public String name() {
        if (parent == null) {
            return "";
        }
        for (String siblingName : parent.children.keySet()) {
            if (parent.children.get(siblingName) == this) {
                return siblingName;
            }
        }
        return null;
    }

    public TsLayoutPath asPath() {
        if (parent == null) {
            return TsLayoutPath.ROOT;
        }
        return parent.asPath().append(new TsLayoutPath(new String[]{name()}));
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    public void clear() {
        children.clear();
    }

}
