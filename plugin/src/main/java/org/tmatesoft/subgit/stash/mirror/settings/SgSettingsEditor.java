/*
 * Staging layer of type EDITOR over an existing settings object. Values set on it go into its map
 * and their keys are recorded as changed; save writes those keys into the parent, then clears the
 * change list.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SgSettingsEditor extends SgMapSettings {
    private final Set<SgSetting<?>> changedKeys;

    protected SgSettingsEditor(SgSettings parent) {
        super(SgSettingsType.EDITOR, parent);
        changedKeys = new HashSet<SgSetting<?>>();
    }

    public SgSettingsEditor set(SgSettingsSnapshot snapshot, SgSettingsType... filters) {
        // Every key visible under the filters is copied, so each becomes a changed key even when
        // its value is unchanged.
        for (SgSetting<?> key : snapshot.keys(filters)) {
            set((SgSetting<Object>) key, snapshot.get((SgSetting<Object>) key, filters));
        }
        return this;
    }

    @Override
    protected <T> SgMapSettings doSet(SgSetting<T> key, @Nullable T value) {
        changedKeys.add(key);

        return super.doSet(key, value);
    }

    protected Set<SgSetting<?>> changedKeys() {
        return changedKeys;
    }

    public void save() {
        getParent().save(this);
        changedKeys.clear();
    }
}
