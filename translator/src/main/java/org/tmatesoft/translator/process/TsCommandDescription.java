/*
 * Describes one command of the command-line tool for help output: its name, whether users see it,
 * its options and its subcommands, with the preview, long description and value placeholder looked
 * up in the resource bundle by command name. A Builder collects these values and build() passes
 * them to the private constructor. appendShortDescription writes one aligned line for a list of
 * commands. appendFullDescription writes the info line, the usage line, the indented description
 * and the option table, in that order. Subcommands and options that are not user-visible are left
 * out of the usage line and the table.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsResourceBundle;
import org.tmatesoft.translator.util.TsVersion;

public class TsCommandDescription {
    /**
     * Column where the preview starts in the short description. The name must leave more than two
     * spaces before it, so a name of 11 or more characters is rejected with an exception.
     */
    private static final int DESCRIPTION_INDENT = 13;
    /*********************************************************************************************************************
     * builder
     */
    static public class Builder {
        @Nullable
        private String commandName = null;
        private boolean userVisible = true;
        @NotNull
        private List<TsCommandLineOption> options = new ArrayList<TsCommandLineOption>();
        @NotNull
        private List<TsCommandLineOption> subcommands = new ArrayList<TsCommandLineOption>();

        public Builder() {
        }

        @Nullable
        public String getCommandName() {
            return commandName;
        }

        public Builder setCommandName(@Nullable String commandName) {
            this.commandName = commandName;
            return this;
        }

        public boolean isUserVisible() {
            return userVisible;
        }

        public Builder setUserVisible(boolean userVisible) {
            this.userVisible = userVisible;
            return this;
        }

        @NotNull
        public Builder addOption(@NotNull TsCommandLineOption option) {
            options.add(option);
            return this;
        }

        @NotNull
        public Builder addSubCommand(TsCommandLineOption subcommand) {
            subcommands.add(subcommand);
            return this;
        }

        @NotNull
        public TsCommandDescription build() {
            return new TsCommandDescription(this);
        }
    }
    /*********************************************************************************************************************
     * fields
     */
    @Nullable
    private final String commandName;
    private final boolean userVisible;
    @NotNull
    private final List<TsCommandLineOption> options;
    @NotNull
    private List<TsCommandLineOption> subcommands;
    /*********************************************************************************************************************
     * constructor, getters
     */
    private TsCommandDescription(@NotNull Builder builder) {
        this.commandName = builder.getCommandName();
        this.userVisible = builder.isUserVisible();
        this.options = builder.options;
        this.subcommands = builder.subcommands;
    }
    @Nullable
    public String getCommandName() {
        return commandName;
    }
    public boolean isUserVisible() {
        return userVisible;
    }
    /*********************************************************************************************************************
     * resources
     */
    @NotNull
    public String getPreview() throws TsException {
        // The one-line summary used by both the short description and the info line, resolved by
        // the resource bundle from the command name, which may be null.
        return TsResourceBundle.getInstance().getCommandPreview(getCommandName());
    }
    @NotNull
    public String getDescription() throws TsException {
        return TsResourceBundle.getInstance().getCommandDescription(getCommandName());
    }
    @Nullable
    public String getValuePlaceholder() {
        // Placeholder printed at the end of the usage line; when it is null, nothing is printed
        // there.
        return TsResourceBundle.getInstance().getCommandValueReplacement(getCommandName());
    }
    public boolean supportMultipleValues() {
        return TsResourceBundle.getInstance().commandSupportsMultipleValues(getCommandName());
    }
    /*********************************************************************************************************************
     * getters
     */
    @NotNull
    public List<TsCommandLineOption> getOptions() {
        return options;
    }
    /*********************************************************************************************************************
     * appenders
     */
    @NotNull
    public StringBuilder appendShortDescription(@NotNull StringBuilder buffer) throws TsException {
        // A description with no command name adds nothing. Example: the name init (4 characters)
        // gets 13 - 4 = 9 spaces, so its preview starts at column 13, in line with the other
        // commands.
        String commandName = getCommandName();
        if (commandName == null) {
            return buffer;
        }
        buffer.append(commandName);
        int spaceLength = DESCRIPTION_INDENT - commandName.length();
        if (spaceLength <= 2) {
            throw TsCommandLineException.create("Command name " + commandName + " is too long");
        }
        for (int i = 0; i < spaceLength; ++i) {
            buffer.append(' ');
        }
        buffer.append(getPreview());
        return buffer;
    }
    /*********************************************************************************************************************
     * full description
     */
    @NotNull
    public StringBuilder appendFullDescription(@NotNull StringBuilder buffer) throws TsException {
        // Only the info line lacks a trailing break, so the newline here ends it. Usage,
        // description and option table then each start with their own line breaks.
        appendInfo(buffer);
        buffer.append("\n");
        appendUsage(buffer);
        appendDescription(buffer);
        appendOptionsDescription(buffer);
        return buffer;
    }
    @NotNull
    private StringBuilder appendInfo(@NotNull StringBuilder buffer) throws TsException {
        buffer.append("info: ");
        buffer.append(getPreview());
        return buffer;
    }
    /**
     * Builds a line such as "usage: <script> <command> a|b [<option> <value>] <placeholder>...".
     * Visible subcommands are joined by bars, and each visible option is bracketed together with
     * its value placeholder. The command's own placeholder gets "..." when it supports multiple
     * values. Nothing is written without a command name.
     */
    private void appendUsage(@NotNull StringBuilder buffer) throws TsException {
        String commandName = getCommandName();
        if (commandName == null) {
            return;
        }
        buffer.append("usage: ");
        String scriptName = TsVersion.getInstance().getScriptName();
        buffer.append(scriptName);
        buffer.append(' ');
        buffer.append(commandName);
        // Buffer length right after the command name. While the length is unchanged, no subcommand
        // has been written yet, so the first visible one is preceded by a space and later ones by
        // a bar, giving for example " a|b".
        int bufferLength = buffer.length();
        for (Iterator<TsCommandLineOption> iterator = getSubCommands().iterator(); iterator.hasNext(); ) {
            TsCommandLineOption command = iterator.next();
            if (!command.isUserVisible()) continue;
            if (buffer.length() == bufferLength) {
                buffer.append(" ");
            } else {
                buffer.append("|");
            }
            buffer.append(command.getFullName());
        }
        for (TsCommandLineOption option : getOptions()) {
            if (!option.isUserVisible()) {
                continue;
            }
            buffer.append(" [");
            buffer.append(option.asArgument());
            if (option.needsValue()) {
                // An option that needs a value shows the placeholder the bundle gives for this
                // command and option. Without a placeholder, only the option itself appears inside
                // the brackets.
                String valuePlaceholder = TsResourceBundle.getInstance().getCommandLineOptionValueReplacement(commandName, option);
                if (valuePlaceholder != null) {
                    buffer.append(" ");
                    buffer.append(valuePlaceholder);
                }
            }
            buffer.append("]");
        }
        String valuePlaceholder = getValuePlaceholder();
        if (valuePlaceholder != null) {
            buffer.append(' ');
            buffer.append(valuePlaceholder);
            if (supportMultipleValues()) {
                buffer.append("...");
            }
        }
    }
    private void appendDescription(@NotNull StringBuilder buffer) throws TsException {
        String description = getDescription();
        // The description is trimmed, then every line, including the first, is indented by two
        // spaces.
        String indentedDescription = "  " + description.trim().replaceAll("\n", "\n  ");
        buffer.append("\n\n");
        buffer.append(indentedDescription);
    }
    /**
     * True when at least one subcommand or option is user-visible; hidden entries alone do not
     * produce an option table.
     */
    private boolean hasVisibleOptions() {
        for (TsCommandLineOption command : getSubCommands()) {
            if (command.isUserVisible()) {
                return true;
            }
        }
        for (TsCommandLineOption option : getOptions()) {
            if (option.isUserVisible()) {
                return true;
            }
        }
        return false;
    }
    private void appendOptionsDescription(@NotNull StringBuilder buffer) throws TsException {
        // This line break always ends the description, even when the table is skipped.
        buffer.append("\n");
        if (!hasVisibleOptions()) {
            return;
        }
        String commandName = getCommandName();
        if (commandName == null) {
            return;
        }
        // 28 spaces: the column where option descriptions start, and the indent for their
        // continuation lines.
        String optionIndent = "                            ";
        buffer.append("\n");
        // The heading depends on whether each list is empty, not on visibility: only subcommands,
        // both subcommands and options, or no subcommands.
        if (!getSubCommands().isEmpty() && getOptions().isEmpty()) {
            buffer.append("Valid commands:");
        } else if (!getSubCommands().isEmpty()) {
            buffer.append("Valid commands and options:");
        } else {
            buffer.append("Valid options:");
        }
        List<TsCommandLineOption> commandsAndOptions = new ArrayList<TsCommandLineOption>(getSubCommands());
        commandsAndOptions.addAll(getOptions());
        for (Iterator<TsCommandLineOption> iterator = commandsAndOptions.iterator(); iterator.hasNext(); ) {
            TsCommandLineOption option = iterator.next();
            if (!option.isUserVisible()) continue;
            buffer.append("\n\n");
            buffer.append("  ");
            int length = buffer.length();
            option.appendSynopsis(buffer, commandName);
            length = buffer.length() - length;
            // Pads so that "  " + synopsis + padding + " : " ends at column 28. For example, a
            // 10-character synopsis gets 28 - 10 - 5 = 13 spaces, and 2 + 10 + 13 + 3 = 28.
            for (int i = 0; i < optionIndent.length() - length - 5; ++i) {
                buffer.append(" ");
            }
            buffer.append(" : ");
            // A synopsis longer than 23 characters cannot end before column 28. Its description
            // then starts after a blank line, indented by the full 28 spaces.
            if (optionIndent.length() - length - 5 < 0) {
                buffer.append("\n");
                buffer.append("\n");
                buffer.append(optionIndent);
            }
            String description = option.getDescription(commandName);
            // Continuation lines are indented to column 28 so they line up under the first line of
            // the description.
            String indentedDescription = description.trim().replaceAll("\n", "\n" + optionIndent);
            buffer.append(indentedDescription);
        }
        buffer.append("\n");
    }
    public List<TsCommandLineOption> getSubCommands() {
        return subcommands;
    }
    @Override
    public String toString() {
        // Debug form: the name (empty when null) followed by every option's argument form, hidden
        // options included; subcommands are not shown.
        StringBuilder buffer = new StringBuilder();
        String commandName = getCommandName();
        if (commandName == null) {
            commandName = "";
        }
        buffer.append(commandName);
        for (TsCommandLineOption option : options) {
            buffer.append(' ');
            buffer.append(option.asArgument());
        }
        return buffer.toString();
    }
}
