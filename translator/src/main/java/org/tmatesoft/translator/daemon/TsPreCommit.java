/*
 * Runs the pre-commit step for a transaction, using a repository path and a transaction id. The
 * nested Arguments constructor parses these from exactly two command-line values, so a wrong count
 * fails before execute runs. The repository area is found from that path. A repository and its
 * sync object are then built, and the transaction id goes to the sync queue's preCommit step.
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

public class TsPreCommit extends TsDaemonCommand<TsPreCommit.Arguments> {

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("pre-commit")
            .build();

    @NotNull
    public static ITsCommandFactory<Arguments, TsDaemonEnvironment, TsPreCommit> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsPreCommit.class);
    }

    public TsPreCommit(@NotNull TsDaemonEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @NotNull
    @Override
    protected ITsRepositoryArea detectRepositoryArea() throws TsException {
        return TsRepositoryAreaFactory.detect(getArguments().getRepositoryPath());
    }

    @Override
    public void execute() throws TsException {
        // The transaction id is logged before the repository is built, so failed runs can still be
        // matched to their transaction.
        final String txnId = getArguments().getTxnId();
        TsLogger.getLogger().info("Running pre-commit command for transaction %s.", txnId);

        final TsRepository repository = createRepository();
        final ITsRepositorySync repositorySync = repository.createSync();
        getQueue(repositorySync).preCommit(txnId);
    }

    public static class Arguments implements ITsArguments {

        private final File repositoryPath;
        private final String txnId;

        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
            final List<String> arguments = commandLine.getArguments();

            // Exactly two values are needed, a path then a transaction id; one or three values
            // throw, and the message lists what was received.
            if (arguments.size() != 2) {
                throw TsException.create("Invalid arguments for pre-commit hook %s.", arguments);
            }

            repositoryPath = new File(arguments.get(0));
            txnId = arguments.get(1);
        }

        @Nullable
        public String getCommandName() {
            // Returns the same name the factory registers, taken from the shared DESCRIPTION.
            return DESCRIPTION.getCommandName();
        }

        @NotNull
        private File getRepositoryPath() {
            return repositoryPath;
        }

        @NotNull
        private String getTxnId() {
            return txnId;
        }
    }

}
