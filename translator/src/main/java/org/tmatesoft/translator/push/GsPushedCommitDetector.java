package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

/**
 * A commit counts as pushed when the repository's metadata storage binds it to a Subversion
 * revision on a branch of the default remote. The branch binding comes from that remote's
 * configuration, which is written from the layout; a pushed branch need not have a commit graph
 * reference in the layout.
 */
public class GsPushedCommitDetector implements IGsPushedCommitDetector {

    @NotNull
    private final GsRepository repository;

    public GsPushedCommitDetector(@NotNull GsRepository repository, @NotNull TsRepositoryLayout layout) {
        this.repository = repository;
    }

    @Nullable
    @Override
    public GsPushedCommitInfo getPushedCommitInfo(GsObjectId objectId) throws GsException {
        final GsMetadataMessage metadata = repository.getMetadataStorage().getMetadataFor(objectId);
        if (metadata == null) {
            return null;
        }
        final GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfig(GsSvnRemoteId.DEFAULT);
        if (remoteConfig == null) {
            return null;
        }
        final GsBranchBinding branchBinding = metadata.getBranchBinding(remoteConfig);
        if (branchBinding == null) {
            return null;
        }
        return new GsPushedCommitInfo(branchBinding, metadata.getRevision());
    }
}
