/*
 * Base for stores that keep each setting as a JSON string. Subclasses supply raw string access
 * through doGetValue and doSetValue, and this class converts to and from the key's type with the
 * given Gson.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import com.google.gson.Gson;

import org.jetbrains.annotations.Nullable;

public abstract class SgGsonSettings extends SgSettings {
    private final Gson gson;

    protected SgGsonSettings(SgSettingsType type, SgSettings parent, Gson gson) {
        super(type, parent);
        this.gson = gson;
    }

    protected Gson getGson() {
        return gson;
    }

    @Override
    protected <T> T doGet(SgSetting<T> key) {
        String stringValue = doGetValue(key);
        if (stringValue != null) {
            // Unchecked cast; the result is whatever Gson builds for key.getType().
            return (T) getGson().fromJson(stringValue, key.getType());
        } else {
            return null;
        }
    }

    @Override
    protected <T> SgSettings doSet(SgSetting<T> key, @Nullable T value) {
        String stringValue = value != null ? getGson().toJson(value, key.getType()) : null;
        boolean isSet = doSetValue(key, stringValue);
        // A subclass that returns false declines the write, which then goes to the parent's set;
        // with no parent it is not stored anywhere.
        if (!isSet && getParent() != null) {
            getParent().set(key, value);
        }
        return this;
    }

    protected abstract boolean doSetValue(SgSetting<?> key, String value);

    protected abstract String doGetValue(SgSetting<?> key);

}
