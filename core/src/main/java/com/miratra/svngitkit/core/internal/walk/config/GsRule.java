/*
 * Parses one gitignore or gitattributes pattern into negation, directory-only and name-only flags
 * plus a normalized pattern, and matches paths through a GsAttributesFileNameMatcher. The pattern
 * is also split into a base part before the last slash and a name part after it. toString rebuilds
 * line text from the flags and pattern, encoding spaces and a leading '#' the way the constructors
 * decode them.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import org.jetbrains.annotations.NotNull;

public class GsRule {

    private final boolean nameOnly;
    private final boolean negation;
    private final boolean dirOnly;
    private final String pattern;
    private final String basePattern;
    private final String namePattern;
    private final GsAttributesFileNameMatcher matcher;

    /**
     * String.replace is literal, so only the exact text "[!!-~]" becomes a space.
     */
    public static String decodeSpaces(String line) {
        return line.replace("[!!-~]", " ");
    }

    public static String encodeSpaces(String line) {
        return line.replace(" ", "[!!-~]");
    }

    /**
     * Unescapes only a leading "\#"; other backslashes stay.
     */
    public static String decodeFirstSharp(String line) {
        if (line.startsWith("\\#")) {
            return line.substring("\\".length());
        }
        return line;
    }

    public static String encodeFirstSharp(String line) {
        if (line.startsWith("#")) {
            return "\\" + line;
        }
        return line;
    }

    /**
     * E.g. "!/build/" sets negation and dirOnly; the part "/build" has a slash, so nameOnly is
     * false, and the leading slash is dropped to give pattern "build", name "build" and base "".
     */
    public GsRule(String pattern) {
        pattern = decodeSpaces(pattern);
        pattern = decodeFirstSharp(pattern);

        int startIndex = 0;
        int endIndex = pattern.length();
        if (pattern.startsWith("!")) {
            startIndex++;
            negation = true;
        } else {
            negation = false;
        }
        if (pattern.endsWith("/")) {
            endIndex--;
            dirOnly = true;
        } else {
            dirOnly = false;
        }

        String patternPart = pattern.substring(startIndex, endIndex);
        // A part is name-only when it is non-empty and has no slash left after the '!' and the
        // trailing '/' are stripped.
        nameOnly = !patternPart.contains("/") && patternPart.length() > 0;
        // Only anchored patterns lose their leading slash; createMatcher puts a '/' back when it
        // builds the matcher.
        patternPart = !nameOnly && patternPart.startsWith("/") ? GsPathUtil.removeLeadingSlash(patternPart) : patternPart;
        this.pattern = patternPart;

        // nameOnly must already be set here, since createMatcher reads it to decide on the '/'
        // prefix.
        matcher = createMatcher(this.pattern);

        if (nameOnly) {
            namePattern = patternPart;
            basePattern = "";
        } else {
            // E.g. "a/b/c.txt" gives base "a/b" and name "c.txt"; with no slash, pos is -1 and the
            // name is the whole pattern.
            int pos = patternPart.lastIndexOf('/');
            namePattern = patternPart.substring(pos + "/".length());
            basePattern = pos == -1 ? "" : patternPart.substring(0, pos);
        }
    }

    /**
     * Takes the flags as given instead of deriving them, and keeps a leading '!' as text; it
     * strips one leading and one trailing slash.
     */
    public GsRule(String pattern, boolean negation, boolean nameOnly, boolean dirOnly) {
        this.negation = negation;
        this.nameOnly = nameOnly;
        this.dirOnly = dirOnly;

        pattern = decodeSpaces(pattern);
        pattern = decodeFirstSharp(pattern);
        int startIndex = pattern.startsWith("/") ? 1 : 0;
        int endIndex = pattern.endsWith("/") ? 1 : 0;

        this.pattern = pattern.substring(startIndex, pattern.length() - endIndex);
        matcher = createMatcher(this.pattern);

        if (nameOnly) {
            namePattern = this.pattern;
            basePattern = "";
        } else {
            int pos = this.pattern.lastIndexOf('/');
            namePattern = this.pattern.substring(pos + "/".length());
            basePattern = pos == -1 ? "" : this.pattern.substring(0, pos);
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (negation) {
            stringBuilder.append('!');
        }
        // An anchored pattern with no slash of its own would read back as name-only, so a '/' is
        // prefixed; e.g. "build" with nameOnly false prints "/build".
        if (!nameOnly && !pattern.contains("/")) {
            stringBuilder.append('/');
        }
        stringBuilder.append(encodeSpaces(encodeFirstSharp(pattern)));
        if (dirOnly) {
            stringBuilder.append('/');
        }
        return stringBuilder.toString();
    }

    public boolean isNameOnly() {
        return nameOnly;
    }

    public boolean isNegation() {
        return negation;
    }

    @NotNull
    public String getNamePattern() {
        return namePattern;
    }

    @NotNull
    public String getBasePattern() {
        return basePattern;
    }

    @NotNull
    public String getPattern() {
        return pattern;
    }

    /**
     * Name-only rules are never simple, whatever the matcher reports.
     */
    public boolean isSimple() {
        return matcher.isSimple() && !isNameOnly();
    }

    public boolean isDirOnly() {
        return dirOnly;
    }

    /**
     * Builds a new matcher on every call.
     */
    public boolean baseMatches(String path) throws GsFormatException {
        return createMatcher(basePattern).matches(path);
    }

    public boolean matches(String path) throws GsFormatException {
        // Name-only rules are tested against the last path element only.
        String match = nameOnly ? GsPathUtil.getName(path) : path;
        return matcher.matches(match);
    }

    public boolean matches(String path, boolean directory) throws GsFormatException {
        // Directory-only rules never match when directory is false.
        return (!dirOnly || directory) && matches(path);
    }

    /**
     * A name-only rule is not base-simple, and an empty base always is.
     */
    public boolean isBaseSimple() {
        if (isNameOnly()) {
            return false;
        }
        if (basePattern.length() == 0) {
            return true;
        }
        return createMatcher(basePattern).isSimple();
    }

    private GsAttributesFileNameMatcher createMatcher(String pattern) {
        // Anchored patterns are matched with a leading '/', while name-only patterns are matched
        // as they are.
        return GsAttributesFileNameMatcher.createInstance(!nameOnly ? "/" + pattern : pattern);
    }
}
