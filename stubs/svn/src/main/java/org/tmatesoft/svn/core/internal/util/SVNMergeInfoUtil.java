// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;

/** svn:mergeinfo text: lines "path:ranges", ranges "N", "N-M", each with an optional '*' (non-inheritable). */
public class SVNMergeInfoUtil  {
    private static final SVNErrorCode MERGEINFO_PARSE_ERROR = SVNErrorCode.getErrorCode(200020);

    public static Map<String, SVNMergeRangeList> parseMergeInfo(StringBuffer mergeInfo, Map<String, SVNMergeRangeList> target) throws SVNException {
        Map<String, SVNMergeRangeList> result = target != null ? target : new TreeMap<String, SVNMergeRangeList>();
        for (String line : mergeInfo.toString().split("\\n")) {
            line = line.trim();
            if (line.length() == 0) continue;
            int colon = line.lastIndexOf(':');
            if (colon <= 0) throw parseError(line);
            String path = line.substring(0, colon);
            if (!path.startsWith("/")) path = "/" + path;
            List<SVNMergeRange> ranges = new ArrayList<SVNMergeRange>();
            for (String text : line.substring(colon + 1).split(",")) {
                text = text.trim();
                boolean inheritable = !text.endsWith("*");
                if (!inheritable) text = text.substring(0, text.length() - 1);
                try {
                    int dash = text.indexOf('-');
                    long start = Long.parseLong(dash < 0 ? text : text.substring(0, dash));
                    long end = dash < 0 ? start : Long.parseLong(text.substring(dash + 1));
                    if (start <= 0 || end < start) throw parseError(line);
                    ranges.add(new SVNMergeRange(start - 1, end, inheritable));
                } catch (NumberFormatException e) {
                    throw parseError(line);
                }
            }
            SVNMergeRangeList existing = result.get(path);
            SVNMergeRangeList parsed = union(ranges, new ArrayList<SVNMergeRange>());
            result.put(path, existing == null ? parsed : union(list(existing), list(parsed)));
        }
        return result;
    }

    /** The union, per path, of target and source; target is changed and returned. */
    public static Map<String, SVNMergeRangeList> mergeMergeInfos(Map<String, SVNMergeRangeList> target, Map<String, SVNMergeRangeList> source) throws SVNException {
        if (target == null) target = new TreeMap<String, SVNMergeRangeList>();
        if (source == null) return target;
        for (Map.Entry<String, SVNMergeRangeList> entry : source.entrySet()) {
            SVNMergeRangeList existing = target.get(entry.getKey());
            target.put(entry.getKey(), existing == null ? entry.getValue() : union(list(existing), list(entry.getValue())));
        }
        return target;
    }

    /** whiteboard minus eraser; paths with nothing left are dropped. */
    public static Map<String, SVNMergeRangeList> removeMergeInfo(Map<String, SVNMergeRangeList> eraser, Map<String, SVNMergeRangeList> whiteboard) {
        Map<String, SVNMergeRangeList> result = new TreeMap<String, SVNMergeRangeList>();
        if (whiteboard == null) return result;
        for (Map.Entry<String, SVNMergeRangeList> entry : whiteboard.entrySet()) {
            SVNMergeRangeList erase = eraser == null ? null : eraser.get(entry.getKey());
            List<SVNMergeRange> left = list(entry.getValue());
            if (erase != null) {
                for (SVNMergeRange erased : list(erase)) {
                    List<SVNMergeRange> next = new ArrayList<SVNMergeRange>();
                    for (SVNMergeRange range : left) {
                        if (erased.getEndRevision() <= range.getStartRevision() || erased.getStartRevision() >= range.getEndRevision()) {
                            next.add(range);
                            continue;
                        }
                        if (range.getStartRevision() < erased.getStartRevision()) next.add(new SVNMergeRange(range.getStartRevision(), erased.getStartRevision(), range.isInheritable()));
                        if (erased.getEndRevision() < range.getEndRevision()) next.add(new SVNMergeRange(erased.getEndRevision(), range.getEndRevision(), range.isInheritable()));
                    }
                    left = next;
                }
            }
            if (!left.isEmpty()) result.put(entry.getKey(), SVNMergeRangeList.fromCollection(left));
        }
        return result;
    }

    private static List<SVNMergeRange> list(SVNMergeRangeList rangeList) {
        List<SVNMergeRange> ranges = new ArrayList<SVNMergeRange>();
        for (Object range : rangeList.getRangesAsList()) ranges.add((SVNMergeRange) range);
        return ranges;
    }

    /** Sorted union; where an inheritable and a non-inheritable range overlap, the revisions are inheritable. */
    private static SVNMergeRangeList union(List<SVNMergeRange> a, List<SVNMergeRange> b) {
        List<SVNMergeRange> all = new ArrayList<SVNMergeRange>(a);
        all.addAll(b);
        java.util.TreeSet<Long> bounds = new java.util.TreeSet<Long>();
        for (SVNMergeRange range : all) {
            bounds.add(range.getStartRevision());
            bounds.add(range.getEndRevision());
        }
        List<SVNMergeRange> result = new ArrayList<SVNMergeRange>();
        Long previous = null;
        for (Long bound : bounds) {
            if (previous != null) {
                Boolean inheritable = null;
                for (SVNMergeRange range : all) {
                    if (range.getStartRevision() <= previous && bound <= range.getEndRevision()) {
                        inheritable = (inheritable != null && inheritable) || range.isInheritable();
                    }
                }
                if (inheritable != null) {
                    SVNMergeRange last = result.isEmpty() ? null : result.get(result.size() - 1);
                    if (last != null && last.getEndRevision() == previous && last.isInheritable() == inheritable) {
                        result.set(result.size() - 1, new SVNMergeRange(last.getStartRevision(), bound, inheritable));
                    } else {
                        result.add(new SVNMergeRange(previous, bound, inheritable));
                    }
                }
            }
            previous = bound;
        }
        return SVNMergeRangeList.fromCollection(result);
    }

    private static SVNException parseError(String line) {
        return new SVNException(SVNErrorMessage.create(MERGEINFO_PARSE_ERROR, "Could not parse mergeinfo string '" + line + "'"));
    }
}
