/*
 * Formats and writes every console message of the translator: plain and formatted lines, error
 * lines, ANSI status lines, usage and version text, and the multi-section reports shown from
 * repository hooks. Output goes to the two streams given to the constructor; if they are null,
 * each call fetches the Jansi console streams. Several static methods build message strings
 * without printing them, so callers can pass the text on to a hook or exception. The mutable
 * `status` field connects successive `status` calls, letting each call erase the status text
 * printed by the one before.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsPreReceiveSyncListener;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.license.TsLicenseViolation;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsConflictHead;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

/**
 * @noinspection UseOfSystemOutOrSystemErr
 */
public class TsConsole {

    /**
     * Width of the bar drawn by getPrettyPercentage; every bar has this many cells between its
     * brackets.
     */
    private static final int PRETTY_PERCENTAGE_BARS_COUNT = 10;

    /**
     * Put in front of each line that error() writes, so a multi-line message shows the prefix on
     * every line.
     */
    private static final String ERROR_MESSAGE_PREFIX = "error: ";
    /**
     * Four spaces, used by the indented print methods and in front of every status line.
     */
    private static final String INDENTATION = "    ";

    /**
     * Text of the status line now on screen, indentation included, or null when there is none;
     * status() uses its length to move the cursor back over it.
     */
    private String status;

    /**
     * A null stream here means getOut/getErr fall back to the Jansi console stream on every call.
     */
    private final PrintStream out;
    private final PrintStream err;

    /**
     * Positional arguments: 1 is the readable program name, 2 the program URL, 3 the version
     * summary. The hook reporting methods print this header before their specific template.
     */
    private static final String HOOK_ERROR_HEADER =                  "\n" +
            "%1$s ERROR REPORT (%3$s):\n" +
            "\n" +
            "You've received this message because %1$s (%2$s) is installed in your repository\n" +
            "and an error that needs to be dealt with has occurred in %1$s translation engine.\n";

    /**
     * Callers pass nine positional arguments: description, script name, repository path, program
     * name, log path, tracker URL, Subversion state, Git state and recovery URL. Only the indices
     * shown are used, so the same argument list also fits DISABLED_TRANSLATION_MESSAGE.
     */
    private static final String ERROR_REPORT_MESSAGE =              "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %7$s\n" +
            "\tGit       : %8$s\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFollow Error Recovery procedure described at\n" +
            "\t   %9$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    private static final String DISABLED_TRANSLATION_MESSAGE =       "WARNING:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %7$s\n" +
            "\tGit       : %8$s\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFollow Error Recovery procedure described at\n" +
            "\t   %9$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    /**
     * Takes just three arguments: description, then the Subversion state, then the Git state. It
     * has no log or recovery part.
     */
    private static final String WARNING_REPORT_MESSAGE =            "WARNING:\n" +
            " \t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %2$s\n" +
            "\tGit       : %3$s\n";

    /**
     * Arguments: 1 error text, 2 script name, 3 repository path used in the uninstall command, 4
     * program name, 5 logs path, 6 tracker URL.
     */
    private static final String RETRY_MESSAGE =                     "TEMPORARY ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tBoth Git and Subversion repository are open for pushes or commits.\n" +
            "\tYour commit was not committed, but you may retry it.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\t  A) Address the problem if possible and then retry commit\n" +
            "\tOR\n" +
            "\t  B) Run on the server\n" +
            "\t     $ %2$s uninstall %3$s\n" +
            "\n" +
            "\tIMPORTANT: As soon as %4$s is uninstalled, both Git and Subversion repositories\n" +
            "\t           will become open, but no synchronization will take place.\n" +
            "\n" +
            "TO REPORT:\n" +
            "\tReport an issue at %6$s\n" +
            "\tYou may find logs on the server at '%5$s'\n" +
            "\n" +
            "THANK YOU!";

