/*
 * Checked exception type that only passes its cause, message and format values to the base
 * exception.
 */
package org.tmatesoft.translator.util;

public class TsOutOfDateException extends TsException {

    public TsOutOfDateException(Throwable cause, String message, Object... values) {
        super(cause, message, values);
    }

    public TsOutOfDateException(String message, Object... values) {
        super(message, values);
    }
}
