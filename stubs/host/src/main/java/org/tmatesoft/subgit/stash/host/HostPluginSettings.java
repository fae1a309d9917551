// Stand-in host service: plug-in settings held in memory, one map per settings key.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory {
    private final Map<String, Map<String, Object>> maps = new ConcurrentHashMap<String, Map<String, Object>>();

    public PluginSettings createGlobalSettings() {
        return createSettingsForKey("");
    }

    public PluginSettings createSettingsForKey(String key) {
        Map<String, Object> map = maps.get(key);
        if (map == null) {
            maps.putIfAbsent(key, new ConcurrentHashMap<String, Object>());
            map = maps.get(key);
        }
        final Map<String, Object> values = map;
        return new PluginSettings() {
            public Object get(String name) {
                return values.get(name);
            }

            // Any value type is stored here; SAL's PluginSettings throws IllegalArgumentException
            // for values other than String, List, Properties or Map.
            public Object put(String name, Object value) {
                return value == null ? values.remove(name) : values.put(name, value);
            }

            public Object remove(String name) {
                return values.remove(name);
            }
        };
    }
}
