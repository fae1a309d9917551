/*
 * Root of a settings chain that answers every lookup with the key's own default value. It refuses
 * a parent, edits and writes with IllegalStateException, and returns itself as its snapshot
 * because its values cannot change.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.Nullable;

public class SgDefaultSettings extends SgSettingsSnapshot {

    public SgDefaultSettings(SgSettingsType type) {
        // The inherited map is empty and unused, since doGet reads only the key's default.
        super(type, null, null, Collections.<SgSetting<?>, Object>emptyMap());
    }

    @Override
    public synchronized SgSettingsSnapshot snapshot(Collection<SgSetting<?>> keys) {
        return this;
    }

    @Override
    protected void setParent(SgSettings parent) {
        throw new IllegalStateException("can't set parent on default settings");
    }

    @Override
    public SgSettingsEditor editor() {
        throw new IllegalStateException("can't edit default settings");
    }

    @Override
    protected <T> T doGet(SgSetting<T> key) {
        return key.getDefaultValue();
    }

    @Override
    protected <T> SgSettingsSnapshot doSet(SgSetting<T> key, @Nullable T value) {
        throw new IllegalStateException("can't set default setting");
    }

}
