/*
 * Subclass of TsException built through static create factories typed to the base class; each
 * constructor passes the cause, message and message values straight to TsException.
 */
package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

public class TsUserException extends TsException {
    
    public static TsException create(Throwable cause, @Nullable String message, Object... values) {
        return new TsUserException(cause, message, values);
    }

    public static TsException create(@Nullable String message, Object... values) {
        return new TsUserException(message, values);
    }

    protected TsUserException(Throwable cause, String message, Object... values) {
        super(cause, message, values);
    }

    protected TsUserException(String message, Object... values) {
        super(message, values);
    }

}
