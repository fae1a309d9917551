/*
 * Answers questions about one Git commit (its parent, tree, bound SVN branch, revision, message,
 * author) by loading data lazily and caching it in mutable fields. The Git commit comes from the
 * repository's mapCommit, the metadata message from the repository's metadata storage, and
 * parent-side answers come from a second instance of this class built for the first parent.
 * Walking up the history therefore creates one wrapper per level on demand. A null commit id,
 * which is what a root commit's parent wrapper gets, makes the tree and branch getters return null
 * and the revision getter return -1.
 */
package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsBranchBindingRemoteConfig;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import org.eclipse.jgit.revwalk.RevCommit;

public class GsModificationDataForCommitDetection {

    private final GsRepository repository;
    private final GsObjectId commitId;

    //these fields can be changed during all process
    private boolean triedCreateRevCommit;
    private RevCommit revCommit;
    private GsMetadataMessage commitMetadata;
    private GsModificationDataForCommitDetection detectionForParentCommit;

    public GsModificationDataForCommitDetection(GsRepository repository, GsObjectId commitId) {
        this.repository = repository;
        this.commitId = commitId;
        triedCreateRevCommit = false;
    }

    public GsObjectId getComitId() {
        return commitId;
    }

    /**
     * Returns null for a commit with no parents; for a commit with several parents only parent 0
     * is used, so every other parent is ignored by all parent-side getters.
     */
    public GsObjectId getParentCommitId() throws GsException {
        if (getRevCommit().getParentCount() == 0) {
            return null;
        }

        return GsObjectId.fromObjectIdNotNull(getRevCommit().getParent(0)); //FIXME hack. add to support merge commits
    }

    public GsObjectId getTreeId() throws GsException {
        if (getRevCommit() == null) {
            return null;
        }

        return GsObjectId.fromObjectIdNotNull(getRevCommit().getTree());
    }

    /**
     * For a root commit the parent wrapper has a null commit id, so its getRevCommit yields null
     * and this returns null.
     */
    public GsObjectId getParentTreeId() throws GsException {
        if (getDetectionForParentCommit() == null) {
            return null;
        }

        return getDetectionForParentCommit().getTreeId();
    }

    /**
     * The branch is found by the SVN URL stored in the commit's metadata; it is null when the
     * commit has no metadata or no remote config matches that URL.
     */
    public GsBranchBinding getBranch() throws GsException {
        GsMetadataMessage metadata = getCommitMetadata();
        if (metadata == null) {
            return null;
        }
        
        GsBranchBindingRemoteConfig branchBindingRemoteConfig = getRepository().findByUrl(metadata.getSvnUrl());
        if (branchBindingRemoteConfig == null) {
            return null;
        }

        return branchBindingRemoteConfig.getBranch();
    }

    public GsBranchBinding getParentBranch() throws GsException {
        if (getDetectionForParentCommit() == null) {
            return null;
        }

        return getDetectionForParentCommit().getBranch();
    }

    /**
     * -1 stands for "no metadata", for example a Git commit that was never bound to an SVN
     * revision.
     */
    public long getRevision() throws GsException {
        GsMetadataMessage metadata = getCommitMetadata();
        if (metadata == null) {
            return -1;
        }
        return metadata.getRevision();
    }

    public long getParentRevision() throws GsException {
        if (getDetectionForParentCommit() == null) {
            return -1; //Default SVN revision
        }

        return getDetectionForParentCommit().getRevision();
    }

    public String getCommitMessage() throws GsException {
        return getRevCommit().getFullMessage();
    }

    public String getCommitAuthor(IGsAuthorMapping authorMapping) throws GsException {
        return authorMapping.getShortName(getRevCommit().getAuthorIdent());
    }

    private GsRepository getRepository() {
        return repository;
    }

    private GsObjectId getCommitId() {
        return commitId;
    }

    /**
     * The parent wrapper is created once and reused, so its own cached commit and metadata are
     * shared by every parent-side getter called on this instance.
     */
    public GsModificationDataForCommitDetection getDetectionForParentCommit() throws GsException {
        if (detectionForParentCommit == null) {
            detectionForParentCommit = createDetectionForParentCommit();
        }

        return detectionForParentCommit;
    }

    private GsModificationDataForCommitDetection createDetectionForParentCommit() throws GsException {
        return new GsModificationDataForCommitDetection(getRepository(), getParentCommitId());
    }

    /**
     * Only a non-null result is cached; when no metadata exists, the storage is queried again on
     * every call, unlike the commit, which is guarded by triedCreateRevCommit.
     */
    private GsMetadataMessage getCommitMetadata() throws GsException {
        if (commitMetadata == null) {
            commitMetadata = detectCommitMetadata();
        }

        return commitMetadata;
    }

    /**
     * A null commit id short-circuits to null without touching the metadata storage.
     */
    private GsMetadataMessage detectCommitMetadata() throws GsException {
        GsObjectId commitId = getCommitId();
        if (commitId == null) {
            return null;
        }

        return repository.getMetadataStorage().getMetadataFor(commitId);
    }

    private RevCommit getRevCommit() throws GsException {
        if (!triedCreateRevCommit) {
            triedCreateRevCommit = true;
            revCommit = createRevCommit();
        }

        return revCommit;
    }

    private RevCommit createRevCommit() throws GsException {
        if (getCommitId() == null) {
            return null;
        }

        return getRepository().mapCommit(getCommitId());
    }
}
