/*
 * Runs the fetch command: it locates the repository from the single path argument, loads its
 * options, which must already exist, and asks the repository's daemon to translate pending
 * Subversion revisions into Git commits. With the asynchronous option the request is only
 * scheduled; otherwise the call waits while a listener prints each translated revision with its
 * commit id.
 */
package org.tmatesoft.translator.client;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.messages.TsSyncListenerAdapter;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;

public class TsFetch extends TsClientCommand<TsFetchArguments> {

    /**
     * Shared with TsFetchArguments, which resolves command-line options against this option list.
     */
    public static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("fetch")
            .addOption(TsCommandLineOption.ASYNCHRONOUSLY)
            .build();

    public static ITsCommandFactory<TsFetchArguments, TsClientEnvironment, TsFetch> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, TsFetchArguments.class, TsFetch.class);
    }

    public TsFetch(@NotNull TsClientEnvironment environment, @NotNull TsFetchArguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected void doExecute() throws TsException {
        getConsole().printHeaderLines();
        getConsole().println();

        final ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(getArguments().getPath());
        final TsRepository repository = repositoryArea.createRepository(getPlatform());
        final TsRepositoryOptions repositoryOptions = repository.loadRepositoryOptionsEnsureExistence();
        final TsDaemonClient daemonClient = new TsDaemonClient(repositoryOptions.getDaemonOptions(),
                repositoryArea.getRepositoryDirectory(), getPlatform(), getEnvironment(), "fetch command");

        if (getArguments().isAsynchronously()) {
            getConsole().print("Scheduling pending revisions translation... ");

            daemonClient.sendFetchAsynchronously();

            getConsole().println("Done.");
        } else {
            getConsole().print("Translating Subversion revisions to Git commits... ");

            // A one-element array lets the anonymous listener flip this flag; the first
            // translation ends the pending progress line so each revision prints on its own
            // indented line, and with no translations "Done." stays on the same line.
            final boolean[] printedNewLine = {false};
            daemonClient.sendFetchCommand(new TsSyncListenerAdapter() {
                @Override
                public void onTranslation(@NotNull TsTranslationMessage message) {
                    if (!printedNewLine[0]) {
                        getConsole().println();
                        printedNewLine[0] = true;
                    }

                    // For example, revision 12 translated to commit abc123 prints as r12 =>
                    // abc123.
                    getConsole().printlnIndented("r%s => %s", message.getRevision(), message.getCommitId());
                }
            });

            getConsole().println("Done.");
        }
    }

    @Override
    public boolean shouldCopyArchivedLogsToRepositories() {
        return false;
    }
}
