// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.wc;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.auth.*;
import org.tmatesoft.svn.core.io.*;

public interface ISVNRepositoryPool  {
    SVNRepository createRepository(SVNURL url, boolean mayReuse) throws SVNException;
    void setAuthenticationManager(ISVNAuthenticationManager authManager);
    void dispose();
}
