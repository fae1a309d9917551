/*
 * Walks several trees in parallel, one iterator per tree, and reports entries with the same name
 * together. Each step advances a GsTreeWalkState, which merges the iterators' current elements
 * using the comparator and marks the slots holding the smallest one as current; get and
 * openInputStream answer for those slots and report MISSING for the rest. The walk is depth-first:
 * entering a directory pushes a state whose parent is the previous one, and exhausting that state
 * pops back. Callers reset or construct, add iterators, set the handler, filter and comparator,
 * then call walk, which calls the handler's enter and leave around every visited element.
 */
package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.IGsTreeWalk;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;
import com.miratra.svngitkit.core.operations.IGsTreeWalkFilter;
import com.miratra.svngitkit.core.operations.IGsTreeWalkHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class GsTreeWalk implements IGsTreeWalk {
    /**
     * Missing or null elements sort before every real element, so in next() a missing slot never
     * compares equal to the minimum. Names compare by plain String order, without the '/' suffix
     * used when sorting Git tree bytes.
     */
    public static final Comparator<IGsTreeWalkElement> DEFAULT_COMPARATOR = new Comparator<IGsTreeWalkElement>() {
        @Override
        public int compare(IGsTreeWalkElement element, IGsTreeWalkElement anotherElement) {
            if (element == anotherElement) {
                return 0;
            }
            if (element == null || element.isMissing()) {
                return -1;
            }
            if (anotherElement == null || anotherElement.isMissing()) {
                return 1;
            }
            boolean isFileLike = element.getType().isFileLike();
            boolean anotherIsFileLike = anotherElement.getType().isFileLike();
            if (isFileLike != anotherIsFileLike && element.getName().equals(anotherElement.getName())) {
                // A file-like and a tree-like element of the same name are treated as equal.
                return 0;
            }
            final String nameString = element.getName();
            final String anotherNameString = anotherElement.getName();
            return nameString.compareTo(anotherNameString);
        }
    };

    /**
     * Current state, which is null outside walk; get and openInputStream dereference it, so they
     * only work from handler or filter callbacks during a walk.
     */
    protected GsTreeWalkState top;
    protected final ArrayList<IGsTreeWalkIterator> iterators;
    private IGsTreeWalkFilter filter;
    private IGsTreeWalkHandler handler;
    private boolean visitRoot = false;
    private Comparator<IGsTreeWalkElement> comparator;
    /**
     * Depth and path of the element being visited. increaseDepth and decreaseDepth keep them in
     * step with enter and leave; the root stays at depth 0 with an empty path.
     */
    private int depth;
    protected String path;

    public GsTreeWalk() {
        this.iterators = new ArrayList<IGsTreeWalkIterator>();
        reset();
    }

    public int getTreesCount() {
        return iterators.size();
    }

    public int getDepth() {
        return depth;
    }

    public String getPath() {
        return path;
    }

    public void setHandler(IGsTreeWalkHandler handler) {
        this.handler = handler;
    }

    public void setFilter(IGsTreeWalkFilter filter) {
        this.filter = filter;
    }

    public void setVisitRoot(boolean visitRoot) {
        this.visitRoot = visitRoot;
    }

    public void addTree(final IGsTreeWalkIterator treeWalkIterator) {
        iterators.add(treeWalkIterator);
    }

    public void walk() throws GsException, IOException, SVNException {
        if (iterators.size() == 0) {
            return;
        }
        // Every slot of the first state is marked for update, so its first next() advances each
        // top-level iterator before comparing.
        top = new GsTreeWalkState(iterators);
        GsTreeWalkState rootState = null;
        // setupRootState points both this state and a parentless root state at the iterators' root
        // elements, so the handler sees them here in enter and, through rootState, again in leave
        // at the end.
        if (visitRoot) {
            rootState = new GsTreeWalkState(iterators.size(), null);
            setupRootState(rootState);
            handler.enter(this);
        }
        while (true) {
            if (!top.next()) {
                // The current level is exhausted. Pop to the parent, whose slots still hold the
                // directory that was entered, so the leave call below reports that directory.
                top = top.getParent();
                if (top == null) {
                    if (visitRoot) {
                        top = rootState;
                        handler.leave(this);
                    }
                    top = null;
                    return;
                }
                handler.leave(this);
                decreaseDepth();
            } else {
                // increaseDepth runs before enter, so the handler sees the child's path and depth.
                increaseDepth();
                handler.enter(this);
                boolean subTree = false;
                for (int i = 0; i < iterators.size(); i++) {
                    final IGsTreeWalkElement treeWalkElement = get(i);
                    if (treeWalkElement.getType().isTreeLike()) {
                        subTree = true;
                        break;
                    }
                }
                // The walk descends only when some current slot is tree-like and the filter
                // agrees; otherwise the element is left at once, so files get enter and leave back
                // to back.
                if (subTree && filter.enterIntoSubTree(this)) {
                    top = top.createSubTree();
                } else {
                    handler.leave(this);
                    decreaseDepth();
                }
            }
        }
    }

    /**
     * Drops the last segment added by increaseDepth, using GsPathUtil.getParent.
     */
    private void decreaseDepth() {
        depth--;
        path = GsPathUtil.getParent(path);
    }

    /**
     * The path segment comes from the first current slot. One always exists, because next()
     * succeeds only when it has found a minimal element, and that element matches itself.
     */
    private void increaseDepth() {
        for (int i = 0; i < iterators.size(); i++) {
            IGsTreeWalkElement treeWalkElement = get(i);
            if (!treeWalkElement.isMissing()) {
                path = GsPathUtil.concat(path, get(i).getName());
                break;
            }
        }
        depth++;
    }

    // Positions every iterator at its root and marks the root elements as current in both states.
    private GsTreeWalkState setupRootState(final GsTreeWalkState state) throws GsException {
        // needsUpdate stays true in top, so the walk's first next() moves every iterator off its
        // root before any child is compared.
        for (int i = 0; i < iterators.size(); i++) {
            final IGsTreeWalkIterator iterator = iterators.get(i);
            iterator.root();
            top.treeWalkElements[i] = state.treeWalkElements[i] = iterator.get();
            top.actual[i] = state.actual[i] = true;
            top.needsUpdate[i] = state.needsUpdate[i] = true;
        }
        return state;
    }

    /**
     * One level of the parallel walk. For each slot it keeps the iterator and the last element
     * read. It also records whether that element is current at this step (actual) and whether it
     * has been consumed, meaning the iterator must advance before the next comparison
     * (needsUpdate).
     */
    private class GsTreeWalkState {
        private IGsTreeWalkIterator[] iterators;
        private final boolean[] actual;
        private final boolean[] needsUpdate;
        private final IGsTreeWalkElement[] treeWalkElements;
        private GsTreeWalkState parent;
        private final int size;

        GsTreeWalkState(int size, GsTreeWalkState parent) {
            this(size);
            this.parent = parent;
        }

        GsTreeWalkState(final IGsTreeWalkIterator[] iterators) throws GsException {
            this(iterators.length);
            this.iterators = iterators;
        }

        GsTreeWalkState(final List<IGsTreeWalkIterator> iterators) throws GsException {
            this(iterators.size());
            for (int i = 0; i < size; i++) {
                this.iterators[i] = iterators.get(i);
            }
        }

        /**
         * All slots start unread and not current, so the first next() reads one element from every
         * iterator.
         */
        GsTreeWalkState(final int size) {
            this.size = size;
            this.treeWalkElements = new IGsTreeWalkElement[size];
            needsUpdate = new boolean[size];
            iterators = new IGsTreeWalkIterator[size];
            actual = new boolean[size];
            for (int i = 0; i < size; i++) {
                this.needsUpdate[i] = true;
                this.actual[i] = false;
            }
        }

        /**
         * A slot that is missing at this step gets the empty iterator, so it stays missing
         * throughout the subtree; other slots descend through their own iterator.
         * GsTreeWalk.this.get relies on top being this state when this is called.
         */
        public GsTreeWalkState createSubTree() throws GsException {
            final IGsTreeWalkIterator[] subIterators = new IGsTreeWalkIterator[size];
            for (int i = 0; i < size; i++) {
                subIterators[i] = createSubIterator(i, GsTreeWalk.this.get(i).isMissing());
            }
            GsTreeWalkState treeWalkState = new GsTreeWalkState(subIterators);
            treeWalkState.setParent(this);
            return treeWalkState;
        }

        /**
         * Repeats until the filter accepts a step. Example with trees A = [a, c] and B = [b, c]:
         * step 1 reads a and b, the minimum is a, so only slot 0 is current and consumed. Step 2
         * reads c from A, the minimum is b, and only slot 1 is current. Step 3 finds c in both, so
         * both are current. A slot that does not match keeps its element for the next comparison,
         * and steps rejected by the filter are still consumed.
         */
        public boolean next() throws GsException {
            do {
                for (int i = 0; i < size; i++) {
                    if (needsUpdate[i]) {
                        iterators[i].next();
                        final IGsTreeWalkElement treeWalkElement = iterators[i].get();
                        if (treeWalkElement != IGsTreeWalkElement.MISSING) {
                            treeWalkElements[i] = treeWalkElement;
                        } else {
                            treeWalkElements[i] = IGsTreeWalkElement.MISSING;
                        }
                        needsUpdate[i] = false;
                    }
                }
                final IGsTreeWalkElement minimalElement = findMinimalElement(this.size);
                // Every slot is missing, so all iterators at this level are exhausted.
                if (minimalElement == null) {
                    return false;
                }
                for (int i = 0, treeWalkElementsLength = treeWalkElements.length; i < treeWalkElementsLength; i++) {
                    final int result = compare(minimalElement, treeWalkElements[i]);
                    if (result == 0) {
                        actual[i] = true;
                        needsUpdate[i] = true;
                    } else {
                        actual[i] = false;
                    }
                }
            } while (!filter.include(GsTreeWalk.this));
            return true;
        }

        public GsTreeWalkState getParent() {
            return parent;
        }

        /**
         * Scans only non-missing slots. On ties the lower slot index wins, because only a strictly
         * smaller element replaces the minimum. Returns null when every slot is missing.
         */
        private IGsTreeWalkElement findMinimalElement(int size) {
            GsAssert.assertTrue(size > 0);
            IGsTreeWalkElement minimalElement = null;
            for (int i = 0; i < size; i++) {
                IGsTreeWalkElement treeWalkElement = treeWalkElements[i];
                if (!treeWalkElement.isMissing()) {
                    if (minimalElement == null) {
                        minimalElement = treeWalkElements[i];
                    } else {
                        final int result = compare(treeWalkElement, minimalElement);
                        if (result < 0) {
                            minimalElement = treeWalkElement;
                        }
                    }
                }
            }
            return minimalElement;
        }

        private int compare(IGsTreeWalkElement element1, IGsTreeWalkElement element2) {
            return comparator.compare(element1, element2);
        }

        public void setParent(GsTreeWalkState parent) {
            this.parent = parent;
        }
    }

    /**
     * Also removes every added iterator and restores the default comparator, the accept-all filter
     * and the no-op handler, so configuration must come after reset, not before it.
     */
    public void reset() {
        iterators.clear();
        comparator = DEFAULT_COMPARATOR;
        filter = IGsTreeWalkFilter.ALL;
        handler = IGsTreeWalkHandler.DUMMY;
        top = null;
        depth = 0;
        path = "";
    }

    /**
     * A slot that does not hold the current element reports MISSING, even though the state still
     * stores the last element read for it.
     */
    public IGsTreeWalkElement get(int n) {
        if (top.actual[n]) {
            return top.treeWalkElements[n];
        } else {
            return IGsTreeWalkElement.MISSING;
        }
    }

    /**
     * Opens content through the slot's iterator at this level; a slot that is not current gets
     * SVNFileUtil.DUMMY_IN without touching its iterator.
     */
    public InputStream openInputStream(int n) throws GsException {
        if (top.actual[n]) {
            return top.iterators[n].openInputStream().getOrCreateInputStream();
        } else {
            return SVNFileUtil.DUMMY_IN;
        }
    }

    public void addAll(List<IGsTreeWalkIterator> iterators) {
        this.iterators.addAll(iterators);
    }

    public void setComparator(Comparator<IGsTreeWalkElement> comparator) {
        this.comparator = comparator;
    }

    /**
     * Overridable hook that createSubTree calls for each slot when descending.
     */
    protected IGsTreeWalkIterator createSubIterator(int index, boolean missing) throws GsException {
        return missing ? IGsTreeWalkIterator.EMPTY_ITERATOR : top.iterators[index].createSubIterator();
    }
}
