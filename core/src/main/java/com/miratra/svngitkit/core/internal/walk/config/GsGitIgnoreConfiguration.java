/*
 * Holds the gitignore configs in priority order, lowest at index 0 and highest at the end, and
 * accepts only GsGitIgnore instances.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.ArrayList;
import java.util.List;

public class GsGitIgnoreConfiguration extends GsConfigurationAbstract{

    private final List<GsGitIgnore> configs = new ArrayList<GsGitIgnore>();

    @Override
    public List<? extends GsConfigAbstract> getConfigs() {
        return configs;
    }

    @Override
    public void addConfigHighestPriority(GsConfigAbstract config) {
        // Adding at the top asserts a GsPathUtil.isAncestor check between the new config's path
        // and the current top config's path.
        GsAssert.assertTrue(configs.size() == 0 || GsPathUtil.isAncestor(config.getPath(), configs.get(configs.size() - 1).getPath(), true));
        GsGitIgnore ignore = cast(config);
        configs.add(ignore);
    }

    @Override
    public void addConfigLowestPriority(GsConfigAbstract config) {
        GsGitIgnore ignore = cast(config);
        configs.add(0, ignore);
    }

    /**
     * Rejects any other config type with IllegalArgumentException.
     */
    private GsGitIgnore cast(GsConfigAbstract config) {
        if (!(config instanceof GsGitIgnore))
            throw new IllegalArgumentException("Bad argument type");
        return (GsGitIgnore)config;
    }
}
