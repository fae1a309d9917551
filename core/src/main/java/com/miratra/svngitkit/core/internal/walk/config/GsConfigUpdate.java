package com.miratra.svngitkit.core.internal.walk.config;

import java.util.List;
import java.util.Map;

/**
 * Represents change for git attributes or ignore file(s)
 */
public class GsConfigUpdate {

    /**
     * Added lines per config
     */
    private final Map<GsConfigAbstract, List<GsLineAbstract>> added;
    /**
     * Deleted lines per config
     */
    private final Map<GsConfigAbstract, List<GsLineAbstract>> deleted;

    /**
     * Both maps are stored as given, without copying.
     */
    public GsConfigUpdate(final Map<GsConfigAbstract, List<GsLineAbstract>> added, final Map<GsConfigAbstract, List<GsLineAbstract>> deleted) {
        this.added = added;
        this.deleted = deleted;
    }

    /**
     * Null when the map has no entry for this config.
     */
    public List<GsLineAbstract> getAdded(final GsConfigAbstract config) {
        return added.get(config);
    }

    public List<GsLineAbstract> getDeleted(final GsConfigAbstract config) {
        return deleted.get(config);
    }

    /**
     * @return return whether the change is of interest
     */
    public boolean interesting(final GsConfigAbstract config) {
        // Every config is treated as relevant.
        return true;
    }
}
