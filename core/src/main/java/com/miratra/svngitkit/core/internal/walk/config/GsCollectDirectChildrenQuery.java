/*
 * Finds the immediate children of a given path that are named by simple, non-negated rules,
 * optionally filtered by attribute keys. interesting keeps only the configs whose path relates to
 * the query path through isAncestor. Before each config's lines are processed, enterConfig
 * rewrites relativePath against that config's directory. process never asks to stop, so every line
 * of each interesting config is seen, and results accumulate in childPaths.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Collects all direct children (files or directories) which match set of specified attributes inside given path
 */
public class GsCollectDirectChildrenQuery extends GsQueryAbstract {

    private final Set<String> childPaths;
    /**
     * When true, only a rule's base directory is matched and its name pattern is ignored.
     */
    private final boolean collectOnlyParents;
    /**
     * Null means no attribute filter is applied.
     */
    private final Collection<String> attributes;
    /**
     * When true, a line qualifies if it has at least one listed key; when false, it qualifies if
     * it has at least one key that is not listed.
     */
    private final boolean attributesIncluded;

    /**
     * Starts as the query path; enterConfig replaces it with the path relative to the current
     * config.
     */
    private String relativePath;

    public GsCollectDirectChildrenQuery(String path, boolean collectOnlyParents, final Collection<String> attributes, final boolean attributesIncluded) {
        super(path);
        this.collectOnlyParents = collectOnlyParents;
        this.attributes = attributes;
        this.attributesIncluded = attributesIncluded;
        childPaths = new HashSet<>();
        relativePath = path;
    }

    @Override
    public boolean interesting(final GsConfigAbstract config) {
        return GsPathUtil.isAncestor(relativePath, config.getPath(), false);
    }

    @Override
    public boolean process(final GsConfigAbstract config, final GsLineAbstract line) throws GsFormatException {
        final GsRule rule = line.getRule();
        // Skips lines with no rule, a name-only pattern, a base that is not simple, or a negation;
        // returning true keeps the walk going.
        if (rule == null || rule.isNameOnly() || !rule.isBaseSimple() || rule.isNegation()) {
            return true;
        }

        final String basePattern;
        try {
            basePattern = decodeCharacters(rule.getBasePattern());
        } catch (GsFormatException e) {
            // A base pattern that cannot be decoded is skipped instead of failing the whole query.
            return true;
        }

        if (!GsPathUtil.isAncestor(basePattern, relativePath, false)) {
            return true;
        }

        final String pattern = collectOnlyParents ? basePattern : basePattern + '/' + rule.getNamePattern();
        if (GsPathUtil.isAncestor(pattern, relativePath, true)) {
            final String relativeChildPath = GsPathUtil.instantChild(pattern, relativePath);
            // An empty result means nothing lies below relativePath, so nothing is added.
            if (relativeChildPath.length() > 0) {
                // && binds tighter than ||. With a filter set, only GsAttributesLine lines can
                // qualify, so ignore lines are dropped.
                if (attributes == null || line instanceof GsAttributesLine && attributesMatch((GsAttributesLine)line)) {
                    childPaths.add(relativeChildPath);
                }
            }
        }
        return true;
    }

    /**
     * A line with no attributes returns false in both modes.
     */
    private boolean attributesMatch(final GsAttributesLine attributesLine) {
        if (attributesIncluded) {
            for (final GsAttribute attribute : attributesLine.getAttributes()) {
                if (attributes.contains(attribute.getKey())) {
                    return true;
                }
            }
        } else {
            for (final GsAttribute attribute : attributesLine.getAttributes()) {
                if (!attributes.contains(attribute.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void enterConfig(final GsConfigAbstract config) {
        relativePath = GsPathUtil.diffPath(config.getPath(), relativePath);
        // If diffPath gives null but the config sits exactly at the query path, the relative path
        // becomes ""; in any other null case the assertion fails.
        if (relativePath == null && path.equals(config.getPath())) {
            relativePath = "";
        }
        GsAssert.assertNotNull(relativePath);
    }

    @Override
    public void leaveConfig(final GsConfigAbstract config) {
    }

    @Override
    public void enterConfiguration(final GsConfigurationAbstract configuration) {
    }

    @Override
    public void leaveConfiguration(final GsConfigurationAbstract configuration) throws GsException {
    }

    @Nullable
    @Override
    public String getRelativeFullPath() {
        // Returning null makes executeQueryForConfig scan every line of each config instead of
        // doing an exact-path lookup.
        return null;
    }

    public Set<String> getChildPaths() {
        return childPaths;
    }
}
