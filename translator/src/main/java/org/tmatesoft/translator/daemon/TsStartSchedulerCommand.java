/*
 * Handles the start-shared-daemon command, which works from a scheduler area path instead of a
 * single repository. The one command-line argument becomes that path, and execute passes it to the
 * daemon's getSchedulerQueue. Because no repository is involved, detectRepositoryArea returns
 * null.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.util.TsException;

public class TsStartSchedulerCommand extends TsDaemonCommand<TsStartSchedulerCommand.Arguments> {
    public static final String COMMAND = "start-shared-daemon";
    public static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName(COMMAND)
            .build();

    @NotNull
    public static ITsCommandFactory<Arguments, TsDaemonEnvironment, TsStartSchedulerCommand> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsStartSchedulerCommand.class);
    }

    public TsStartSchedulerCommand(@NotNull TsDaemonEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }


    @Override
    protected ITsRepositoryArea detectRepositoryArea() throws TsException {
        // Returns null because this command names no repository; only the scheduler path is used.
        return null;
    }

    @Override
    public void execute() throws TsException {
        File path = getArguments().getSchedulerPath();
        // The queue returned for this path is not kept here.
        getDaemon().getSchedulerQueue(path);
    }

    public static class Arguments implements ITsArguments {
        private final File schedulerPath;

        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException  {
            List<String> arguments = commandLine.getArguments();

            // Same rule as the start command: exactly one argument, otherwise a TsException
            // listing what was given.
            if (arguments.size() != 1) {
                throw TsException.create("Invalid arguments for start scheduler command %s.", arguments);
            }
            // Stored exactly as given, and nothing here checks that the path exists.
            this.schedulerPath = new File(arguments.get(0));
        }

        @Nullable
        @Override
        public String getCommandName() {
            // Read from DESCRIPTION, so it is always "start-shared-daemon", matching COMMAND.
            return DESCRIPTION.getCommandName();
        }

        @NotNull
        private File getSchedulerPath() {
            return schedulerPath;
        }
    }
}
