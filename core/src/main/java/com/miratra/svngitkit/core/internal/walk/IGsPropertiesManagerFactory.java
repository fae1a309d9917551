package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsException;

/**
 * Creates a properties manager with the settings its creator was given.
 */
public interface IGsPropertiesManagerFactory {
	GsPropertiesManager createPropertiesManager() throws GsException;
}
