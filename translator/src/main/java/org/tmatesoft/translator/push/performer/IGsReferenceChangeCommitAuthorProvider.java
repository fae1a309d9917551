package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.exceptions.GsException;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;

/**
 * Api for providing author information of commits which will be created in SVN repository 
 * with reference changes.
 */
public interface IGsReferenceChangeCommitAuthorProvider {
    
    /**
     * The default takes the author from the node the reference points at: the new node for
     * creation and update, the old node for deletion.
     */
    public static final IGsReferenceChangeCommitAuthorProvider DEFAULT = new IGsReferenceChangeCommitAuthorProvider() {
        @Nullable
        @Override
        public PersonIdent getReferenceCreatedCommitAuthor(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo newReferenceNodeInfo) throws GsException {
            return newReferenceNodeInfo.getAuthorOrCommitter();
        }

        @Nullable
        @Override
        public PersonIdent getReferenceDeletedCommitAuthor(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo oldReferenceNodeInfo) throws GsException {
            // A deleted reference has no new node, so the node it pointed at before is the only
            // source of an author.
            return oldReferenceNodeInfo.getAuthorOrCommitter();
        }

        @Nullable
        @Override
        public PersonIdent getReferenceUpdatedCommitAuthor(GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo oldReferenceNodeInfo, @NotNull GsCommitGraphNodeInfo newReferenceNodeInfo) throws GsException {
            // An update reuses the creation rule, so the old node never affects the author here.
            return getReferenceCreatedCommitAuthor(reference, newReferenceNodeInfo);
        }
    };

    /**
     * Gets author information data which will be associated with commit created in correspondent SVN repository
     * @param reference target reference, belonged to commit graph, which created in SVN repository
     * @param newReferenceNodeInfo commit graph node information of target reference node
     * @return author information of commit which will be created in correspondent SVN repository
     * @throws GsException if any error occurred
     */
    @Nullable
    public PersonIdent getReferenceCreatedCommitAuthor(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo newReferenceNodeInfo) throws GsException;
                                              
    /**
     * Gets author information data which will be associated with commit deleted in correspondent SVN repository
     * @param reference target reference, which was belonged to commit graph and deleted in SVN repository
     * @param oldReferenceNodeInfo commit graph node information of correspondent reference target node before deletion
     * @return author information of commit which will be created in correspondent SVN repository
     * @throws GsException if any error occurred         
     */
    @Nullable
    public PersonIdent getReferenceDeletedCommitAuthor(@NotNull GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo oldReferenceNodeInfo) throws GsException;

    /**
     * Gets author information data which will be associated with commit updated in correspondent SVN repository
     * @param reference target reference, which was belonged to commit graph and updated in SVN repository
     * @param oldReferenceNodeInfo old commit graph node information of correspondent reference target node
     * @param newReferenceNodeInfo new commit graph node information of correspondent reference target node
     * @return author information of commit which will be created in correspondent SVN repository
     * @throws GsException if any error occurred
     */
    @Nullable
    public PersonIdent getReferenceUpdatedCommitAuthor(GsCommitGraphReference reference, @NotNull GsCommitGraphNodeInfo oldReferenceNodeInfo, @NotNull GsCommitGraphNodeInfo newReferenceNodeInfo) throws GsException;
}
