/*
 * Implements the daemon's shutdown command, which takes no arguments and asks the environment's
 * daemon to shut down with the force flag set and the SHUTDOWN_COMMAND reason. If the daemon
 * reports that it did not shut down, the command fails with a warning instead of returning
 * normally.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsAbstractCommand;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsWarningException;

public class TsShutdownCommand extends TsAbstractCommand<TsDaemonEnvironment, TsShutdownCommand.Arguments> {
    public static final String COMMAND = "shutdown";
    public static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName(COMMAND)
            .build();
    
    
    @NotNull
    public static ITsCommandFactory<Arguments, TsDaemonEnvironment, TsShutdownCommand> factory() {
        // Pairs the description with the Arguments and command classes that
        // TsDefaultCommandFactory builds for the shutdown name.
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsShutdownCommand.class);
    }
    
    public TsShutdownCommand(@NotNull TsDaemonEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @Override
    public void execute() throws TsException {
        boolean done = getEnvironment().getDaemon().shutdown(true, TsDaemon.ShutdownReason.SHUTDOWN_COMMAND);
        
        // A false result from shutdown is turned into a TsWarningException carrying the failure
        // message.
        if (!done) {
            throw new TsWarningException("Failed to shutdown daemon process.");
        }
    }
    
    
    public static class Arguments implements ITsArguments {
        /**
         * The command line is not read, so any arguments given with shutdown are accepted and
         * ignored.
         */
        public Arguments(ITsCommandLine commandLine) {
        }


        @Override
        public String getCommandName() {
            return COMMAND;
        }
    }
}
