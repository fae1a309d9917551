/*
 * Models the states an eol attribute can take and converts them to and from the generic attribute
 * value type. SET and UNSET map to that type's shared constants, UNDEF maps to null, and LF and
 * CRLF map to values built from their lowercase text.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.walk.config.GsAttributeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum GsEolAttributeValue {
    SET("set"),
    UNDEF("undef"),
    LF("lf"),
    CRLF("crlf"),
    UNSET("unset");

    @Nullable
    public static GsAttributeValue toAttributeValue(@NotNull GsEolAttributeValue eolAttributeValue) {
        switch (eolAttributeValue) {
            case UNDEF:
                return null;
            case UNSET:
                return GsAttributeValue.UNSET;
            case SET:
                return GsAttributeValue.SET;
            default:
                return GsAttributeValue.createValue(eolAttributeValue.value);
        }
    }

    @NotNull
    public static GsEolAttributeValue fromAttributeValue(@Nullable GsAttributeValue eol) {
        if (eol == null) {
            return UNDEF;
        }
        if (eol == GsAttributeValue.SET) {
            return SET;
        }
        if (eol == GsAttributeValue.UNSET) {
            return UNDEF;
        }
        if (eol.getValue().equalsIgnoreCase(LF.value)) {
            return LF;
        }
        if (eol.getValue().equalsIgnoreCase(CRLF.value)) {
            return CRLF;
        }
        return UNDEF;
    }

    private final String value;

    GsEolAttributeValue(String value) {
        this.value = value;
    }

    @NotNull
    public String getValue() {
        return value;
    }
}
