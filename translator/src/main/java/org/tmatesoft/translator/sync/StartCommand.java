/*
 * Command named "start", registered with the process factory together with StartOptions and no
 * extra options. Its layout is built from the options' repository path, and execute only logs and
 * connects to the environment's source.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.history.RepositoryLayout;
import org.tmatesoft.translator.history.RepositoryLayoutFactory;
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.process.CommandDefinition;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.CommandProcessFactory;

public class StartCommand extends BaseCommand {

    static final CommandDefinition definition =
        new CommandDefinitionBuilder()
            .name("start")
            .build();

    public static CommandProcess createProcess() {
        return CommandProcessFactory.create(definition, StartOptions.class, StartCommand.class);
    }

    public StartCommand(CommandContext parent, StartOptions options) {
        super(parent, options);
    }

    @Override
    protected RepositoryLayout createLayout() {
        return RepositoryLayoutFactory.create(((StartOptions) this.getOptions()).getRepositoryPath());
    }

    @Override
    public void execute() {
        TranslatorLog.getInstance().info("Running start command.");
        // The value connect returns is not used; execute does nothing beyond this call and the log
        // line above.
        this.connect(this.getEnvironment().getSource());
    }

}
