// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

public class SVNException extends Exception {
    private final SVNErrorMessage errorMessage;

    public SVNException(SVNErrorMessage errorMessage) {
        this(errorMessage, errorMessage == null ? null : errorMessage.getCause());
    }

    public SVNException(SVNErrorMessage errorMessage, Throwable cause) {
        super(errorMessage == null ? null : errorMessage.getFullMessage());
        this.errorMessage = errorMessage;
        if (cause != null) initCause(cause);
    }

    public SVNErrorMessage getErrorMessage() { return errorMessage; }
}