    /**
     * Uses the same six-argument order as RETRY_MESSAGE; argument 3 fills the path in the
     * suggested install command.
     */
    private static final String INVALID_SVN_CONFIGURATION_MESSAGE = "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tInvalid Subversion repository configuration.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFix Subversion repository configuration,\n" +
            "\tRun on the server:\n" +
            "\t   $ %2$s install %3$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    /**
     * Its argument order matches INVALID_SVN_CONFIGURATION_MESSAGE. Argument 3 is accepted, but
     * the commands print a literal placeholder for the Subversion repository.
     */
    private static final String INVALID_GIT_CONFIGURATION_MESSAGE = "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tInvalid git repository configuration.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFind Subversion repository linked to this Git repository on the server,\n" +
            "\tRun on that Subversion repository\n" +
            "\t  A) $ %2$s install --rebuild <subversion repository>\n" +
            "\tOR\n" +
            "\t  B) $ %2$s uninstall <subversion repository>\n" +
            "\n" +
            "\tIMPORTANT: as soon as %4$s is uninstalled, both Git and Subversion repositories\n" +
            "\t           will become open, but no synchronization will take place.\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    /**
     * Writes to the given streams and does not touch the global Jansi enabled flag.
     */
    public TsConsole(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    /**
     * Leaves both streams null so every write goes through the Jansi console streams, and switches
     * ANSI rendering on globally.
     */
    public TsConsole() {
        this.out = null;
        this.err = null;
        setAnsi(true);
    }

    public void print(@NotNull String string) {
        getOut().print(string);
    }

    /**
     * String.format is applied only when parameters are present, so a format with a literal
     * percent sign and no parameters prints unchanged.
     */
    public void print(@NotNull String format, Object... params) {
        String string = params != null && params.length > 0
                ? String.format(format, params)
                : format;

        getOut().print(string);
    }

    public void println() {
        println("");
    }

    public void println(@Nullable String format, Object... params) {
        println(0, format, params);
    }

    /**
     * The indentation and the line both go to the error stream, so they stay together even when
     * stdout and stderr are interleaved.
     */
    public void printlnErrorIndented(@Nullable String format, Object... params) {
        printError(INDENTATION);
        printlnError(format, params);
    }

    public void printlnIndented(@Nullable String format, Object... params) {
        print(INDENTATION);
        println(format, params);
    }

    public void error(@NotNull String format, Object... params) {
        error(0, format, params);
    }

    /**
     * With no parameters the text is printed as is, so null prints as "null". With parameters the
     * text goes through String.format.
     */
    public void println(int kind, @Nullable String format, Object... params) {
        getOut().println(params != null && params.length > 0
                ? String.format(format, params)
                : format);
    }

    public void printlnErrorHighlighted(@NotNull String message) {
        getErr().println(render(message, Ansi.Color.RED));
    }

    public void printlnHighlighted(@NotNull String message) {
        getOut().println(render(message, Ansi.Color.RED));
    }

    /**
     * Formats once, then splits on newlines and prefixes each line; e.g. "a\nb" prints "error: a"
     * and "error: b". String.split drops trailing empty strings, so a message ending in a newline
     * produces no empty prefixed line.
     */
    public void error(int kind, @NotNull String format, Object... params) {
        String errorMessage = params != null && params.length > 0
                ? String.format(format, params)
                : format;

        String[] lines = errorMessage.split("\n");
        for (String line : lines) {
            printError(ERROR_MESSAGE_PREFIX);
            printlnError(line);
        }
    }

    public void printError(@NotNull String string) {
        getErr().print(string);
    }

    public void printlnError(@NotNull String format, Object... params) {
        getErr().println(params != null && params.length > 0
                ? String.format(format, params)
                : format);
    }

    @NotNull
    private PrintStream getOut() {
        // The Jansi stream is looked up on each call and never cached in the field.
        if (out == null) {
            return AnsiConsole.out();
        }
        return out;
    }

    @NotNull
    private PrintStream getErr() {
        if (err == null) {
            return AnsiConsole.err();
        }
        return err;
    }

    /**
     * Status text is written without a newline so that the next call can overwrite it. First the
     * cursor moves left by the length of the previous status and the rest of the line is erased. A
     * non-null statusLine is then formatted, indented and printed in yellow. A null statusLine
     * only clears the old status and resets the field. The flush is required because no newline is
     * written.
     */
    public void status(@Nullable String statusLine, Object... params) {
        Ansi ansi = Ansi.ansi();
        if (status != null) {
            ansi = ansi.cursorLeft(status.length()).eraseLine(Ansi.Erase.FORWARD);
        }

        if (statusLine != null) {
            // The full indented text is stored so that the next call moves the cursor back by
            // exactly this length.
            status = INDENTATION + String.format(statusLine, params);
            getOut().print(ansi.fg(Ansi.Color.YELLOW).render(status).fg(Ansi.Color.DEFAULT));
        } else if (status != null) {
            getOut().print(ansi);
            status = null;
        }

        flush();
    }

    /**
     * Moves the cursor up one line and left by 128 columns, then erases that line and prints the
     * new text in its place. Lines longer than 128 columns are not fully reached.
     */
    public void replacePreviousLine(@NotNull String format, Object... params) {
        Ansi ansi = Ansi.ansi();
        ansi = ansi.cursorUp(1).cursorLeft(128).eraseLine(Ansi.Erase.FORWARD).render(String.format(format, params));
        // The rendered text is passed with no parameters, so println prints it without formatting
        // again.
        println(ansi.toString());
    }

    /**
     * Lists only commands that have a name and are marked user-visible. Each listed command starts
     * with a newline and a tab, so the buffer begins with a newline, which leaves an empty line
     * below the heading.
     */
    public void printUsage(@NotNull List<TsCommandDescription> descriptions) throws TsException {
        TsVersion version = TsVersion.getInstance();

        println("usage: %s <command> [options] [args]", version.getScriptName());
        println();
        println("Available commands:");
        StringBuilder buffer = new StringBuilder();
        for (TsCommandDescription description : descriptions) {
            if (description.getCommandName() != null && description.isUserVisible()) {
                buffer.append("\n");
                buffer.append("\t");
                description.appendShortDescription(buffer);
            }
        }
        println(buffer.toString());
        println();
        println("Type '%s help <command>' for more information on a specific command.", version.getScriptName());
        println("Type '%s --version' to see the program version.", version.getScriptName());
        println();
        println("%s is a tool for a safe and smooth migration from Subversion to Git.", version.getReadableProgramName());
        println("For additional information see http://%s/", version.getProgramHost());
    }

    public void printCommandDescription(@NotNull TsCommandDescription description) throws TsException {
        StringBuilder buffer = new StringBuilder();
        description.appendFullDescription(buffer);
        println(buffer.toString());
    }

    public void printHeaderLines() {
        println(TsVersion.getInstance().getReadableSummary());
        printEAPWarning();
    }

    private void printEAPWarning() {
        if (TsVersion.getInstance().isEAP()) {
            println("This is an EAP build, which you may not like to use in production environment.");
        }
    }

    public void printVersion() {
        TsVersion version = TsVersion.getInstance();
        println("%s", version.getReadableSummary());
        printEAPWarning();
        println("  (c) Acme Labs 2012-2015 (http://%s/)", version.getProgramHost());
    }

    /**
     * buildErrorMessage returns an empty string when no exception in the cause chain has a
     * message, and then "Unknown error" is shown in its place.
     */
    public void printUserError(@NotNull TsException e) {
        String errorMessagesFromWholeStackTrace = buildErrorMessage(e);
        String errorMessage = errorMessagesFromWholeStackTrace.length() == 0 ? "Unknown error" : errorMessagesFromWholeStackTrace;
        error(errorMessage);
    }

    /**
     * Prints the cause-chain text only if it is non-empty. It then asks the user to report the
     * problem, naming the log archive if one was written or saying that no logs could be written.
     */
    public void printClientError(@NotNull Throwable th, @Nullable File logsArchive) {
        String errorMessage = buildErrorMessage(th);
        if (errorMessage.length() != 0) {
            error(errorMessage);
        }
        if (logsArchive != null) {
            error("Unexpected error has occurred; please report along with the logs ('%s')", logsArchive.getAbsoluteFile());
            error("  to %s, thank you!", TsVersion.getInstance().getIssuesTrackerURL());
        } else {
            error("Unexpected error has occurred; please report to %s, thank you!", TsVersion.getInstance().getIssuesTrackerURL());
            error("It was not possible to write logs.");
        }
    }

    /**
     * Walks the cause chain from th and collects each non-empty message, unless it equals the
     * message of the exception just before it. Each message is split into lines with trailing
     * whitespace removed, and uniq then drops consecutive repeated lines. Example: "A" caused by
     * "A" caused by "B  \nC" gives "A\nB\nC\n". The result ends with a newline, or is empty when
     * th is null or nothing has a message.
     */
    @NotNull
    public static String buildErrorMessage(@Nullable Throwable th) {
        List<String> lines = new ArrayList<String>();
        Set<Throwable> stack = new HashSet<Throwable>();

        String previousMessage = null;
        while (th != null) {
            String message = th.getMessage();
            // Only compared with the message of the immediately preceding exception; repeats
            // further apart are caught later, as repeated lines, by uniq.
            if (message != null && message.length() != 0
                    && (previousMessage == null || !previousMessage.equals(message))) {
                String[] messageLines = message.split("\n");
                for (String messageLine : messageLines) {
                    lines.add(messageLine.replaceAll("\\s+$", ""));
                }
            }
            previousMessage = message;
            th = th.getCause();
            // The set of causes already seen stops the loop when the chain loops back on itself,
            // which would otherwise never end.
            if (stack.contains(th)) {
                break;
            }
            stack.add(th);
        }

        List<String> filteredLines = uniq(lines);
        StringBuilder stringBuilder = new StringBuilder();
        for (String filteredLine : filteredLines) {
            stringBuilder.append(filteredLine).append('\n');
        }
        return stringBuilder.toString();
    }

    /**
     * Everything goes to the error stream. A warning gets only the short warning template with the
     * access states. Otherwise the hook header is printed, then the full report, including log
     * location and recovery link.
     */
    public void printErrorReport(@NotNull File svnRepositoryRoot, @NotNull TsErrorReport report) {
        TsVersion version = TsVersion.getInstance();

        String readableProgramName = version.getReadableProgramName();
        String programUrl = String.format("http://%s/", version.getProgramHost());
        String programVersion = version.getReadableSummary();
        String scriptName = version.getScriptName();
        String errorMessage = report.getDescription();
        String svnRepositoryPath = svnRepositoryRoot.getAbsolutePath();
        String issueTrackerUrl = version.getIssuesTrackerURL();
        // Each repository is described as "READ AND WRITE" or "READ ONLY", depending on whether
        // the report says it still accepts changes.
        String gitState = report.isGitEnabled() ? "READ AND WRITE" : "READ ONLY";
        String svnState = report.isSvnEnabled() ? "READ AND WRITE" : "READ ONLY";

        if (report.isWarning()) {
            printlnError(WARNING_REPORT_MESSAGE,
                    errorMessage,
                    svnState,
                    gitState);
            // Logs are not available in case of warning.
        } else {
            printlnError(HOOK_ERROR_HEADER, readableProgramName, programUrl, programVersion);

            File logsFile = report.getFile();
            if (logsFile == null) {
                // If the report names no log file, the default logs directory of the mirror area
                // is used, derived from the Subversion repository root.
                logsFile = TsMirrorRepositoryArea.createFromResolvedSvnRepositoryPath(svnRepositoryRoot).getDefaultLogsDirectory();
            }

            String errorLogPath = logsFile.getAbsolutePath();
            String recoveryUrl = getRecoveryUrl();

            printlnError(ERROR_REPORT_MESSAGE,
                    errorMessage,
                    scriptName,
                    svnRepositoryPath,
                    readableProgramName,
                    errorLogPath,
                    issueTrackerUrl,
                    svnState,
                    gitState,
                    recoveryUrl);
        }
    }

    /**
     * Builds the same text as the non-warning branch of printErrorReport, with a "WARNING" heading
     * instead. It returns the string and prints nothing, so callers decide where it goes.
     */
    public static String createTranslationDisabledMessage(@NotNull File svnRepositoryRoot, @NotNull TsErrorReport report) {
        TsVersion version = TsVersion.getInstance();

        String readableProgramName = version.getReadableProgramName();
        String scriptName = version.getScriptName();
        String errorMessage = report.getDescription();
        String svnRepositoryPath = svnRepositoryRoot.getAbsolutePath();
        String issueTrackerUrl = version.getIssuesTrackerURL();
        String gitState = report.isGitEnabled() ? "READ AND WRITE" : "READ ONLY";
        String svnState = report.isSvnEnabled() ? "READ AND WRITE" : "READ ONLY";

        File logsFile = report.getFile();
        if (logsFile == null) {
            logsFile = TsMirrorRepositoryArea.createFromResolvedSvnRepositoryPath(svnRepositoryRoot).getDefaultLogsDirectory();
        }

        String errorLogPath = logsFile.getAbsolutePath();
        String recoveryUrl = getRecoveryUrl();

        return String.format(DISABLED_TRANSLATION_MESSAGE,
                errorMessage,
                scriptName,
                svnRepositoryPath,
                readableProgramName,
                errorLogPath,
                issueTrackerUrl,
                svnState,
                gitState,
                recoveryUrl);
    }

    private static String getRecoveryUrl() {
        return "http://" + TsVersion.getInstance().getProgramHost() + "/book/#recovery";
    }

    /**
     * Prints the hook header alone when error is null; otherwise the error text follows it,
     * written literally because no parameters are passed.
     */
    public void printHookError(@Nullable String error) {
        TsVersion version = TsVersion.getInstance();

        String readableProgramName = version.getReadableProgramName();
        String programUrl = String.format("http://%s", version.getProgramHost());
        String programVersion = version.getReadableSummary();

        printlnError(HOOK_ERROR_HEADER, readableProgramName, programUrl, programVersion);
        if (error != null) {
            printlnError(error);
        }
    }

    /**
     * Reports an error after which the commit may simply be retried. A null repository root is
     * shown as the placeholder "SVN_REPOS_PATH" in the suggested uninstall command.
     */
    public void printUnexpectedHookError(@Nullable File repositoryRoot, @Nullable TsRepositoryOptions options, @NotNull String error) {
        TsVersion version = TsVersion.getInstance();

        String readableProgramName = version.getReadableProgramName();
        String programUrl = String.format("http://%s", version.getProgramHost());
        String programVersion = version.getReadableSummary();

        printlnError(HOOK_ERROR_HEADER, readableProgramName, programUrl, programVersion);

        String scriptName = version.getScriptName();
        String repositoryPath;
        if (repositoryRoot == null) {
            repositoryPath = "SVN_REPOS_PATH";
        } else {
            repositoryPath = repositoryRoot.getAbsolutePath();
        }

        String logsPath;
        // With no options, the logs path is guessed as repository path, slash, program name and
        // "/logs/"; e.g. "/srv/repo" becomes "/srv/repo/" + program name + "/logs/". The slash is
        // added only if the path does not already end with one.
        if (options == null) {
            logsPath = repositoryPath;
            if (!repositoryPath.endsWith("/")) {
                logsPath += "/";
            }
            logsPath += TsVersion.getInstance().getProgramName();
            logsPath += "/logs/";
        } else {
            logsPath = options.getLogsDirectory().getPath();
        }

        String issueTrackerUrl = version.getIssuesTrackerURL();

        printlnError(RETRY_MESSAGE,
                error,
                scriptName,
                repositoryPath,
                readableProgramName,
                logsPath,
                issueTrackerUrl);
    }

    /**
     * Prints the hook header, then the Subversion configuration template. The File logsPath fills
     * argument 5 through its toString form.
     */
    public void printInvalidSvnRepositoryConfigError(@NotNull File repositoryRoot, @NotNull File logsPath, @NotNull String error) {
        TsVersion version = TsVersion.getInstance();

        String readableProgramName = version.getReadableProgramName();
        String programUrl = String.format("http://%s", version.getProgramHost());
        String programVersion = version.getReadableSummary();

        printlnError(HOOK_ERROR_HEADER, readableProgramName, programUrl, programVersion);

        String scriptName = version.getScriptName();
        String repositoryPath = repositoryRoot.getAbsolutePath();

        String issueTrackerUrl = version.getIssuesTrackerURL();

        printlnError(INVALID_SVN_CONFIGURATION_MESSAGE,
                error,
                scriptName,
                repositoryPath,
                readableProgramName,
                logsPath,
                issueTrackerUrl);
    }

    /**
     * Works like printInvalidSvnRepositoryConfigError but with the Git template, whose recovery
     * commands are run against the linked Subversion repository.
     */
    public void printInvalidGitRepositoryConfigError(@NotNull File repositoryRoot, @NotNull File logsPath, @NotNull String error) {
        TsVersion version = TsVersion.getInstance();

        String readableProgramName = version.getReadableProgramName();
        String programUrl = String.format("http://%s", version.getProgramHost());
        String programVersion = version.getReadableSummary();

        printlnError(HOOK_ERROR_HEADER, readableProgramName, programUrl, programVersion);

        String scriptName = version.getScriptName();
        String repositoryPath = repositoryRoot.getAbsolutePath();

        String issueTrackerUrl = version.getIssuesTrackerURL();

        printlnError(INVALID_GIT_CONFIGURATION_MESSAGE,
                error,
                scriptName,
                repositoryPath,
                readableProgramName,
                logsPath,
                issueTrackerUrl);
    }

    public void warnOnConflicts(List<TsConflictHead> conflictHeads) {
        println();
        println(createConflictsWarning(conflictHeads));
    }

    /**
     * Builds the rolled-back commits notice in three steps: fetch the conflict notes ref, fetch
     * each conflict ref, then show the notes for each. Wording switches between singular and
     * plural only when the list has exactly one entry. An empty list gets the plural wording and
     * no entries.
     */
    public static String createConflictsWarning(List<TsConflictHead> conflictHeads) {
        StringBuilder buffer = new StringBuilder();

        if (conflictHeads.size() == 1) {
            buffer.append("The following commit could not be synchronized with Subversion\n" +
                    "and has been rolled back:\n");
        } else {
            buffer.append("The following commits could not be synchronized with Subversion\n" +
                    "and have been rolled back:\n");
        }
        for (TsConflictHead conflictHead : conflictHeads) {
            buffer.append("  ");
            // Each commit id is cut to the shared abbreviation length, so its string form must be
            // at least that long or substring throws.
            buffer.append(conflictHead.getCommitId().toString().substring(0, TsPreReceiveSyncListener.ABBREVIATED_COMMIT_ID_LENGTH));
            buffer.append(": ");
            buffer.append(conflictHead.getHeadRef());
            buffer.append(" moved to ");
            buffer.append(conflictHead.getConflictRef());
            buffer.append("\n");
        }

        buffer.append("\nTo recover from the out of sync state:\n");
        buffer.append("\n1. Fetch commit notes by running the following command in your working tree:\n");
        buffer.append("  $ git fetch origin +");
        buffer.append(TsLocation.CONFLICT_NOTES_REF);
        buffer.append(":");
        buffer.append(TsLocation.CONFLICT_NOTES_REF);
        buffer.append("\n");

        if (conflictHeads.size() == 1) {
            buffer.append("\n2. Fetch unsynced commit:\n");
        } else {
            buffer.append("\n2. Fetch unsynced commits:\n");
        }
        // Only the first three and the last conflict are listed.
        for (int i = 0; i < conflictHeads.size(); i++) {
            // With five heads, indices 0, 1 and 2 are listed, then "...", then index 4. With four
            // heads all four are listed with no ellipsis, because the last index is 3.
            if (i < 3 || i == conflictHeads.size() - 1) {
                TsConflictHead conflictHead = conflictHeads.get(i);
                buffer.append("  $ git fetch origin +");
                buffer.append(conflictHead.getConflictRef());
                buffer.append(":");
                buffer.append(conflictHead.getConflictRef());
                buffer.append("\n");
                // The ellipsis appears only when at least one entry is actually skipped, which
                // needs more than four heads.
                if (i == 2 && conflictHeads.size() > 4) {
                    buffer.append("  ...\n");
                }
            }
        }

        if (conflictHeads.size() == 1) {
            buffer.append("\n3. Follow recovery instructions:\n");
        } else {
            buffer.append("\n3. Follow recovery instructions for each unsynced commit:\n");
        }
        for (int i = 0; i < conflictHeads.size(); i++) {
            if (i < 3 || i == conflictHeads.size() - 1) {
                TsConflictHead conflictHead = conflictHeads.get(i);
                // Shows the unsynced notes attached to the conflict ref; the notes ref name is
                // fixed in this text.
                buffer.append("  $ git show --notes=subgit/unsynced ");
                buffer.append(conflictHead.getConflictRef());
                buffer.append("\n");
                if (i == 2 && conflictHeads.size() > 4) {
                    buffer.append("  ...\n");
                }
            }
        }

        return buffer.toString();
    }

    @NotNull
    public static String createLicenseViolationMessage(List<TsLicenseViolation> licenseViolations) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(String.format("\nYou've received this message because %s (http://%s/), is installed in your repository.\n",
                TsVersion.getInstance().getReadableProgramName(),
                TsVersion.getInstance().getProgramHost()));
        if (licenseViolations.size() == 1 && licenseViolations.get(0).getType() == TsLicenseViolation.Type.EAP_BUILD_EXPIRED) {
            buffer.append(licenseViolations.get(0).getMessage());
            buffer.append("\n");
        } else {
            buffer.append(String.format("Please read important information on %s registration:\n\n", TsVersion.getInstance().getReadableProgramName()));
            for (TsLicenseViolation violation : licenseViolations) {
                buffer.append(violation.getMessage());
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }

    @NotNull
    public String createLicenseFileNotFoundMessage(List<File> licenseFileLocations) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Registration key file has not been found at the following locations:\n\n");
        for (File licenseFileLocation : licenseFileLocations) {
            buffer.append("  ");
            buffer.append(licenseFileLocation);
            buffer.append('\n');
        }
        buffer.append('\n');
        buffer.append("You may specify registration key file location with the --key option.");
        return buffer.toString();
    }

    @NotNull
    public static String createNoChangedRefsFoundErrorMessage() {
        return String.format("No changed refs detected:\nPlease make sure STDIN is redirected into %s pre-receive hook", TsVersion.getInstance().getProgramName());
    }

    @NotNull
    public static String createInvalidRefsModifiedErrorMessage(List<TsRefDelta> refDeltas) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Update of the following refs has been REJECTED:\n");
        for (TsRefDelta refDelta : refDeltas) {
            String ref = refDelta.getRef().getName();
            buffer.append("\t");
            buffer.append(ref);
            buffer.append("\n");
        }
        return buffer.toString();
    }

