/*
 * Implements the "uninstall" command, whose only option is "purge". It prints the header and
 * detects the repository area from the single path argument. Then it unregisters the repository
 * from a shared daemon's scheduler configuration when the repository options name one, asks the
 * repository to uninstall itself, and prints the closing line. A single TsUninstallListener
 * receives the output of every step. Failures while reading options or updating the scheduler
 * configuration are only logged, so the uninstall itself still proceeds.
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.scheduler.TsSchedulerConfig;
import org.tmatesoft.translator.util.TsException;

public class TsUninstall extends TsClientCommand<TsUninstallArguments> {

    @NotNull
    public static TsDefaultCommandFactory<TsUninstallArguments, TsClientEnvironment, TsUninstall> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, TsUninstallArguments.class, TsUninstall.class);
    }

    /**
     * Shared with TsUninstallArguments, which resolves option names against these options and
     * takes its command name from here.
     */
    public static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
        .setCommandName("uninstall")
        .addOption(TsUninstallArguments.PURGE)
    .build();

    public TsUninstall(@NotNull TsClientEnvironment environment, @NotNull TsUninstallArguments arguments) {
        super(environment, arguments);
    }

    protected void doExecute() throws TsException {
        TsUninstallListener listener = new TsUninstallListener(getConsole(), getArguments());
        listener.startUninstall();

        File path = getArguments().getPath();

        ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(path);
        TsRepository repository = repositoryArea.createRepository(getPlatform());

        // Scheduler cleanup runs before repository.uninstall and reads the repository options at
        // this point; a TsException here, including one from loadRepositoryOptions, is logged at
        // info level and swallowed.
        try {
            removeFromSchedulerConfig(repositoryArea.getRepositoryDirectory(), repository.loadRepositoryOptions(), listener);
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
        }

        ITsShutdownListener shutdownListener = new TsShutdownListener(getConsole(), true, false);
        repository.uninstall(getArguments().isPurge(), listener, shutdownListener, getEnvironment());

        listener.finishUninstall();
    }

    /**
     * Does nothing when no shared daemon path is configured or its configuration file is not a
     * regular file. The listener is told only when removeProxyRepository returns true, so a
     * repository that was never registered prints nothing.
     */
    protected void removeFromSchedulerConfig(File repoPath, TsRepositoryOptions options, ITsUninstallListener listener) throws TsException {
        final File shareDaemonPath = options.getDaemonOptions().getSharedDaemonPath();
        if (shareDaemonPath != null) {
            TsSchedulerArea schedulerArea = new TsSchedulerArea(shareDaemonPath);
            if (schedulerArea.getConfigurationFile().isFile()) {
                TsSchedulerConfig schedulerConfig = new TsSchedulerConfig(schedulerArea.getConfigurationFile());
                if (schedulerConfig.removeProxyRepository(repoPath)) {
                    listener.unregisteredFromSharedDaemon(schedulerArea);
                }
            }
        }
    }

    /**
     * False when help was requested or purge is set; true otherwise.
     */
    public boolean shouldCopyArchivedLogsToRepositories() {
        return !getArguments().showHelp() && !getArguments().isPurge();
    }
}
