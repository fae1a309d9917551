/*
 * Represents one gitignore line: setLine parses the trimmed text into a GsRule, or into no rule
 * for blank lines, comments and some paths with a "." element, and update rewrites the text from
 * the rule.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.internal.GsPathUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsGitIgnoreLine extends GsLineAbstract{

    public GsGitIgnoreLine() {
        super();
    }

    public GsGitIgnoreLine(String line) {
        super();

        setLine(line);
    }

    public GsGitIgnoreLine(GsRule rule) {
        super(rule);

        // The text is the rule's own rendering, so negation, anchoring and the directory slash are
        // kept.
        setLine(rule.toString());
    }

    @Override
    @Nullable
    protected GsRule parseLine(@NotNull String line) {
        line = line.trim();
        if (containsPattern(line)) {
            return new GsRule(line);
        }
        return null;
    }

    @Override
    public void update() {
        // Sets the text to the bare pattern, so the '!', the leading slash and the trailing slash
        // are not written.
        line = rule.getPattern();
    }

    private boolean containsPattern(String line) {
        if (line.length() > 0 && !line.startsWith("#")) {
            int depth = GsPathUtil.getDepth(line);

            Iterable<String> pathElements = GsPathUtil.walkPathElements(line);

            for (final String pathElement : pathElements) {
                // A "." element makes the line a non-pattern only while depth, lowered once per
                // element, is still above zero.
                if (--depth > 0 && ".".equals(pathElement)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
