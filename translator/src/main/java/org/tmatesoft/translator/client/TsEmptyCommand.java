/*
 * Handles a command line that names no command. Its only own option is --version, which prints the
 * program version. Otherwise, unless help was requested, it asks the environment for help on the
 * command name and runs it. Its Arguments class refuses any positional values, so anything beyond
 * options ends in a command-line error.
 */
package org.tmatesoft.translator.client;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsEmptyCommand extends TsClientCommand<TsEmptyCommand.Arguments> {

    private static final TsCommandLineOption VERSION = TsCommandLineOption.create("version", null, false, false);
    /**
     * The description has no command name and a single option, and Arguments.findOption resolves
     * names against it.
     */
    private static final TsCommandDescription DESCRIPTION =
            new TsCommandDescription.Builder()
                    .setCommandName(null)
                    .addOption(VERSION)
                    .build();

    @NotNull
    public static TsDefaultCommandFactory<Arguments, TsClientEnvironment, TsEmptyCommand> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsEmptyCommand.class);
    }

    public TsEmptyCommand(@NotNull TsClientEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected void doExecute() throws TsException {
        // --version takes precedence. When help was explicitly requested, showHelpSummary is false
        // and this method prints nothing.
        if (getArguments().showVersion()) {
            getConsole().printVersion();
        } else if (getArguments().showHelpSummary()) {
            TsHelp help = getEnvironment().createCommandHelp(getArguments().getCommandName());
            // createCommandHelp may return null, in which case nothing is shown.
            if (help != null) {
                help.execute();
            }
        }
    }

    public static class Arguments extends TsCommandLineArguments {
        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
            super(commandLine);
        }

        @NotNull
        @Override
        protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, DESCRIPTION.getOptions());
        }

        @Override
        protected void validate() throws TsException {
            // For example, the values "foo bar" produce the message "Unexpected command arguments:
            // foo bar".
            if (!getValues().isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("Unexpected command arguments:");
                for (String value : getValues()) {
                    buffer.append(' ').append(value);
                }
                throw TsCommandLineException.create(buffer.toString());
            }
        }

        private boolean showVersion() {
            return hasOption(VERSION);
        }

        private boolean showHelpSummary() {
            // True only when neither --version nor the help option inherited from
            // TsCommandLineArguments is present.
            return !showVersion() && !showHelp();
        }

    }

}
