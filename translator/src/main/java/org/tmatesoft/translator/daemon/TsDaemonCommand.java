/*
 * Base class for commands that run inside the daemon process, giving subclasses the running
 * daemon, its sync queue for a repository and a repository built from the repository area for the
 * current platform.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.TsRepositoryCommand;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.util.TsException;

public abstract class TsDaemonCommand<A extends ITsArguments> extends TsRepositoryCommand<TsDaemonEnvironment, A> {

    protected TsDaemonCommand(@NotNull TsDaemonEnvironment environment, @NotNull A arguments) {
        super(environment, arguments);
    }

    @NotNull
    final TsRepository createRepository() throws TsException {
        return getRepositoryArea().createRepository(getPlatform());
    }

    @Nullable
    public TsUpgradeVersion getBackgroundUpgrade() {
        try {
            File directory = getRepositoryOptions().getDaemonOptions().getLibsDirectory(getRepositoryRoot());
            if(directory == null) {
                return null;
            }
            return new TsUpgradeVersion(directory);
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
            return null;
        }
    }

    @NotNull
    protected TsDaemon getDaemon() {
        return getEnvironment().getDaemon();
    }

    @NotNull
    protected ITsSyncQueue getQueue(@NotNull ITsRepositorySync repositorySync) {
        return getDaemon().getQueue(repositorySync);
    }


}
