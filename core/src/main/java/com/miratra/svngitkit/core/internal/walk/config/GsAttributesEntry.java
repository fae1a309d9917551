package com.miratra.svngitkit.core.internal.walk.config;

import java.util.Arrays;

import org.eclipse.jgit.errors.InvalidPatternException;

/**
 * Holds records from git attributes structure
 * paths/dirs (attributes) for the particular repository revision/version
 */
class GsAttributesEntry {
    /**
     * Path to file/dir pattern
     */
    final String pattern;
    /**
     * List of attributes
     */
    final GsAttribute[] attributes;
    /**
     * Line in format pattern attribute=value
     */
    final String line;
    /**
     * Used to match pattern to file/folder name
     */
    final GsAttributesFileNameMatcher matcher;

    /**
     * How much specific the rule is. The more value -- the more higher priority it will be
     */
    int priority;

    /**
     * The matcher is built here, so a pattern it rejects fails construction with
     * InvalidPatternException instead of failing later at match time.
     */
    public GsAttributesEntry(String pattern, GsAttribute[] attributes, String line) throws InvalidPatternException {
        this.pattern = pattern;
        this.attributes = attributes;
        this.line = line;
        matcher = GsAttributesFileNameMatcher.createInstance(pattern);
    }

    @Override
    public String toString() {
        return pattern + "=" + Arrays.toString(attributes);
    }

}
