/*
 * Provides the base for a config file line, which keeps its raw text and the rule parsed from it;
 * subclasses supply the parsing and the rewriting of the text after the rule changes. A null rule
 * marks comments and other lines without a pattern. setLine parses before it stores the text.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GsLineAbstract {

    protected GsRule rule;
    protected String line;

    public abstract void update();

    @Nullable
    protected abstract GsRule parseLine(@NotNull String line);

    protected GsLineAbstract() {
        this.rule = null;
    }

    public GsLineAbstract(GsRule rule) {
        this.rule = rule;
    }

    @Override
    public String toString() {
        return getLine();
    }

    public byte[] toByteArray(IGsPathEncoder encoder) throws GsException {
        return encoder.toGitEncoding(getLine());
    }

    @NotNull
    public String getLine() {
        // The text stays null until setLine or a subclass sets it, and is reported as empty until
        // then.
        if (line == null)
            return "";
        return line;
    }

    public void setLine(@NotNull String line) {
        this.rule = parseLine(line);
        this.line = line;
    }

    @Nullable
    public GsRule getRule() {
        return rule;
    }

    /**
     * Two rule-less lines count as equal; only patterns are compared, not flags such as negation.
     */
    public boolean equalsIgnoreFormatting(@NotNull GsLineAbstract line) {
        GsRule anotherRule = line.getRule();
        if (rule == null) {
            return anotherRule == null;
        }

        if (anotherRule == null) {
            return false;
        }

        return rule.getPattern().equals(anotherRule.getPattern());
    }
}
