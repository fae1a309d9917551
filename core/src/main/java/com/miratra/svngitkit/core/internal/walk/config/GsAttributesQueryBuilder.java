package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Chains the queries of nested .gitattributes files: each new query falls back to the query of
 * the nearest ancestor directory added before it.
 */
public class GsAttributesQueryBuilder {
    private final Map<String, GsAttributesQuery> pathToQuery = new HashMap<>();

    @NotNull
    public GsAttributesQuery addAttributes(@NotNull String path, @NotNull GsAttributes attributes) {
        GsAttributesQuery parent = null;
        String parentPath = path;
        while (parent == null && parentPath.length() > 0) {
            parentPath = GsPathUtil.getParent(parentPath);
            parent = pathToQuery.get(parentPath);
        }
        final GsAttributesQuery query = new GsAttributesQuery(attributes, path, parent);
        pathToQuery.put(path, query);
        return query;
    }
}
