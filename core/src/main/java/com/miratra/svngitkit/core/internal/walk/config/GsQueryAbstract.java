package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query walks configurations and their configs. The enter and leave hooks bracket each one, and
 * process() is called per line of interesting configs.
 */
public abstract class GsQueryAbstract {
    protected final String path;

    /**
     * Tells whether this query has interest in this configuration in order to operate with its lines.
     */
    public abstract boolean interesting(GsConfigAbstract configAbstract);

    /**
     * Processes lines of given config.
     */
    public abstract boolean process(GsConfigAbstract configAbstract, GsLineAbstract line) throws GsException;

    /**
     * Entered config.
     */
    public abstract void enterConfig(GsConfigAbstract configAbstract);

    /**
     * Left config.
     */
    public abstract void leaveConfig(GsConfigAbstract configAbstract);

    /**
     * Entered configuration.
     */
    public abstract void enterConfiguration(GsConfigurationAbstract configuration);

    /**
     * Left configuration.
     */
    public abstract void leaveConfiguration(GsConfigurationAbstract configuration) throws GsException;

    /**
     * Returns relative path, extracted and composed of wrapping paths.
     */
    @Nullable
    public abstract String getRelativeFullPath();

    public GsQueryAbstract(String path) {
        this.path = path;
    }

    /**
     * The default keeps file order.
     */
    public boolean shouldInvertPriority() {
        return false;
    }

    /**
     * Inserts the line at its place in the config; attribute configs also need the line that
     * precedes it (null at the start) to place the line in their index.
     */
    protected static void insertLine(@NotNull GsConfigAbstract config, @NotNull GsLineAbstract line, boolean requireSimple) {
        final List<GsLineAbstract> lines = config.getLines();
        final int insertPosition = getInsertPosition(lines, line, requireSimple);
        final GsLineAbstract lineToInsertAfter = insertPosition == 0 ? null : lines.get(insertPosition - 1);
        lines.add(insertPosition, line);
        if (config instanceof GsGitAttributes) {
            ((GsGitAttributes) config).addLineToIndex(insertPosition, line, lineToInsertAfter);
        }
    }

    /**
     * Returns position of new line in array to make alphabetically or predictable positioning.
     */
    protected static int getInsertPosition(@NotNull List<GsLineAbstract> lines,
                                           @NotNull GsLineAbstract line,
                                           boolean requireSimple) {
        if (lines.size() == 0) {
            return 0;
        }
        // The line being placed must carry a rule.
        GsRule rule = GsAssert.assertNotNull(line.getRule());
        // Unmoveable patterns can go only at the end of the list
        if (!isMoveable(rule, requireSimple)) {
            return lines.size();
        }
        // Scanning from the end, the line goes right after the nearest rule that is unmoveable or
        // sorts before it, or first if none does. For example, with "a", "c" and new "b", "c" is
        // passed and "a" gives 1, so the result is "a", "b", "c".
        for (int i = lines.size(); i > 0; i--) {
            GsLineAbstract previousLine = lines.get(i - 1);
            GsRule previousRule = previousLine.getRule();
            if (previousRule == null) {
                // Line without a rule, e.g. a comment
                continue;
            }
            // Unmoveable patterns can not go before moveable patterns
            // Otherwise we need to check alphabetical sort: patterns go after first moveable pattern,
            //  which is lexicographically less
            if (isLessAlphabeticallyOrUnmoveable(previousRule, rule, requireSimple)) {
                return i;
            }
        }
        return 0;
    }

    private static boolean isLessAlphabeticallyOrUnmoveable(@NotNull GsRule previousRule,
                                                            @NotNull GsRule rule,
                                                            boolean requireSimple) {
        return !canPermute(previousRule, rule, requireSimple) || isLessAlphabetically(previousRule, rule);
    }

    /**
     * The new rule may pass the previous one only when the previous rule is moveable.
     */
    private static boolean canPermute(GsRule previousRule, GsRule rule, boolean requireSimple) {
        if (isMoveable(previousRule, requireSimple)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true, if rule can be moved in the list without changing behavior
     */
    private static boolean isMoveable(@NotNull GsRule rule, boolean requireSimple) {
        if (requireSimple && !rule.isSimple()) {
            return false;
        }
        return !rule.isNameOnly() && !rule.isNegation();
    }

    /**
     * Returns True if pattern @previousRule is alphabetically smaller than pattern @rule
     */
    private static boolean isLessAlphabetically(@NotNull GsRule previousRule, @NotNull GsRule rule) {
        String previousPattern = previousRule.getPattern();
        String pattern = rule.getPattern();
        // String.compareTo compares UTF-16 code units and is case-sensitive, so "B" sorts before
        // "a".
        return previousPattern.compareTo(pattern) < 0;
    }

    /**
     * Escapes pattern special characters, so that e.g. "foo\[abc\]" matches the file "foo[abc]" literally.
     */
    static String encodeSpecialCharacters(String filename) {
        StringBuilder encodedLineBuilder = new StringBuilder(filename.length());
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            switch (c) {
                case '!':
                    if (i == 0) {
                        // Only in beginning: '\!'
                        encodedLineBuilder.append("\\!");
                    } else {
                        encodedLineBuilder.append(c);
                    }
                    break;
                case '[':
                    encodedLineBuilder.append("\\[");
                    break;
                case '\\':
                    encodedLineBuilder.append("\\\\");
                    break;
                case ']':
                    encodedLineBuilder.append("\\]");
                    break;
                case '*':
                    encodedLineBuilder.append("\\*");
                    break;
                case '?':
                    encodedLineBuilder.append("\\?");
                    break;
                default:
                    encodedLineBuilder.append(c);
            }
        }

        return encodedLineBuilder.toString();
    }

    static String decodeCharacters(String line) throws GsFormatException {
        return GsAttributesFileNameMatcher.decode(line);
    }
}
