/*
 * Resolves the branch to a remote and binding, then opens a new session on the remote and drives a
 * commit editor that opens the root, deletes the branch directory and closes the edit. Failures
 * inside the drive abort the edit before the error is wrapped as a GsException, and the session is
 * closed in every case.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Deletes the Subversion directory of a branch with one commit. The branch is given either by a
 * git ref (looked up in the layouts of all remotes) or by a remote and a branch binding.
 */
public class GsDeleteSvnBranch extends GsOperation {
    private final GsRef ref;
    /**
     * Given directly by the second constructor, or filled in by doRun from the ref.
     */
    private GsSvnRemoteId remoteId;
    private GsBranchBinding branchBinding;

    public GsDeleteSvnBranch(GsRepository repository, GsRef ref) {
        super(repository);
        this.ref = ref;
    }

    public GsDeleteSvnBranch(GsRepository repository, GsSvnRemoteId remoteId, GsBranchBinding branchBinding) {
        super(repository);
        this.ref = null;
        this.remoteId = remoteId;
        this.branchBinding = branchBinding;
    }

    @Override
    protected void checkParams() throws GsException {
        GsAssert.assertTrue(ref != null || (remoteId != null && branchBinding != null));
    }

    @Override
    protected void doRun(IGsProgress progress) throws GsException {
        if (ref != null) {
            // The first remote whose layout maps the ref wins; later remotes are not consulted.
            for (GsSvnRemoteConfig remoteConfig : repository.getRepositoryConfiguration().getAllRemoteConfigs()) {
                final GsBranchBinding binding = remoteConfig.getRepositoryLayout().bindingByGitBranch(ref);
                if (binding != null) {
                    remoteId = remoteConfig.getRemoteId();
                    branchBinding = binding;
                    break;
                }
            }
            if (branchBinding == null) {
                throw new GsException("No Subversion branch corresponds to " + ref);
            }
        }
        final GsSvnRemote remote = repository.createSvnRemote(repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId));
        final String branchPath = branchBinding.getSvnBranch();
        final SVNRepository svnRepository = remote.createNewSvnRepository();
        try {
            final ISVNEditor editor = svnRepository.getCommitEditor("Delete branch " + branchPath, null);
            try {
                // Revision -1 opens the root at the newest revision, and deleting with -1 skips
                // the check that the branch is unchanged since a given revision.
                editor.openRoot(-1);
                editor.deleteEntry(branchPath, -1);
                editor.closeDir();
                // closeEdit sends the commit; closeDir must come first to close the root opened
                // above.
                editor.closeEdit();
            } catch (SVNException e) {
                // Aborting drops the partial transaction before the error reaches the outer
                // handler.
                editor.abortEdit();
                throw e;
            }
        } catch (SVNException e) {
            throw GsException.wrap(e);
        } finally {
            svnRepository.closeSession();
        }
    }
}
