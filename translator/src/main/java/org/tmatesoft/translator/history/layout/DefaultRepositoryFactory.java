/*
 * Creates an SVNKit repository for a URL with the default authentication manager attached, and
 * rethrows SVNKit failures as TranslatorException so callers handle a single exception type.
 */
package org.tmatesoft.translator.history.layout;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.history.RepositoryFactory;
import org.tmatesoft.translator.util.TranslatorException;

final class DefaultRepositoryFactory implements RepositoryFactory {

    @Override
    public SVNRepository createRepository(SVNURL url) throws TranslatorException {
        try {
            SVNRepository repository = SVNRepositoryFactory.create(url);
            repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager());
            return repository;
        } catch (SVNException cause) {
            throw TranslatorException.wrap(cause);
        }
    }
}
