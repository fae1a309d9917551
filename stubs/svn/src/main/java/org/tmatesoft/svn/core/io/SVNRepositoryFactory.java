// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import java.io.File;
import java.util.Arrays;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;

public class SVNRepositoryFactory  {
    /** A session for the URL; opens no connection. */
    public static SVNRepository create(SVNURL url) throws SVNException {
        if (url == null) throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(170000), "No URL"));
        String protocol = url.getProtocol();
        if (protocol.equals("file")) return new FSRepository(url);
        if (protocol.startsWith("http")) return new DAVRepository(url);
        return new SVNRepository(url);
    }

    /** svnadmin create (callers give a new or empty directory); returns the file: URL of the new repository. */
    public static SVNURL createLocalRepository(File path, boolean flag1, boolean flag2) throws SVNException {
        File dir = path.getAbsoluteFile();
        SVNRepository session = new SVNRepository();
        session.tool.run("svnadmin", Arrays.asList("create", dir.getPath()), null);
        return SVNURL.fromFile(dir);
    }
}
