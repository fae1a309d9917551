/*
 * Background job that sets up SVN mirroring on a repository. In run, the steps are: create the
 * proxy repository and "install" log, install authors and config, initialize the hash provider,
 * and run the install with hooks turned off. After that the repository manager is told the install
 * completed, the repository is refreshed with the fetched refs, it is scheduled for periodic sync,
 * and its license info is updated. A failure at any step, including cancellation, goes to
 * handleJobFailure with the undoer, and the logs are closed in the finally block.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;
import java.util.List;

import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.client.undo.TsUndoer;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;

public class SgInstallJob extends SgJob {

    public SgInstallJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, SgJobManager manager, StashUser user) {
        super(repository, repositoryRoot, settings, manager, user);
    }

    @Override
    protected void run() throws TsException {
        // The undoer is declared outside the try so handleJobFailure receives the instance the
        // install recorded into.
        ITsUndoer undoer = new TsUndoer();
        try {
            TsProxyRepository repository = createProxyRepository();
            configureLogger(repository, "install");

            getManager().installAuthors(repository, getSettings());
            getManager().installConfig(repository, getSettings());

            // Called before the install runs.
            SgPluginManager.initializeHashProvider();

            List<TsRefDelta> fetchedRefs = install(repository, undoer);

            // These post-install steps run only when install returns normally. Any exception skips
            // all of them, so a failed install is neither marked completed nor scheduled for sync.
            getManager().getRepositoryManager().onInstallCompleted(getRepository().getId());

            getManager().getRepositoryManager().forceRefreshRepository(getRepository(), SgRefChange.toRefChanges(fetchedRefs));
            getManager().getRepositoryManager().scheduleRepositorySync(getRepository());

            getManager().getRepositoryManager().getLicenseManager().updateLicenseInfo(getRepository());
        } catch (Throwable th) {
            handleJobFailure(th, undoer);
        } finally {
            closeLoggerArchiveLogs("install");
        }
    }

    private List<TsRefDelta> install(TsProxyRepository repository, ITsUndoer undoer) throws TsException {
        TsRepositoryInstall repositoryInstall = repository.createInstall();
        // The canceller is polled by the install; when isCancelled is true it throws
        // TsCancelException, which ends in the catch in run.
        repositoryInstall.setCanceller(new ITsCanceller() {
            public void checkCancelled() throws TsCancelException {
                if (isCancelled()) {
                    throw new TsCancelException("Install job is cancelled");
                }
            }
        });

        InstallListener listener = new InstallListener();
        repositoryInstall.setListener(listener);
        repositoryInstall.setUndoer(undoer);
        // Unlike the import path, this install is told not to install hooks.
        repositoryInstall.setInstallHooks(false);
        repositoryInstall.run();

        return listener.getFetchedRefs();
    }

    @Override
    protected void notifyUserOnJobCompletion() {
        getManager().notifyUser(this);
    }

}
