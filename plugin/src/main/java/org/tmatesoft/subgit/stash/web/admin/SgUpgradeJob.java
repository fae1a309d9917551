/*
 * Background job that reruns the install on a repository that is already mirrored. run first
 * points the daemon classpath at the manager's lib directory and refreshes the runtime
 * configuration. It may then add the global authors mapping, initializes the hash provider, reruns
 * the install with hooks off, and refreshes the repository with the fetched refs. Unlike the
 * install and import jobs, it reschedules sync in finally, using the stored fetchStart and
 * fetchInterval, whether or not the upgrade succeeded. It sends no user notification.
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
import org.tmatesoft.translator.config.TsDaemonConfig;
import org.tmatesoft.translator.config.TsProgramDefinition;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;

public class SgUpgradeJob extends SgJob {

    /**
     * Sync schedule values from the caller, kept unchanged until scheduleRepositorySync runs in
     * finally.
     */
    private final long fetchStart;
    private final long fetchInterval;

    public SgUpgradeJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, long fetchStart, long fetchInterval, SgJobManager manager, StashUser user) {
        super(repository, repositoryRoot, settings, manager, user);
        this.fetchStart = fetchStart;
        this.fetchInterval = fetchInterval;
    }

    @Override
    protected void run() throws TsException {
        ITsUndoer undoer = new TsUndoer();
        try {
            TsProxyRepository repository = createProxyRepository();
            configureLogger(repository, "upgrade");

            // A TsException here aborts the upgrade, while addGlobalAuthorsMapping below logs its
            // own errors and lets the upgrade go on.
            switchVersion(repository);

            updateRuntimeConfiguration(repository);

            addGlobalAuthorsMapping(repository);

            SgPluginManager.initializeHashProvider();

            List<TsRefDelta> fetchedRefs = upgrade(repository, undoer);

            getManager().getRepositoryManager().forceRefreshRepository(getRepository(), SgRefChange.toRefChanges(fetchedRefs));
        } catch (Throwable th) {
            handleJobFailure(th, undoer);
        } finally {
            // A scheduling failure is only logged at info level, and the nested finally makes sure
            // log archiving still runs after it.
            try {
                getManager().getRepositoryManager().scheduleRepositorySync(getRepository(), fetchStart, fetchInterval);
            } catch (TsException e) {
                TsLogger.getLogger().info(e);
            } finally {
                closeLoggerArchiveLogs("upgrade");
            }
        }
    }

    /**
     * Adds the global authors file only when the authors setup is exactly the default. That means
     * one entry, not executable, with no arguments, whose absolute path equals the repository
     * area's default authors file. A null list, several entries or any other shape leaves the list
     * as it is, but the config is still saved. A TsException from load, add or save is logged at
     * info level and not rethrown.
     */
    private void addGlobalAuthorsMapping(TsProxyRepository repository) {
        TsRepositoryConfig repositoryConfig = repository.getRepositoryArea().createUserConfig();
        try {
            repositoryConfig.load();

            List<TsProgramDefinition> mappingFiles = repositoryConfig.getDefaultAuthorsFiles();
            if (mappingFiles != null) {
                if (mappingFiles.size() == 1) {
                    TsProgramDefinition mappingDefinition = mappingFiles.get(0);
                    if (!mappingDefinition.isProgramExecutable() && mappingDefinition.getProgramArguments().isEmpty()) {
                        File mappingFile = mappingDefinition.getProgramPath();
                        File expectedDefaultMappingFile = repository.getRepositoryArea().getDefaultAuthorsFile();

                        // Both files are compared by absolute path string, so paths that spell the
                        // same location differently do not match.
                        if (mappingFile != null && expectedDefaultMappingFile != null && mappingFile.getAbsolutePath().equals(expectedDefaultMappingFile.getAbsolutePath())) {
                            File globalAuthorsMapping = getManager().getRepositoryManager().getGlobalAuthorsFile();
                            repositoryConfig.addAuthorsFile(globalAuthorsMapping, true);

                            TsLogger.getLogger().info("global authors mapping added to repository configuration");
                        }
                    }
                }
            }

            repositoryConfig.save();
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
        }
    }

    /**
     * Loads the user config, builds a TsDaemonConfig over the same config file, and sets its
     * classpath to the manager's lib directory before saving the repository config. Errors from
     * load or save propagate to run.
     */
    private void switchVersion(TsProxyRepository repository) throws TsException {
        TsRepositoryConfig repositoryConfig = repository.getRepositoryArea().createUserConfig();
        repositoryConfig.load();

        TsDaemonConfig daemonConfig = new TsDaemonConfig(repositoryConfig.getConfigFile());
        daemonConfig.setClasspath(getManager().getRepositoryManager().getLibDirectory());

        repositoryConfig.save();
    }

    /**
     * The upgrade reuses createInstall, with the same canceller, listener and undoer wiring as the
     * install job and hooks turned off.
     */
    private List<TsRefDelta> upgrade(TsProxyRepository repository, ITsUndoer undoer) throws TsException {
        TsRepositoryInstall repositoryInstall = repository.createInstall();
        repositoryInstall.setCanceller(new ITsCanceller() {
            public void checkCancelled() throws TsCancelException {
                if (isCancelled()) {
                    throw new TsCancelException("Upgrade job is cancelled");
                }
            }
        });

        InstallListener listener = new InstallListener();
        repositoryInstall.setListener(listener);
        repositoryInstall.setUndoer(undoer);
        repositoryInstall.setInstallHooks(false);
        repositoryInstall.run();

        return listener.getFetchedRefs();
    }

    /**
     * Upgrade completion sends no user notification; failures still go through handleJobFailure in
     * run.
     */
    @Override
    protected void notifyUserOnJobCompletion() {
        // do nothing
    }
}
