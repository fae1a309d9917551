/*
 * Implements the daemon's push command: it takes a repository path and an optional asynchronous
 * flag, builds a repository sync for that path and hands the push to the repository's sync queue.
 * Without the flag the call waits for the push and reports its progress through a listener bound
 * to the daemon environment; with the flag it only enqueues the push and returns.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.TsSyncListenerWrapper;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;

public class TsPush extends TsDaemonCommand<TsPush.Arguments> {
    
    /**
     * Declares the command name push and its single option, used both by the factory and by
     * Arguments when resolving options.
     */
    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("push")
            .addOption(TsCommandLineOption.ASYNCHRONOUSLY)
            .build();

    @NotNull
    public static ITsCommandFactory<Arguments, TsDaemonEnvironment, TsPush> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsPush.class);
    }

    public TsPush(@NotNull TsDaemonEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @NotNull
    protected ITsRepositoryArea detectRepositoryArea() throws TsException {
        return TsRepositoryAreaFactory.detect(getArguments().getRepositoryPath());
    }

    public void execute() throws TsException {
        TsLogger.getLogger().info("Running push command.");
        final TsRepository repository = createRepository();
        final ITsRepositorySync repositorySync = repository.createSync();

        // The asynchronous path enqueues a push without a listener and returns before it runs; the
        // other path blocks until the push task completes and rethrows its failure.
        if (getArguments().isAsynchronously()) {
            getQueue(repositorySync).pushAsynchronously();
        } else {
            final ITsSyncListener listener = new TsSyncListenerWrapper(new TsDaemonSyncListener(getEnvironment()));
            getQueue(repositorySync).push(listener);
        }
    }
    
    public static class Arguments extends TsCommandLineArguments {

        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
            super(commandLine);
        }

        @NotNull
        protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, DESCRIPTION.getOptions());
        }
       
        protected void validate() throws TsException {
            List<String> values = getValues();
        
            // Exactly one value, the repository path, is accepted; zero or several values fail
            // with a TsException.
            if (values.size() != 1) {
                throw TsException.create("Invalid arguments for fetch daemon command %s.", getCommandLine());
            }
        }

        public boolean isAsynchronously() {
            return hasOption(TsCommandLineOption.ASYNCHRONOUSLY);
        }

        @NotNull
        public File getRepositoryPath() {
            List<File> values = getValuesAsPaths();
            return values.get(0);
        }
    }
}
