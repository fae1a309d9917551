/*
 * Represents one .gitattributes line as a rule plus a mutable list of key-value attributes, kept
 * in step with the raw text. Parsing goes through GsAttributes.parse, which fills the list and
 * returns the pattern. update does the reverse: it rebuilds the text from the rule and the
 * attributes, sorted by key in descending order.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single .gitattributes line: a rule followed by its attributes
 */
public class GsAttributesLine extends GsLineAbstract {

    private final List<GsAttribute> attributes;

    /**
     * Calls the no-arg constructor first so that the attribute list exists before setLine is
     * called.
     */
    public GsAttributesLine(String line) {
        this();
        setLine(line);
    }

    public GsAttributesLine(GsRule rule) {
        super(rule);
        line = rule.toString();
        attributes = new ArrayList<>();
    }

    public GsAttributesLine() {
        attributes = new ArrayList<>();
    }

    @Override
    @Nullable
    protected GsRule parseLine(@NotNull String line) {
        // Clears the list first so that parsing new text on the same object does not keep
        // attributes from the previous text; a null pattern gives a null rule.
        attributes.clear();
        final String pattern = GsAttributes.parse(line, attributes);
        if (pattern == null) {
            return null;
        }
        return new GsRule(pattern);
    }

    @Override
    public void update() {
        final StringBuilder stringBuilder = new StringBuilder(rule.toString());
        // Sorts the shared list in place, so getAttributes shows the new order afterwards. For
        // example, keys diff, eol and text are written as text eol diff.
        sortInReverseOrder(attributes);
        for (final GsAttribute attribute : attributes) {
            stringBuilder.append(' ');
            stringBuilder.append(attribute.toString());
        }

        line = stringBuilder.toString();
    }

    @Override
    public boolean equalsIgnoreFormatting(@NotNull final GsLineAbstract line) {
        if (!super.equalsIgnoreFormatting(line)) {
            return false;
        }
        if (!(line instanceof GsAttributesLine)) {
            return false;
        }
        final GsAttributesLine attributesLine = (GsAttributesLine)line;
        // Compares the attributes as sets, so order and duplicates are ignored: "a b" equals "b
        // a".
        return new HashSet<>(getAttributes()).equals(new HashSet<>(attributesLine.getAttributes()));
    }

    /**
     * @return List of attributes (key-value)
     */
    @NotNull
    public List<GsAttribute> getAttributes() {
        // Returns the live list rather than a copy, so changes to it alter what update writes.
        return attributes;
    }

    private static void sortInReverseOrder(final List<GsAttribute> attributes) {
        Collections.sort(attributes, new Comparator<GsAttribute>() {
            public int compare(GsAttribute attribute, GsAttribute anotherAttribute) {
                // Negating the natural key comparison gives descending order.
                return -attribute.getKey().compareTo(anotherAttribute.getKey());
            }
        });
    }
}
