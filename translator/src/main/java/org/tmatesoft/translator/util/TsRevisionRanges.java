/*
 * Keeps an ordered list of inclusive revision ranges, built from explicit ranges or by feeding
 * single revisions to add, which joins consecutive numbers into the last range. getGaps walks the
 * list in order and returns the holes between neighbouring ranges as a new instance. It can also
 * return the hole after a given starting revision. -1 means "none", both as the result of min or
 * max on an empty set and as the revision argument of getGaps.
 */
package org.tmatesoft.translator.util;

import java.util.ArrayList;
import java.util.List;

public class TsRevisionRanges {

    public TsRevisionRanges addRevisionRange(long startRevision, long endRevision) {
        return addRevisionRange(new RevisionRange(startRevision, endRevision));
    }

    public TsRevisionRanges addRevisionRange(RevisionRange revisionRange) {
        ranges.add(revisionRange);
        return this;
    }

    /**
     * Only the last range is extended, e.g. adding 5, 6, 7, 10 yields [5, 7] and [10, 10], so
     * ascending input keeps the list sorted.
     */
    public void add(long revision) {
        if (isEmpty()) {
            addRevisionRange(new RevisionRange(revision));
        } else {
            // Repeating the current maximum is ignored, so re-adding 7 after 7 changes nothing;
            // any other non-successor starts a new one-revision range.
            if (revision != getMaximalRevision()) {
                if (!getLastRange().canGrow(revision)) {
                    addRevisionRange(new RevisionRange(revision));
                } else {
                    getLastRange().grow();
                }
            }
        }
    }
    
    /**
     * Both bounds are inclusive; only the enclosing class can create a one-revision range or grow
     * one.
     */
    public static class RevisionRange {

        private long startRevision;
        private long endRevision;

        public RevisionRange(long startRevision, long endRevision) {
            this.startRevision = startRevision;
            this.endRevision = endRevision;
        }

        private RevisionRange(long revision) {
            this(revision, revision);
        }
        
        private boolean canGrow(long revision) {
            return revision == endRevision + 1;
        }
        
        private void grow() {
            endRevision++;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RevisionRange that = (RevisionRange) o;

            if (endRevision != that.endRevision) return false;
            if (startRevision != that.startRevision) return false;

            return true;
        }

        public long getEndRevision() {
            return endRevision;
        }

        public long getStartRevision() {
            return startRevision;
        }

        @Override
        public int hashCode() {
            // Folds each 64-bit bound into 32 bits with the upper half XORed into the lower, then
            // combines them in the usual 31-multiplier pattern.
            int result = (int) (startRevision ^ (startRevision >>> 32));
            result = 31 * result + (int) (endRevision ^ (endRevision >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "[" + startRevision + ", " + endRevision + ']';
        }
    }
    
    private final List<RevisionRange> ranges;

    public boolean isEmpty() {
        return ranges.size() == 0;
    }
    
    /**
     * Returns the live list, so changes made through it alter this object.
     */
    public List<RevisionRange> getRanges() {
        return ranges;
    }

    public long getMinimalRevision() {
        if (isEmpty()) {
            return -1;
        }
        return getFirstRange().startRevision;
    }

    public long getMaximalRevision() {
        if (isEmpty()) {
            return -1;
        }
        return getLastRange().endRevision;
    }

    public TsRevisionRanges getGaps() {
        return getGaps(-1);
    }
    
    /**
     * For ranges [5, 7], [10, 12] and revision 2 the result is [3, 4], [8, 9]; with -1 only the
     * inner gap [8, 9] is produced.
     */
    public TsRevisionRanges getGaps(long revision) {
        final TsRevisionRanges revisionRanges = new TsRevisionRanges();

        // With no starting revision and at most one range there can be no gap, so an empty result
        // is returned even for an empty list.
        if (revision == -1 && ranges.size() <= 1) {
            return revisionRanges;
        }

        if (ranges.size() == 0) {
            throw new IllegalArgumentException("Cannot detect gaps between " + revision + " and empty gap");
        }
        long startRevision = ranges.get(0).endRevision;
        // A leading gap is added only when at least one revision lies between the given revision
        // and the first range; revision 4 before a range starting at 5 adds nothing.
        if (revision != -1 && revision + 1 < ranges.get(0).startRevision) {
            revisionRanges.addRevisionRange(new RevisionRange(revision + 1, ranges.get(0).startRevision - 1));
        }
        for (int i = 1; i < ranges.size(); i++) {
            final RevisionRange range = ranges.get(i);
            // Each gap runs from just after the previous range's end to just before this range's
            // start.
            final RevisionRange revisionRange = new RevisionRange(startRevision + 1, range.startRevision - 1);
            startRevision = range.endRevision;
            revisionRanges.addRevisionRange(revisionRange);
        }
        return revisionRanges;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsRevisionRanges that = (TsRevisionRanges) o;
       
        if (ranges.size() != that.ranges.size()) return false;
        
        for (int i = 0; i < ranges.size(); i++) {
            final RevisionRange revisionRange = ranges.get(i);
            final RevisionRange thatRevisionRange = that.ranges.get(i);
            if (!revisionRange.equals(thatRevisionRange)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both rely on the ranges' own equals and hashCode in list
        // order.
        return ranges.hashCode();
    }

    @Override
    public String toString() {
        return "{" +
                ranges +
                '}';
    }

    public TsRevisionRanges() {
        ranges = new ArrayList<RevisionRange>();
    }

    private RevisionRange getFirstRange() {
        return ranges.get(0);
    }

    private RevisionRange getLastRange() {
        return ranges.get(ranges.size() - 1);
    }

}
