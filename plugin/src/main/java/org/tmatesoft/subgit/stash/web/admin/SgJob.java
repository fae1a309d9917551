/*
 * Runs one long background operation against a repository's root directory on a thread pool and
 * reports its progress to the job manager. submit wraps the subclass's run in a task that records
 * the start, any thrown error and the completion in atomic fields. It then writes the job status,
 * fires the optional done callback, tells the manager the state changed and lets the subclass
 * notify the user. Subclasses use the protected helpers: a proxy repository from the manager, file
 * logging that is later archived under the repository root, copying of JVM system properties into
 * the repository's user config, and failure handling that runs undo actions and rethrows. The
 * inner listener turns translation progress messages into SgJobState snapshots.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.web.SgMessage;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.subgit.stash.web.SgStatus;
import org.tmatesoft.translator.client.ITsInstallListener;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsDaemonConfig;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.license.TsLicenseViolation;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.TsConflictResolutionDoneMessage;
import org.tmatesoft.translator.messages.TsProgressRangeMessage;
import org.tmatesoft.translator.messages.TsSkipCommitMessage;
import org.tmatesoft.translator.messages.TsStartConflictResolutionMessage;
import org.tmatesoft.translator.messages.TsStartTranslationMessage;
import org.tmatesoft.translator.messages.TsSyncDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.repository.TsGitRepositoryService;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public abstract class SgJob {

    /**
     * Keys in the "auth"/"default" config section, written by updateRuntimeConfiguration only when
     * the matching subgit.auth.* system property is set.
     */
    private static final TsConfigOption CONFIGURATION_DIRECTORY_OPTION = TsConfigOption.create("auth", "default", "subversionConfigurationDirectory");
    private static final TsConfigOption PASSWORDS_OPTION = TsConfigOption.create("auth", "default", "passwords");

    private static final TsConfigOption SSH_KEY_FILE_OPTION = TsConfigOption.create("auth", "default", "sshKeyFile");
    private static final TsConfigOption SSH_KEY_FILE_PASSPHRASE_OPTION = TsConfigOption.create("auth", "default", "sshKeyFilePassphrase");

    private static final TsConfigOption SSL_CLIENT_CERT_FILE_OPTION = TsConfigOption.create("auth", "default", "sslClientCertFile");
    private static final TsConfigOption SSL_CLIENT_CERT_FILE_PASSPHRASE_OPTION = TsConfigOption.create("auth", "default", "sslClientCertPassphrase");

    /**
     * JVM system property names read by updateRuntimeConfiguration; an absent property leaves the
     * stored config value as it was.
     */
    private static final String AUTHORS_FILE_PROPERTY = "subgit.core.authorsFile";
    private static final String PATH_ENCODING_PROPERTY = "subgit.core.pathEncoding";
    private static final String DEFAULT_DOMAIN_PROPERTY = "subgit.core.defaultDomain";

    /**
     * These are read in milliseconds through getPropertyValue and divided by 1000 before storing,
     * so 30000 is stored as 30.
     */
    private static final String CONNECT_TIMEOUT_PROPERTY = "subgit.svn.connectTimeout";
    private static final String READ_TIMEOUT_PROPERTY = "subgit.svn.readTimeout";
    private static final String FETCH_INTERVAL_PROPERTY = "subgit.svn.fetchInterval";
    private static final String HTTP_SPOOLING_PROPERTY = "subgit.svn.httpSpooling";
    private static final String KEEP_GIT_COMMIT_TIME_PROPERTY = "subgit.svn.keepGitCommitTime";

    private static final String CONFIGURATION_DIRECTORY_PROPERTY = "subgit.auth.configurationDirectory";
    private static final String PASSWORDS_PROPERTY = "subgit.auth.passwords";

    private static final String SSH_KEY_FILE_PROPERTY = "subgit.auth.sshKeyFile";
    private static final String SSH_KEY_FILE_PASSPHRASE_PROPERTY = "subgit.auth.sshKeyFilePassphrase";

    private static final String SSL_CLIENT_CERT_FILE_PROPERTY = "subgit.auth.sslClientCertFile";
    private static final String SSL_CLIENT_CERT_FILE_PASSPHRASE_PROPERTY = "subgit.auth.sslClientCertPassphrase";

    /**
     * Also in milliseconds; after division the two timeouts are capped at Integer.MAX_VALUE before
     * the int cast.
     */
    private static final String IDLE_TIMEOUT_PROPERTY = "subgit.daemon.idleTimeout";
    private static final String LAUNCH_TIMEOUT_PROPERTY = "subgit.daemon.launchTimeout";
    private static final String DAEMON_JAVA_OPTIONS_PROPERTY = "subgit.daemon.javaOptions";

    private final File repositoryRoot;

    /**
     * Set through onDone and read on the pool thread in the task's finally block; setting it
     * before submit makes it visible to that thread.
     */
    private Runnable doneCallback;
    /**
     * Non-null once submit has run, which is all isSubmitted checks.
     */
    private Future<?> future;

    /**
     * Written on the pool thread and read from other threads; started is set when the task begins,
     * and done in finally whether run returns or throws.
     */
    private final AtomicBoolean started;
    private final AtomicBoolean cancelled;
    private final AtomicBoolean done;

    /**
     * state is replaced whole on each progress update, error holds whatever escaped run, and
     * logPath holds only the file name of the archived log, set by closeLoggerArchiveLogs.
     */
    private final AtomicReference<SgJobState> state;
    private final AtomicReference<Throwable> error;
    private final AtomicReference<String> logPath;

    private final SgJobManager manager;
    private SgRepositorySettings settings;

    private final Repository repository;
    private final StashUser user;

    /**
     * Every job starts with state INITIAL (revision -1, total -1), all flags false, and no error
     * or log path.
     */
    public SgJob(@NotNull Repository repository, @NotNull File repositoryRoot,
                 @NotNull SgRepositorySettings settings, @NotNull SgJobManager manager, @NotNull StashUser user) {
        this.manager = manager;
        this.settings = settings;
        this.repository = repository;
        this.repositoryRoot = repositoryRoot;

        this.started = new AtomicBoolean(false);
        this.cancelled = new AtomicBoolean(false);
        this.done = new AtomicBoolean(false);

        this.state = new AtomicReference<SgJobState>(SgJobState.INITIAL);
        this.error = new AtomicReference<Throwable>();
        this.logPath = new AtomicReference<String>();

        this.user = user;
    }

    @NotNull
    public StashUser getUser() {
        return user;
    }

    @NotNull
    public SgJobManager getManager() {
        return manager;
    }

    @NotNull
    public SgRepositorySettings getSettings() {
        return settings;
    }

    protected void setSettings(@NotNull SgRepositorySettings settings) {
        this.settings = settings;
    }

    @NotNull
    public SgMessage getStatusMessage() {
        // The status comes from the manager's status builder for this job; the log path is null
        // until closeLoggerArchiveLogs has found a readable archive.
        SgStatus status = getManager().getStatusBuilder().buildImportJobStatus(this);
        return new SgMessage(SgMessage.Request.STATUS, status, getSettings(), logPath.get());
    }

    @NotNull
    public File getRepositoryRoot() {
        return repositoryRoot;
    }

    /**
     * Replaces any earlier callback; null means nothing extra runs on completion.
     */
    void onDone(@Nullable Runnable callback) {
        this.doneCallback = callback;
    }

    /**
     * Only sets a flag: nothing here stops the task or interrupts its thread, so the work reacts
     * only where code checks isCancelled.
     */
    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    @NotNull
    public SgJobState getState() {
        return state.get();
    }

    /**
     * Each call notifies the manager, so the listener below triggers onStateChanged once per
     * progress message.
     */
    protected void setState(@NotNull SgJobState state) {
        this.state.set(state);
        getManager().onStateChanged();
    }

    /**
     * Stays true after the task has finished; use isStarted and isDone for progress.
     */
    public boolean isSubmitted() {
        return future != null;
    }

    public boolean isStarted() {
        return started.get();
    }

    public boolean isDone() {
        return done.get();
    }

    @Nullable
    public Throwable getError() {
        return error.get();
    }

    @Nullable
    public String getLogPath() {
        return logPath.get();
    }

    @NotNull
    public Repository getRepository() {
        return repository;
    }

    @NotNull
    SgJob submit(@NotNull ExecutorService threadPool) {
        this.future = threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // started is set before any work so isStarted turns true first; the per-thread
                    // logger is reset because pool threads are reused between jobs.
                    started.set(true);
                    TsLogger.resetThreadLogger();
                    SgJob.this.run();
                } catch (Throwable th) {
                    error.set(th);
                    LoggerFactory.getLogger(getClass()).error("Failed to import SVN repository", th);
                } finally {
                    // done is set first, so the calls below already see isDone as true; if
                    // writeJobStatus or the callback throws, the steps after it in this block do
                    // not run.
                    done.set(true);
                    getManager().writeJobStatus(SgJob.this);
                    if (doneCallback != null) {
                        doneCallback.run();
                    }
                    getManager().onStateChanged();
                    notifyUserOnJobCompletion();
                }
            }
        });

        return this;
    }

    /**
     * Runs on the pool thread; any exception it throws ends up in getError.
     */
    protected abstract void run() throws TsException;

    /**
     * Called last in the task's finally block, after both success and failure.
     */
    protected abstract void notifyUserOnJobCompletion();

    @NotNull
    protected TsProxyRepository createProxyRepository() throws TsException {
        return getManager().createProxyRepository(getRepositoryRoot());
    }

    @NotNull
    protected SgJobState createNewState(@NotNull TsTranslationMessage message, @NotNull SgJobState previousState) {
        long revision = message.getRevision();
        String commitId = ObjectId.toString(GsObjectId.toObjectId(message.getCommitId()));
        return new SgJobState(revision, commitId, previousState.getTotal());
    }

    protected void configureLogger(@NotNull TsProxyRepository repository, @NotNull String jobName) {
        File logsDirectory = repository.getRepositoryArea().getDefaultLogsDirectory();
        // The mkdirs result is ignored because the directory may already exist.
        logsDirectory.mkdirs();

        TsLogger.configureFileLogger("subgit-" + jobName, logsDirectory, Level.ALL, true, true);
    }

    /**
     * Order matters: the file logger is closed before its logs are archived into <root>/subgit
     * under the given name, and the logger is disposed only afterwards.
     */
    protected void closeLoggerArchiveLogs(@NotNull String name) {
        TsLogger.closeFileLogger();
        File archiveDirectory = new File(getRepositoryRoot(), "subgit");
        LoggerFactory.getLogger(getClass()).info("writing logs to '" + archiveDirectory + "'");

        File logFile = TsLogger.getLogger().archiveLogs(archiveDirectory, name);
        // logPath is set only when the archive is a readable regular file; otherwise it keeps its
        // earlier value, possibly null.
        if (logFile != null && logFile.isFile() && logFile.canRead()) {
            logPath.set(logFile.getName());
        }

        TsLogger.disposeLogger();
    }

    protected void updateRuntimeConfiguration(@NotNull TsProxyRepository proxyRepository) throws TsException {
        // Loads the stored user config, overlays each system property that is set and saves once
        // at the end; if any step throws, nothing is saved.
        TsRepositoryConfig repositoryConfig = proxyRepository.getRepositoryArea().createUserConfig();
        repositoryConfig.load();

        String authorsFile = System.getProperty(AUTHORS_FILE_PROPERTY, null);
        if (authorsFile != null) {
            repositoryConfig.setDefaultAuthorsFile(authorsFile);
        }

        String pathEncoding = System.getProperty(PATH_ENCODING_PROPERTY, null);
        if (pathEncoding != null) {
            repositoryConfig.setDefaultPathEncoding(pathEncoding);
        }

        String defaultDomain = System.getProperty(DEFAULT_DOMAIN_PROPERTY, null);
        if (defaultDomain != null) {
            repositoryConfig.setDefaultDomain(defaultDomain);
        }

        // Location-level settings go only to the first location config.
        TsLocationConfig locationConfig = repositoryConfig.getFirstLocationConfig();

        // For example, connectTimeout=60000 is stored as 60 and "infinity" as Long.MAX_VALUE/1000;
        // values under 1000 become 0, and unparseable values are skipped.
        Long connectTimeout = getPropertyValue(CONNECT_TIMEOUT_PROPERTY);
        if (connectTimeout != null) {
            locationConfig.setConnectTimeout(connectTimeout / 1000);
        }

        Long readTimeout = getPropertyValue(READ_TIMEOUT_PROPERTY);
        if (readTimeout != null) {
            locationConfig.setReadTimeout(readTimeout / 1000);
        }

        Long fetchInterval = getPropertyValue(FETCH_INTERVAL_PROPERTY);
        if (fetchInterval != null) {
            locationConfig.setFetchInterval(fetchInterval / 1000);
        }

        // Boolean.parseBoolean gives true only for "true" in any case, so any other value that is
        // present, such as "yes", stores false.
        String httpSpooling = System.getProperty(HTTP_SPOOLING_PROPERTY);
        if (httpSpooling != null) {
            locationConfig.setHttpSpooling(Boolean.parseBoolean(httpSpooling));
        }

        String keepGitCommitTime = System.getProperty(KEEP_GIT_COMMIT_TIME_PROPERTY);
        if (keepGitCommitTime != null) {
            locationConfig.setKeepGitCommitTime(Boolean.parseBoolean(keepGitCommitTime));
        }

        // Auth settings are written as raw strings straight into the config file under the options
        // declared above.
        String passwordsFile = System.getProperty(PASSWORDS_PROPERTY);
        if (passwordsFile != null) {
            repositoryConfig.getConfigFile().setString(PASSWORDS_OPTION, passwordsFile);
        }

        String svnConfigDirectory = System.getProperty(CONFIGURATION_DIRECTORY_PROPERTY);
        if (svnConfigDirectory != null) {
            repositoryConfig.getConfigFile().setString(CONFIGURATION_DIRECTORY_OPTION, svnConfigDirectory);
        }

        String sshKeyFile = System.getProperty(SSH_KEY_FILE_PROPERTY, null);
        if (sshKeyFile != null) {
            repositoryConfig.getConfigFile().setString(SSH_KEY_FILE_OPTION, sshKeyFile);
        }

        String sshKeyFilePassphrase = System.getProperty(SSH_KEY_FILE_PASSPHRASE_PROPERTY, null);
        if (sshKeyFilePassphrase != null) {
            repositoryConfig.getConfigFile().setString(SSH_KEY_FILE_PASSPHRASE_OPTION, sshKeyFilePassphrase);
        }

        String sslClientCertFile = System.getProperty(SSL_CLIENT_CERT_FILE_PROPERTY, null);
        if (sslClientCertFile != null) {
            repositoryConfig.getConfigFile().setString(SSL_CLIENT_CERT_FILE_OPTION, sslClientCertFile);
        }

        String sslClientCertFilePassphrase = System.getProperty(SSL_CLIENT_CERT_FILE_PASSPHRASE_PROPERTY, null);
        if (sslClientCertFilePassphrase != null) {
            repositoryConfig.getConfigFile().setString(SSL_CLIENT_CERT_FILE_PASSPHRASE_OPTION, sslClientCertFilePassphrase);
        }

        TsDaemonConfig daemonConfig = new TsDaemonConfig(repositoryConfig.getConfigFile());

        Long idleTimeout = getPropertyValue(IDLE_TIMEOUT_PROPERTY);
        if (idleTimeout != null) {
            // For example, "infinity" gives Long.MAX_VALUE/1000, about 9.2e15, which is capped to
            // Integer.MAX_VALUE so the int cast cannot wrap to a negative number.
            daemonConfig.setIdleTime((int) Math.min(idleTimeout / 1000, Integer.MAX_VALUE));
        }

        Long launchTimeout = getPropertyValue(LAUNCH_TIMEOUT_PROPERTY);
        if (launchTimeout != null) {
            repositoryConfig.getConfigFile().setInt(TsConfigOption.DAEMON_LAUNCH_TIMEOUT, (int) Math.min(launchTimeout / 1000, Integer.MAX_VALUE));
        }

        String daemonJavaOptions = System.getProperty(DAEMON_JAVA_OPTIONS_PROPERTY, null);
        if (daemonJavaOptions != null) {
            repositoryConfig.getConfigFile().setString(TsConfigOption.DAEMON_JAVA_OPTIONS, daemonJavaOptions);
        }

        repositoryConfig.save();
    }

    @Nullable
    private static Long getPropertyValue(@NotNull String propertyName) {
        String propertyValue = System.getProperty(propertyName, null);
        if (propertyValue == null) {
            return null;
        }
        if ("infinity".equals(propertyValue)) {
            return Long.MAX_VALUE;
        }
        try {
            return Long.parseLong(propertyValue);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Always throws. A cancellation is rethrown at once without running undo actions; any other
     * failure is undone first, then wrapped and rethrown.
     */
    protected void handleJobFailure(@NotNull Throwable th, @Nullable ITsUndoer undoer) throws TsException {
        if (th instanceof TsCancelException) {
            TsLogger.getLogger().info(th, "Job cancelled");
            LoggerFactory.getLogger(getClass()).error("Job cancelled", th);
            throw TsException.wrap(th);
        }

        // A null undoer is replaced with the no-op undoer so the code below needs no null check.
        if (undoer == null) {
            undoer = ITsUndoer.DUMMY;
        }

        // Undo errors are logged and swallowed so that the original failure, not the undo error,
        // is what gets thrown.
        try {
            if (undoer.hasUndoActions()) {
                undoer.undoAll();
            }
        } catch (Throwable ignored) {
            TsLogger.getLogger().info(ignored, "An exception occurred while undoing failed job.");
        }

        TsLogger.getLogger().info(th, "Job failed");
        LoggerFactory.getLogger(getClass()).error("Job failed", th);
        throw TsException.wrap(th);
    }

    /**
     * Receives install and translation callbacks; only the progress-range, translation,
     * done-translation and finish callbacks change anything, and the rest are no-ops.
     */
    protected class InstallListener implements ITsInstallListener {

        /**
         * Collects updated refs across every doneTranslation call and is never cleared; the getter
         * returns this list itself.
         */
        private final List<TsRefDelta> fetchedRefs = new ArrayList<TsRefDelta>();

        @NotNull
        public List<TsRefDelta> getFetchedRefs() {
            return fetchedRefs;
        }

        @Override
        public void startTranslation(@NotNull TsStartTranslationMessage message) {
        }

        @Override
        public void onProgressRange(@NotNull TsProgressRangeMessage message) {
            // A new range resets progress: for a range ending at 500 the state becomes (-1, null,
            // 500), so the revision reads as nothing imported yet.
            setState(new SgJobState(-1, null, message.getTo()));
        }

        @Override
        public void onTranslation(@NotNull TsTranslationMessage message) {
            SgJobState previousState = getState();
            SgJobState newState = createNewState(message, previousState);
            setState(newState);
            
            // The user is notified when the revision goes from negative to positive; revision 0
            // does not count, and a later range reset to -1 lets a second notification happen.
            if (previousState.getLastImportedRevision() < 0 && newState.getLastImportedRevision() > 0) {
                getManager().notifyUser(SgJob.this);
            }
        }

        @Override
        public void onSkipCommit(@NotNull TsSkipCommitMessage message) {
        }

        @Override
        public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
        }

        @Override
        public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
        }

        @Override
        public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
            // Appends rather than replaces, so refs from several translations accumulate.
            fetchedRefs.addAll(message.getUpdatedRefs());
        }

        @Override
        public void syncDone(@NotNull TsSyncDoneMessage message) {
        }

        @Override
        public void failedTranslation(TsTranslationDoneMessage message, Throwable throwable) {
        }

        @Override
        public void gitRepositoryServiceDetected(TsGitRepositoryService gitRepositoryService) {
        }

        @Override
        public void finishTranslation(long revision, TsRepositoryOptions repositoryOptions) throws TsException {
            SgJobState previousState = getState();
            // Revision and total are both set to the final revision, so progress reads as
            // complete; no commit id is known here, so it is null.
            SgJobState newState = new SgJobState(revision, null, revision);
            setState(newState);
            
            if (previousState.getLastImportedRevision() < 0 && newState.getLastImportedRevision() > 0) {
                getManager().notifyUser(SgJob.this);
            }
        }

        @Override
        public void startInstall() {
        }

        @Override
        public void detectedSvnRepositoryBeforeInstall(boolean detected) {
        }

        @Override
        public void startConfigure() {
        }

        @Override
        public void startLocationsDetection() {
        }

        @Override
        public void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations) {
        }

        @Override
        public void finishConfigure(File configFile) {
        }

        @Override
        public void abortConfigure(File configFile) {
        }

        @Override
        public void detectedLocations(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
        }

        @Override
        public void binariesInstalled(TsVersion newVersion) {
        }

        @Override
        public void binariesUpgraded(TsVersion oldVersion, TsVersion newVersion) {
        }

        @Override
        public void startTranslation(TsRepositoryOptions repositoryOptions, TsTranslationDirection direction, long total) {
            // Forwarded as a range starting at 0, so the same reset as onProgressRange applies.
            onProgressRange(new TsProgressRangeMessage(direction, 0, total));
        }

        @Override
        public void resetErrorState(TsErrorReport errorReport) {
        }

        @Override
        public void startLocationSync(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull File path) throws TsException {
        }

        @Override
        public void finishLocationSync() {
        }

        @Override
        public void repositoryBackup(TsBackupInfo backupInfo) {
        }

        @Override
        public void restoreBackup(TsBackupInfo backupInfo) {
        }

        @Override
        public void warnOnFailedGitRepositoryImport(File path) {
        }

        @Override
        public void warnOnFailedToDeleteErrorReport(@NotNull File path) {
        }

        @Override
        public void registerTrialLicense(TsLicense license, Date issuedOn, Date expiredOn) {
        }

        @Override
        public void violateLicense(List<TsLicenseViolation> violations) {
        }

        @Override
        public void finishInstall() {
        }

        @Override
        public void cancelInstall() {
        }

        @Override
        public void abortInstall() {
        }

        @Override
        public void rollback() {
        }

        @Override
        public void userVisibleConfigBackup(TsBackupInfo backupInfo) {
        }

        @Override
        public void authorsMappingBackup(TsBackupInfo backupInfo) {
        }

        @Override
        public void defaultSharedOptionValueDetected(boolean inConfig, String section, String option, String defaultValue, String realValue) {
        }

        @Override
        public void registeredInSharedDaemon(TsSchedulerArea area) {
        }

        @Override
        public void unregisteredFromSharedDaemon(TsSchedulerArea area) {
        }
    }

}
