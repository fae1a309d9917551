package com.miratra.svngitkit.core.internal.walk.config;

import org.jetbrains.annotations.NotNull;

/**
 * Value of a git attribute: SET ("key" in .gitattributes), UNSET ("-key") or a string value
 * ("key=value"). SET and UNSET are single instances, so callers may compare them by identity.
 */
public class GsAttributeValue {
    public static final GsAttributeValue SET = new GsAttributeValue("set");
    public static final GsAttributeValue UNSET = new GsAttributeValue("unset");

    @NotNull
    private final String value;

    @NotNull
    public static GsAttributeValue createValue(@NotNull String value) {
        return new GsAttributeValue(value);
    }

    private GsAttributeValue(@NotNull String value) {
        this.value = value;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // SET and UNSET equal only themselves, so "key=set" stays different from "key".
        if (!(o instanceof GsAttributeValue) || this == SET || this == UNSET || o == SET || o == UNSET) {
            return false;
        }
        return value.equals(((GsAttributeValue) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
