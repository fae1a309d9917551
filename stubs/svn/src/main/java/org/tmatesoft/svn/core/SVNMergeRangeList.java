// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Sorted, non-overlapping merge ranges; toString() is the svn:mergeinfo range text ("1-5,7,9-12"). */
public class SVNMergeRangeList  {
    /**
     * Ranges are added only through pushRange; unlike SVNKit's class, there are no merge, diff,
     * intersect or remove operations.
     */
    private final List<SVNMergeRange> ranges = new ArrayList<SVNMergeRange>();

    public SVNMergeRangeList(long start, long end, boolean inheritable) {
        pushRange(start, end, inheritable);
    }

    private SVNMergeRangeList() {
    }

    public static SVNMergeRangeList fromCollection(Collection ranges) {
        SVNMergeRangeList list = new SVNMergeRangeList();
        for (Object range : ranges) {
            SVNMergeRange r = (SVNMergeRange) range;
            list.pushRange(r.getStartRevision(), r.getEndRevision(), r.isInheritable());
        }
        return list;
    }

    public SVNMergeRange[] getRanges() { return ranges.toArray(new SVNMergeRange[ranges.size()]); }
    public List getRangesAsList() { return new ArrayList<SVNMergeRange>(ranges); }

    public boolean isEmpty() { return ranges.isEmpty(); }

    /** Appends a range, joining it with the last one when they touch and have the same inheritability. */
    public void pushRange(long start, long end, boolean inheritable) {
        if (start >= end) return;
        if (!ranges.isEmpty()) {
            SVNMergeRange last = ranges.get(ranges.size() - 1);
            if (last.isInheritable() == inheritable && start <= last.getEndRevision() && end >= last.getStartRevision()) {
                ranges.set(ranges.size() - 1, new SVNMergeRange(Math.min(start, last.getStartRevision()), Math.max(end, last.getEndRevision()), inheritable));
                return;
            }
        }
        ranges.add(new SVNMergeRange(start, end, inheritable));
    }

    @Override
    public boolean equals(Object o) { return o instanceof SVNMergeRangeList && ranges.equals(((SVNMergeRangeList) o).ranges); }

    @Override
    public int hashCode() { return ranges.hashCode(); }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (SVNMergeRange range : ranges) {
            if (text.length() > 0) text.append(',');
            text.append(range);
        }
        return text.toString();
    }
}
