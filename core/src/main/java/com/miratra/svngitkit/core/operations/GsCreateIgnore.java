/*
 * Resolves HEAD to its branch, finds the remote and Subversion branch it tracks, and opens a
 * session on that branch at the latest fetched revision. createIgnore then walks the Subversion
 * tree depth first from the branch root, one getDir per directory, turning each svn:ignore
 * property into a .gitignore at the matching work tree path. The session is closed whether or not
 * the walk fails.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Writes a .gitignore into each work tree directory whose Subversion directory has svn:ignore,
 * for the Subversion branch tracked by the checked-out branch, at the latest fetched revision.
 * svn:ignore applies to the directory's own entries only, so each pattern is anchored with '/'.
 */
public class GsCreateIgnore extends GsOperation {
    private static final String SVN_IGNORE = "svn:ignore";

    public GsCreateIgnore(GsRepository repository) {
        super(repository);
    }

    @Override
    protected void checkParams() throws GsException {
    }

    @Override
    protected void doRun(IGsProgress progress) throws GsException {
        final GsRef head = repository.resolveRefDataNotNull(GsRef.HEAD).getRef();
        final GsSvnRemoteId remoteId = head == null ? null : repository.getTrackedRemote(head);
        // If any step yields null, trackedRef is null too, so the single check below also
        // guarantees remoteId is set for the lookup that follows.
        final GsRef trackedRef = remoteId == null ? null : repository.getTrackedBranch(head);
        if (trackedRef == null) {
            throw new GsException("The checked-out branch does not track a Subversion branch");
        }
        final GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId);
        final GsBranchBinding binding = remoteConfig.getRepositoryLayout().bindingByGitBranch(trackedRef);
        if (binding == null) {
            throw new GsException("No Subversion branch corresponds to " + trackedRef);
        }
        final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
        // Ignore rules are read at this revision rather than at the newest one in the Subversion
        // repository.
        final long revision = remote.getLatestFetchedRevision();
        final SVNRepository svnRepository = remote.createRepository(binding, false);
        try {
            createIgnore(svnRepository, "", revision, repository.getRepositoryArea().getWorkTree());
        } catch (SVNException e) {
            throw GsException.wrap(e);
        } finally {
            svnRepository.closeSession();
        }
    }

    /**
     * path is relative to the branch root, "" being the root itself, and names both the Subversion
     * directory and the work tree directory.
     */
    private void createIgnore(SVNRepository svnRepository, String path, long revision, File workTree) throws SVNException, GsException {
        final SVNProperties properties = new SVNProperties();
        final Collection<?> entries = svnRepository.getDir(path, revision, properties, new ArrayList<Object>());
        final String ignore = properties.getStringValue(SVN_IGNORE);
        if (ignore != null) {
            final StringBuilder gitIgnore = new StringBuilder();
            for (String pattern : ignore.split("\r?\n")) {
                if (pattern.trim().length() > 0) {
                    gitIgnore.append('/').append(pattern.trim()).append('\n');
                }
            }
            GsFileUtil.writeFileContents(new File(new File(workTree, path), ".gitignore"), gitIgnore.toString().getBytes());
        }
        for (Object entry : entries) {
            final SVNDirEntry dirEntry = (SVNDirEntry) entry;
            // Only directories are descended into; file entries are skipped.
            if (dirEntry.getKind() == SVNNodeKind.DIR) {
                createIgnore(svnRepository, GsPathUtil.concat(path, dirEntry.getName()), revision, workTree);
            }
        }
    }
}
