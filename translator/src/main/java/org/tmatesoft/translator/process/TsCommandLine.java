/*
 * Holds one invocation: an optional command name, the remaining arguments, the system properties
 * given as -D arguments, and the text of standard input, which is read only when first asked for.
 * The public constructor splits a raw argument array. The Builder assembles an instance from
 * options and values and sets the input itself, so getInput returns that text instead of reading
 * standard input. Static helpers quote and unquote single strings, split a whole command line into
 * tokens that respect quotes and backslashes, quote classpath entries and read a stream into a
 * string.
 */
package org.tmatesoft.translator.process;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.jgit.util.IO;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsCommandLine implements ITsCommandLine {
    public static final String SYSTEM_PROPERTY_PREFIX = "-D";
    public static final String SYSTEM_PROPERTY_DEFAULT_VALUE = "true";
    /*********************************************************************************************************************
     * builder
     */
    public static class Builder {
        private String commandName = null;
        private List<String> arguments = new ArrayList<String>();
        private String input = "";
        private Properties systemProperties = new Properties();

        public Builder() {
        }
        @Nullable
        public String getCommandName() {
            return commandName;
        }
        public void setCommandName(@Nullable String commandName) {
            this.commandName = commandName;
        }
        public void addOption(@NotNull TsCommandLineOption option) {
            // For an option without a value; the assertion rejects options that need one. The
            // option is stored in its argument form, in order among the plain values.
            GsAssert.assertTrue(!option.needsValue());
            arguments.add(option.asArgument());
        }
        /**
         * Adds the option and its value as two separate arguments, option first.
         */
        public void addOption(@NotNull TsCommandLineOption option, @NotNull String value) {
            GsAssert.assertTrue(option.needsValue());
            arguments.add(option.asArgument());
            arguments.add(value);
        }
        public void addValue(@NotNull String value) {
            arguments.add(value);
        }
        @NotNull
        public String getInput() {
            return input;
        }
        public void setInput(@NotNull String input) {
            this.input = input;
        }
        public void addSystemProperty(@NotNull String systemPropertyName, @Nullable String systemPropertyValue) {
            systemProperties.setProperty(systemPropertyName, systemPropertyValue);
        }
        @NotNull
        public TsCommandLine build() {
            return new TsCommandLine(commandName, arguments, input, systemProperties);
        }
    }

    /*********************************************************************************************************************
     * static
     */
    @NotNull
    public static String quoteString(@NotNull String text, boolean alwaysQuote) {
        // Quotes only when asked to or when the text contains a space or tab. For example, a b
        // becomes "a b", while ab is returned unchanged.
        if (!alwaysQuote &&
                text.indexOf(' ') < 0 &&
                text.indexOf('\t') < 0) {
            return text;
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append('"');
        buffer.append(text);
        buffer.append('"');
        return buffer.toString();
    }
    public static String unquoteString(@NotNull String text) {
        // Strips one pair of matching outer quotes, double or single: 'a b' becomes a b. Ends that
        // do not match, as in "a', are left alone. A single quote character is kept because the
        // length must be at least 2.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }
    @NotNull
    public static List<String> tokenizeCommandLine(String commandLine) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder buffer = new StringBuilder();
        char quote = 0;
        boolean escapeChar = false;
        for (int i = 0; i < commandLine.length(); ++i) {
            char ch = commandLine.charAt(i);
            if (escapeChar) {
                buffer.append(ch);
                escapeChar = false;
            } else if (ch == '\\') {
                escapeChar = true;
            } else if (quote == 0) {
                if (Character.isWhitespace(ch)) {
                    String argument = buffer.toString();
                    // Consecutive whitespace would produce empty tokens, so they are dropped; an
                    // empty quoted string such as "" produces no token either.
                    if (argument.length() != 0) {
                        tokens.add(buffer.toString());
                    }
                    buffer = new StringBuilder();
                } else if (ch == '\"' || ch == '\'') {
                    boolean closingQuoteFound = findNotEscapedClosingQuote(commandLine, ch, i + 1);
                    if (closingQuoteFound) {
                        quote = ch;
                    } else {
                        buffer.append(ch);
                    }
                } else {
                    buffer.append(ch);
                }
            } else {
                // Inside quotes, only the same quote character ends the run; whitespace and the
                // other quote kind are kept. Text right after the closing quote joins the same
                // token, so "a b"c gives a bc.
                if (ch == quote) {
                    quote = 0;
                } else {
                    buffer.append(ch);
                }
            }
        }
        if (buffer.length() > 0) {
            tokens.add(buffer.toString());
        }
        return tokens;
    }
    private static boolean findNotEscapedClosingQuote(String commandLine, char quote, int startIdx) {
        // Each candidate is compared with the character before it, so the start is kept at 1 or
        // more to keep i - 1 in range.
        startIdx = Math.max(1, startIdx);
        for (int i = startIdx; i < commandLine.length(); ++i) {
            if (commandLine.charAt(i) == quote && commandLine.charAt(i - 1) != '\\') {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes each entry that contains a space or tab and appends the separator after every entry,
     * the last one included. With ':' as the separator, a:b c becomes a:"b c":. StringTokenizer
     * skips empty entries.
     */
    public static @NotNull String quoteClasspath(@NotNull String classpath) {
        final StringBuilder escaped = new StringBuilder();
        final StringTokenizer tokens = new StringTokenizer(classpath, File.pathSeparator);

        while (tokens.hasMoreTokens()) {
            escaped.append(quoteString(tokens.nextToken(), false));
            escaped.append(File.pathSeparator);
        }

        return escaped.toString();
    }

    /*********************************************************************************************************************
     * fields
     */
    @Nullable
    private final String commandName;
    @NotNull
    private final List<String> arguments;
    @NotNull
    private final Properties systemProperties;
    /**
     * Null until getInput first reads standard input; the Builder sets it in advance.
     */
    private String input;
    /*********************************************************************************************************************
     * constructor, getters
     */
    public TsCommandLine(@NotNull String[] args) throws TsException {
        systemProperties = new Properties();
        if (args.length == 0) {
            this.commandName = null;
            this.arguments = Collections.emptyList();
        } else {
            /*********************************************************************************************************************
             * command name
             */
            String first = args[ 0 ];
            if (isOption(first) || isSystemProperty(first)) {
                commandName = null;
                this.arguments = new ArrayList<>(args.length);
                for (String arg : args) {
                    addArgumentOrSystemProperty(arg);
                }
            } else {
                commandName = first.trim();
                if (args.length == 1) {
                    // A command name alone leaves the shared empty list, which cannot be added to.
                    this.arguments = Collections.emptyList();
                } else {
                    arguments = new ArrayList<>(args.length - 1);
                    for (int i = 1; i < args.length; i++) {
                        String arg = args[ i ];
                        addArgumentOrSystemProperty(arg);
                    }
                }
            }
        }
        input = null;
    }

    private void addArgumentOrSystemProperty(String arg) {
        if (isSystemProperty(arg)) {
            addSystemProperty(arg.trim());
        } else {
            addArgument(arg.trim());
        }
    }

    private void addSystemProperty(String arg) {
        assert arg.startsWith(SYSTEM_PROPERTY_PREFIX);
        arg = arg.substring(SYSTEM_PROPERTY_PREFIX.length());
        String systemPropertyName, systemPropertyValue;
        // Splits at the first '=', so a value may itself contain '='. -Dflag with no '=' gets the
        // value true, and -Dname='a b' gets a b after unquoting.
        int separatorIndex = arg.indexOf('=');
        if (separatorIndex < 0) {
            systemPropertyName = arg;
            systemPropertyValue = SYSTEM_PROPERTY_DEFAULT_VALUE;
        } else {
            systemPropertyName = arg.substring(0, separatorIndex);
            systemPropertyValue = unquoteString(arg.substring(separatorIndex + "=".length()));
        }
        systemProperties.setProperty(systemPropertyName, systemPropertyValue);
    }

    private void addArgument(String arg) {
        arguments.add(arg);
    }

    /**
     * Used by the Builder; the given list and properties are kept as they are, not copied.
     */
    private TsCommandLine(@Nullable String commandName, @NotNull List<String> arguments, @NotNull String input, @NotNull Properties systemProperties) {
        this.commandName = commandName;
        this.arguments = arguments;
        this.input = input;
        this.systemProperties = systemProperties;
    }

    private boolean isSystemProperty(String arg) {
        if (arg == null) return false;
        arg = arg.trim();
        return arg.startsWith("-D");
    }

    /**
     * Any other argument that begins with a dash, such as --help or -h, counts as an option;
     * -Dname is a system property instead.
     */
    private boolean isOption(String arg) {
        if (arg == null) return false;
        arg = arg.trim();
        return arg.startsWith("-") && !isSystemProperty(arg);
    }

    @Nullable
    public String getCommandName() {
        return commandName;
    }
    @NotNull
    public List<String> getArguments() {
        return arguments;
    }
    @NotNull
    public String getInput() {
        // Reads standard input fully on the first call and caches it, so later calls return the
        // same text.
        if (input == null) {
            input = readInputString(System.in);
        }
        return input;
    }
    @NotNull
    public Properties getSystemProperties() {
        return systemProperties;
    }
    /*********************************************************************************************************************
     * as string
     */
    @NotNull
    public List<String> asList() {
        // Without a command name, the argument list itself is returned; otherwise a new list is
        // built with the name first.
        if (commandName == null) {
            return getArguments();
        }
        List<String> args = new ArrayList<String>(getArguments().size() + 1);
        args.add(commandName);
        args.addAll(getArguments());
        return args;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        if (commandName != null) {
            buffer.append(commandName);
            buffer.append(' ');
        }
        // Options are written as they are, and other arguments go through
        // TsConsole.maybeQuotePath. System properties follow all arguments as -Dname=value, in the
        // iteration order of Properties. The trailing space is trimmed at the end.
        for (String argument : arguments) {
            if (isOption(argument)) {
                buffer.append(argument);
            } else {
                buffer.append(TsConsole.maybeQuotePath(argument));
            }
            buffer.append(' ');
        }

        for (Map.Entry<Object, Object> entry : systemProperties.entrySet()) {
            final String systemPropertyName = (String)entry.getKey();
            final Object systemPropertyValue = entry.getValue();
            buffer.append(SYSTEM_PROPERTY_PREFIX);
            buffer.append(systemPropertyName);
            buffer.append('=');
            buffer.append(systemPropertyValue);
            buffer.append(' ');
        }
        return buffer.toString().trim();
    }
    /*********************************************************************************************************************
     * static
     */
    @NotNull
    public static String readInputString(@NotNull InputStream inputStream) {
        String result;
        try {
            // Reads to the end of the stream, with 128 as the size hint. The bytes are decoded as
            // UTF-8, falling back to the platform default charset.
            ByteBuffer byteBuffer = IO.readWholeStream(inputStream, 128);
            try {
                result = new String(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
            }
        } catch (IOException e) {
            TsLogger.getLogger().info(e, "Cannot read input stream.");
            return "";
        } finally {
            // The stream is reset after every attempt, whether or not the read succeeded; a failed
            // reset is only logged.
            try {
                inputStream.reset();
            } catch (IOException e) {
                TsLogger.getLogger().info(e);
            }
        }
        return result;
    }
}
