/*
 * Map-backed layer whose values are fixed at construction and read through get, while writes
 * bypass the map and go to the parent.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SgValuesSettings extends SgMapSettings {

    public SgValuesSettings(
            SgSettingsType type,
            SgSettings parent,
            Map<SgSetting<?>, Object> values) {
        super(type, parent, values);
    }

    @Override
    protected <T> SgMapSettings doSet(SgSetting<T> key, @Nullable T value) {
        // With no parent a write is discarded.
        if (getParent() != null) {
            getParent().set(key, value);
        }

        return this;
    }

}
