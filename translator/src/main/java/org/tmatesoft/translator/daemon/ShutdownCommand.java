/*
 * Defines the daemon's shutdown command. The static factory binds its descriptor to ShutdownArgs
 * and to this class. execute asks the environment's daemon process to stop, passing the
 * SHUTDOWN_COMMAND reason.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandDescriptorBuilder;
import org.tmatesoft.translator.process.CommandFactories;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.CommandFailedException;

public class ShutdownCommand extends AbstractCommand<DaemonEnvironment, ShutdownArgs> {

    public static final  String COMMAND_NAME = "shutdown";
    public static final CommandDescriptor DESCRIPTOR = new CommandDescriptorBuilder().
            name(COMMAND_NAME).build();

    @NotNull
    public static CommandFactory<ShutdownArgs, DaemonEnvironment, ShutdownCommand> getFactory() {
        return CommandFactories.create(DESCRIPTOR, ShutdownArgs.class, ShutdownCommand.class);
    }

    public ShutdownCommand(@NotNull DaemonEnvironment context, @NotNull ShutdownArgs arguments) {
        super(context, arguments);
    }

    @Override
    public void execute() throws CommandFailedException {
        // A false result from stop becomes a CommandFailedException, so the caller sees the
        // shutdown as failed rather than silently ignored.
        if ( !getEnvironment().getDaemonProcess().stop( true, StopReason.SHUTDOWN_COMMAND ) ) {
            throw new CommandFailedException("Failed to shutdown daemon process.");
        }
    }

}