    @NotNull
    public static String createRejectSvnAccessWhileInstallMessage() {
        return String.format("Commit rejected: %1$s installation is in progress.\n" +
                "Commits will be allowed as soon as %1$s installation is completed.", TsVersion.getInstance().getReadableProgramName());
    }

    @NotNull
    public static String createRejectGitAccessWhileInstallMessage() {
        return String.format("Push rejected: %1$s installation is in progress.\n" +
                "Pushes will be allowed as soon as %1$s installation is completed.", TsVersion.getInstance().getReadableProgramName());
    }

    @NotNull
    public static String createRejectAnyAccessWhileInstallMessage() {
        return String.format("Operation rejected: %1$s installation is in progress.\n" +
                "Operations will be allowed as soon as %1$s installation is completed.", TsVersion.getInstance().getReadableProgramName());
    }

    /**
     * The message is passed with no parameters, so percent signs in it are printed literally.
     */
    public void printHookMessage(@NotNull String message) {
        printlnError(message);
    }

    /**
     * Sets the global Jansi flag, so it affects every Ansi builder in the process, not only this
     * console.
     */
    public void setAnsi(boolean ansi) {
        Ansi.setEnabled(ansi);
    }

    /**
     * Prints one indented line, the displayed translation root, then " : ", then the Git
     * repository root.
     */
    public void printLocationPaths(@NotNull File gitRepositoryRoot, @Nullable String translationRoot) {
        String displayedTranslationRoot = getDisplayedTranslationRoot(translationRoot);
        printlnIndented("%s : %s", displayedTranslationRoot, gitRepositoryRoot);
    }

