/*
 * Imports an SVN repository into the proxy layout as a one-time SVN-to-Git translation. After
 * checking the directory and its config, it optionally backs up for a rebuild, then activates the
 * user-visible config, creates the temp directory and writes the repository UUID. It then blocks
 * single-side access, initializes and translates locations, reopens access and updates the
 * commit-note mapping. Unlike the inherited install run, it neither registers the repository,
 * starts a daemon nor saves repository info.
 */
package org.tmatesoft.translator.repository.proxy;

import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsLocationValidationOptions;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;

public class TsProxyRepositoryImport extends TsProxyRepositoryInstall {

    protected TsProxyRepositoryImport(TsProxyRepository repository) {
        super(repository);
    }

    public void run() throws TsException {
        ensureRepositoryDirectoryExists();
        ensureRepositoryDirectoryConfigured();

        if (isRebuild()) {
            backupGitRepository();
        }
        getRepository().activateUserVisibleConfig(getUndoer(), TsLocationValidationOptions.DEFAULT);
        getRepository().createTempDirectory(getUndoer());

        TsRepositoryOptions repositoryOptions = getRepository().loadRepositoryOptions();

        getProxyRepository().fetchAndWriteRepositoryUUID(repositoryOptions);


        // Direction is fixed here, whereas install derives it from pushable commits in
        // detectDirection.
        TsTranslationDirection direction = TsTranslationDirection.SVN_TO_GIT;
        clearErrorState(repositoryOptions);

        TsErrorReport blockedAccess = blockSingleSideAccess(repositoryOptions, direction);
        long latestRevision = getRepository().getLatestRevision(repositoryOptions);
        getListener().startTranslation(repositoryOptions, direction, latestRevision);

        TsRepositoryInfo repositoryInfo = TsRepositoryInfo.newInstance(getPlatform(), getRepositoryArea());

        // Passing isImport as true makes installLocations remove blocking hooks instead of
        // installing background translation hooks.
        installLocations(repositoryInfo, direction, blockedAccess, true);

        openRepositoryAccess(repositoryOptions);

        updateCommitNotesToRevisionMapping(repositoryOptions);

        // a failed cleanup is only logged
        try {
            getProxyRepository().cleanupAfterImport();
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
        }

        getListener().finishTranslation(latestRevision, repositoryOptions);
    }
}
