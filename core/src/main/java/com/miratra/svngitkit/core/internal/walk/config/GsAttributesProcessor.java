package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;

/**
 * Handles attributes value during collecting
 */
public interface GsAttributesProcessor {
    /**
     * Return whether we should process rules for directories only
     *
     * @return whether we should process rules for directories only
     */
    public boolean shouldProcessDirOnlyRules();

    /**
     * Method will be called for attributes which are meet the requirements (file/dir match, current priority & etc.)
     *
     * @param attribute to handle
     */
    public void process(GsAttribute attribute) throws GsException;
}
