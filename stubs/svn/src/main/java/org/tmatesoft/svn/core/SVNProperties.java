// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Property name to value map. */
public class SVNProperties  {
    private final Map<String, SVNPropertyValue> properties;

    public SVNProperties() { this.properties = new LinkedHashMap<String, SVNPropertyValue>(); }

    private SVNProperties(Map<String, SVNPropertyValue> properties) { this.properties = properties; }

    public static SVNProperties wrap(Map map) {
        Map<String, SVNPropertyValue> wrapped = new LinkedHashMap<String, SVNPropertyValue>();
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                Object value = entry.getValue();
                wrapped.put((String) entry.getKey(), value instanceof String ? SVNPropertyValue.create((String) value) : (SVNPropertyValue) value);
            }
        }
        return new SVNProperties(wrapped);
    }

    public SVNPropertyValue getSVNPropertyValue(String name) { return properties.get(name); }
    public String getStringValue(String name) { return SVNPropertyValue.getPropertyAsString(properties.get(name)); }
    public void put(String name, String value) { put(name, SVNPropertyValue.create(value)); }
    public void put(String name, SVNPropertyValue value) { properties.put(name, value); }
    public SVNPropertyValue remove(String name) { return properties.remove(name); }
    public Set<String> nameSet() { return properties.keySet(); }
    public Map<String, SVNPropertyValue> asMap() { return properties; }
    public void putAll(SVNProperties other) { if (other != null) properties.putAll(other.properties); }

    /** The properties that differ: names changed or added in {@code other} with its value, names missing there with null. */
    public SVNProperties compareTo(SVNProperties other) {
        SVNProperties diff = new SVNProperties();
        Set<String> names = new LinkedHashSet<String>(properties.keySet());
        names.addAll(other.properties.keySet());
        for (String name : names) {
            SVNPropertyValue mine = properties.get(name);
            SVNPropertyValue theirs = other.properties.get(name);
            if (mine == null ? theirs != null : !mine.equals(theirs)) diff.properties.put(name, theirs);
        }
        return diff;
    }

    public int size() { return properties.size(); }
    public boolean isEmpty() { return properties.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o instanceof SVNProperties && properties.equals(((SVNProperties) o).properties); }

    @Override
    public int hashCode() { return properties.hashCode(); }

    @Override
    public String toString() { return properties.toString(); }
}
