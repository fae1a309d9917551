// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.dav.http;

import org.tmatesoft.svn.core.io.SVNRepository;

/** Makes the HTTP connections of a DAV session. */
public interface IHTTPConnectionFactory {
    boolean useSendAllForDiff(SVNRepository repository);

    IHTTPConnection createHTTPConnection(SVNRepository repository);
}
