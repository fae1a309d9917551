/*
 * Describes one command-line option or subcommand: its long and short names, whether it takes a
 * value, whether it is shown to users, and whether it prints as a subcommand. The option text
 * comes from these fields. Placeholder and description text come from TsResourceBundle, keyed by
 * the command name and this option. The create overloads fill in the flags a caller leaves out,
 * and the private constructor makes the fields fixed after creation.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsResourceBundle;

public class TsCommandLineOption {

    public static final TsCommandLineOption UNKNOWN = create("", "", false);
    public static final TsCommandLineOption ASYNCHRONOUSLY = create("async", null, false);

    private boolean needsValue;
    private String shortName;
    private String fullName;
    private boolean userVisible;
    private boolean isSubcommand;

    /**
     * Defaults to a visible, non-subcommand option, as used by UNKNOWN and ASYNCHRONOUSLY above.
     */
    public static TsCommandLineOption create(@NotNull String fullName, @Nullable String shortName, boolean needsValue) {
        return create(fullName, shortName, needsValue, false, true);
    }

    /**
     * Same as the five-argument form with isSubcommand false, for options hidden from users by
     * passing userVisible false.
     */
    public static TsCommandLineOption create(@NotNull String fullName,
                                             @Nullable String shortName,
                                             boolean needsValue,
                                             boolean userVisible) {
        return create(fullName, shortName, needsValue, false, userVisible);
    }

    public static TsCommandLineOption create(@NotNull String fullName,
                                             @Nullable String shortName,
                                             boolean needsValue,
                                             boolean isSubcommand,
                                             boolean userVisible) {

        return new TsCommandLineOption(fullName, shortName, needsValue, isSubcommand, userVisible);
    }

    private TsCommandLineOption(@Nullable String fullName,
                                @Nullable String shortName,
                                boolean needsValue,
                                boolean isSubcommand,
                                boolean userVisible) {

        this.fullName = fullName;
        this.shortName = shortName;
        this.needsValue = needsValue;
        this.userVisible = userVisible;
        this.isSubcommand = isSubcommand;
    }

    public boolean isSubcommand() {
        return isSubcommand;
    }

    /**
     * Builds one help line as synopsis, a tab, then the description, for example "-a
     * [--async]<TAB>text".
     */
    @NotNull
    public String asHelp(@Nullable String command) {
        StringBuilder buffer = new StringBuilder();
        appendSynopsis(buffer, command);
        buffer.append("\t");

        String description;

        // A missing description is logged and replaced by an empty string, so a help listing still
        // prints the synopsis rather than failing.
        try {
            description = getDescription(command);
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
            description = "";
        }

        buffer.append(description);
        return buffer.toString();
    }

    @NotNull
    public String asHelpSynopsis(@Nullable String command) {
        StringBuilder buffer = new StringBuilder();
        appendSynopsis(buffer, command);
        return buffer.toString();
    }

    /**
     * The placeholder lookup runs before the name is written and applies to subcommands too, so a
     * subcommand can also show a value placeholder after its bare name.
     */
    public void appendSynopsis(@NotNull StringBuilder buffer, @Nullable String command) {
        String valuePlaceholder = TsResourceBundle.getInstance().getCommandLineOptionValueReplacement(command, this);
        if (isSubcommand()) {
            buffer.append(getFullName());
        } else {
            // With short name "a" and full name "async" this writes "-a [--async]". With no short
            // name it writes just "--async", and with no full name just "-a".
            if (getShortName() != null) {
                buffer.append("-");
                buffer.append(getShortName());
            }
            if (getFullName() != null) {
                if (getShortName() != null) {
                    buffer.append(" [");
                }
                buffer.append("--");
                buffer.append(getFullName());
                if (getShortName() != null) {
                    buffer.append("]");
                }
            }
        }
        if (valuePlaceholder != null) {
            buffer.append(' ');
            buffer.append(valuePlaceholder);
        }
    }

    @NotNull
    public String getDescription(@Nullable String command) throws TsException {
        return TsResourceBundle.getInstance().getCommandLineOptionDescription(command, this);
    }

    @Nullable
    public String getFullName() {
        return fullName;
    }

    @Nullable
    public String getShortName() {
        return shortName;
    }

    /**
     * Prefers the long form, so ASYNCHRONOUSLY gives "--async"; the short form is used only when
     * the full name is null.
     */
    @NotNull
    public String asArgument() {
        return getFullName() != null ? "--" + getFullName() : "-" + getShortName();
    }

    public boolean needsValue() {
        return needsValue;
    }

    public boolean isUserVisible() {
        return userVisible;
    }
}
