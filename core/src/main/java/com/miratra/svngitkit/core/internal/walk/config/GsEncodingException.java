/*
 * A GsException subtype whose three constructors only pass their no-arg, cause and message forms
 * on to the parent.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;

public class GsEncodingException extends GsException {
    public GsEncodingException() {
        super();
    }

    public GsEncodingException(final Throwable cause) {
        super(cause);
    }

    public GsEncodingException(final String message) {
        super(message);
    }
}
