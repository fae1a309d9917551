/*
 * Maps each path to a map of property names and values, creating a path's inner map on first
 * write. getProperties returns null for a path that was never written. Removing the last name of a
 * path leaves an empty inner map, so the path still appears in getPaths and isEmpty stays false;
 * only deleteProperties removes the path itself.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsPropertiesKeeper {

    public static final GsPropertiesKeeper EMPTY = new GsPropertiesKeeper();

    private final Map<String, Map<String, SVNPropertyValue>> properties;

    public GsPropertiesKeeper() {
        properties = new HashMap<String, Map<String, SVNPropertyValue>>();
    }

    public Set<String> getPaths() {
        // Returns the live key view of the map, so it reflects later puts and deletes.
        return properties.keySet();
    }

    public Map<String, SVNPropertyValue> getProperties(String path) {
        return properties.get(path);
    }

    public Map<String, SVNPropertyValue> getOrCreateProperties(String path) {
        Map<String, SVNPropertyValue> propertiesForPath = getProperties(path);
        if (propertiesForPath == null) {
            propertiesForPath = new HashMap<String, SVNPropertyValue>();
            properties.put(path, propertiesForPath);
        }
        return propertiesForPath;
    }

    public void putProperties(String path, Map<String, SVNPropertyValue> anotherProperties) {
        Map<String, SVNPropertyValue> propertiesForPath = getOrCreateProperties(path);
        propertiesForPath.putAll(anotherProperties);
    }

    public void putProperty(String path, String name, SVNPropertyValue value) {
        Map<String, SVNPropertyValue> propertiesForPath = getOrCreateProperties(path);
        propertiesForPath.put(name, value);
    }

    public void deleteProperty(String path, String name) {
        Map<String, SVNPropertyValue> propertiesForPath = getProperties(path);
        // Deleting from a path that has no inner map does nothing.
        if (propertiesForPath == null) {
            return;
        }
        propertiesForPath.remove(name);
    }

    public void deleteProperties(String path) {
        properties.remove(path);
    }

    public void putAll(GsPropertiesKeeper propertiesKeeper) {
        // Copies references to the other keeper's inner maps, so afterwards both keepers share
        // those per-path maps and changes through either are visible in both.
        properties.putAll(propertiesKeeper.properties);
    }

    public boolean isEmpty() {
        return properties.size() == 0;
    }

}
