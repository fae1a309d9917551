/*
 * Settings layer backed by the host's PluginSettings, with JVM system properties taking precedence
 * on reads. Every write is accepted and stored as a JSON string, or removed when the value is
 * null.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.gson.Gson;

public class SgStashSettings extends SgGsonSettings {
    private final PluginSettings settings;
    private final String systemPropertyKey;

    public SgStashSettings(
            SgSettingsType type,
            PluginSettings settings,
            String systemPropertyKey,
            SgSettings parent,
            Gson gson) {
        super(type, parent, gson);
        this.settings = settings;
        this.systemPropertyKey = systemPropertyKey;
    }

    @Override
    protected boolean doSetValue(SgSetting<?> key, String value) {
        if (value == null) {
            settings.remove(key.getSettingsKey());
        } else {
            settings.put(key.getSettingsKey(), value);
        }

        // Always true, so writes never fall through to the parent.
        return true;
    }

    @Override
    protected String doGetValue(SgSetting<?> key) {
        // A system property overrides the stored value; string properties are quoted as JSON so
        // the base decoder returns the raw text.
        String propertiesValue = System.getProperty(getSystemPropertyKey(key));
        if (propertiesValue != null) {
            if (key.getType() == String.class) {
                return getGson().toJson(propertiesValue, String.class);
            } else {
                return propertiesValue;
            }
        } else {
            return (String) settings.get(key.getSettingsKey());
        }
    }

    private String getSystemPropertyKey(SgSetting<?> key) {
        // A null key or "G" selects the global property name; any other key selects the per-scope
        // name.
        return systemPropertyKey != null && !"G".equals(systemPropertyKey) ?
                key.getSystemPropertyName(systemPropertyKey) :
                key.getGlobalSystemPropertyName();
    }
}
