/*
 * Identifies a Subversion location by repository root URL, repository UUID and the path of the
 * location relative to the root. create asks a server connection for these three values, and asURL
 * joins root and path back into a full URL; equality and hashing use all three fields.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TsException;

public class TsSubversionLocation {

    private final SVNURL root;
    private final String uuid;
    private final String path;

    /**
     * Opens a connection for the URL and queries root and UUID with forced server contact. The
     * session is closed in every case, also when a query fails with an SVNException, which is
     * rethrown wrapped.
     */
    public static TsSubversionLocation create(SVNURL location, ITsSubversionConnectionFactory connectionFactory) throws TsException {
        SVNRepository repository = connectionFactory.createConnection(location);
        try {
            SVNURL rootURL = repository.getRepositoryRoot(true);
            String uuid = repository.getRepositoryUUID(true);
            String locationPath = repository.getRepositoryPath("");
            return new TsSubversionLocation(rootURL, uuid, locationPath);
        } catch (SVNException e) {
            throw TsException.wrap(e);
        } finally {
            repository.closeSession();
        }
    }

    public TsSubversionLocation(SVNURL url, String uuid, String path) {
        this.root = url;
        this.path = path;
        this.uuid = uuid;
    }

    /**
     * Uses exact class comparison, so an instance of a subclass never equals an instance of this
     * class.
     */
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TsSubversionLocation other = (TsSubversionLocation) o;
        return root.equals(other.root) && uuid.equals(other.uuid) && path.equals(other.path);
    }

    public int hashCode() {
        return root.hashCode() + 17*uuid.hashCode() + 31*path.hashCode();
    }

    public SVNURL getRootURL() {
        return root;
    }

    public String getUUID() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    /**
     * The path is appended as not yet URI-encoded.
     */
    public SVNURL asURL() throws TsException {
        try {
            return root.appendPath(getPath(), false);
        } catch (SVNException e) {
            throw TsException.wrap(e);
        }
    }

}
