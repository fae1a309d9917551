package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsBranchBinding {

    /**
     * Default instance of {@link GsBranchBindingPriorityComparator}
     */
    public static final GsBranchBindingPriorityComparator PRIORITY_COMPARATOR = new GsBranchBindingPriorityComparator();

    private String svnBranch;
    private String gitBranch;

    /**
     * Two bindings conflict if either their SVN patterns or their git patterns intersect; both
     * sides need not overlap.
     */
    public static boolean intersect(@NotNull GsBranchBinding branchBinding1, @NotNull GsBranchBinding branchBinding2) {
        if (GsPathUtil.pathPatternsIntersect(branchBinding1.getSvnBranch(), branchBinding2.getSvnBranch())) {
            return true;
        }
        if (GsPathUtil.pathPatternsIntersect(branchBinding1.getGitBranch(), branchBinding2.getGitBranch())) {
            return true;
        }
        return false;
    }

    /**
     * Creates branch binding from its string representation.
     *
     * @return The branch binding represented by the given string, or {@code null}
     * @throws GsFormatException if given string contains bad format of branch binding
     */
    @Nullable
    public static GsBranchBinding fromString(@Nullable String spec) throws GsFormatException {
        if (spec == null) {
            return null;
        }
        // The missing-':' IllegalArgumentException from the constructor is reported as
        // GsFormatException, so callers handle a single exception type.
        try {
            GsBranchBinding branchBinding = new GsBranchBinding(spec);
            branchBinding.checkFormat();
            return branchBinding;
        } catch (IllegalArgumentException e) {
            throw new GsFormatException(e);
        }
    }

    public GsBranchBinding(@NotNull String spec) {
        // Splits at the first ':' only, so the git side may contain further ':' characters.
        int pos = spec.indexOf(':');
        if (pos == -1) {
            throw new IllegalArgumentException("Bad format of branch binding " + spec + ": it doesn't contain char ':'");
        }
        // Only the SVN side is normalized, and at most one leading and one trailing slash is
        // removed: "/trunk/:refs/heads/master" gives "trunk" and "refs/heads/master".
        this.svnBranch = removeSlashes(spec.substring(0, pos));
        this.gitBranch = spec.substring(pos + 1);
    }

    /**
     * Takes both sides as given, without the slash stripping the string constructor applies.
     */
    public GsBranchBinding(@NotNull String svnBranch, @NotNull String gitBranch) {
        this.svnBranch = svnBranch;
        this.gitBranch = gitBranch;
    }

    @Override
    public String toString() {
        return svnBranch + ":" + gitBranch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GsBranchBinding otherRef = (GsBranchBinding) o;
        if (!svnBranch.equals(otherRef.svnBranch) || !gitBranch.equals(otherRef.gitBranch)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the git side, which stays consistent with equals: equal bindings always share
        // a git branch. Bindings that differ only on the SVN side get the same hash.
        return getGitBranch().hashCode();
    }

    /**
     * Gets SVN branch.
     */
    @NotNull
    public String getSvnBranch() {
        return svnBranch;
    }

    /**
     * Gets git reference . If binding {@link GsBranchBinding#isWildcard() is wildcard}, you should use {@code fromGitBranch} methods to get valid reference.
     *
     * @see GsBranchBinding#fromGitBranch(String)
     * @see GsBranchBinding#fromGitRef(GsRef)
     * @see GsBranchBinding#fromGitBranchIfMatches(String)
     * @see GsBranchBinding#fromGitRefIfMatches(GsRef)
     */
    @NotNull
    public GsRef getGitRef() {
        // Only an empty git branch is rejected here; a git side containing '*' is passed to
        // GsRef.forName unchanged.
        if (gitBranch.length() == 0) {
            throw new IllegalStateException("Cannot get git reference of binding " + toString() + ": it is wildcard");
        }
        return GsRef.forName(gitBranch);
    }

    /**
     * Checks whether this binding is wildcard or not.
     *
     * @see GsBranchBinding#fromGitBranch(String)
     * @see GsBranchBinding#fromGitRef(GsRef)
     * @see GsBranchBinding#fromGitBranchIfMatches(String)
     * @see GsBranchBinding#fromGitRefIfMatches(GsRef)
     */
    public boolean isWildcard() {
        // A '*' on either side makes the binding a wildcard.
        return GsPathUtil.isWildcard(svnBranch) || GsPathUtil.isWildcard(gitBranch);
    }

    /**
     * Check the format of this branch binding
     *
     * @throws GsFormatException if branch binding has bad format
     */
    public void checkFormat() throws GsFormatException {
        String svnBranch = getSvnBranch();
        String gitBranch = getGitBranch();
        // numberOfAsterisks throws on a slice with more than one '*', before the pattern checks
        // run.
        int svnAsterisks = numberOfAsterisks(svnBranch);
        int gitAsterisks = numberOfAsterisks(gitBranch);

        GsPathUtil.checkForSupportedPattern(svnBranch);
        GsPathUtil.checkForSupportedPattern(gitBranch);
        if (svnAsterisks != gitAsterisks) {
            throw new GsFormatException("Number of asterisks ('*') on the left and right side of the mapping definition differs, when it should be equal.");
        }
        if (!GsRef.hasCorrectFormat(gitBranch)) {
            throw new GsFormatException("Git reference name " + gitBranch + " of " + toString() + " mapping has incorrect format (probably it doesn't start with \"refs/\")");
        }
    }

    /**
     * Matches this binding with given {@code svnBranch} and returns new non-wildcard binding.
     *
     * @return the matched binding, or {@code null} if the expanded git branch contains empty path elements
     */
    @Nullable
    public GsBranchBinding fromSvnBranch(@NotNull String svnBranch) {
        return expandFromSource(svnBranch);
    }

    /**
     * Matches this binding with given {@code gitBranch} and returns new non-wildcard binding.
     *
     * @return the matched binding, or {@code null} if the expanded SVN branch contains empty path elements
     */
    @Nullable
    public GsBranchBinding fromGitRef(@NotNull GsRef ref) {
        return fromGitBranch(ref.getName());
    }

    /**
     * Matches SVN branches, works well with wildcards.
     */
    public boolean matchSvnBranch(@NotNull String svnBranchToMatch) {
        return matchPathPattern(svnBranch, svnBranchToMatch);
    }

    /**
     * Matches two paths, supports wildcards
     */
    public static boolean matchPathPattern(@NotNull String pattern, @NotNull String svnBranchToMatch) {
        // In Java, "".split("/") yields one empty slice, so empty strings are mapped to zero
        // slices. An empty pattern then matches only an empty path.
        String[] svnBranchSlices = pattern.length() == 0 ? new String[0] : pattern.split("/");
        String[] svnBranchToMatchSlices = svnBranchToMatch.length() == 0 ? new String[0] : svnBranchToMatch.split("/");
        if (svnBranchToMatchSlices.length != svnBranchSlices.length) {
            return false;
        }
        for (int i = 0; i < svnBranchToMatchSlices.length; i++) {
            if (!GsPathUtil.patternsMatch(svnBranchSlices[i], svnBranchToMatchSlices[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches git branches, works well with wildcards.
     */
    public boolean matchGitBranch(@NotNull GsRef gitBranchToMatch) {
        return this.matchGitBranch(gitBranchToMatch.getName());
    }

    /**
     * Matches this binding with given {@code svnBranch} and if they match returns new non-wildcard binding.
     *
     * @return the matched binding, or {@code null} if they don't match or the expansion contains empty path elements
     */
    @Nullable
    public GsBranchBinding fromSvnBranchIfMatches(@NotNull String svnBranch) {
        if (this.matchSvnBranch(svnBranch)) {
            return expandFromSource(svnBranch);
        }
        return null;
    }

    /**
     * Matches this binding with given {@code gitBranch} and if they match returns new non-wildcard binding.
     *
     * @return the matched binding, or {@code null} if they don't match or the expansion contains empty path elements
     */
    @Nullable
    public GsBranchBinding fromGitRefIfMatches(@NotNull GsRef gitRef) {
        return fromGitBranchIfMatches(gitRef.getName());
    }

    /**
     * Maps a path inside a branch to the binding of that branch, or null if the path lies outside
     * this binding.
     */
    @Nullable
    public GsBranchBinding matchSvnPath(@NotNull String path) {

        // Strip leading slash
        if (path.length() > 0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }

        // Truncate any active wildcards
        String svnBranch = getSvnBranch();
        final int svnBranchLength = isWildcard() ? svnBranch.length() - 2 : svnBranch.length();

        // Empty branch pattern => root binding
        if (svnBranchLength == 0) {
            return fromSvnBranch("");
        }

        if (path.length() < svnBranch.length()) {
            return null;
        }
        if (path.length() > svnBranchLength && path.charAt(svnBranchLength) != '/') {
            return null;
        }
        if (!path.regionMatches(0, svnBranch, 0, svnBranchLength)) {
            return null;
        }

        if (isWildcard()) {
            // Keeps only the element right after the prefix. "branches/feature/src/A.java" expands
            // with "branches/feature".
            final int slashPos = path.indexOf('/', svnBranchLength + 1);
            return fromSvnBranch(slashPos == -1 ? path : path.substring(0, slashPos));
        } else {
            return this;
        }
    }

    /**
     * Extracts git tree path from svn path, so svn root binding
     * corresponds to empty path
     */
    @NotNull
    public String extractGitTreePath(@NotNull String svnPath) {
        // Expects a relative path that starts with this binding's SVN branch; the prefix is cut by
        // length only. For "trunk", "trunk/src/a.c" gives "src/a.c" and "trunk" gives "". A root
        // binding "" returns the path unchanged.
        GsAssert.assertTrue(!svnPath.startsWith("/"), "SVN path " + svnPath + " starts with '/'");
        svnPath = svnPath.substring(this.getSvnBranch().length());
        if (svnPath.length() > 0 && svnPath.charAt(0) == '/') {
            return svnPath.substring(1);
        }
        return svnPath;
    }

    /**
     * Expand the first wildcard with given value
     *
     * @param value the value to be expanded
     * @return the binding
     */
    @NotNull
    public GsBranchBinding expandFirstAsterisk(@NotNull String value) {
        if (!isWildcard()) {
            return createClone();
        }

        final String gitBranch = this.getGitBranch();
        final String svnBranch = this.getSvnBranch();

        return new GsBranchBinding(replaceFirstChar(svnBranch, '*', value), replaceFirstChar(gitBranch, '*', value));
    }

    @Nullable
    public GsBranchBinding fromSvnBranchIfMatchesShort(@NotNull String shortSvnBranch) {
        // The short branch is matched against the tail of the SVN pattern. Leading pattern
        // elements it does not cover are allowed unless they are exactly "*".
        List<String> substs = getWildcardSubstitutions(shortSvnBranch);

        if (substs == null) {
            return null;
        }

        return new GsBranchBinding(
                subst(substs, svnBranch),
                subst(substs, gitBranch));
    }

    @Nullable
    public String getSubstitutionsAsPathIfMatches(@NotNull String svnBranch) {
        List<String> wildcardSubstitutions = getWildcardSubstitutions(svnBranch);
        if (wildcardSubstitutions == null) {
            return null;
        }
        return getSubstitutionsAsPath(wildcardSubstitutions);
    }

    /**
     * Converts substitutions to path
     *
     * @return path
     */
    @NotNull
    private static String getSubstitutionsAsPath(@NotNull List<String> wildcardSubstitutions) {
        // An empty list must return early, because removeLastSymbol would index -1 on an empty
        // builder.
        if (wildcardSubstitutions.size() == 0) {
            return "";
        }
        StringBuilder pathBuilder = new StringBuilder();
        for (String wildcardSubstitution : wildcardSubstitutions) {
            pathBuilder.append(wildcardSubstitution);
            pathBuilder.append('/');
        }
        pathBuilder = removeLastSymbol(pathBuilder);
        return pathBuilder.toString();
    }

    /**
     * Removes last symbol of string builder. This should be the slash
     *
     * @return string builder without slash in the end
     */
    @NotNull
    private static StringBuilder removeLastSymbol(@NotNull StringBuilder pathBuilder) {
        int lastIndex = pathBuilder.length() - 1;
        GsAssert.assertTrue(pathBuilder.charAt(lastIndex) == '/');
        pathBuilder.deleteCharAt(lastIndex);
        return pathBuilder;
    }

    @NotNull
    public GsBranchBinding addPrefixToGitRef(@NotNull String prefix) {
        return new GsBranchBinding(svnBranch, GsPathUtil.concat(prefix, gitBranch));
    }

    public boolean intersectsByGitBranch(@NotNull GsBranchBinding another) {
        return GsPathUtil.pathPatternsIntersect(this.getGitBranch(), another.getGitBranch());
    }

    @NotNull
    public GsBranchBinding replaceSvnBranch(String svnBranch) {
        return new GsBranchBinding(svnBranch, gitBranch);
    }

    public int getAsterisksNumber() {
        try {
            return numberOfAsterisks(getSvnBranch());
        } catch (GsFormatException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns list of wildcard substitutions, matching the elements from the end of the branch
     *
     * @param shortSvnBranch the short svn branch to match with this binding
     * @return the substitution list, or {@code null} if the short branch doesn't match this binding
     */
    @Nullable
    private List<String> getWildcardSubstitutions(@NotNull String shortSvnBranch) {
        String[] elements = svnBranch.split("/");
        String[] shortElements = shortSvnBranch.split("/");
        List<String> substs = new ArrayList<String>();

        // Needed because splitting "" yields one empty element. An empty short branch matches only
        // an empty SVN pattern.
        if (shortSvnBranch.length() == 0) {
            return svnBranch.length() == 0 ? substs : null;
        }
        if (shortElements.length > elements.length) {
            return null;
        }

        for (int i = 1; i <= elements.length; i++) {
            String pattern = elements[elements.length - i];
            if (i <= shortElements.length) {
                String s = shortElements[shortElements.length - i];

                // Check matching and get substitutions
                if (!GsPathUtil.isWildcard(pattern)) {
                    if (!s.equals(pattern)) {
                        return null;
                    }
                } else {
                    // Every element that isWildcard accepts is expected to contain a '*'. Anything
                    // else is an inconsistent state, not a mismatch.
                    final int pos = pattern.indexOf('*');
                    if (pos < 0) {
                        throw new IllegalStateException(svnBranch + " is wildcard without any *");
                    }
                    String matchedPart = GsPathUtil.matchSingleAsteriskPattern(pattern, s);
                    if (matchedPart == null) {
                        return null;
                    }
                    substs.add(matchedPart);
                }
            } else {
                if ("*".equals(pattern)) {
                    return null;
                }
            }
        }

        return substs;
    }

    /**
     * Unlike matchPathPattern, this has no special case for empty strings: "" splits into one
     * empty slice.
     */
    private boolean matchGitBranch(@NotNull String gitBranchToMatch) {
        String[] gitBranchSlices = gitBranch.split("/");
        String[] gitBranchToMatchSlices = gitBranchToMatch.split("/");
        if (gitBranchToMatchSlices.length != gitBranchSlices.length) {
            return false;
        }
        for (int i = 0; i < gitBranchToMatchSlices.length; i++) {
            if (!GsPathUtil.patternsMatch(gitBranchSlices[i], gitBranchToMatchSlices[i])) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private GsBranchBinding fromGitBranchIfMatches(@NotNull String gitBranch) {
        if (this.matchGitBranch(gitBranch)) {
            return expandFromDestination(gitBranch);
        }
        return null;
    }

    /**
     * Matches this binding with given {@code gitBranch} and returns new non-wildcard binding.
     *
     * @return the matched binding, or {@code null} if the expanded SVN branch contains empty path elements
     */
    @Nullable
    private GsBranchBinding fromGitBranch(@NotNull String gitBranch) {
        return expandFromDestination(gitBranch);
    }

    @NotNull
    private String getGitBranch() {
        return gitBranch;
    }

    /**
     * Returns this binding, which is never modified in place
     *
     * @return this instance
     */
    private GsBranchBinding createClone() {
        return this;
    }

    /**
     * Counts the number of asterisks in the string. Necessary to deal with nested patterns, such as dir/&#42;/&#42;.
     * Throws {@code GsFormatException} if string contains several asterisks in one directory, e.g dir/*1*2/file.ext
     *
     * @param svnBranch the string to be processed
     * @return the number of asterisks in it
     */
    protected static int numberOfAsterisks(@NotNull String svnBranch) throws GsFormatException {
        String[] svnBranchSlices = svnBranch.split("/");
        int svnAsterisks = 0;
        for (String slice : svnBranchSlices) {
            int svnAsterisksInSlice = 0;
            for (int i = 0; i < slice.length(); i++) {
                final char c = slice.charAt(i);
                if (c == '*') {
                    svnAsterisksInSlice++;
                }
            }
            if (svnAsterisksInSlice > 1) {
                throw new GsFormatException("The slice of " + svnBranch + " (" + slice + ") contains several '*', this is not allowed");
            }
            if (svnAsterisksInSlice == 1) {
                svnAsterisks++;
            }
        }
        return svnAsterisks;
    }

    /**
     * Matches this object with the corresponding path, returning null if the expanded destination contains empty path elements
     *
     * @param svnBranchToMatch the path to be matched
     */
    @Nullable
    private GsBranchBinding expandFromSource(@NotNull String svnBranchToMatch) {
        String source = this.svnBranch;
        String destination = this.gitBranch;

        if (source == null) {
            source = "";
        }
        if (destination == null) {
            destination = "";
        }

        final Iterable<String> pathElements = GsPathUtil.walkPathElements(svnBranchToMatch);
        final Iterable<String> patternElements = GsPathUtil.walkPathElements(source);

        final Iterator<String> pathIterator = pathElements.iterator();
        final Iterator<String> patternIterator = patternElements.iterator();

        while (pathIterator.hasNext() && patternIterator.hasNext()) {
            final String pathElement = pathIterator.next();
            final String patternElement = patternIterator.next();
            if (GsPathUtil.isWildcard(patternElement)) {
                String matchedPart = GsPathUtil.matchSingleAsteriskPattern(patternElement, pathElement);
                // The path must match the pattern element by element; fromSvnBranch passes it in
                // without checking.
                GsAssert.assertNotNull(matchedPart);
                destination = replaceFirstChar(destination, '*', matchedPart);
            }
        }

        if (hasEmptyElements(destination)) {
            return null;
        }

        return new GsBranchBinding(
                svnBranchToMatch,
                destination);
    }

    /**
     * Matches this object with the corresponding path, returning null if the expanded source contains empty path elements
     *
     * @param gitBranchToMatch the path to be matched
     */
    @Nullable
    private GsBranchBinding expandFromDestination(@NotNull String gitBranchToMatch) {
        String source = this.svnBranch;
        String destination = this.gitBranch;

        if (source == null) {
            source = "";
        }
        if (destination == null) {
            destination = "";
        }

        final Iterable<String> pathElements = GsPathUtil.walkPathElements(gitBranchToMatch);
        final Iterable<String> patternElements = GsPathUtil.walkPathElements(destination);

        final Iterator<String> pathIterator = pathElements.iterator();
        final Iterator<String> patternIterator = patternElements.iterator();

        // Mirror of expandFromSource: git wildcard matches fill the SVN side's asterisks left to
        // right.
        while (pathIterator.hasNext() && patternIterator.hasNext()) {
            String pathElement = pathIterator.next();
            String patternElement = patternIterator.next();
            if (GsPathUtil.isWildcard(patternElement)) {
                String matchedPart = GsPathUtil.matchSingleAsteriskPattern(patternElement, pathElement);
                GsAssert.assertNotNull(matchedPart);
                source = replaceFirstChar(source, '*', matchedPart);
            }
        }

        if (hasEmptyElements(source)) {
            return null;
        }

        return new GsBranchBinding(
                source,
                gitBranchToMatch);
    }

    /**
     * True for "//", a leading '/' or a trailing '/'. An empty string has no empty elements.
     */
    private static boolean hasEmptyElements(@NotNull String path) {
        char c;
        for (int i = 0; i < path.length(); i++) {
            c = path.charAt(i);
            if (c == '/') {
                if (i - 1 >= 0) {
                    if (path.charAt(i - 1) == '/') {
                        return true;
                    }
                }
                if (i == 0 || i == path.length() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @NotNull
    private static String removeSlashes(@NotNull String path) {
        if (path.startsWith("/")) {
            path = path.substring("/".length());
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - "/".length());
        }
        return path;
    }

    /**
     * Substitutes wildcards in the pattern with given substitutions
     *
     * @param substs  the wildcard substitutions
     * @param pattern the pattern
     */
    @NotNull
    private static String subst(@NotNull List<String> substs, @NotNull String pattern) {
        final StringBuilder stringBuilder;

        if (pattern.length() == 0) {
            return "";
        }

        String[] elements = pattern.split("/");
        final int substsSize = substs.size();

        // With no substitutions the pattern is returned as is, including any '*'.
        if (substsSize == 0) {
            return pattern;
        }

        int n = 1;

        for (int i = 0; i < elements.length; i++) {
            if (GsPathUtil.isWildcard(elements[i])) {
                elements[i] = replaceFirstChar(elements[i], '*', substs.get(substsSize - n));
                n += 1;
            }
        }

        stringBuilder = new StringBuilder(elements[0]);

        for (int i = 1; i < elements.length; i++) {
            stringBuilder.append('/').append(elements[i]);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns an unchanged copy if c does not occur.
     */
    private static String replaceFirstChar(String source, char c, String replacement) {
        final StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < source.length(); i++) {
            final char sourceChar = source.charAt(i);
            if (sourceChar == c) {
                stringBuilder.append(replacement);
                if (i + 1 < source.length()) {
                    stringBuilder.append(source.substring(i + 1));
                }
                // don't replace second or more entry of the same char
                return stringBuilder.toString();
            } else {
                stringBuilder.append(sourceChar);
            }
        }
        return stringBuilder.toString();
    }
}
