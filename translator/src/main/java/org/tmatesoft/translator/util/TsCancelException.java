/*
 * Signals a cancelled operation as a user exception, passing cause, message and format values to
 * the superclass.
 */
package org.tmatesoft.translator.util;

public class TsCancelException extends TsUserException {

    public TsCancelException(Throwable cause, String message, Object... values) {
        super(cause, message, values);
    }


    public TsCancelException(String message, Object... values) {
        super(message, values);
    }

}
