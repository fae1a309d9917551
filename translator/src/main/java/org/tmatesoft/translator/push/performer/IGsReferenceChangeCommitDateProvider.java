package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;

/**
 * Api for providing commit date of commits which will be created in SVN repository on with reference changes
 */

public interface IGsReferenceChangeCommitDateProvider {

    /**
     * The default uses the commit date of the new node for creation and update and of the old node
     * for deletion, the same split as the author provider's default.
     */
    public static final IGsReferenceChangeCommitDateProvider DEFAULT = new IGsReferenceChangeCommitDateProvider() {
        @NotNull
        @Override
        public Date getReferenceCreatedCommitDate(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo newReferenceNodeInfo) throws GsException {
            return newReferenceNodeInfo.getCommitDate();
        }

        @NotNull
        @Override
        public Date getReferenceDeletedCommitDate(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo oldReferenceNodeInfo) throws GsException {
            // Deletion has only the node the reference pointed at before, so its date is used.
            return oldReferenceNodeInfo.getCommitDate();
        }

        @NotNull
        @Override
        public Date getReferenceUpdatedCommitDate(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo oldReferenceNodeInfo, @NotNull GsCommitGraphNodeInfo newReferenceNodeInfo) throws GsException {
            // This reads the new node's date directly rather than delegating to the creation
            // method, so changing the creation rule leaves updates unchanged.
            return newReferenceNodeInfo.getCommitDate();
        }
    };

    /**
     * Gets commit date which will be associated with commit created in correspondent SVN repository
     *
     * @param reference target reference, belonged to commit graph, which created in SVN repository
     * @param newReferenceNodeInfo commit graph node information of target reference node
     * @return commit date which will be associated with commit created in correspondent SVN repository
     * @throws GsException if any error occurred
     */
    @NotNull
    public Date getReferenceCreatedCommitDate(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo newReferenceNodeInfo) throws GsException;

    /**
     * Gets commit date which will be associated with commit deleted in correspondent SVN repository
     *
     * @param reference target reference, which was belonged to commit graph and deleted in SVN repository
     * @param oldReferenceNodeInfo commit graph node information of correspondent reference target node before deletion
     * @return commit date which will be associated with commit created in correspondent SVN repository
     * @throws GsException if any error occurred
     */
    @NotNull
    public Date getReferenceDeletedCommitDate(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo oldReferenceNodeInfo) throws GsException;

    /**
     * Gets commit date which will be associated with commit updated correspondent SVN repository
     *
     * @param reference target reference, which was belonged to commit graph and updated in SVN repository
     * @param oldReferenceNodeInfo old commit graph node information of correspondent reference target node
     * @param newReferenceNodeInfo new commit graph node information of correspondent reference target node
     * @return commit date which will be associated with commit created in correspondent SVN repository
     * @throws GsException if any error occurred
     */
    @NotNull
    public Date getReferenceUpdatedCommitDate(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo oldReferenceNodeInfo, @NotNull GsCommitGraphNodeInfo newReferenceNodeInfo) throws GsException;
    
}
