/*
 * Defines the start-shared-daemon command. The static factory binds its descriptor to
 * StartSharedDaemonArgs and to this class. Unlike StartCommand, it loads no repository and applies
 * no daemon options: loadRepository returns null, and execute passes the target directory straight
 * to the daemon's startShared.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandDescriptorBuilder;
import org.tmatesoft.translator.process.CommandFactories;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.repository.Repository;

/**
 *
 * A command that starts the shared daemon for the given directory.
 *
 */
public class StartSharedDaemonCommand extends AbstractDaemonCommand<StartSharedDaemonArgs> {

    public static final String COMMAND_NAME = "start-shared-daemon";
    public static final CommandDescriptor DESCRIPTOR = new CommandDescriptorBuilder()
            .name( COMMAND_NAME )
            .build();

    public static @NotNull CommandFactory<StartSharedDaemonArgs, DaemonEnvironment, StartSharedDaemonCommand> getFactory() {
        return CommandFactories.create( DESCRIPTOR, StartSharedDaemonArgs.class, StartSharedDaemonCommand.class );
    }

    public StartSharedDaemonCommand( @NotNull DaemonEnvironment context, @NotNull StartSharedDaemonArgs arguments ) {
        super( context, arguments );
    }

    @Override
    public void execute() {
        final File target = getArguments().getTarget();
        getDaemon().startShared( target );
    }

    @Override
    protected Repository loadRepository() {
        return null;
    }

}
