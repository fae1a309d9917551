/*
 * Represents one message as a parenthesised tuple: the name comes first, then a group of string
 * arguments, then an optional input string. The packet is exposed as a command line. Packets are
 * built by writing that text with TsTupleParser and parsing it back, so a built packet has the
 * same tree as one read from a stream. Readers then navigate the tree by paths of child indexes.
 */
package org.tmatesoft.translator.io;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.util.TsException;

public class TsPacket implements ITsCommandLine {

    private TsTuple tuple;

    /**
     * Status names are used as packet names in status replies; UNKNOWN has no name, so getStatus
     * returns it only as a fallback.
     */
    public static enum Status {
        OK("ok"),
        WARNING("warning"),
        ERROR("error"),
        MESSAGE("message"),
        SKIP("skip"),
        UNKNOWN(null);

        private String name;

        Status(final String name) {
            this.name = name;
        }

        /**
         * @return status name
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @Nullable
    public static TsPacket buildStatusPacket(@NotNull Status status, @NotNull Throwable th) {
        final StringWriter stringWriter = new StringWriter();
        th.printStackTrace(new PrintWriter(stringWriter));
        final String errorMessage = TsConsole.buildErrorMessage(th);
        return buildStatusPacket(status, errorMessage, stringWriter.toString());
    }

    @Nullable
    public static TsPacket buildStatusPacket(final Status status, final String... values) {
        try {
            return build(status.toString(), null, values);
        } catch (TsException e) {
            return null;
        }
    }

    public static TsPacket build(final ITsCommandLine commandLine) throws TsException {
        GsAssert.assertNotNull(commandLine.getCommandName(), "Failed to build packet: missing name %s" + commandLine);
        final List<String> arguments = commandLine.getArguments();
        // Arguments become the second item and input the third, matching what getArguments and
        // getInput read back.
        return build(commandLine.getCommandName(), commandLine.getInput(), arguments.toArray(new String[arguments.size()]));
    }

    /**
     * Example: name "test", arguments ["a b"] and input "x" give "(test (3:a b )x )". With no
     * arguments the sub-group is omitted, or written empty when there is a non-empty input.
     */
    @NotNull
    public static TsPacket build(@NotNull final String name, @Nullable final String input, final String... arguments) throws TsException {
        final StringBuffer sb = new StringBuffer();
        try {
            /*
             * Open the group (tuple).
             */
            TsTupleParser.openGroup(sb);
            /*
             * The first element of the tuple is packet name.
             * It is written as an atom or as a string prefixed by its length and ':' character.
             */
            TsTupleParser.toStringOrAtom(name, sb);
            /*
             * Write all packet arguments (zero or more).
             */
            if (arguments != null && arguments.length > 0) {
                /*
                 * Open a sub-group (sub-tuple) of all arguments.
                 */
                TsTupleParser.openGroup(sb);
                for (final String argument : arguments) {
                    /*
                     * Write a single argument.
                     */
                    TsTupleParser.toStringOrAtom(argument, sb);
                }
                /*
                 * Arguments sub-group (sub-tuple) is over.
                 */
                TsTupleParser.closeGroup(sb);
            } else if (input != null && input.length() > 0) {
                // Without this empty group, an input with no arguments would land at index 1,
                // where getInput never looks: "(test x )" yields no input, while "(test ()x )"
                // yields "x".
                TsTupleParser.openGroup(sb);
                TsTupleParser.closeGroup(sb);
            }
            /*
             * Write packet input (last packet element).
             */
            if (input != null) {
                // An empty input is still written, as "0: ", so when arguments are present it
                // takes index 2.
                TsTupleParser.toStringOrAtom(input, sb);
            }
            /*
             * Packet tuple is over.
             */
            TsTupleParser.closeGroup(sb);
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
        final TsTupleParser parser = new TsTupleParser();
        // Reparsing yields the same TsTuple tree that readPacket would produce for this text.
        final TsTuple tuple = parser.parse(sb.toString());
        return new TsPacket(tuple);
    }

    public TsPacket(@NotNull final TsTuple tuple) {
        this.tuple = tuple;
    }

    @NotNull
    public Status getStatus() {
        // Matches the name against each status string, e.g. "warning" gives WARNING; a null name
        // or one like "done" gives UNKNOWN.
        final String name = getName();
        for (final Status status : Status.values()) {
            if (name != null && name.equals(status.toString())) {
                return status;
            }
        }
        return Status.UNKNOWN;
    }

    public void writeTo(@NotNull final Appendable appendable) throws IOException {
        getTuple().writeTo(appendable);
    }

    public String getName() {
        return getItem(0);
    }

    /**
     * Follows child indexes from the root, e.g. getItem(1, 0) is the first argument. It returns
     * null when a step is missing or the final node is a group. With no indexes it returns the
     * root's value, which is null for a group.
     */
    @Nullable
    public String getItem(final int... index) {
        TsTuple current = getTuple();
        for (int i : index) {
            current = current.getChild(i);
            if (current == null) {
                return null;
            }
        }
        return current.getValue();
    }

    /**
     * Counts the children of the node at the index path; a missing node or a non-group node counts
     * as 0.
     */
    public int getItemsCount(final int... index) {
        TsTuple current = getTuple();
        for (int i : index) {
            current = current.getChild(i);
            if (current == null) {
                return 0;
            }
        }
        return current.getChildren() != null ? current.getChildren().size() : 0;
    }

    @Override
    @NotNull
    public String getCommandName() {
        return getName();
    }

    @Override
    @NotNull
    public List<String> getArguments() {
        // When the second item is not a group the list is empty; nested groups inside the
        // arguments have no value and are skipped.
        final int itemsCount = getItemsCount(1);
        final List<String> arguments = new ArrayList<String>(itemsCount + 1);
        for (int i = 0; i < itemsCount; i++) {
            final String item = getItem(1, i);
            if (item != null) {
                arguments.add(item);
            }
        }
        return arguments;
    }

    @Override
    @NotNull
    public String getInput() {
        // A missing third item is reported as an empty string rather than null.
        final String item = getItem(2);
        return item == null ? "" : item;
    }

    @Override
    public String toString() {
        return getTuple().toString();
    }

    @NotNull
    private TsTuple getTuple() {
        return tuple;
    }
}
