/*
 * Callback invoked with a branch's remote id, ref, head commit, local commit count, SVN binding,
 * first remote revision and mapping flags. DUMMY ignores every call.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;

public interface IGsBranchRemoteHandler {

    IGsBranchRemoteHandler DUMMY = new IGsBranchRemoteHandler() {
        @Override
        public void handle(GsSvnRemoteId remoteId, GsRef branch, GsObjectId branchHead, long localCommitsNumber,
                           boolean currentBranch, GsBranchBinding svnBranch, long firstRemoteRevision,
                           boolean svnBranchIsUnknown, boolean exactMapping) {

        }
    };

    /**
     * The interface method may throw GsException; DUMMY's override does not.
     */
    void handle(GsSvnRemoteId remoteId, GsRef branch, GsObjectId branchHead, long localCommitsNumber,
                boolean currentBranch, GsBranchBinding svnBranch, long firstRemoteRevision,
                boolean svnBranchIsUnknown, boolean exactMapping) throws GsException;

}
