/*
 * Holds one attribute key with an optional value as an immutable pair, compares attributes by both
 * parts and prints each in the attributes-file syntax.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git attribute: a key and its value. A null value stands for "unspecified" ("!key").
 */
public class GsAttribute {
    @NotNull
    private final String key;
    @Nullable
    private final GsAttributeValue value;

    public GsAttribute(@NotNull String key, @Nullable GsAttributeValue value) {
        this.key = key;
        this.value = value;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @Nullable
    public GsAttributeValue getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GsAttribute)) {
            return false;
        }
        final GsAttribute attribute = (GsAttribute) o;
        // A null value equals only another null value, so "!key" never equals an attribute that
        // has a value.
        return key.equals(attribute.key) && (value == null ? attribute.value == null : value.equals(attribute.value));
    }

    @Override
    public int hashCode() {
        // A null value hashes as 0, which keeps hashCode consistent with equals.
        return 31 * key.hashCode() + (value == null ? 0 : value.hashCode());
    }

    /**
     * The .gitattributes form: "key", "-key", "!key" or "key=value".
     */
    @Override
    public String toString() {
        // SET and UNSET are compared by reference, so only those exact instances print as "key"
        // and "-key"; any other non-null value prints as key=value.
        if (value == GsAttributeValue.SET) {
            return key;
        } else if (value == GsAttributeValue.UNSET) {
            return "-" + key;
        } else if (value == null) {
            return "!" + key;
        }
        return key + "=" + value.getValue();
    }
}
