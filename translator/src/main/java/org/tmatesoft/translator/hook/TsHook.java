/*
 * Runs a repository hook as a client of the translation daemon. It resolves the repository root
 * and options and sets up file logging plus temp and native-library directories. It then checks
 * that the installed binaries match the repository format and consults the error report before and
 * after sending the subclass's command packet to the daemon. The daemon's informational messages
 * are relayed to the console while the request runs. Every failure is reported to the console by a
 * handler chosen from the exception type, then rethrown; unexpected throwables are wrapped in
 * TsException.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.io.ITsPacketHandler;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.license.TsLicenseViolation;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.process.TsRepositoryCommand;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsGitRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.repository.TsRepositoryFormat;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsErrorReportException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsInvalidGitConfigException;
import org.tmatesoft.translator.util.TsInvalidSvnConfigException;
import org.tmatesoft.translator.util.TsLicenseCheckReport;
import org.tmatesoft.translator.util.TsVersion;
import org.tmatesoft.translator.util.TsWarningException;

public abstract class TsHook<A extends ITsArguments>
    extends TsRepositoryCommand<TsProcessEnvironment, A> {

    /**
     * Cached once a report file has been read successfully; it stays null while no report exists,
     * so later calls read the file again.
     */
    private TsErrorReport errorReport;
    private TsDaemonClient daemonClient;

    protected TsHook(@NotNull TsProcessEnvironment environment, @NotNull A arguments) {
        super(environment, arguments);

        this.errorReport = null;
        this.daemonClient = null;
    }

    @Nullable
    private String getHookName() {
        return getArguments().getCommandName();
    }

    /**
     * Both locals start as null so that handleError receives whatever was obtained before a
     * failure and can retry the rest itself.
     */
    public void execute() throws TsException {
        File translatorDirectory = null;
        TsRepositoryOptions repositoryOptions = null;

        try {
            translatorDirectory = getRepositoryRoot();
            repositoryOptions = getRepositoryOptions();

            configureHookProcess(translatorDirectory, repositoryOptions);

            doExecute();
        } catch (TsInvalidGitConfigException e) {
            handleInvalidGitConfigError(e);
            throw e;
        } catch (TsInvalidSvnConfigException e) {
            handleInvalidSvnConfigError(e);
            throw e;
        } catch (TsErrorReportException e) {
            handleErrorReportException(e);
            throw e;
        } catch (TsCommandLineException e) {
            handleCommandLineError(e);
            throw e;
        } catch (TsWarningException e) {
            handleWarning(e);
            throw e;
        } catch (TsException e) {
            handleError(e, translatorDirectory, repositoryOptions);
            throw e;
        } catch (Throwable th) {
            handleError(th, translatorDirectory, repositoryOptions);
            throw TsException.wrap(th);
        }
    }

    /**
     * Must run before doExecute so that logs go to "<hook>-hook" in the configured logs directory
     * and native libraries load from the daemon libs directory.
     */
    protected void configureHookProcess(File translatorDirectory, TsRepositoryOptions repositoryOptions)
    throws TsException {
        File logsDirectory = repositoryOptions.getLogsDirectory();
        TsLogger.configureFileLogger(getHookName() + "-hook", logsDirectory, Level.ALL, true, true);

        getPlatform().configureTempAndJNADirectory(
            getRepositoryArea().getTempDirectory(),
            repositoryOptions.getDaemonOptions().getLibsDirectory(translatorDirectory));
    }

    /**
     * The report is checked again after the daemon replies. Because getErrorReport caches only a
     * non-null report, a report written during the request is picked up then, and it can abort
     * before response errors are examined.
     */
    protected void doExecute() throws TsException {
        checkRepositoryFormatConsistency(getRepositoryArea());
        handleErrorReport();

        if (!isTranslationEnabled()) {
            TsLogger.getLogger().info("Translation disabled, exiting.");
            return;
        }

        TsPacket request = buildCommandPacket();

        PacketMessageReceiver messageReceiver = new PacketMessageReceiver(getConsole());
        TsPacket response = getDaemonClient().sendPacket(request, messageReceiver);

        handleErrorReport();
        getDaemonClient().handleResponseErrors(request, response);
    }

    /**
     * With no report, translation is enabled; with a report, it is enabled only when both the Git
     * and the SVN sides are open.
     */
    protected boolean isTranslationEnabled() throws TsException {
        if (getErrorReport() != null) {
            boolean gitOpen = getErrorReport().isGitEnabled();
            boolean svnOpen = getErrorReport().isSvnEnabled();

            TsLogger.getLogger().info("Error report found; Git open: %s; Svn open: %s", gitOpen, svnOpen);
            return gitOpen && svnOpen;
        }

        return true;
    }

    /**
     * Compares the format recorded in the repository with the format supported by the binaries in
     * the libs directory; when no version can be read from the libs directory, the check is
     * skipped.
     */
    private void checkRepositoryFormatConsistency(@NotNull ITsRepositoryArea repositoryArea)
    throws TsException {
        File formatFile = repositoryArea.getFormatFile();
        File libsDirectory = repositoryArea.getLibsDirectory();

        TsRepositoryFormat repositoryFormat = TsRepositoryFormat.readFrom(formatFile);
        TsVersion binariesVersion = TsVersion.getCurrentVersion(libsDirectory);
        if (binariesVersion == null) {
            // no binaries, no fun.
            return;
        }
        TsRepositoryFormat binariesSupportedFormat = binariesVersion.getRepositoryFormatValue();

        if (!binariesSupportedFormat.equals(repositoryFormat)) {
            TsVersion currentVersion = TsVersion.getInstance();
            throw TsException.create("%s installation is inconsistent. Please, reinstall %s into repository at '%s'.",
                currentVersion.getReadableProgramName(), currentVersion.getReadableProgramName(), repositoryArea.getRepositoryDirectory());
        }
    }

    /**
     * Failing to archive logs is only logged, and the console message is still printed with a null
     * logs file.
     */
    private void handleInvalidGitConfigError(@NotNull TsInvalidGitConfigException e) {
        TsLogger.getLogger().info(e);

        String errorMessage = TsConsole.buildErrorMessage(e);
        File gitRepositoryRoot = e.getGitRepositoryRoot();
        File logsFile = null;
        try {
            logsFile = createFallbackLogsArchive(e);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
        }

        getConsole().printInvalidGitRepositoryConfigError(gitRepositoryRoot, logsFile, errorMessage);
    }

    /**
     * If the logger has no logs directory, for example because the failure came before
     * configureHookProcess, file logging is first pointed at the Git area's fallback logs
     * directory so there is something to archive.
     */
    private File createFallbackLogsArchive(TsInvalidGitConfigException e) {
        File logsDirectory = TsLogger.getLogger().getLogsDirectory();
        if (logsDirectory == null) {
            TsGitRepositoryArea gitRepositoryArea = TsGitRepositoryArea.createFromGitDirectory(e.getGitRepositoryRoot());
            logsDirectory = gitRepositoryArea.getFallbackLogsDirectory();
            TsLogger.configureFileLogger(getHookName() + "-hook", logsDirectory, Level.ALL, true, true);
        }

        return TsLogger.getLogger().archiveLogs(logsDirectory, getHookName());
    }

    private void handleInvalidSvnConfigError(@NotNull TsInvalidSvnConfigException e) {
        TsLogger.getLogger().info(e);

        String errorMessage = TsConsole.buildErrorMessage(e);
        File svnRepositoryRoot = e.getSvnRepositoryRoot();
        File logsFile = null;
        try {
            logsFile = createFallbackLogsArchive(e);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
        }

        getConsole().printInvalidSvnRepositoryConfigError(svnRepositoryRoot, logsFile, errorMessage);
    }

    /**
     * When the SVN path cannot be detected as a known repository area, it is treated as a mirror
     * area so that a default logs directory can still be derived.
     */
    private File createFallbackLogsArchive(TsInvalidSvnConfigException e) {
        File logsDirectory = TsLogger.getLogger().getLogsDirectory();
        if (logsDirectory == null) {
            File svnRepositoryRoot = e.getSvnRepositoryRoot();
            ITsRepositoryArea repositoryArea;
            try {
                repositoryArea = TsRepositoryAreaFactory.detect(svnRepositoryRoot);
            } catch (TsException te) {
                repositoryArea = TsMirrorRepositoryArea.createFromResolvedSvnRepositoryPath(svnRepositoryRoot);
            }

            logsDirectory = repositoryArea.getDefaultLogsDirectory();
            TsLogger.configureFileLogger(getHookName() + "-hook", logsDirectory, Level.ALL, true, true);
        }

        return TsLogger.getLogger().archiveLogs(logsDirectory, getHookName());
    }

    protected void handleErrorReportException(@NotNull TsErrorReportException e) {
        getEnvironment().getConsole().printErrorReport(e.getSvnRepositoryPath(), e.getErrorReport());
    }

    private void handleCommandLineError(@NotNull TsCommandLineException e) {
        TsLogger.getLogger().info(e);

        getConsole().error("Failed to start %s hook", getHookName());

        String errorMessage = TsConsole.buildErrorMessage(e);
        getConsole().error(errorMessage);
    }

    private void handleWarning(TsWarningException e) {
        TsLogger.getLogger().info(e);

        getConsole().printHookError(e.getMessage());
    }

    /**
     * Missing root or options are fetched again here; a second failure is only logged, and the
     * console message is printed with whatever values remain null.
     */
    private void handleError(@NotNull Throwable th,
                             @Nullable File svnRepositoryRoot,
                             @Nullable TsRepositoryOptions repositoryOptions) {
        TsLogger.getLogger().info(th);

        if (svnRepositoryRoot == null) {
            try {
                svnRepositoryRoot = getRepositoryRoot();
            } catch (TsException e) {
                TsLogger.getLogger().info(e);
            }
        }
        if (repositoryOptions == null) {
            try {
                repositoryOptions = getRepositoryOptions();
            } catch (TsException e) {
                TsLogger.getLogger().info(e);
            }
        }

        String message = TsConsole.buildErrorMessage(th);
        getConsole().printUnexpectedHookError(svnRepositoryRoot, repositoryOptions, message);
    }

    @NotNull
    protected abstract TsPacket buildCommandPacket() throws TsException;

    protected abstract void handleErrorReport(@NotNull TsErrorReport errorReport) throws TsException;

    protected TsRepository createRepository() throws TsException {
        return getRepositoryArea().createRepository(getPlatform());
    }

    /**
     * Returns null both when there are no violations and when reading them fails for any reason;
     * the failure is logged as "License check failed".
     */
    @Nullable
    protected String getLicenseViolationsMessage() {
        try {
            List<TsLicenseViolation> violations = readLicenseViolations();
            if (violations == null || violations.isEmpty()) {
                return null;
            }
            return TsConsole.createLicenseViolationMessage(violations);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "License check failed");
            return null;
        }
    }

    protected List<TsLicenseViolation> readLicenseViolations() throws TsException {
        // Creates a new repository object on each call rather than reusing one.
        TsRepository repository = createRepository();
        TsLicenseCheckReport report = repository.readLicenseCheckReport();
        return report.getLicenseViolations();
    }

    /**
     * Delegates to the subclass only when a report exists; the subclass decides whether the report
     * aborts the hook by throwing.
     */
    private void handleErrorReport() throws TsException {
        TsErrorReport report = getErrorReport();
        if (report != null) {
            handleErrorReport(report);
        }
    }

    @Nullable
    protected TsErrorReport getErrorReport() throws TsException {
        if (errorReport == null) {
            File reportFile = getRepositoryOptions().getErrorReportFile();
            errorReport = TsErrorReport.readFrom(reportFile);
        }
        return errorReport;
    }

    /**
     * Created once per hook run; it uses a canceller that never cancels, and its label names the
     * hook, for example "'post-receive' hook".
     */
    @NotNull
    protected TsDaemonClient getDaemonClient() throws TsException {
        if (daemonClient == null) {
            daemonClient = new TsDaemonClient(getRepositoryOptions().getDaemonOptions(),
                getRepositoryArea().getRepositoryDirectory(), getPlatform(),
                ITsCanceller.DUMMY, String.format("'%s' hook", getHookName()));
        }
        return daemonClient;
    }

    /**
     * Passed to sendPacket so that MESSAGE packets arriving during the request are printed as hook
     * messages; null packets and packets with any other status are ignored.
     */
    private static class PacketMessageReceiver implements ITsPacketHandler {

        private final TsConsole console;

        public PacketMessageReceiver(TsConsole console) {
            this.console = console;
        }

        public void handlePacket(@Nullable TsPacket response) throws TsException {
            if (response == null || response.getStatus() != TsPacket.Status.MESSAGE) {
                return;
            }

            // A packet without message text prints nothing.
            String message = response.getItem(1, 0);
            if (message != null) {
                console.printHookMessage(message);
            }
        }

    }

}
