/*
 * Decides whether a mode and path pass a filter: subclasses supply evaluate, and this class adds
 * exact matching and matching that walks up parent paths. createDefault chains the shared
 * property, plain and ignore filters with two list-based filters into one composite. A depth
 * counter is raised by enter and lowered by exit. Callers use isEntered to tell whether they are
 * inside at least one entered scope.
 */
package com.miratra.svngitkit.core.internal.editor;

import java.util.List;

import com.miratra.svngitkit.core.exception.PatternException;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.model.Mode;

public abstract class PathFilter {
    /**
     * This counter has no lower bound, so an exit without a matching enter makes it negative.
     * isEntered then stays false until enough enters balance it again.
     */
    private int depth = 0;

    public static PathFilter createDefault(final List ignorePatterns, final List ignoreExternalsPatterns, final List svnExternalsPaths) throws PatternException {
        final CompositeFilter filter = new CompositeFilter();
        // These are the shared static instances, so every composite built here uses the same
        // objects, and any depth they track through enter and exit is shared across all of them.
        filter.add(propertyFilter);
        filter.add(plainFilter);
        filter.add(ignoreFilter);
        filter.add(new ListFilter(ignorePatterns));
        filter.add(ListPairFilter.create(ignoreExternalsPatterns, svnExternalsPaths));
        return filter;
    }

    protected PathFilter() {
    }

    public void enter() {
        depth++;
    }

    public void exit() {
        depth--;
    }

    public boolean isEntered() {
        return depth > 0;
    }

    public static boolean isIgnoreProperty(String name) {
        // Only the exact name "svn:ignore" matches; null and any other name give false.
        if ("svn:ignore".equals(name))
            return true;

        return false;
    }

    protected abstract boolean evaluate(final Mode mode, final String path, final boolean checkParents);

    protected boolean matchesPath(final Mode mode, final String path, final boolean checkParents) {
        return evaluate(mode, path, checkParents);
    }

    // Walks up the parent paths (down to the empty root path) until one matches.
    public boolean includes(Mode mode, String path, boolean checkParents) {
        // checkParents is passed as given only on the first evaluation, and each parent is tried
        // with it cleared. Once the empty path has also failed, the result is false.
        while (!matchesPath(mode, path, checkParents)) {
            checkParents = false;
            if (path.length() == 0)
                return false;
            path = PathUtils.parent(path);
        }

        return true;
    }

    public boolean matchesExact(Mode mode, String path, boolean checkParents) {
        // Unlike includes, only the given path is evaluated, so no parent path is ever tried.
        return evaluate(mode, path, checkParents);
    }

    /**
     * These shared instances are created during class initialization, before createDefault can
     * run.
     */
    public static final PathFilter plainFilter = new PlainFilter();
    public static final PathFilter propertyFilter = new PropertyFilter();
    public static final PathFilter externalsFilter = new ExternalsFilter();
    public static final PathFilter mergeFilter = new MergeFilter();
    public static final PathFilter treeFilter = new TreeFilter();
    public static final PathFilter lockFilter = new LockFilter();
    public static final PathFilter ignoreFilter = new IgnoreFilter();
    public static final PathFilter nullFilter = new NullFilter();

}
