/*
 * Runs as a scheduler job that polls the SVN side of one mirrored repository through the
 * translation daemon and reports the outcome. runJob reads the repository ID from the job
 * parameters, resolves the repository, refreshes and checks the license, then locates the Git
 * repository area and loads its options. With options it removes raw Git hooks, sends a fetch
 * command whose listener fills three lists, and forces a repository refresh for the updated refs.
 * Without options it unschedules the repository's job instead. The thread logger is reset first
 * and disposed in finally, and the scheduler response is chosen from the fetched refs and conflict
 * heads.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.stash.repository.Repository;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.osgi.service.importer.ServiceProxyDestroyedException;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.TsConflictResolutionDoneMessage;
import org.tmatesoft.translator.messages.TsSyncDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationDoneMessage;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsConflictHead;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class SgRepositorySync implements JobRunner {

    private final SgRepositoryManager repositoryManager;

    /**
     * Key of the job parameter that carries the repository ID; runJob casts its value to Integer.
     */
    public static final String REPOSITORY_ID = "REPOSITORY_ID";

    public SgRepositorySync(SgRepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    private static final Logger LOG = LoggerFactory.getLogger(SgRepositorySync.class);
    /**
     * Name shared by the file logger and the daemon client, so both write under the same logger.
     */
    private static final String LOGGER_NAME = "subgit-sync";

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Clears logger state bound to this thread before the run; it is paired with disposeLogger
        // in finally.
        TsLogger.resetThreadLogger();

        Serializable repositoryParameter = jobRunnerRequest.getJobConfig().getParameters().get(REPOSITORY_ID);
        // A job without the ID fails at once, before any repository lookup.
        if (repositoryParameter == null) {
            return JobRunnerResponse.failed("No " + REPOSITORY_ID + " parameter passed to repository sync job " +
                    jobRunnerRequest.getJobId());
        }

        Integer repositoryId = (Integer) repositoryParameter;
        // These lists are declared outside the try so the final response can read them; the
        // listener fills them during sendFetchCommand.
        List<TsRefDelta> fetchedRefs = new ArrayList<TsRefDelta>();
        List<TsRefDelta> conflictResolvedRefs = new ArrayList<TsRefDelta>();
        List<TsConflictHead> conflictHeads = new ArrayList<TsConflictHead>();
        try {
            Repository repo = this.repositoryManager.getRepositoryById(repositoryId);
            if (repo == null) {
                return JobRunnerResponse.failed("Failed to find repository by ID: " + repositoryId);
            }

            File repositoryPath = repositoryManager.getRepositoryPath(repo);
            // License info and error message are refreshed for this repository before hasLicense
            // is checked, so the check sees current state.
            this.repositoryManager.getLicenseManager().updateLicenseInfo(repo);
            this.repositoryManager.getLicenseManager().updateErrorMessage(repo);
            if (!this.repositoryManager.getLicenseManager().hasLicense()) {
                return JobRunnerResponse.failed("No valid license key found");
            }
            TsPlatform platform = repositoryManager.getPlatform();


            ITsRepositoryArea area;
            try {
                // A detection failure is only logged; area stays null and the job falls through to
                // the unschedule branch.
                area = TsProxyRepositoryArea.detect(repositoryPath);
            } catch (TsException e) {
                LOG.info("Background job failed to find Git repository at " + repositoryPath, e);
                TsLogger.getLogger().info(e, "Failed to find Git repository");
                area = null;
            }

            TsRepositoryOptions repositoryOptions = null;
            if (area != null) {
                TsRepository repository = area.createRepository(platform);
                try {
                    repositoryOptions = repository.loadRepositoryOptions();
                } catch (TsException e) {
                    LOG.info("Background job failed to load SubGit configuration at " + repositoryPath, e);
                    TsLogger.getLogger().info(e, "Failed to load SubGit configuration");
                    repositoryOptions = null;
                }
            }

            // Options are null both when no Git area was found and when the configuration failed
            // to load; either case disables background sync.
            if (repositoryOptions != null) {
                // File logging goes to the logs directory named in the repository options, so it
                // can only start once they are loaded.
                TsLogger.configureFileLogger(LOGGER_NAME, repositoryOptions.getLogsDirectory(), Level.ALL, true, true);

                try {
                    // A failure here is logged and the fetch still runs.
                    this.repositoryManager.uninstallExistingHooks(repo);
                } catch (Throwable th) {
                    TsLogger.getLogger().info(th, "Failed to uninstall raw Git hooks from %s",
                            this.repositoryManager.getRepositoryName(repo));
                }

                TsDaemonClient client = createDaemonClient(platform, area, repositoryOptions);
                // Collects the refs and conflict heads reported by the daemon during the fetch
                ITsSyncListener syncListener = new ITsSyncListener.Adapter() {
                    public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
                        fetchedRefs.addAll(message.getUpdatedRefs());
                    }

                    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
                        conflictResolvedRefs.addAll(message.getUpdatedRefs());
                    }

                    public void syncDone(@NotNull TsSyncDoneMessage message) {
                        conflictHeads.addAll(message.getConflictHeads());
                    }
                };

                GsSvnUrl svnUrl = repositoryOptions.getSvnUrl();
                LOG.info("Polling SVN repository: " + svnUrl);
                // The lists are read right after this call returns, so the callbacks are expected
                // to have run by then.
                client.sendFetchCommand(syncListener);
                if (!fetchedRefs.isEmpty()) {
                    LOG.info("New changes were fetched from SVN repository: " + svnUrl + '\n' + TsRefDelta.asRawString(fetchedRefs).trim());
                    this.repositoryManager.forceRefreshRepository(repo, SgRefChange.toRefChanges(fetchedRefs));
                } else {
                    LOG.info("No changes were fetched from SVN repository: " + svnUrl);
                }

                // Recovered refs trigger their own refresh but play no part in the final response,
                // which looks only at fetched refs and conflict heads.
                if (!conflictResolvedRefs.isEmpty()) {
                    LOG.info("Some unsynced changes were recovered: \n" + TsRefDelta.asRawString(conflictResolvedRefs).trim());
                    this.repositoryManager.forceRefreshRepository(repo, SgRefChange.toRefChanges(conflictResolvedRefs));
                }
            } else {
                // No usable SubGit configuration: stop polling this repository
                try {
                    this.repositoryManager.unscheduleRepositorySync(repositoryId);
                    LOG.info("Background sync is disabled for repository " + this.repositoryManager.getRepositoryName(repo));
                } catch (IllegalArgumentException iae) {
                    LOG.info("Background sync is already disabled for repository " + this.repositoryManager.getRepositoryName(repo));
                }
            }
        } catch (ServiceProxyDestroyedException spde) {
            try {
                this.repositoryManager.unscheduleRepositorySync(repositoryId);
            } catch (Throwable th) {
                LOG.info("Failed to unschedule repository sync for repository ID: " + repositoryId, th);
            }

            LOG.info("Failed to access repository service: plugin is disabled or upgraded", spde);
            return JobRunnerResponse.failed(spde);
        } catch (Throwable th) {
            LOG.info("Stash sync request failed", th);
            TsLogger.getLogger().info(th);
            return JobRunnerResponse.failed(th);
        } finally {
            // Runs on every path, including the early returns inside the try.
            TsLogger.disposeLogger();
        }

        // Example: no fetched refs and no conflict heads gives success; no fetched refs but one
        // conflict head gives failure listing it; two fetched refs plus a conflict head still
        // gives success listing the two refs.
        if (fetchedRefs.isEmpty() && conflictHeads.isEmpty()) {
            return JobRunnerResponse.success("SVN Mirror is up to date");
        } else if (fetchedRefs.isEmpty() && !conflictHeads.isEmpty()) {
            return JobRunnerResponse.failed("The following unsynced commits remain in Git repository: \n" + TsConflictHead.asRawString(conflictHeads));
        } else {
            return JobRunnerResponse.success("New changes were fetched from SVN repository: \n" + TsRefDelta.asRawString(fetchedRefs).trim());
        }
    }

    /**
     * Builds the client from the daemon options and the area's repository directory, with a
     * canceller that never cancels.
     */
    private TsDaemonClient createDaemonClient(TsPlatform platform, ITsRepositoryArea area, TsRepositoryOptions repositoryOptions) {
        return new TsDaemonClient(repositoryOptions.getDaemonOptions(),
                area.getRepositoryDirectory(), platform,
                ITsCanceller.DUMMY, LOGGER_NAME);
    }

}
