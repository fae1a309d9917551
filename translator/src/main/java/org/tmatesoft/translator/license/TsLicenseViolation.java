package org.tmatesoft.translator.license;

import org.jetbrains.annotations.NotNull;

/**
 * One failed licence check: its type and the message shown to the user. The message is a format
 * string filled in with the given values, as TsException does.
 */
public class TsLicenseViolation {

    public enum Type {
        NO_LICENSE,
        INVALID_REPOSITORY_SIGNATURE,
        SUPPORTED_VERSIONS_MISMATCH,
        UPGRADE_UNTIL_LIMIT_EXCEEDED,
        REPOSITORIES_LIMIT_EXCEEDED,
        REPOSITORY_COMMITTERS_LIMIT_EXCEEDED,
        GLOBAL_COMMITTERS_LIMIT_EXCEEDED,
        SUPPORTED_REPOSITORY_ID_MISMATCH,
        TRIAL_LICENSE_EXPIRED,
        EAP_BUILD_EXPIRED,
        LICENSE_EXPIRED
    }

    @NotNull
    private final Type type;
    @NotNull
    private final String message;

    public TsLicenseViolation(@NotNull Type type, @NotNull String message, Object... values) {
        this.type = type;
        this.message = values != null && values.length > 0 ? String.format(message, values) : message;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
