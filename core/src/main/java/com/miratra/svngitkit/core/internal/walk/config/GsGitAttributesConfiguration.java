/*
 * Holds the gitattributes configs in priority order, lowest at index 0 and highest at the end, and
 * accepts only GsGitAttributes instances.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.ArrayList;
import java.util.List;

public class GsGitAttributesConfiguration extends GsConfigurationAbstract{

    private final List<GsGitAttributes> configs = new ArrayList<GsGitAttributes>();

    @Override
    public List<? extends GsConfigAbstract> getConfigs() {
        return configs;
    }

    @Override
    public void addConfigHighestPriority(GsConfigAbstract config) {
        // Adding at the top asserts a GsPathUtil.isAncestor check between the new config's path
        // and the current top config's path.
        GsAssert.assertTrue(configs.size() == 0 || GsPathUtil.isAncestor(config.getPath(), configs.get(configs.size() - 1).getPath(), true));
        GsGitAttributes attributes = cast(config);
        configs.add(attributes);
    }

    @Override
    public void addConfigLowestPriority(GsConfigAbstract config) {
        GsGitAttributes attributes = cast(config);
        configs.add(0, attributes);
    }

    /**
     * Rejects any other config type with IllegalArgumentException so the list keeps a single type.
     */
    private GsGitAttributes cast(GsConfigAbstract config) {
        if (!(config instanceof GsGitAttributes))
            throw new IllegalArgumentException("Bad argument type");
        return (GsGitAttributes)config;
    }
}
