// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

public class SVNAuthenticationException extends SVNException {
    public SVNAuthenticationException(SVNErrorMessage errorMessage) { super(errorMessage); }
}
