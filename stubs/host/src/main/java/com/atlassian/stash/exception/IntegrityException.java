// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.exception;

public class IntegrityException extends RuntimeException {
    public IntegrityException(String message) {
        super(message);
    }
}
