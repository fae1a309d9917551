/*
 * Background job that mirrors an existing Subversion repository into the Git repository. run
 * creates a proxy repository, opens an "import" log, and has the job manager install authors and
 * config. It then runs the import and passes the fetched refs to the repository manager so the
 * repository is refreshed. Any Throwable, including the cancellation raised by the canceller, goes
 * to handleJobFailure together with the undoer. The import logs are closed whether or not the job
 * succeeds.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;
import java.util.List;

import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.translator.client.undo.TsUndoer;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;

public class SgImportJob extends SgJob {

    public SgImportJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, SgJobManager manager, StashUser user) {
        super(repository, repositoryRoot, settings, manager, user);
    }

    @Override
    protected void run() throws TsException {
        // The undoer is created before the try so the failure handler gets the same instance that
        // was given to the import, even when the failure comes before the import starts.
        TsUndoer undoer = new TsUndoer();
        try {
            TsProxyRepository repository = createProxyRepository();
            configureLogger(repository, "import");

            getManager().installAuthors(repository, getSettings());
            getManager().installConfig(repository, getSettings());

            List<TsRefDelta> fetchedRefs = importRepository(repository, undoer);

            getManager().getRepositoryManager().forceRefreshRepository(getRepository(), SgRefChange.toRefChanges(fetchedRefs));
        } catch (Throwable th) {
            handleJobFailure(th, undoer);
        } finally {
            closeLoggerArchiveLogs("import");
        }
    }

    private List<TsRefDelta> importRepository(TsProxyRepository repository, TsUndoer undoer) throws TsException {
        TsRepositoryInstall repositoryImport = repository.createImport();
        // The import calls this canceller; once isCancelled reports true it throws
        // TsCancelException, which unwinds to the catch in run.
        repositoryImport.setCanceller(new ITsCanceller() {
            public void checkCancelled() throws TsCancelException {
                if (isCancelled()) {
                    throw new TsCancelException("Import job is cancelled");
                }
            }
        });

        // The listener's fetched refs are read only after run returns, and they become the ref
        // changes that drive the forced refresh.
        InstallListener listener = new InstallListener();
        repositoryImport.setListener(listener);
        repositoryImport.setUndoer(undoer);
        repositoryImport.run();

        return listener.getFetchedRefs();
    }

    /**
     * Import completion notifies the user through the manager, unlike the upgrade job.
     */
    @Override
    protected void notifyUserOnJobCompletion() {
        getManager().notifyUser(this);
    }
}
