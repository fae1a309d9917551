/*
 * Holds an absolute slash-separated path as an array of segments, where a "*" segment is a
 * wildcard used to match layout paths. Most operations return a new instance built by reparsing
 * the string form rather than changing this one. Equality compares segment arrays, while hashing
 * and ordering use the rebuilt string.
 */
package org.tmatesoft.translator.history.generator;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class TsLayoutPath implements Comparable<TsLayoutPath> {

    public static final TsLayoutPath ROOT = new TsLayoutPath("/");
    
    private final String[] segments;

    /**
     * The first element from split is the empty text before the leading slash and is dropped:
     * "/a/b" gives [a, b], while "/" gives no segments because split drops trailing empty strings;
     * a path without a leading slash loses its first name, so "a/b" gives [b].
     */
    public TsLayoutPath(String path) {
        final String[] splitted = path.split("/");
        segments = new String[Math.max(0, splitted.length - 1)];
        if (segments.length > 0) {
            System.arraycopy(splitted, 1, segments, 0, segments.length);
        }
    }

    /**
     * The array is used directly, so later changes to it show in this path.
     */
    public TsLayoutPath(String[] segments) {
        this.segments = segments;
    }

    public boolean isPattern() {
        return indexOfWildcard() >= 0;
    }

    public String segment(int index) {
        if (index >= 0 && index < segmentsCount()) {
            return segments[index];
        }
        return null;
    }

    public int segmentsCount() {
        return segments.length;
    }

    public TsLayoutPath replaceSegment(int index, String segment) {
        if (index >= segmentsCount()) {
            return null;
        }
        final TsLayoutPath path = new TsLayoutPath(toString());
        path.segments[index] = segment;
        return path;
    }

    public boolean isParentOf(TsLayoutPath child) {
        return child.isChildOf(this);
    }

    /**
     * Only paths with strictly more segments can be children: "/a/b" is a child of "/a" and of
     * ROOT, but "/a" is not a child of itself.
     */
    public boolean isChildOf(TsLayoutPath parent) {
        if (parent.segmentsCount() >= segmentsCount()) {
            return false;
        }
        for (int i=0; i < parent.segmentsCount(); i++) {
            if (!parent.segment(i).equals(segment(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        
        final TsLayoutPath path = (TsLayoutPath) o;
        return Arrays.deepEquals(segments, path.segments);
    }

    /**
     * Equal segment arrays build equal strings, so this agrees with equals.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('/');
        for (int i=0; i < segments.length; i++) {
            stringBuilder.append(segments[i]);
            if (i + 1 < segments.length) {
                stringBuilder.append('/');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Orders the string forms with SVNPathUtil.PATH_COMPARATOR; a null argument sorts before this
     * path.
     */
    public int compareTo(TsLayoutPath o) {
        if (o == null) {
            return 1;
        }
        return SVNPathUtil.PATH_COMPARATOR.compare(toString(), o.toString());
    }

    public boolean containsSegment(Pattern pattern) {
        return containsSegment(0, pattern);
    }

    public boolean containsSegment(int fromIndex, Pattern pattern) {
        for (int i=fromIndex; i < segmentsCount(); i++) {
            if (pattern.matcher(segment(i)).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the two string forms and reparses, so "/a" plus "/b/c" gives "/a/b/c"; when either
     * side is ROOT the other is copied.
     */
    public TsLayoutPath append(TsLayoutPath path) {
        if (segmentsCount() == 0) {
            return new TsLayoutPath(path.toString());
        }
        if (path.segmentsCount() == 0) {
            return new TsLayoutPath(toString());
        }
        return new TsLayoutPath(toString() + path.toString());
    }

    public int indexOfWildcard() {
        for (int i=0; i < segmentsCount(); i++) {
            if ("*".equals(segment(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A leading slash is added when missing, so "b" and "/b" append alike.
     */
    public TsLayoutPath append(String segment) {
        if (!segment.startsWith("/")) {
            return append(new TsLayoutPath("/" + segment));
        }
        return append(new TsLayoutPath(segment));
    }
    
    /**
     * Keeps segments from index from onward: "/a/b/c" with from 1 gives "/b/c".
     */
    public TsLayoutPath subpath(int from) {
        final String[] newSegments = new String[segmentsCount() - from];
        System.arraycopy(segments, from, newSegments, 0, newSegments.length);
        return new TsLayoutPath(newSegments);
    }

    /**
     * The to index is exclusive: "/a/b/c" with 0 and 2 gives "/a/b".
     */
    public TsLayoutPath subpath(int from, int to) {
        final String[] newSegments = new String[to - from];
        System.arraycopy(segments, from, newSegments, 0, newSegments.length);
        return new TsLayoutPath(newSegments);    
    }
}
