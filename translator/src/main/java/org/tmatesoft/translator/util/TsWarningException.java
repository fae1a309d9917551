/*
 * A TsException subtype that passes its message and values through unchanged.
 */
package org.tmatesoft.translator.util;

public class TsWarningException extends TsException {

    public TsWarningException(String message, Object... values) {
        super(message, values);
    }
}
