// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(String message) {
        super(message);
    }

    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }
}
