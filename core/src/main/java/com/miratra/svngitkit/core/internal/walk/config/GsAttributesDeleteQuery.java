package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes the attributes that lines set for exactly the base path (and, recursively, for paths
 * below it) when shallDelete accepts them. Lines left without attributes are removed. Lines with
 * wildcards or name-only patterns are kept, as they do not belong to one path.
 */
public abstract class GsAttributesDeleteQuery extends GsQueryAbstract {
    private final boolean recursively;
    private final Map<String, List<String>> pathsToDeletedKeys = new HashMap<>();
    private final List<GsLineAbstract> toDelete = new ArrayList<>();
    private final List<GsLineAbstract> toUpdate = new ArrayList<>();
    private String relativePath;

    public GsAttributesDeleteQuery(String basePath, boolean recursively) {
        super(basePath);
        this.recursively = recursively;
        relativePath = basePath;
    }

    /**
     * Whether the attribute with this key, set by a line with the given dir-only flag, goes.
     */
    public abstract boolean shallDelete(String attributeKey, boolean dirOnly);

    /**
     * Full path of each line whose attributes were deleted, mapped to the deleted keys.
     */
    @NotNull
    public Map<String, List<String>> getPathsToDeletedKeys() {
        return pathsToDeletedKeys;
    }

    @Override
    public boolean interesting(GsConfigAbstract config) {
        return GsPathUtil.isAncestor(path, config.getPath(), false)
                || (recursively && GsPathUtil.isAncestor(config.getPath(), path, false));
    }

    @Override
    public boolean process(GsConfigAbstract config, GsLineAbstract line) {
        final GsRule rule = line.getRule();
        if (rule == null || !(line instanceof GsAttributesLine) || rule.isNameOnly() || !rule.isSimple()) {
            return true;
        }
        final String linePath;
        try {
            linePath = decodeCharacters(rule.getPattern());
        } catch (GsFormatException e) {
            return true;
        }
        if (!linePath.equals(relativePath) && !(recursively && GsPathUtil.isAncestor(linePath, relativePath, true))) {
            return true;
        }
        final List<String> deletedKeys = new ArrayList<>();
        for (Iterator<GsAttribute> iterator = ((GsAttributesLine) line).getAttributes().iterator(); iterator.hasNext(); ) {
            final String key = iterator.next().getKey();
            if (shallDelete(key, rule.isDirOnly())) {
                iterator.remove();
                deletedKeys.add(key);
            }
        }
        if (deletedKeys.isEmpty()) {
            return true;
        }
        final String fullPath = GsPathUtil.concat(config.getPath(), linePath);
        List<String> keys = pathsToDeletedKeys.get(fullPath);
        if (keys == null) {
            pathsToDeletedKeys.put(fullPath, deletedKeys);
        } else {
            keys.addAll(deletedKeys);
        }
        (((GsAttributesLine) line).getAttributes().isEmpty() ? toDelete : toUpdate).add(line);
        return true;
    }

    @Override
    public void enterConfig(GsConfigAbstract config) {
        // A config below the base path (recursive deletion) sees every line; "" stands for it.
        relativePath = GsPathUtil.isAncestor(config.getPath(), path, true) ? "" : GsPathUtil.diffPath(config.getPath(), path);
        GsAssert.assertNotNull(relativePath);
    }

    @Override
    public void leaveConfig(GsConfigAbstract config) {
        for (GsLineAbstract line : toUpdate) {
            line.update();
        }
        config.getLines().removeAll(toDelete);
        if (config instanceof GsGitAttributes) {
            ((GsGitAttributes) config).removeLinesFromIndex(toDelete);
        }
        toUpdate.clear();
        toDelete.clear();
    }

    @Override
    public void enterConfiguration(GsConfigurationAbstract configuration) {
    }

    @Override
    public void leaveConfiguration(GsConfigurationAbstract configuration) {
    }

    @Override
    @Nullable
    public String getRelativeFullPath() {
        return null;
    }
}
