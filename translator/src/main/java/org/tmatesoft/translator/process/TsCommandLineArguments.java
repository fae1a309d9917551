/*
 * Base for a tool's parsed arguments. The constructor walks the command line's arguments once,
 * sorting them into options with their values, plain values and at most one subcommand. It then
 * asks the subclass to validate the result unless help was requested. Subclasses declare their
 * options through findOption, and may supply subcommands, replace the default help, debug and
 * console options, or turn unknown options into something other than an error by overriding
 * handleUnknownOption. Results are read through hasOption, getOptionValue, getSubCommand and
 * getValues.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public abstract class TsCommandLineArguments implements ITsArguments {
    public static final TsCommandLineOption HELP = TsCommandLineOption.create("help", "h", false);
    public static final TsCommandLineOption DEBUG = TsCommandLineOption.create("debug", null, false);
    public static final TsCommandLineOption CONSOLE = TsCommandLineOption.create("console", null, false);
    private static final List<TsCommandLineOption> DEFAULT_OPTIONS =
            Arrays.asList(HELP, DEBUG, CONSOLE);
    /*********************************************************************************************************************
     * fields
     */
    private final ITsCommandLine commandLine;
    /**
     * Maps each option to its value. Options given without a value map to null, so hasOption is
     * needed to test presence. A repeated option keeps its last value.
     */
    private final Map<TsCommandLineOption, String> options;
    private final List<String> values;
    /**
     * Set at most once, by the first non-option argument, and only when subcommands are supported.
     */
    private TsCommandLineOption subcommand;
    /*********************************************************************************************************************
     * constructor
     */
    protected TsCommandLineArguments(@NotNull ITsCommandLine commandLine) throws TsException {
        // parse and validate run inside this constructor. Any subclass overrides they reach
        // therefore run before the subclass's own field initializers and constructor body.
        this.commandLine = commandLine;
        options = new HashMap<TsCommandLineOption, String>();
        values = new ArrayList<String>();
        parse(commandLine);
        // When help is requested, validation is skipped, so help can still be shown for arguments
        // that validate would reject.
        if (!showHelp()) {
            validate();
        }
    }
    /*********************************************************************************************************************
     * abstract methods
     */
    @NotNull
    protected abstract TsCommandLineOption findOption(@NotNull String name, boolean fullName);
    protected abstract void validate() throws TsException;
    /*********************************************************************************************************************
     * getters
     */
    @NotNull
    public ITsCommandLine getCommandLine() {
        return commandLine;
    }
    @Nullable
    public String getCommandName() {
        return getCommandLine().getCommandName();
    }
    @Nullable
    public String getOptionValue(@NotNull TsCommandLineOption option) {
        return this.options.get(option);
    }
    public boolean hasOption(@NotNull TsCommandLineOption option) {
        return this.options.containsKey(option);
    }
    @NotNull
    protected List<String> getValues() {
        return values;
    }
    public void missingOptionError(TsCommandLineOption option) throws TsException {
        // Always throws; the message shows the option's help synopsis for the current command.
        throw TsCommandLineException.create("Missing option: %s", option.asHelpSynopsis(getCommandName()));
    }

    @NotNull
    protected Collection<TsCommandLineOption> getDefaultCommandLineOptions() {
        return DEFAULT_OPTIONS;
    }
    @NotNull
    public String getInput() {
        return getCommandLine().getInput();
    }
    /*********************************************************************************************************************
     * parse
     */
    private void parse(@NotNull ITsCommandLine commandLine) throws TsException {
        List<String> args = commandLine.getArguments();
        // Each argument is trimmed. A non-dash argument becomes the subcommand while subcommands
        // are supported and none is chosen yet; otherwise it becomes a plain value. An option that
        // needs a value takes the next argument, whatever that looks like. Example with subcommand
        // sync supported: --debug sync a b gives DEBUG, subcommand sync and values a and b.
        for (int i = 0; i < args.size(); ++i) {
            String argument = args.get(i).trim();
            TsCommandLineOption option = tryFindOption(argument);
            if (option == null) {
                if (!getSupportedSubCommands().isEmpty() && getSubCommand() == null) {
                    TsCommandLineOption subcommand = findSubCommand(argument);
                    setSubCommand(subcommand);
                } else {
                    addValue(argument);
                }
            } else {
                // Unrecognized options arrive as UNKNOWN and are rejected here, unless a
                // subclass's handleUnknownOption returned some other option.
                if (option == TsCommandLineOption.UNKNOWN) {
                    throw TsCommandLineException.create("Unknown option '%s'", argument);
                }
                String value = null;
                if (option.needsValue()) {
                    if (i + 1 >= args.size()) {
                        throw TsCommandLineException.create("Option '%s' needs value.", argument);
                    }
                    value = args.get(i + 1).trim();
                    // Skips the consumed value so it is not parsed as an argument of its own.
                    i++;
                }
                setOption(option, value);
            }
        }
        // When subcommands are supported, one of them is required.
        if (getSubCommand() == null && !getSupportedSubCommands().isEmpty()) {
            throw TsCommandLineException.create("No subcommand has been specified.");
        }
    }
    /*********************************************************************************************************************
     * parse
     */
    @Nullable
    private TsCommandLineOption tryFindOption(@NotNull String name) {
        // A leading -- searches full names and a single - searches short names. Anything without a
        // leading dash returns null, so parse treats it as a subcommand or a value. A bare -
        // searches for an empty short name.
        boolean fullName;
        if (name.startsWith("--")) {
            fullName = true;
            name = name.substring("--".length());
        } else if (name.startsWith("-")) {
            fullName = false;
            name = name.substring("-".length());
        } else {
            return null;
        }
        TsCommandLineOption option = findOption(name, fullName);
        // A null from the subclass lookup is replaced by handleUnknownOption's answer.
        if (option == null) {
            return handleUnknownOption(name, fullName);
        }
        return option;
    }
    @NotNull
    protected TsCommandLineOption findOption(@NotNull String name, boolean fullName, @Nullable Collection<TsCommandLineOption> supportedOptions) {
        // The defaults come first, so when a supported option has the same name as help, debug or
        // console, the default is matched.
        Collection<TsCommandLineOption> allOptions = new ArrayList<TsCommandLineOption>(getDefaultCommandLineOptions());
        if (supportedOptions != null) {
            allOptions.addAll(supportedOptions);
        }
        for (TsCommandLineOption option : allOptions) {
            if (option == TsCommandLineOption.UNKNOWN) continue;
            boolean matches = false;
            // A full-name lookup compares only full names and a short-name lookup compares only
            // short names; an option that lacks the compared name is skipped.
            if (fullName && option.getFullName() != null) {
                matches = option.getFullName().equals(name);
            } else if (!fullName && option.getShortName() != null) {
                matches = option.getShortName().equals(name);
            }
            if (matches) {
                return option;
            }
        }
        return handleUnknownOption(name, fullName);
    }

    @NotNull
    protected TsCommandLineOption findSubCommand(@NotNull String name) throws TsException {
        // Subcommands match on exact full name only. An unknown name throws, listing all supported
        // names separated by commas, or naming the only one when there is just one; parse calls
        // this only when the list is not empty.
        for (TsCommandLineOption command : getSupportedSubCommands()) {
            if (name.equals(command.getFullName())) {
                return command;
            }
        }
        if (getSupportedSubCommands().size() > 1) {
            StringBuffer supportedSubcommandsList = new StringBuffer();
            for (Iterator<TsCommandLineOption> iterator = getSupportedSubCommands().iterator(); iterator.hasNext(); ) {
                supportedSubcommandsList.append(iterator.next().getFullName());
                if (iterator.hasNext()) {
                    supportedSubcommandsList.append(", ");
                }
            }
            throw TsCommandLineException.create("Unknown command '%s', should be one of '%s'.",
                    name, supportedSubcommandsList);
        } else {
            throw TsCommandLineException.create("Unknown command '%s', only '%s' is supported.",
                    name, getSupportedSubCommands().get(0).getFullName());
        }
    }
    @NotNull
    protected TsCommandLineOption handleUnknownOption(@NotNull String option, boolean fullName) {
        return TsCommandLineOption.UNKNOWN;
    }
    /*********************************************************************************************************************
     * setters
     */
    private void setOption(@NotNull TsCommandLineOption option, @Nullable String value) {
        this.options.put(option, value);
    }
    private void addValue(@NotNull String value) {
        this.values.add(value);
    }
    /*********************************************************************************************************************
     * subcommand
     */
    private void setSubCommand(@NotNull TsCommandLineOption value) {
        this.subcommand = value;
    }
    @Nullable
    public TsCommandLineOption getSubCommand() {
        return subcommand;
    }
    /**
     * No subcommands by default, so every non-option argument becomes a value and no subcommand is
     * required.
     */
    protected List<TsCommandLineOption> getSupportedSubCommands() {
        return Collections.emptyList();
    }
    /*********************************************************************************************************************
     * options
     */
    public boolean isDebugMode() {
        return hasOption(DEBUG);
    }
    public boolean showConsole() {
        return hasOption(CONSOLE);
    }
    public boolean showHelp() {
        return hasOption(HELP);
    }
    /*********************************************************************************************************************
     * values
     */
    @NotNull
    protected List<File> getValuesAsPaths() {
        // Each value becomes a File exactly as given, so relative values stay relative.
        List<String> values = getValues();
        List<File> paths = new ArrayList<File>();
        for (String value : values) {
            paths.add(new File(value));
        }
        return paths;
    }
}
