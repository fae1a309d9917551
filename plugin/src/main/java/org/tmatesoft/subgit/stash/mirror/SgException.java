/*
 * Checked exception for this plugin. wrap keeps another Throwable's message and cause, and a null
 * input gives an empty message.
 */
package org.tmatesoft.subgit.stash.mirror;

public class SgException extends Exception {

    public SgException(final String message) {
        super(message);
    }

    public static SgException wrap(Throwable e) {
        SgException exception = new SgException(e != null ? e.getMessage() : "");
        if (e != null) {
            exception.initCause(e);
        }
        return exception;
    }

}
