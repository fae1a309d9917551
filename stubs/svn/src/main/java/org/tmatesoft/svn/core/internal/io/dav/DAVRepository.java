// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.dav;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/** A session on an http(s): repository. */
public class DAVRepository extends SVNRepository {
    public DAVRepository() {}

    public DAVRepository(SVNURL location) { super(location); }

    /** The svn tool spools on its own; nothing to set. */
    public void setSpoolLocation(java.io.File location) {}
}
