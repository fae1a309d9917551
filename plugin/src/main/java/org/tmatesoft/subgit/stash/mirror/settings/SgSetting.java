/*
 * Describes one setting: its dotted key, the type used for JSON conversion and a default value.
 * The same key is reused to derive the config, plugin-settings, JSON and system-property names.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

public class SgSetting<T> {
    private static final String SYSTEM_PROPERTY_PREFIX = "svnmirror.";

    private final String key;
    private final T defaultValue;
    private final Class<?> clazz;

    public static <D> SgSetting<D> create(String key, Class<D> clazz) {
        return create(key, clazz, null);
    }

    public static <D> SgSetting<D> create(String key, D defaultValue) {
        // The type comes from the default's runtime class, so defaultValue must not be null here.
        return new SgSetting<D>(key, defaultValue.getClass(), defaultValue);
    }

    public static <D> SgSetting<D> create(String key, Class<D> clazz, D defaultValue) {
        return new SgSetting<D>(key, clazz, defaultValue);
    }

    private SgSetting(String key, Class<?> clazz, T defaultValue) {
        this.key = key;
        this.clazz = clazz;
        this.defaultValue = defaultValue;
    }

    public String getConfigKey() {
        return key;
    }

    public String getSettingsKey() {
        return key;
    }

    public String getSystemPropertyName(String id) {
        // For id "r1" and key "a.b" this gives "svnmirror.r1.a.b"; the global form below gives
        // "svnmirror.a.b".
        return SYSTEM_PROPERTY_PREFIX + id + "." + key;
    }

    public String getGlobalSystemPropertyName() {
        return SYSTEM_PROPERTY_PREFIX + key;
    }

    public Class<?> getType() {
        return clazz;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getJsonKey() {
        // Keeps the part after the last dot: "a.b.c" gives "c", and a key with no dot is returned
        // whole.
        return key.substring(key.lastIndexOf('.') + 1);
    }

    @Override
    public String toString() {
        return key;
    }

}
