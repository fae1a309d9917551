/*
 * Builds the settings layers the plugin uses: a shared defaults root, map-backed layers, layers
 * read from git-config text and layers stored in the host's plugin settings. Plugin-settings
 * layers are cached per scope through weak references, so callers asking for the same scope get
 * the same object while anyone still holds it, and a freshly built one after it has been
 * collected.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;

public class SgSettingsService {
    /**
     * A single defaults object serves every service instance, since it holds no state.
     */
    private static final SgSettings DEFAULT_SETTINGS = new SgDefaultSettings(SgSettingsType.DEFAULTS);

    private static final String SETTINGS_KEY_PREFIX = "org.tmatesoft.subgit";

    private final PluginSettingsFactory settingsFactory;
    private final SgJsonService jsonService;

    /**
     * Keyed by the full plugin-settings key; an entry whose layer was collected stays until it is
     * overwritten.
     */
    private final Map<String, WeakReference<SgSettings>> stashSettings;

    public SgSettingsService(PluginSettingsFactory settingsFactory, SgJsonService jsonService) {
        this.settingsFactory = settingsFactory;
        this.jsonService = jsonService;

        this.stashSettings = new HashMap<String, WeakReference<SgSettings>>();
    }

    private PluginSettings createSettingsForKey(String key) {
        return settingsFactory.createSettingsForKey(key);
    }

    public SgSettings createDefaultSettings() {
        return DEFAULT_SETTINGS;
    }

    public SgSettings createValuesSettings(
            SgSettingsType type,
            SgSettings parent,
            Map<SgSetting<?>, Object> values) {

        return new SgValuesSettings(type, parent, values);
    }

    public SgSettings createConfigSettings(
            SgSettingsType type,
            SgSettings parent,
            String config) {
        SgConfigSettings configSettings = new SgConfigSettings(type, parent, jsonService.getGson());
        configSettings.load(config);

        return configSettings;
    }

    /**
     * Synchronized so two callers for the same scope cannot build two separate layers.
     */
    public synchronized SgSettings createStashSettings(
            SgSettingsType type,
            SgSettings parent,
            Object scope) {
        // For a scope whose toString is "repo", the key is "org.tmatesoft.subgit.repo", and "repo"
        // also selects the system properties checked on reads.
        String scopeKey = scope.toString();
        String settingsKey = SETTINGS_KEY_PREFIX + "." + scopeKey;

        WeakReference<SgSettings> reference = stashSettings.get(settingsKey);
        // On a cache hit the type and parent passed to this call are ignored; the layer keeps
        // those it was built with.
        SgSettings cached = reference != null ? reference.get() : null;
        if (cached != null) {
            return cached;
        }

        SgSettings settings = doCreateStashSettings(type, parent, settingsKey, scopeKey);

        stashSettings.put(settingsKey, new WeakReference<SgSettings>(settings));
        return settings;
    }

    private SgSettings doCreateStashSettings(
            SgSettingsType type,
            SgSettings parent,
            String key,
            String systemPropertyKey) {
        PluginSettings pluginSettings = createSettingsForKey(key);

        // Values are converted with the Gson returned by getEncryptedGson.
        return new SgStashSettings(type, pluginSettings, systemPropertyKey, parent, jsonService.getEncryptedGson());
    }
}
