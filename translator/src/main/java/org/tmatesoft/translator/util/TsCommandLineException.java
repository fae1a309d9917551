/*
 * Command-line error that can be built only through the static create factory, because its
 * constructor is private.
 */
package org.tmatesoft.translator.util;

public class TsCommandLineException extends TsUserException {

    public static TsCommandLineException create(String message, Object... values) {
        return new TsCommandLineException(message, values);
    }

    private TsCommandLineException(String message, Object... values) {
        super(message, values);
    }

}
