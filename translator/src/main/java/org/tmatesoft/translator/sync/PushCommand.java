/*
 * Command named "push" that pushes through a connection to the environment's source. The static
 * definition and createProcess register the name, the push flag option and the PushOptions type
 * with the process factory. The layout comes from the options' repository path. execute picks the
 * flagged or plain push depending on whether the flag was set on the options.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.history.RepositoryLayout;
import org.tmatesoft.translator.history.RepositoryLayoutFactory;
import org.tmatesoft.translator.history.SourceProvider;
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.process.CommandDefinition;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandFlags;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.CommandProcessFactory;
import org.tmatesoft.translator.util.SyncIOException;

public class PushCommand extends BaseCommand {

    static final CommandDefinition definition =
        new CommandDefinitionBuilder()
            .name("push")
            .option(CommandFlags.PUSH_FLAG)
            .build();

    public static CommandProcess createProcess() {
        return CommandProcessFactory.create(definition, PushOptions.class, PushCommand.class);
    }

    public PushCommand(CommandContext parent, PushOptions options) {
        super(parent, options);
    }

    @Override
    protected RepositoryLayout createLayout() {
        return RepositoryLayoutFactory.create(((PushOptions) this.getOptions()).getRepositoryPath());
    }

    @Override
    public void execute() throws SyncIOException {
        TranslatorLog.getInstance().info("Running push command.");
        SourceProvider source = this.getEnvironment().getSource();

        // Both branches connect anew to the same source and pass the current context as a
        // CommandContext; only the push variant called differs.
        if (((PushOptions) this.getOptions()).isFlagSet()) {
            this.connect(source).pushWithFlag((CommandContext) this.getContext());
        } else {
            this.connect(source).push((CommandContext) this.getContext());
        }
    }

}
