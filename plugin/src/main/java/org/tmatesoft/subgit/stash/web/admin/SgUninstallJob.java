/*
 * Uninstall job: it informs the repository manager, removes the translation setup through a proxy
 * repository and archives its logs under the name "uninstall". On completion it writes a
 * COMPLETED_UNINSTALL status whose text depends on whether the stored settings are import-only.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.subgit.stash.web.SgMessage;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.subgit.stash.web.SgStatus;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.ITsUninstallListener;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.util.TsException;

public class SgUninstallJob extends SgJob {

    public SgUninstallJob(@NotNull Repository repository, @NotNull File repositoryRoot,
                          @NotNull SgRepositorySettings settings, @NotNull SgJobManager manager, @NotNull StashUser user) {
        super(repository, repositoryRoot, settings, manager, user);
    }

    @Override
    protected void run() throws TsException {
        // The manager is told before the uninstall begins, so this happens even if creating the
        // proxy or the uninstall itself fails.
        getManager().getRepositoryManager().onUninstall(getRepository().getId());

        try {
            TsProxyRepository repository = createProxyRepository();
            // No-op listeners and canceller are passed, so this job's cancel flag is not handed to
            // the uninstall and no progress reaches the job state.
            repository.uninstall(true, ITsUninstallListener.DUMMY, ITsShutdownListener.DUMMY, ITsCanceller.DUMMY);
        } catch (Throwable th) {
            // handleJobFailure always rethrows; finally still archives the logs, and submit stores
            // the wrapped exception as the job error.
            handleJobFailure(th, ITsUndoer.DUMMY);
        } finally {
            closeLoggerArchiveLogs("uninstall");
        }
    }

    @Override
    protected void notifyUserOnJobCompletion() {
        // The stored settings and log path are reused, and only the request and status are
        // replaced; the status carries -1 for revision and total.
        SgMessage currentMessage = getManager().readTranslationStatus(getRepository());

        boolean importOnly = currentMessage.getSettings().isImportOnly();

        SgStatus newStatus = new SgStatus(SgStatus.Kind.COMPLETED_UNINSTALL,
                importOnly ? "Import logs and configuration removed" : "Subversion mirror deactivated", -1, -1, null);
        SgMessage newMessage = new SgMessage(SgMessage.Request.UNINSTALL, newStatus,
                currentMessage.getSettings(), currentMessage.getLogPath());
        
        getManager().writeStatus(newMessage, getRepository());
        getManager().onStateChanged();
    }

}
