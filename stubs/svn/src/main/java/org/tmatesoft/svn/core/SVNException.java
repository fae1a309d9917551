// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

public class SVNException extends Exception {
    private final SVNErrorMessage errorMessage;

    public SVNException(SVNErrorMessage m) {
        this(m, m == null ? null : m.getCause());
    }

    public SVNException(SVNErrorMessage m, Throwable cause) {
        super(m == null ? null : m.getFullMessage());
        this.errorMessage = m;
        if (cause != null) initCause(cause);
    }

    public SVNErrorMessage getErrorMessage() { return errorMessage; }
}
