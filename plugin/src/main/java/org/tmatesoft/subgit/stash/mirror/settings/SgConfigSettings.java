/*
 * Reads setting values from git-config text, parsed once by load, and hands them as JSON strings
 * to the Gson decoding in SgGsonSettings. Writes are never stored here, so the base class passes
 * them on to the parent.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import com.google.gson.Gson;

import org.eclipse.jgit.lib.Config;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;

public class SgConfigSettings extends SgGsonSettings {

    private Config config;

    public SgConfigSettings(
            SgSettingsType type,
            SgSettings parent,
            Gson gson) {
        super(type, parent, gson);
    }

    public void load(String configText) {
        config = SgTextUtil.loadGitConfig(configText);
    }

    @Override
    protected boolean doSetValue(SgSetting<?> key, String value) {
        // Returning false makes SgGsonSettings.doSet forward the write to the parent, if there is
        // one.
        return false;
    }

    @Override
    protected String doGetValue(SgSetting<?> key) {
        if (config == null) {
            return null;
        }

        String value = config.getString(
                getConfigSection(key),
                null,
                getConfigName(key));

        // String values are quoted as JSON so the base class's fromJson returns the raw text;
        // other types are parsed from the config text as it stands.
        if (key.getType() == String.class && value != null) {
            return getGson().toJson(value, String.class);
        }
        return value;
    }

    protected String getConfigSection(SgSetting<?> key) {
        String fullName = key.getConfigKey();
        // A key such as "a.b.c" gives section "a" and name "b.c"; a key with no dot, or one
        // starting with a dot, gets a null section.
        if (fullName.indexOf('.') > 0) {
            return fullName.substring(0, fullName.indexOf('.'));
        } else {
            return null;
        }
    }

    protected String getConfigName(SgSetting<?> key) {
        String fullName = key.getConfigKey();
        if (fullName.indexOf('.') >= 0) {
            return fullName.substring(fullName.indexOf('.') + 1);
        } else {
            return fullName;
        }
    }
}
