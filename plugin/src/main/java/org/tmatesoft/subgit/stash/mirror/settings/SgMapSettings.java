/*
 * Keeps setting values in an in-memory map keyed by SgSetting, and both reads and writes go
 * straight to that map.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SgMapSettings extends SgSettings {
    protected final Map<SgSetting<?>, Object> map;

    public SgMapSettings(SgSettingsType type, SgSettings parent) {
        this(type, parent, new HashMap<SgSetting<?>, Object>());
    }

    protected SgMapSettings(SgSettingsType type, SgSettings parent, Map<SgSetting<?>, Object> values) {
        super(type, parent);
        // The given map reference is kept as is, so a subclass shares it with whoever built it.
        this.map = values;
    }

    @Override
    protected <T> T doGet(SgSetting<T> key) {
        return (T) map.get(key);
    }

    @Override
    protected <T> SgMapSettings doSet(SgSetting<T> key, @Nullable T value) {
        // Storing null keeps the key in the map, but get still falls through to the parent because
        // the value read is null.
        map.put(key, value);
        return this;
    }

}
