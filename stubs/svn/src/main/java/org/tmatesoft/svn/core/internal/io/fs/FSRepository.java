// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.fs;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/** A session on a file: repository; revision-property changes go through svnadmin. */
public class FSRepository extends SVNRepository {
    public FSRepository() {}

    public FSRepository(SVNURL location) { super(location); }

    /** Whether svnadmin runs the pre/post-revprop-change hooks on revision-property changes. */
    public void setHooksEnabled(boolean enabled) { setHooks(enabled); }
}
