package com.miratra.svngitkit.core.internal.walk.config;

/**
 * Receives the attributes that apply to a path, highest priority first.
 */
public interface GsAttributesCollector {
    /**
     * @return false to stop collecting
     */
    boolean collect(GsAttribute attribute);
}
