// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

public class SVNCancelException extends SVNException {
    public SVNCancelException() { super(null); }
    public SVNCancelException(SVNErrorMessage errorMessage) { super(errorMessage); }
}
