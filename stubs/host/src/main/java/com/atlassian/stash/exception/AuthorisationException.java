// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.exception;

public class AuthorisationException extends RuntimeException {
    public AuthorisationException(String message) {
        super(message);
    }
}
