/*
 * Runs the post-receive step of a Git push, then checks whether a newer version is available. It
 * builds the repository and its sync object and calls the sync queue's postReceive. Only after
 * that returns does it compare the running version with the one found in the configured libraries
 * directory. When an upgrade is allowed, a notice goes to the client through the daemon
 * environment; otherwise only log lines are written. An exception from the queue call skips the
 * version check.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsPostReceive extends TsGitDaemonCommand {

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("post-receive")
            .build();

    @NotNull
    public static ITsCommandFactory<TsGitDaemonCommand.Arguments, TsDaemonEnvironment, TsPostReceive> factory() {
        // The factory binds the "post-receive" name to the shared Git daemon argument class and to
        // this class's constructor.
        return TsDefaultCommandFactory.create(DESCRIPTION, TsGitDaemonCommand.Arguments.class, TsPostReceive.class);
    }

    public TsPostReceive(@NotNull TsDaemonEnvironment environment, @NotNull TsGitDaemonCommand.Arguments arguments) {
        super(environment, arguments);
    }

    @Override
    public void execute() throws TsException {
        final TsRepository repository = createRepository();
        final ITsRepositorySync repositorySync = repository.createSync();
        getQueue(repositorySync).postReceive();

        checkForNewVersion();
    }

    @Nullable
    @Override
    public TsUpgradeVersion getBackgroundUpgrade() {
        // Null means this command never starts a background upgrade; it can only suggest one to
        // the client through checkForNewVersion.
        return null;
    }

    private void checkForNewVersion() throws TsException {
        TsLogger.getLogger().info("Checking for new version.");

        TsVersion oldVersion = TsVersion.getInstance();
        TsDaemonOptions daemonOptions = getRepositoryOptions().getDaemonOptions();
        File libsDirectory = daemonOptions.getLibsDirectory(getRepositoryRoot());
        // Without a libraries directory there is nothing to compare against, so nothing is logged
        // beyond the first line and no message is sent.
        if (libsDirectory != null) {
            // A null current version forces newVersion to null, which always leads to the "Will
            // not suggest" branch below.
            TsVersion newVersion = oldVersion == null ? null : oldVersion.getAvailableVersion(libsDirectory, false);
            TsLogger.getLogger().info("Current version: %s.", oldVersion);
            TsLogger.getLogger().info("Available version: %s.", newVersion);

            if (oldVersion != null && newVersion != null && oldVersion.mayUpgradeBinariesTo(newVersion)) {
                TsLogger.getLogger().info("Will suggest to upgrade.");

                this.getEnvironment().sendMessage(buildUpgradeMessage(oldVersion, newVersion));
            } else {
                TsLogger.getLogger().info("Will not suggest to upgrade.");
            }
        }
    }

    @NotNull
    private String buildUpgradeMessage(@NotNull TsVersion oldVersion, @NotNull TsVersion newVersion) {
        // The program name and the current summary come from the running version; the summary and
        // host come from the newer one.
        return String.format("\nThere is new version of %s is available.\nInstalled: %s\nNew      : %s\n\nTo download new version, please visit http://%s/ web-site.",
                oldVersion.getReadableProgramName(),
                oldVersion.getReadableSummary(),
                newVersion.getReadableSummary(),
                newVersion.getProgramHost());
    }
}
