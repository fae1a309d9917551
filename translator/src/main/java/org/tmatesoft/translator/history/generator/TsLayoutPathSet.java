/*
 * Holds a sorted list of layout paths and finds structure in a repository layout. Paths can be
 * split by segment count, merged under a "*" pattern at one segment position, or searched for a
 * parent followed by nested children. The collection constructor sorts by TsLayoutPath.compareTo,
 * and addPath and removePaths return new sorted sets, though paths() hands out the live list.
 */
package org.tmatesoft.translator.history.generator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class TsLayoutPathSet {

    public static TsLayoutPathSet fromPaths(Collection<String> paths) {
        final Collection<TsLayoutPath> layoutPaths = new ArrayList<TsLayoutPath>();
        for (String path : paths) {
            layoutPaths.add(new TsLayoutPath(path));
        }
        return new TsLayoutPathSet(layoutPaths);
    }

    private final List<TsLayoutPath> paths = new ArrayList<TsLayoutPath>();
    
    public TsLayoutPathSet() {
    }

    /**
     * The order from compareTo is what hasNestedGroup and findNestedGroup scan through pair by
     * pair.
     */
    public TsLayoutPathSet(Collection<TsLayoutPath> paths) {
        for (TsLayoutPath path : paths) {
            this.paths.add(path);
        }
        Collections.sort(this.paths);
    }
    
    public Collection<TsLayoutPath> paths() {
        return paths;
    }

    /**
     * removeAll goes by equals, so every copy of an equal path is removed.
     */
    public TsLayoutPathSet removePaths(TsLayoutPathSet pathsToRemove) {
        final Collection<TsLayoutPath> newPaths = new ArrayList<TsLayoutPath>(paths);
        newPaths.removeAll(pathsToRemove.paths);
        return new TsLayoutPathSet(newPaths);
    }

    public TsLayoutPathSet addPath(TsLayoutPath path) {
        final Collection<TsLayoutPath> newPaths = new ArrayList<TsLayoutPath>(paths);
        newPaths.add(path);
        return new TsLayoutPathSet(newPaths);        
    }

    public int size() {
        return paths.size();
    }

    public Map<TsLayoutPath, TsLayoutPathSet> groupByPatterns(int ignoreSegment, Collection<Pattern> unmatchableSegments) {
        final Map<TsLayoutPath, TsLayoutPathSet> groups = new HashMap<TsLayoutPath, TsLayoutPathSet>();
        final List<TsLayoutPath> source = new ArrayList<TsLayoutPath>(paths);

        while (!source.isEmpty()) {
            final TsLayoutPath pattern = source.get(0).replaceSegment(ignoreSegment, "*");
            final Set<String> matchedSegments = new HashSet<String>();
            final Collection<TsLayoutPath> matching = new ArrayList<TsLayoutPath>();
            for (TsLayoutPath candidate : source) {
                if (pattern.equals(candidate.replaceSegment(ignoreSegment, "*"))) {
                    matching.add(candidate);
                    matchedSegments.add(candidate.segment(ignoreSegment));
                }
            }
            // Removing the matches makes each round shrink the source, so the loop ends.
            source.removeAll(matching);

            // Matched paths that share the ignored segment are equal paths, which makes the counts
            // differ; that case, or a segment value matching any unmatchable pattern, keeps each
            // path alone in a singleton set under its own key instead of the "*" pattern.
            if (matchedSegments.size() != matching.size() || matches(matchedSegments, unmatchableSegments)) {
                for (TsLayoutPath matchedPath : matching) {
                    groups.put(matchedPath, new TsLayoutPathSet(Collections.singleton(matchedPath)));
                }
            } else {
                groups.put(pattern, new TsLayoutPathSet(matching));
            }

        }
        return groups;
    }

    private boolean matches(Set<String> matchedSegments, Collection<Pattern> unmatchableSegmentsRegexp) {
        for (String segment : matchedSegments) {
            for (Pattern pattern : unmatchableSegmentsRegexp) {
                if (pattern.matcher(segment).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only neighbours in sorted order are compared, so this detects a parent directly followed by
     * one of its children.
     */
    public boolean hasNestedGroup() {
        for (int i=0; i < paths.size() - 1; i++) {
            final TsLayoutPath currentPath = paths.get(i);
            if (currentPath.isParentOf(paths.get(i + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first path directly followed by a child and collects the children after it,
     * skipping any that lie under a child already taken, until a path that is not its child; "/a",
     * "/a/b", "/a/b/c", "/a/d" gives {"/a": ["/a/b", "/a/d"]}, and no such parent gives an empty
     * map.
     */
    public Map<TsLayoutPath, TsLayoutPathSet> findNestedGroup() {
        final Map<TsLayoutPath, TsLayoutPathSet> result = new HashMap<TsLayoutPath, TsLayoutPathSet>();
        for (int i=0; i < paths.size() - 1; i++) {
            final TsLayoutPath currentPath = paths.get(i);
            boolean allSiblings;
            final Collection<TsLayoutPath> nestedPaths = new ArrayList<TsLayoutPath>();
            for (int j=i+1; j < paths.size(); j++) {
                final TsLayoutPath childPathCandidate = paths.get(j);
                if (childPathCandidate.isChildOf(currentPath)) {
                    allSiblings = true;
                    for (TsLayoutPath nestedPath : nestedPaths) {
                        if (childPathCandidate.isChildOf(nestedPath)) {
                            allSiblings = false;
                            break;
                        }
                    }
                    if (allSiblings) {
                        nestedPaths.add(childPathCandidate);
                    }
                } else {
                    break;
                }
            }
            if (!nestedPaths.isEmpty()) {
                result.put(currentPath, new TsLayoutPathSet(nestedPaths));
                return result;
            }
        }
        return result;
    }

    /**
     * Keys are segment counts; each added path rebuilds that count's set through addPath, which
     * sorts it again.
     */
    public Map<Integer, TsLayoutPathSet> groupBySegmentsCount() {
        final Map<Integer, TsLayoutPathSet> groups = new HashMap<Integer, TsLayoutPathSet>();
        for (TsLayoutPath path : paths) {
            int segmentCount = path.segmentsCount();
            if (!groups.containsKey(segmentCount)) {
                groups.put(segmentCount, new TsLayoutPathSet(Collections.singleton(path)));
            } else {
                groups.put(segmentCount, groups.get(segmentCount).addPath(path));
            }
        }
        return groups;
    }
}
