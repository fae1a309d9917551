/*
 * Callback for property queries: handles filters names, and process receives each accepted name
 * with its value.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface GsPropertiesProcessor {

    boolean handles(String name);

    void process(String name, SVNPropertyValue value) throws GsFormatException;

}
