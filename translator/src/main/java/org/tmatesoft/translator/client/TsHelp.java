/*
 * Implements the help command, printing usage text taken from the command provider. With no values
 * and showHelp false it prints the summary of all commands; when showHelp is true it prints the
 * usage of the command named in the arguments; otherwise it prints each named command in turn and
 * throws TsCommandLineException at the first unknown name, after the earlier ones are printed. The
 * nested Factory carries the provider into each TsHelp it builds and can also build one from a
 * synthetic command line.
 */
package org.tmatesoft.translator.client;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsAbstractCommand;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsCommandProvider;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsHelp extends TsAbstractCommand<TsClientEnvironment, TsHelp.Arguments> {

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("help")
            .build();

    private final TsCommandProvider<TsClientEnvironment> commandProvider;

    public static Factory factory(TsCommandProvider<TsClientEnvironment> commandProvider) {
        return new Factory(commandProvider);
    }

    public TsHelp(TsClientEnvironment environment, Arguments arguments, TsCommandProvider<TsClientEnvironment> commandProvider) {
        super(environment, arguments);
        this.commandProvider = commandProvider;
    }

    @Override
    public void execute() throws TsException {
        // showHelpSummary already excludes showHelp, so the order of these two checks does not
        // change the outcome.
        if (getArguments().showHelpSummary()) {
            printUsage();
            return;
        }

        if (getArguments().showHelp()) {
            // help option provided
            printCommandUsage(getArguments().getCommandName());
            return;
        }

        for (String commandName : getArguments().getHelpTargetCommands()) {
            printCommandUsage(commandName);
        }
    }

    private void printUsage() throws TsException {
        getConsole().printUsage(commandProvider.getCommandDescriptions());
    }

    /**
     * Looks the name up in the provider and prints its description; a null lookup means no such
     * command and raises TsCommandLineException.
     */
    private void printCommandUsage(String commandName) throws TsException {
        final TsCommandDescription description = commandProvider.getCommandDescription(commandName);
        if (description != null) {
            getConsole().printCommandDescription(description);
            return;
        }

        throw TsCommandLineException.create("No such command '%s'", commandName);
    }

    public static class Arguments extends TsCommandLineArguments {

        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
            super(commandLine);
        }

        @Override
        @NotNull
        protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, DESCRIPTION.getOptions());
        }

        @Override
        protected void validate() throws TsException {
        }

        private boolean showHelpSummary() {
            return !showHelp() && getValues().isEmpty();
        }

        @NotNull
        private List<String> getHelpTargetCommands() {
            return getValues();
        }
    }

    /**
     * Keeps the command provider so createCommand can hand it to each TsHelp, whose constructor
     * requires it.
     */
    public static class Factory extends TsDefaultCommandFactory<Arguments, TsClientEnvironment, TsHelp> {

        private final TsCommandProvider<TsClientEnvironment> commandProvider;

        private Factory(@NotNull TsCommandProvider<TsClientEnvironment> commandProvider) {
            super(DESCRIPTION, Arguments.class, TsHelp.class);
            this.commandProvider = commandProvider;
        }

        @Override
        @NotNull
        public TsHelp createCommand(@NotNull TsClientEnvironment environment, @NotNull Arguments arguments) throws TsException {
            return new TsHelp(environment, arguments, commandProvider);
        }

        @Nullable
        public TsHelp createDefaultHelp(@NotNull TsClientEnvironment environment, @Nullable String commandName) {
            final TsCommandLine.Builder builder = new TsCommandLine.Builder();
            builder.setCommandName(DESCRIPTION.getCommandName());

            if (commandName != null) {
                builder.addValue(commandName);
            }

            final TsCommandLine commandLine = builder.build();

            try {
                final Arguments arguments = new Arguments(commandLine);
                return new TsHelp(environment, arguments, commandProvider);
            } catch (TsException e) {
                TsLogger.getLogger().info(e);
                return null;
            }
        }
    }
}
