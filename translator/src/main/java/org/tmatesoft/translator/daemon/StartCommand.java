/*
 * Implements the daemon start command for one repository. loadRepository loads the repository at
 * the target path held by StartDaemonArgs. execute takes the repository from getRepository,
 * applies its daemon options, and only then starts the daemon.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.Logger;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandDescriptorBuilder;
import org.tmatesoft.translator.process.CommandFactories;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.repository.Repository;
import org.tmatesoft.translator.repository.RepositoryLoader;

public class StartCommand extends AbstractDaemonCommand<StartDaemonArgs> {

    public static final CommandDescriptor DESCRIPTOR = new CommandDescriptorBuilder().
            name("start").build();

    @NotNull
    public static CommandFactory<StartDaemonArgs, DaemonEnvironment, StartCommand> getFactory() {
        return CommandFactories.create(DESCRIPTOR, StartDaemonArgs.class, StartCommand.class);
    }

    public StartCommand(@NotNull DaemonEnvironment context, @NotNull StartDaemonArgs arguments) {
        super(context, arguments);
    }

    @Override
    protected @NotNull Repository loadRepository() {
        return RepositoryLoader.load(getArguments().getTarget());
    }

    @Override
    public void execute() {
        Logger.get().debug("Running start command.");
        // Options are applied before start is called, so startup runs with this repository's
        // daemon settings.
        applyOptions(getRepository().getDaemonOptions());
        getDaemon().start();
    }

}
