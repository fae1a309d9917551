/*
 * Runs Subversion log requests for one URL over a revision range and passes each entry to a
 * handler. The first attempt logs the whole range. If the server reports that the path is not
 * found, the code asks the repository root at which revision the path was deleted, then logs again
 * only up to the revision before that. Each step takes a new repository connection from the pool.
 */
package com.miratra.svngitkit.core.internal.log;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsSvnRepositoryPool;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GsSvnLog {
    private final GsSvnRepositoryPool svnRepositoryPool;
    private final GsSvnUrl svnUrl;

    public GsSvnLog(@NotNull final GsSvnRepositoryPool svnRepositoryPool,
                    @NotNull final GsSvnUrl svnUrl) {
        this.svnRepositoryPool = svnRepositoryPool;
        this.svnUrl = svnUrl;
    }

    /**
     * Entries are delivered synchronously to the handler during this call, at most limit of them,
     * within [minRevision, maxRevision].
     */
    public void log(final long minRevision,
                    final long maxRevision,
                    final long limit,
                    @NotNull final ISVNLogEntryHandler handler) throws GsException {
        logRevisionWithFallBack(createSvnRepository(svnUrl), minRevision, maxRevision, limit, handler);
    }

    private void logRevisionWithFallBack(@NotNull final SVNRepository svnRepository, final long minRevision, final long maxRevision, final long limit, @NotNull final ISVNLogEntryHandler handler) throws GsException {
        try {
            logRevisions(svnRepository, minRevision, maxRevision, limit, handler);
        } catch (final SVNException e) {
            // Only FS_NOT_FOUND triggers the fallback; every other server error is wrapped in
            // GsException and rethrown.
            if (isFileNotFoundException(e)) {
                logUntilDeletedRevision(minRevision, maxRevision, limit, handler);
            } else {
                throw GsException.wrap(e);
            }
        }
    }

    private SVNRepository createSvnRepository(@NotNull final GsSvnUrl svnUrl) throws GsException {
        return svnRepositoryPool.createRepository(svnUrl, true);
    }

    /**
     * Fallback for a URL that no longer exists at the top of the range. It needs the repository
     * root because the deleted-revision query is made against the root with a path relative to it.
     */
    private void logUntilDeletedRevision(final long minRevision, final long maxRevision, final long limit, @NotNull final ISVNLogEntryHandler handler) throws GsException {
        final GsSvnUrl repositoryRoot = getSvnRepositoryRoot(createSvnRepository(svnUrl));
        final long deletedRevision = getDeletedRevision(repositoryRoot, svnUrl, minRevision, maxRevision);
        // If the path was deleted at the very first requested revision, nothing in the range can
        // be logged, so the handler receives no entries.
        if (deletedRevision == minRevision) {
            return;
        }
        // The retry cannot fall back again, so a second not-found error surfaces as a GsException.
        logRevisionsWithoutFallBack(createSvnRepository(svnUrl), minRevision, deletedRevision - 1, limit, handler);
    }

    private long getDeletedRevision(@NotNull final GsSvnUrl repositoryRoot, @NotNull final GsSvnUrl svnUrl, final long minRevision, final long maxRevision) throws GsException {
        final String relativePath = getRelativePath(repositoryRoot, svnUrl);
        final SVNRepository svnRepositoryForRoot = createSvnRepository(repositoryRoot);
        try {
            return svnRepositoryForRoot.getDeletedRevision(relativePath, minRevision, maxRevision);
        } catch (final SVNException e) {
            throw GsException.wrap(e);
        }
    }

    private static void logRevisionsWithoutFallBack(@NotNull final SVNRepository svnRepository, final long minRevision, final long maxRevision, final long limit, @NotNull final ISVNLogEntryHandler handler) throws GsException {
        try {
            logRevisions(svnRepository, minRevision, maxRevision, limit, handler);
        } catch (final SVNException e) {
            throw GsException.wrap(e);
        }
    }

    private static void logRevisions(@NotNull final SVNRepository svnRepository, final long minRevision, final long maxRevision, final long limit, @NotNull final ISVNLogEntryHandler handler) throws SVNException {
        GsAssert.getLogger().trace("Getting log for [" + minRevision + "," + maxRevision + "]; limit=" + limit);
        // The single empty target path logs the connection's own location. The first true asks for
        // changed paths, which GsLogIterable reads for every entry; the second true stops history
        // at copies.
        svnRepository.log( // no path filtering here, changes are filtered later
            new String[]{""},
            minRevision,
            maxRevision,
            true,
            true,
            limit,
            handler
        );
    }

    /**
     * Asserts that the URL lies under the repository root, then returns the part of its path below
     * the root, as the deleted-revision query expects.
     */
    private static String getRelativePath(@NotNull final GsSvnUrl repositoryRoot, @NotNull final GsSvnUrl svnUrl) {
        final String repositoryRootPath = repositoryRoot.getPath();
        final String svnUrlPath = svnUrl.getPath();
        GsAssert.assertTrue(GsPathUtil.isAncestor(svnUrlPath, repositoryRootPath, true));
        return GsPathUtil.diffPath(repositoryRootPath, svnUrlPath);
    }

    private static GsSvnUrl getSvnRepositoryRoot(@NotNull final SVNRepository svnRepository) throws GsException {
        final SVNURL repositoryRoot;
        try {
            repositoryRoot = svnRepository.getRepositoryRoot(true);
        } catch (final SVNException e) {
            throw GsException.wrap(e);
        }
        return GsSvnUrl.createInstance(repositoryRoot);
    }

    private static boolean isFileNotFoundException(@NotNull final SVNException e) {
        final SVNErrorMessage errorMessage = e.getErrorMessage();
        final SVNErrorCode errorCode = errorMessage.getErrorCode();
        return errorCode == SVNErrorCode.FS_NOT_FOUND;
    }
}
