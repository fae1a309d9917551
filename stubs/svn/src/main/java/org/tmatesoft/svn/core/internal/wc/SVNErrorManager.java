// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.util.SVNLogType;

public class SVNErrorManager  {
    /** Always throws: a cancel or authentication exception for those codes, an SVNException otherwise; the cause stays reachable. */
    public static void error(SVNErrorMessage err, Throwable cause, SVNLogType logType) throws SVNException {
        if (err != null && err.getErrorCode() == SVNErrorCode.CANCELLED) {
            SVNCancelException e = new SVNCancelException(err);
            if (cause != null && e.getCause() == null) e.initCause(cause);
            throw e;
        }
        if (err != null && err.getErrorCode().isAuthentication()) {
            SVNAuthenticationException e = new SVNAuthenticationException(err);
            if (cause != null && e.getCause() == null) e.initCause(cause);
            throw e;
        }
        throw new SVNException(err, cause);
    }

}
