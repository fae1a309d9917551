// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.dav.http;

import java.io.File;

import org.tmatesoft.svn.core.io.SVNRepository;

/** An HTTP connection of a DAV session. svn talks HTTP itself, so the encoding and spool settings are not used. */
public class HTTPConnection implements IHTTPConnection {
    public HTTPConnection(SVNRepository repository, String encoding, File spoolDirectory, boolean spoolResponse) {
    }
}
