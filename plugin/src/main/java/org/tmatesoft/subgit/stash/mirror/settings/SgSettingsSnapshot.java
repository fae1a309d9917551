/*
 * Frozen copy of a settings chain: each snapshot holds one layer's values, its parent is the
 * snapshot of the source's parent, and source is the live layer it came from. Writes throw, editor
 * opens an editor on the source, and keys, setDefaults, equals and hashCode work over the whole
 * snapshot chain.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SgSettingsSnapshot extends SgMapSettings {
    private final SgSettings source;

    public SgSettingsSnapshot(
            SgSettingsType type,
            SgSettingsSnapshot parent,
            SgSettings source,
            Map<SgSetting<?>, Object> values) {
        super(type, parent, values);
        this.source = source;
    }

    @Override
    protected SgSettingsSnapshot getParent() {
        return (SgSettingsSnapshot) super.getParent();
    }

    @Override
    protected <T> SgSettingsSnapshot doSet(SgSetting<T> key, @Nullable T value) {
        throw new IllegalStateException("can't set value on snapshot object");
    }

    public Set<SgSetting<?>> keys(SgSettingsType... types) {
        Set<SgSetting<?>> keys = new HashSet<SgSetting<?>>();

        if (getParent() != null) {
            // Parent keys are gathered first; the filter applies per layer, so an unmatched layer
            // adds nothing while its ancestors still can.
            keys.addAll(getParent().keys(types));
        }
        if (hasType(types)) {
            keys.addAll(map.keySet());
        }

        return keys;
    }

    public SgSettingsSnapshot setDefaults(SgSettingsSnapshot snapshot) {
        // Goes through setParent, so the given snapshot is appended at the end of the chain rather
        // than replacing the current parent.
        setParent(snapshot);
        return this;
    }

    @Override
    public SgSettingsEditor editor() {
        return source.editor();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check keeps a snapshot from equalling an SgDefaultSettings, which is a
        // subclass.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        SgMapSettings that = (SgMapSettings) o;

        if (getParent() == null && that.getParent() != null) {
            return false;
        }

        return
                (getParent() == null || getParent().equals(that.getParent())) &&
                        map.equals(that.map);
    }

    @Override
    public int hashCode() {
        // Combines this layer's map with the parent chain's hash, as equals compares both.
        return map.hashCode() + 1371 * (getParent() != null ? getParent().hashCode() : 0);
    }
}
