/*
 * Handles the daemon's start command for the one repository named on the command line. The single
 * argument becomes the repository path, and detectRepositoryArea resolves it through
 * TsRepositoryAreaFactory. execute then creates the repository and its sync object and passes the
 * sync to getQueue.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;

public class TsStart extends TsDaemonCommand<TsStart.Arguments> {
    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("start")
            .build();

    @NotNull
    public static ITsCommandFactory<Arguments, TsDaemonEnvironment, TsStart> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsStart.class);
    }

    public TsStart(@NotNull TsDaemonEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @NotNull
    @Override
    protected ITsRepositoryArea detectRepositoryArea() throws TsException {
        // Turns the single path taken from the command line into a repository area.
        return TsRepositoryAreaFactory.detect(getArguments().getRepositoryPath());
    }

    @Override
    public void execute() throws TsException {
        TsLogger.getLogger().info("Running start command.");

        TsRepository repository = createRepository();
        ITsRepositorySync repositorySync = repository.createSync();

        // The value returned by getQueue is not kept here.
        getQueue(repositorySync);
    }

    public static class Arguments implements ITsArguments {
        private final File repositoryPath;

        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException  {
            List<String> arguments = commandLine.getArguments();

            // Exactly one argument is required: none, or two or more such as "a b", throws a
            // TsException with the whole list in the message.
            if (arguments.size() != 1) {
                throw TsException.create("Invalid arguments for start daemon command %s.", arguments);
            }
            // The path is stored exactly as given, relative or absolute, and nothing here checks
            // that it exists.
            this.repositoryPath = new File(arguments.get(0));

        }

        @Nullable
        @Override
        public String getCommandName() {
            // Read from DESCRIPTION, so it is always "start", the same name the factory was built
            // with.
            return DESCRIPTION.getCommandName();
        }

        @NotNull
        private File getRepositoryPath() {
            return repositoryPath;
        }
    }
}
