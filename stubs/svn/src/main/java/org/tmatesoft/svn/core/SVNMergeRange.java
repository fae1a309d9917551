// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

/** Revisions (start, end]: the start is exclusive, as in "N-M" == SVNMergeRange(N-1, M). */
public class SVNMergeRange  {
    private final long start;
    private final long end;
    private final boolean inheritable;

    public SVNMergeRange(long start, long end, boolean inheritable) {
        this.start = start;
        this.end = end;
        this.inheritable = inheritable;
    }

    public long getStartRevision() { return start; }
    public long getEndRevision() { return end; }
    public boolean isInheritable() { return inheritable; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SVNMergeRange)) return false;
        SVNMergeRange other = (SVNMergeRange) o;
        return start == other.start && end == other.end && inheritable == other.inheritable;
    }

    @Override
    public int hashCode() { return (int) (start * 31 + end) * 2 + (inheritable ? 1 : 0); }

    @Override
    public String toString() {
        String text = start + 1 == end ? String.valueOf(end) : (start + 1) + "-" + end;
        return inheritable ? text : text + "*";
    }
}
