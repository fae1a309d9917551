/*
 * Ready-made log iterable that pairs a windowed server log reader with the GsLogIterable
 * conversion. The physical peg URL is used to query the server, while the formal URL, uuid and
 * urlPrefix are stored on the resulting entries.
 */
package com.miratra.svngitkit.core.internal.log;

import com.miratra.svngitkit.core.internal.GsSvnRepositoryPool;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsSvnPegUrl;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.tmatesoft.svn.core.SVNException;

public class GsSvnLogEntries extends GsLogIterable {
    /**
     * Each server request asks for LOG_WINDOW_SIZE + 1 entries, as added in GsSvnLogIterable.
     */
    private static final long LOG_WINDOW_SIZE = 100;

    public GsSvnLogEntries(final GsSvnRepositoryPool repositoryPool,
                           final long minRevision,
                           final long maxRevision,
                           final GsSvnPegUrl physicalUrl,
                           final GsSvnUrl formalUrl,
                           final String uuid,
                           final String urlPrefix,
                           final long minimalLocalRevision,
                           final long latestRevision,
                           final IGsAuthorMapping authorMapping,
                           final boolean firstOrDetached) throws SVNException {
        super(
            new GsSvnLogIterable(
                repositoryPool,
                minRevision,
                maxRevision,
                LOG_WINDOW_SIZE,
                physicalUrl,
                latestRevision
            ),
            urlPrefix,
            minimalLocalRevision,
            formalUrl,
            uuid,
            authorMapping,
            firstOrDetached
        );
    }
}
