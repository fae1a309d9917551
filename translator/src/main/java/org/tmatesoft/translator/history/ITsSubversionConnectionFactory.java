/*
 * Creates an SVNKit repository session for a Subversion URL; TsSubversionHistory closes each
 * session it opens itself.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TsException;

public interface ITsSubversionConnectionFactory {

	public SVNRepository createConnection(SVNURL location) throws TsException;
}
