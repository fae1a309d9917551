/*
 * Cleans a free-text branch name into a shelf reference, and pairs a commit graph reference with a
 * rating so candidates can be ordered by score. tryCreateShelf removes control characters,
 * collapses whitespace, applies a length cap and a character-class match, then asks the repository
 * layout for a SHELF reference. Either stage can reject the name by returning null. compilePattern
 * builds MessagePattern objects whose {branch} placeholder expands to the same character class, so
 * names pulled out of messages use the same alphabet. multiplyRatingBy returns a new candidate
 * rather than changing the fields, which are final.
 */
package org.tmatesoft.translator.push.scheduler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsBranchCandidate implements Comparable<GsBranchCandidate> {
    /**
     * Allows word characters plus + - . ? @ % # *, one or more. It is used both to validate whole
     * names and as the {branch} expansion in compilePattern.
     */
    public static final String BRANCH_PATTERN_STRING = "[\\w\\+\\-\\.\\?\\@\\%\\#\\*]+";
    public static final Pattern BRANCH_PATTERN = Pattern.compile(BRANCH_PATTERN_STRING);
    /**
     * The cap is checked after cleanup, so "my  new  feature  x" (19 chars) becomes
     * "my_new_feature_x" (16 chars) and is measured at that length.
     */
    public static final int MAX_BRANCH_NAME_LENGTH = 20;

    private static final String BRANCH_PLACEHOLDER = "\\{branch\\}";
    public static MessagePattern compilePattern(String regexp, int groupIdx) {
        // Backslashes are doubled because replaceAll treats a backslash in the replacement string
        // as an escape. Without this, each escaped sequence such as \w would be inserted without
        // its backslash and the class would change.
        String branchRegexp = BRANCH_PATTERN_STRING.replaceAll("\\\\", "\\\\\\\\");
        regexp = regexp.replaceAll(BRANCH_PLACEHOLDER, branchRegexp);
        // The pattern is case-insensitive, so literal text around {branch} matches in any letter
        // case. groupIdx chooses which capturing group apply returns.
        Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        return new MessagePattern(pattern, groupIdx);
    }

    @Nullable
    public static GsBranchCandidate tryCreateShelf(@NotNull String branchName, @NotNull GsScheduledCandidateRating rating, @NotNull TsRepositoryLayout repositoryLayout) {
        // Null here means the cleaned name is too long, is empty, or holds a character outside
        // BRANCH_PATTERN.
        String validBranchName = makeCanonicalBranchName(branchName);
        if (validBranchName == null) {
            return null;
        }

        // The layout can still refuse the name by returning null, and that null is passed on to
        // the caller.
        GsCommitGraphReference reference = repositoryLayout.suggestCommitGraphReference(validBranchName, GsCommitGraphReference.Type.SHELF);
        if (reference == null) {
            return null;
        }

        return new GsBranchCandidate(reference, rating);
    }

    @NotNull
    public static GsBranchCandidate createNoValidation(@NotNull GsCommitGraphReference reference, @NotNull GsScheduledCandidateRating rating) {
        // Skips every name check; the caller supplies a reference that is already built.
        return new GsBranchCandidate(reference, rating);
    }

    @Nullable
    private static String makeCanonicalBranchName(@Nullable String branchName) {
        if (branchName == null) {
            return null;
        }

        branchName = branchName.trim();
        if (branchName == null) {
            return null;
        }

        // Control characters are stripped first and whitespace is collapsed second. Both happen
        // before the length check, so the cap applies to the cleaned form.
        branchName = removeAsciiControlCharactersIfContains(branchName);
        branchName = replaceWhitespacesIfContains(branchName);

        if (branchName.length() > MAX_BRANCH_NAME_LENGTH) {
            return null;
        }

        // matches() requires the whole string to fit the class. An empty result fails, because the
        // class needs at least one character.
        if (!BRANCH_PATTERN.matcher(branchName).matches()) {
            return null;
        }

        return branchName;
    }

    @NotNull
    private static String replaceWhitespacesIfContains(@NotNull String s) {
        if (containsWhitespace(s)) {
            return replaceWhitespaces(s);
        }
        return s;
    }

    /**
     * Each run of whitespace becomes a single underscore. An underscore already in place before a
     * run absorbs it, so "a_ b" stays "a_b". Whitespace at the very start adds nothing, because
     * there is no previous character yet.
     */
    private static String replaceWhitespaces(String s) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!Character.isWhitespace(ch)) {
                buffer.append(ch);
            } else {
                // Don't add multiple whitespaces in series
                int previousIdx = buffer.length() - 1;
                if (previousIdx >= 0 && buffer.charAt(previousIdx) != '_') {
                    buffer.append('_');
                }
            }
        }
        return buffer.toString();
    }

    private static boolean containsWhitespace(String branchName) {
        for (int i = 0; i < branchName.length(); i++) {
            char ch = branchName.charAt(i);
            if (Character.isWhitespace(ch)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private static String removeAsciiControlCharactersIfContains(@NotNull String s) {
        if (!containsAsciiControlChar(s)) {
            return s;
        }
        return removeAsciiControlCharacters(s);
    }

    private static boolean containsAsciiControlChar(@NotNull String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SVNEncodingUtil.isASCIIControlChar(c)) {
                return true;
            }
        }
        return false;
    }

    private static String removeAsciiControlCharacters(String s) {
        StringBuilder buffer = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!SVNEncodingUtil.isASCIIControlChar(c)) {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    @NotNull
    private final GsCommitGraphReference reference;
    @NotNull
    private final GsScheduledCandidateRating rating;

    private GsBranchCandidate(@NotNull GsCommitGraphReference reference, @NotNull GsScheduledCandidateRating rating) {
        this.reference = reference;
        this.rating = rating;
    }

    @NotNull
    public GsCommitGraphReference getReference() {
        return reference;
    }

    @NotNull
    public GsScheduledCandidateRating getRating() {
        return rating;
    }

    @NotNull
    public GsBranchCandidate multiplyRatingBy(float coefficient) {
        // Keeps the same reference and wraps the rating returned by rating.multiplyBy in a new
        // candidate.
        return new GsBranchCandidate(reference, rating.multiplyBy(coefficient));
    }

    /**
     * Orders by rating score only, so candidates with different references but equal scores
     * compare as 0. A null argument sorts below every candidate.
     */
    public int compareTo(GsBranchCandidate branchCandidate) {
        if (branchCandidate == null) {
            return 1;
        }
        if (getRating().getScore() > branchCandidate.getRating().getScore()) {
            return 1;
        } else if (getRating().getScore() < branchCandidate.getRating().getScore()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GsBranchCandidate that = (GsBranchCandidate) o;

        if (!reference.equals(that.reference)) {
            return false;
        }
        //noinspection RedundantIfStatement
        if (!rating.equals(that.rating)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, keeping hashCode consistent with equals.
        int result = rating.hashCode();
        result = 31 * result + reference.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BranchCandidate[");
        buffer.append(reference);
        buffer.append(' ');
        buffer.append(rating);
        buffer.append("]");
        return buffer.toString();
    }

    public static class MessagePattern {
        private final Pattern pattern;
        private final int groupIdx;

        private MessagePattern(Pattern pattern, int groupIdx) {
            this.pattern = pattern;
            this.groupIdx = groupIdx;
        }

        /**
         * Searches anywhere in the message and returns the configured group of the first match, or
         * null when nothing matches.
         */
        public String apply(String message) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                return matcher.group(groupIdx);
            }
            return null;
        }

        public boolean find(String message) {
            return pattern.matcher(message).find();
        }
    }
}
