package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsAssertException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Compares by priority 2 {@link GsBranchBinding} instances. Use {@link GsBranchBindingPriorityComparator#comparePatternsByPriority(String, String)} method for comparing
 * 2 paths
 */
public class GsBranchBindingPriorityComparator implements Comparator<GsBranchBinding> {

    /**
     * Negative means branchBinding1 is applied first. getGitRef throws IllegalStateException for a
     * binding whose git side is empty.
     */
    @Override
    public int compare(@NotNull GsBranchBinding branchBinding1, @NotNull GsBranchBinding branchBinding2) {
        String svnBranch1 = branchBinding1.getSvnBranch();
        String svnBranch2 = branchBinding2.getSvnBranch();
        String gitBranch1 = branchBinding1.getGitRef().getName();
        String gitBranch2 = branchBinding2.getGitRef().getName();

        ComparisonResult svnCompare = comparePatternsByPriority(svnBranch1, svnBranch2);
        ComparisonResult gitCompare = comparePatternsByPriority(gitBranch1, gitBranch2);

        // Bindings with fewer asterisks and less generic patterns come first;
        // the git side decides only when the SVN sides are incomparable.
        if (svnCompare == ComparisonResult.INCOMPARABLE) {
            if (gitCompare != ComparisonResult.INCOMPARABLE) {
                // gitCompare is LESS, EQUAL or GREATER here, so the negation is -1, 0 or 1.
                // GREATER means the more specific pattern, which sorts first.
                return -gitCompare.toInteger();
            }
        } else if (svnCompare == ComparisonResult.LESS) {
            if (gitCompare == ComparisonResult.INCOMPARABLE || gitCompare == ComparisonResult.LESS) {
                return 1;
            }
        } else if (svnCompare == ComparisonResult.GREATER) {
            if (gitCompare == ComparisonResult.INCOMPARABLE || gitCompare == ComparisonResult.GREATER) {
                return -1;
            }
        }

        // Also reached when the SVN side and the git side give opposite verdicts; such bindings
        // count as equal.
        return 0;
    }

    /**
     * Gives comparison by priority. Pattern with more asterisks should be applied later.
     *
     * @return {@link ComparisonResult} of comparison
     */
    @NotNull
    public static ComparisonResult comparePatternsByPriority(@NotNull String pattern1, @NotNull String pattern2) {
        try {
            int numberOfAsterisks1 = GsBranchBinding.numberOfAsterisks(pattern1);
            int numberOfAsterisks2 = GsBranchBinding.numberOfAsterisks(pattern2);

            ComparisonResult comparisonResult = ComparisonResult.fromInteger(numberOfAsterisks2 - numberOfAsterisks1);
            if (comparisonResult != ComparisonResult.EQUAL) {
                return comparisonResult;
            }

            // The arguments are swapped so that the more generic pattern, the one that fully
            // includes the other, comes out LESS, as with asterisk counts.
            return GsBranchBindingPriorityComparator.comparePatternsByInclusion(pattern2, pattern1);
        } catch (GsFormatException e) {
            // A pattern with several '*' in one slice is treated as an assertion failure here, not
            // as user input.
            throw new GsAssertException(e);
        }
    }

    /**
     * Gives preference to less generic mappings: /x/file.ext preempts /x/*.
     * Other cases are hard to compare:
     * The mapping svn::/x/* -> /file.ext preempts /x/file.ext -> *, if we want to fetch a file from all branches
     *
     * @return {@link ComparisonResult} of comparison
     *
     * @see GsPathUtil#pathPatternsIntersect(String, String)
     */
    @NotNull
    public static ComparisonResult comparePatternsByInclusion(@NotNull String pattern1, @NotNull String pattern2) {
        if (pattern1.equals(pattern2)) {
            return ComparisonResult.EQUAL;
        } else if (GsPathUtil.patternFullyIncludes(pattern2, pattern1)) {
            return ComparisonResult.LESS;
        } else if (GsPathUtil.patternFullyIncludes(pattern1, pattern2)) {
            return ComparisonResult.GREATER;
        } else {
            return ComparisonResult.INCOMPARABLE;
        }
    }

    public enum ComparisonResult {

        EQUAL(0),
        LESS(-1),
        GREATER(1),
        /**
         * Never produced by fromInteger. compare never turns this value into a comparator result.
         */
        INCOMPARABLE(Integer.MAX_VALUE);

        private final int value;

        ComparisonResult(int value) {
            this.value = value;
        }

        @NotNull
        public static ComparisonResult fromInteger(int compare) {
            if (compare == 0) {
                return EQUAL;
            } else if (compare < 0) {
                return LESS;
            } else if (compare > 0) {
                return GREATER;
            } else {
                return INCOMPARABLE;  // never occurs
            }
        }

        public int toInteger() {
            return value;
        }
    }
}
