/*
 * Takes the remote's configuration as currently held in memory, puts it back into the repository
 * configuration, and saves everything to the repository config and the additional config.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;

/**
 * Writes the settings of one svn remote, as currently loaded, back into the repository's config
 * files.
 */
public class GsConfigureRemote extends GsOperation {
    private final GsSvnRemoteId remoteId;

    public GsConfigureRemote(GsRepository repository, GsSvnRemoteId remoteId) {
        super(repository);
        this.remoteId = remoteId;
    }

    @Override
    protected void checkParams() throws GsException {
        GsAssert.assertNotNull(remoteId);
    }

    @Override
    protected void doRun(IGsProgress progress) throws GsException {
        final GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
        // The config is looked up by id and put back unchanged, so the saved files reflect the
        // loaded settings of that remote.
        repositoryConfiguration.putRemoteConfig(repositoryConfiguration.getRemoteConfigNotNull(remoteId));
        repositoryConfiguration.save(repository, repository.getRepositoryConfig(), repository.getAdditionalConfig());
    }
}
