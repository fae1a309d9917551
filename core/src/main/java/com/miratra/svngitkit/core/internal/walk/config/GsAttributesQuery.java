/*
 * Chains attribute lookups across nested base directories. Each query handles paths under its own
 * base path and then defers to its parent, passing the same set of keys to ignore along the chain.
 * The walk stops as soon as any level reports false.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.util.RawParseUtils2;

/**
* Collects results for set of files and directories
*/
public class GsAttributesQuery {

    private final String basePath;

    private final GsAttributesQuery parent;

    private final GsAttributes attributes;

    public GsAttributesQuery(final GsAttributes attributes, String basePath, final GsAttributesQuery parent) {
        // Normalises the base to end with a slash and have no leading slash, so "/docs" becomes
        // "docs/" and startsWith matches only whole directory names.
        basePath = RawParseUtils2.pathAddTrailingSlash(basePath);
        basePath = RawParseUtils2.pathTrimLeadingSlash(basePath);
        this.attributes = attributes;
        this.basePath = basePath;
        this.parent = parent;
    }

    public String getBasePath() {
        return basePath;
    }

    public void collect(final String path, final GsAttributesCollector collector) {
        // Creates a fresh ignore set for each top-level call; that one set is passed to every
        // level of the chain.
        collect(path, collector, new HashSet<>());
    }

    private boolean collect(final String path, final GsAttributesCollector collector, final Set<String> keysToIgnore) {
        final String pathTrimLeadingSlash = RawParseUtils2.pathTrimLeadingSlash(path);
        // Paths outside this base skip this level but still go to the parent. For example, base
        // "docs/" and path "/docs/a.txt" give the relative path "a.txt".
        if (pathTrimLeadingSlash.startsWith(basePath)) {
            final String relativePath = pathTrimLeadingSlash.substring(basePath.length());
            if (!attributes.collect(relativePath, collector, keysToIgnore)) {
                return false;
            }
        }
        if (parent != null && !parent.collect(pathTrimLeadingSlash, collector, keysToIgnore)) {
            return false;
        }
        return true;
    }
}
