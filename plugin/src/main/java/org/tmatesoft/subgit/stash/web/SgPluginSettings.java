/*
 * Reads and writes the add-on's long-polling flag in the application's global plugin settings,
 * storing it as the string "true" or "false".
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * Access to global settings of SVN mirror add-on.
 * Serves as a proxy for access to current settings.
 *
 */
public class SgPluginSettings {

    //plugin settings attributes
    private static final String USE_LONG_POLLING = "svn-mirror.useLongPolling";
    /**
     * Returned while the key has never been written, so long polling stays on until explicitly
     * turned off.
     */
    private static final boolean USE_LONG_POLLING_DEFAULT = true;

    public static SgPluginSettings getInstance(PluginSettingsFactory factory) {
        return new SgPluginSettings(factory);
    }

    //pluginSettings' global settings container
    private final PluginSettings settings;

    protected SgPluginSettings(PluginSettingsFactory factory) {
        this.settings = factory.createGlobalSettings();
    }

    /**
     * Always answers false; nothing is read from the settings.
     */
    public boolean hasGlobalAuthorsMapping() {
        return false;
    }

    public boolean isUseLongPolling(){
        return asBoolean(settings.get(USE_LONG_POLLING), USE_LONG_POLLING_DEFAULT);
    }

    public void setUseLongPolling(boolean useLongPolling){
        settings.put(USE_LONG_POLLING, toString(useLongPolling));
    }

    private static boolean asBoolean(Object value, boolean defaultValue){
        if (value == null) {
            return defaultValue;
        }
        // Any non-null value other than "true" in any letter case reads as false, e.g. "TRUE"
        // gives true, but "yes" or "1" give false.
        return "true".equalsIgnoreCase(value.toString());
    }

    private static String toString(boolean value){
        return value ? "true" : "false";
    }
}
