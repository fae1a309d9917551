/*
 * Supplies SVNKit with HTTP connections for repository access, using the encoding from the
 * svnkit.http.encoding system property (UTF-8 when unset) and, only when the flag is set, the file
 * given at construction; diffs never use send-all mode.
 */
package org.tmatesoft.translator.sync3;

import java.io.File;

import org.tmatesoft.svn.core.internal.io.dav.http.HTTPConnection;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnection;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;
import org.tmatesoft.svn.core.io.SVNRepository;

class DavConnectionFactory implements IHTTPConnectionFactory {

    final boolean useFile;
    final File file;

    DavConnectionFactory(boolean useFile, File file) {
        this.useFile = useFile;
        this.file = file;
    }

    public boolean useSendAllForDiff(SVNRepository repository) {
        return false;
    }

    public IHTTPConnection createHTTPConnection(SVNRepository repository) {
        String encoding = System.getProperty("svnkit.http.encoding", "UTF-8");
        // When useFile is false, null is passed in place of the file, so a file given at
        // construction has no effect unless the flag is also true.
        return new HTTPConnection(repository, encoding, useFile ? file : null, useFile);
    }

}
