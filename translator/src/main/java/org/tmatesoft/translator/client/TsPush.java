/*
 * Runs the hidden "push" client command. It locates the repository area from a single path
 * argument, loads the repository options, and asks the daemon through TsDaemonClient to translate
 * pending Git commits into Subversion revisions. With the asynchronous option, the request is only
 * scheduled. Otherwise each translated commit is printed as it arrives, followed by "Done.".
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsPush extends TsClientCommand<TsPush.Arguments> {

    /**
     * Hidden from users; the only option accepted is the asynchronous flag, which
     * Arguments.findOption looks up in this description.
     */
    public static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
        .setCommandName("push")
        .setUserVisible(false)
        .addOption(TsCommandLineOption.ASYNCHRONOUSLY)
        .build();

    public static ITsCommandFactory<Arguments, TsClientEnvironment, TsPush> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsPush.class);
    }

    public TsPush(@NotNull TsClientEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected void doExecute() throws TsException {
        getConsole().printHeaderLines();
        getConsole().println();

        // The path is the single argument that validate guaranteed.
        final ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(getArguments().getPath());
        final TsRepository repository = repositoryArea.createRepository(getPlatform());

        final TsRepositoryOptions repositoryOptions = repository.loadRepositoryOptionsEnsureExistence();
        final TsDaemonClient daemonClient = new TsDaemonClient(repositoryOptions.getDaemonOptions(), repositoryArea.getRepositoryDirectory(), getPlatform(), getEnvironment(), "push command");

        if (getArguments().isAsynchronously()) {
            getConsole().print("Scheduling pending commits translation... ");
            daemonClient.sendPushAsynchronously();
            getConsole().println("Done.");
        } else {
            getConsole().print("Translating Git commits to Subversion revisions... ");

            // A one-element array lets the anonymous listener update the flag. The first
            // translation ends the progress line, so the commits then print one per line, e.g.
            // "abc123 => r42".
            final boolean[] printedNewLine = new boolean[]{false};
            daemonClient.sendPushCommand(new ITsSyncListener.Adapter() {
                @Override
                public void onTranslation(@NotNull TsTranslationMessage message) {
                    if (!printedNewLine[0]) {
                        getConsole().println();
                        printedNewLine[0] = true;
                    }
                    getConsole().printlnIndented("%s => r%s", message.getCommitId(), message.getRevision());
                }
            });

            getConsole().println("Done.");
        }
    }

    @Override
    public boolean shouldCopyArchivedLogsToRepositories() {
        return false;
    }

    public static class Arguments extends TsCommandLineArguments implements ITsRepositoryArguments {
        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
            super(commandLine);
        }

        @Override
        protected @NotNull TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, DESCRIPTION.getOptions());
        }

        /**
         * Rejects both zero paths and more than one path, so getPath can safely take index 0.
         */
        @Override
        protected void validate() throws TsException {
            if (getValues().isEmpty()) {
                throw TsCommandLineException.create("Subversion repository path is not specified.");
            }
            if (getValues().size() != 1) {
                throw TsCommandLineException.create("More than one path specified.");
            }
        }

        @Override
        public File getPath() {
            return getValuesAsPaths().get(0);
        }

        public boolean isAsynchronously() {
            return hasOption(TsCommandLineOption.ASYNCHRONOUSLY);
        }
    }
}
