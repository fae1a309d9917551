/*
 * Base of a chain of settings layers: get asks this layer through doGet and falls back to the
 * parent when the value is null, while set goes only to this layer's doSet. Each layer carries an
 * SgSettingsType so reads can be filtered by layer kind. snapshot copies the chain into map-backed
 * layers, and editor plus save stage changes in a separate layer and then apply them back here.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class SgSettings {
    private final SgSettingsType type;
    private SgSettings parent;

    protected SgSettings(SgSettingsType type, SgSettings parent) {
        this.parent = parent;
        this.type = type;
    }

    protected SgSettings getParent() {
        return parent;
    }

    public SgSettingsType getType() {
        return type;
    }

    protected void setParent(SgSettings parent) {
        // An existing parent keeps its place and the new one is attached at the far end of the
        // chain, so this appends rather than replaces; passing null then does nothing.
        if (this.parent == null) {
            this.parent = parent;
        } else if (parent != null) {
            getParent().setParent(parent);
        }
    }

    public final synchronized <T> T get(SgSetting<T> key, SgSettingsType... filters) {
        // A layer whose type fails the filters is skipped but still delegates, so a filtered read
        // can reach a matching ancestor.
        T value = hasType(filters) ? doGet(key) : null;
        if (value == null && getParent() != null) {
            return getParent().get(key, filters);
        }

        if (value == null) {
            return SgSettings.<T>nullValue();
        }

        return value;
    }

    private static <T> T nullValue() {
        return (T) null;
    }

    protected boolean hasType(SgSettingsType[] types) {
        // No filters means every layer matches.
        if (types == null || types.length == 0) {
            return true;
        }

        for (SgSettingsType filter : types) {
            if (filter.matches(type)) {
                return true;
            }
        }

        return false;
    }
    public final synchronized <T> SgSettings set(SgSetting<T> key, @Nullable T value) {
        return doSet(key, value);
    }

    protected abstract <T> T doGet(SgSetting<T> key);
    protected abstract <T> SgSettings doSet(SgSetting<T> key, @Nullable T value);

    public synchronized SgSettingsSnapshot snapshot(Collection<SgSetting<?>> keys) {
        Map<SgSetting<?>, Object> map = new HashMap<SgSetting<?>, Object>();
        for (SgSetting<?> key : keys) {
            // Only this layer's own values are captured, nulls included; ancestors are captured by
            // the recursive snapshot call on the parent.
            Object value = doGet(key);
            map.put(key, value);
        }
        return new SgSettingsSnapshot(
                type,
                getParent() != null ? getParent().snapshot(keys) : null,
                this,
                map);
    }

    public SgSettingsEditor editor() {
        return new SgSettingsEditor(this);
    }

    protected synchronized void save(SgSettingsEditor editor) {
        // Only an editor created directly on this layer applies its changes here.
        if (editor.getParent() != this) {
            return;
        }

        // Each changed key is read with the EDITOR filter, so only the editor's own value is
        // written, null included for a cleared key.
        for (SgSetting<?> setting : editor.changedKeys()) {
            set((SgSetting<Object>) setting, editor.get(setting, SgSettingsType.EDITOR));
        }
    }

}
