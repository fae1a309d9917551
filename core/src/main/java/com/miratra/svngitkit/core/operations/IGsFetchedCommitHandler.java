/*
 * Called with a fetched commit's id, its branch binding and its SVN revision; DUMMY ignores these
 * calls.
 */
package com.miratra.svngitkit.core.operations;

public interface IGsFetchedCommitHandler {

    IGsFetchedCommitHandler DUMMY = new IGsFetchedCommitHandler() {
        @Override
        public void handleFetched(GsObjectId commitId, GsBranchBinding binding, long commitSvnRevision) {
        }
    };

    void handleFetched(GsObjectId commitId, GsBranchBinding binding, long commitSvnRevision);

}