    /**
     * Values of 100 or more fill the bar. Smaller values are scaled to ten cells and rounded down,
     * then padded with spaces. Example: 47 gives floor(4.7) = 4 bars and 6 spaces, "[||||      ]".
     */
    public String getPrettyPercentage(int percentage) {
        int barsCount;
        if (percentage >= 100) {
            barsCount = PRETTY_PERCENTAGE_BARS_COUNT;
        } else {
            barsCount = (int) Math.floor(percentage * (double) PRETTY_PERCENTAGE_BARS_COUNT / 100.0);
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        for (int i = 0; i < barsCount; i++) {
            buffer.append('|');
        }
        for (int i = 0; i < PRETTY_PERCENTAGE_BARS_COUNT - barsCount; i++) {
            buffer.append(' ');
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Returns 100 once progress reaches total, which also covers a total of zero before any
     * division. Otherwise the ratio is truncated; e.g. 3 of 8 is 37.5, giving 37.
     */
    public int computePercentsDone(long progress, long total) {
        if (progress >= total) {
            return 100;
        }
        return (int) ((double) progress / total * 100.0);
    }

    @NotNull
    public static String getDisplayedTranslationRoot(@Nullable String translationRoot) {
        if (translationRoot != null) {
            if (translationRoot.startsWith("/")) {
                translationRoot = translationRoot.substring("/".length());
            }
            if (translationRoot.endsWith("/")) {
                translationRoot = translationRoot.substring(0, translationRoot.length() - 1);
            }
        }
        return translationRoot == null || translationRoot.length() == 0
                ? "<root>"
                : "/" + translationRoot;
    }

    @SuppressWarnings("RedundantIfStatement")
    public static String maybeQuotePath(String path) {
        // Quote the path if it contains anything besides letters, digits and common path characters.
        boolean quote = false;
        for (char ch : path.toCharArray()) {
            if (!Character.isLetterOrDigit(ch)
                    && '_' != ch
                    && '-' != ch
                    && '.' != ch
                    && '/' != ch
                    && '\\' != ch) {
                quote = true;
                break;
            }
        }
        if (quote) {
            return '"' + path + '"';
        }
        return path;
    }

    @NotNull
    private static List<String> uniq(@NotNull List<String> lines) {
        List<String> filteredLines = new ArrayList<String>(lines.size());
        String previousLine = null;
        for (String line : lines) {
            if (previousLine != null && previousLine.equals(line)) {
                continue;
            }
            filteredLines.add(line);
            previousLine = line;
        }
        return filteredLines;
    }

    /**
     * Resets the foreground to the default after the text so that later output is not coloured.
     */
    private static String render(@NotNull String text, Ansi.Color color) {
        return Ansi.ansi().fg(color).render(text).fg(Ansi.Color.DEFAULT).toString();
    }

    /**
     * Flushes both streams; status() relies on this to show text that has no trailing newline.
     */
    public void flush() {
        flushPrintStream(getOut());
        flushPrintStream(getErr());
    }

    /**
     * A failing flush is logged at info level and not rethrown, so flushing never interrupts the
     * caller.
     */
    private void flushPrintStream(@Nullable PrintStream stream) {
        try {
            if (stream != null) {
                stream.flush();
            }
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
        }
    }

}
