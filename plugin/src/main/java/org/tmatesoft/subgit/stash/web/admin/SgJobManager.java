/*
 * Runs the background jobs that mirror Subversion into Stash Git repositories: configure, install,
 * import, uninstall and upgrade. It keeps at most one registered job per absolute repository root
 * path, reports each repository's status, and emails users about results. submitJob chooses a job
 * type from the stored translation status, registers the job in submittedJobs and runs it on a
 * cached thread pool; the job's onDone callback removes it from the map again. Status is written
 * as JSON to "subgit/status" under the repository directory. Every status change calls
 * onStateChanged, which wakes callers blocked in waitForStatusUpdate through a shared monitor.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.event.RepositoryDeletedEvent;
import com.atlassian.stash.event.RepositoryRefsChangedEvent;
import com.atlassian.stash.mail.MailMessage;
import com.atlassian.stash.mail.MailService;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryMetadataService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Operation;
import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.web.SgAuthor;
import org.tmatesoft.subgit.stash.web.SgAuthorsMapping;
import org.tmatesoft.subgit.stash.web.SgLicenseManager;
import org.tmatesoft.subgit.stash.web.SgMessage;
import org.tmatesoft.subgit.stash.web.SgRepositoryManager;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.subgit.stash.web.SgStatus;
import org.tmatesoft.subgit.stash.web.SgStatusBuilder;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public class SgJobManager {

    /**
     * Fallback settings for upgrade jobs on repositories that have no stored status message. The
     * values are fixed, and every such job shares this one instance.
     */
    private static final SgRepositorySettings UNKNOWN_SETTINGS = new SgRepositorySettings(
            "<unknown>",
            "trunk",
            "branches",
            "tags",
            "shelves",
            null,
            null,
            new SgAuthorsMapping(),
            1L,
            null,
            true,
            false);

    /**
     * Pause in milliseconds before an upgrade batch starts, because it is passed to Thread.sleep.
     * The default is 20000, and the system property overrides it.
     */
    private static final long SLEEP_BEFORE_UPGRADE = getPropertyValue("subgit.stash.sleepBeforeUpgrade", 20000);
    /**
     * Gap in milliseconds between staggered upgrade fetch starts, chosen by batch size: 13000 for
     * up to 10 repositories, 7000 for up to 50 and 5000 above that. Each value can be overridden
     * by its system property.
     */
    private static final long SYNC_JOB_INTERVAL_10_REPOSITORIES = getPropertyValue("subgit.stash.syncJobInterval10", 13000);
    private static final long SYNC_JOB_INTERVAL_50_REPOSITORIES = getPropertyValue("subgit.stash.syncJobInterval50", 7000);
    private static final long SYNC_JOB_INTERVAL_MOST_FREQUENT = getPropertyValue("subgit.stash.syncJobInterval", 5000);
    private static final Logger LOG = LoggerFactory.getLogger(SgJobManager.class);
    /**
     * Sender address put on every notification mail, both per-job and upgrade summaries.
     */
    private static final String NOTIFICATION_SENDER_EMAIL = "support@vendor.example";

    private final ApplicationPropertiesService applicationPropertiesService;
    private final ExecutorService threadPool;
    /**
     * Jobs keyed by the absolute repository root path, so put replaces any earlier job for the
     * same path. A ConcurrentHashMap lets the onDone callback remove entries without holding this
     * manager's lock.
     */
    private final Map<String, SgJob> submittedJobs;
    private final RepositoryMetadataService metadataService;
    private final SgStatusBuilder statusBuilder;
    private final SgAuthorsGenerator authorsGenerator;
    private final MailService mailService;
    private final StashAuthenticationContext stashAuthenticationContext;
    /**
     * Reads a long from a system property and falls back to the default when the property is unset
     * or not a number. For example, "abc" or "12.5" both yield defaultValue. The static interval
     * constants call this during class initialisation.
     */
    private static long getPropertyValue(String propertyName, long defaultValue) {
        String valueStr = System.getProperty(propertyName);
        if (valueStr == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(valueStr);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Lock used only for status-change signalling. It is separate from `this`, so threads waiting
     * for an update never block the synchronized job methods.
     */
    private final Object stateMonitor = new Object();
    private final NavBuilder navBuilder;
    private final SecurityService securityService;
    private final SgRepositoryManager repositoryManager;

    public SgJobManager(ApplicationPropertiesService applicationPropertiesService,
                        RepositoryMetadataService metadataService,
                        NavBuilder navBuilder,
                        UserService userService,
                        MailService mailService,
                        StashAuthenticationContext stashAuthenticationContext,
                        SecurityService securityService,
                        SgRepositoryManager repositoryManager) {

        this.metadataService = metadataService;
        this.applicationPropertiesService = applicationPropertiesService;
        // A cached pool creates threads on demand, so jobs for different repositories can run at
        // the same time with no fixed thread limit.
        this.threadPool = Executors.newCachedThreadPool();
        this.submittedJobs = new ConcurrentHashMap<String, SgJob>();
        this.statusBuilder = new SgStatusBuilder(navBuilder);
        this.mailService = mailService;
        this.stashAuthenticationContext = stashAuthenticationContext;
        this.navBuilder = navBuilder;
        this.securityService = securityService;
        this.repositoryManager = repositoryManager;

        this.authorsGenerator = new SgAuthorsGenerator(securityService, userService);
    }

    public SgAuthorsGenerator getAuthorsGenerator() {
        return authorsGenerator;
    }

    public SgRepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    /**
     * Writes the settings' author mapping to the repository's default authors file, keyed by
     * Subversion name. If settings or their mapping are null, it does nothing and leaves any
     * existing file unchanged.
     */
    public void installAuthors(TsProxyRepository repository, SgRepositorySettings settings) throws GsException {
        if (settings == null || settings.getAuthorsMapping() == null) {
            return;
        }

        final File authorsFile = repository.getRepositoryArea().getDefaultAuthorsFile();

        final SgAuthorsMapping authorsMapping = settings.getAuthorsMapping();

        final Map<String, SgAuthor> mapping = new HashMap<String, SgAuthor>();
        // Authors that share a Subversion name collapse to one entry; the later author in the list
        // wins.
        for (SgAuthor author : authorsMapping.getAuthors()) {
            mapping.put(author.getSvnName(), author);
        }

        getAuthorsGenerator().saveAuthorsMapping(mapping, authorsFile);
    }

    /**
     * Detects the proxy repository area at the given path and builds a repository for the current
     * platform. Detection or creation failures propagate as TsException.
     */
    public TsProxyRepository createProxyRepository(File path) throws TsException {
        final TsPlatform platform = TsPlatform.createPlatform();
        final TsProxyRepositoryArea repositoryArea = TsProxyRepositoryArea.detect(path);
        return repositoryArea.createRepository(platform);
    }

    /**
     * Synchronized, so two concurrent submits for one repository cannot both pass the running-job
     * check. The result is, in order of precedence: the running job's queue status; the stored
     * status when it is COMPLETED_OK and the request is not UNINSTALL; the settings validation
     * error; or the progress status of a newly started job.
     */
    public synchronized SgMessage submitJob(Repository repository, SgMessage.Request request, SgRepositorySettings settings) {
        final SgJob existingJob = getSubmittedJob(repository);
        final File repositoryRoot = getRepositoryRoot(repository);
        // A job that is still running wins even over an UNINSTALL request; its status is returned
        // and nothing new starts.
        if (existingJob != null && !existingJob.isDone()) {
            return buildQueueStatus(existingJob, repository);
        }

        final SgMessage translationStatus = readTranslationStatus(repository);
        final SgStatus.Kind kind = translationStatus == null ? null : translationStatus.getStatus().getKind();
        // A completed import leaves nothing to start except an uninstall, so the stored status is
        // returned unchanged.
        if (kind == SgStatus.Kind.COMPLETED_OK && request != SgMessage.Request.UNINSTALL) {
            return translationStatus;
        }

        final SgMessage validation = settings.validate();
        if (validation != null) {
            return validation;
        }

        final StashUser user = stashAuthenticationContext.getCurrentUser();

        final SgJob job;
        // UNINSTALL always gives an uninstall job. After a cancelled run, a recoverable error or
        // the authors stage, an import or install job resumes, depending on import-only. Any other
        // kind, including no stored status (null), gives a configure job. For example,
        // COMPLETED_AUTHORS with import-only settings creates SgImportJob.
        if (request == SgMessage.Request.UNINSTALL) {
            job = new SgUninstallJob(repository, repositoryRoot, settings, this, user);
        } else if (kind == SgStatus.Kind.COMPLETED_CANCELLED
                || kind == SgStatus.Kind.COMPLETED_RECOVERABLE_ERROR
                || kind == SgStatus.Kind.COMPLETED_AUTHORS) {
            if (settings.isImportOnly()) {
                job = new SgImportJob(repository, repositoryRoot, settings, this, user);
            } else {
                job = new SgInstallJob(repository, repositoryRoot, settings, this, user);
            }
        } else {
            job = new SgConfigureJob(repository, repositoryRoot, settings, this, user);
        }

        // Registering before submit makes the job visible to getSubmittedJob before it can start
        // running on the pool.
        registerImportJob(job);

        job.submit(threadPool);

        final SgStatus progressStatus = statusBuilder.buildImportJobStatus(job);
        // Wakes threads waiting for status so they see the new job immediately.
        onStateChanged();
        return new SgMessage(SgMessage.Request.STATUS, progressStatus, settings, null);
    }

    /**
     * Cancels the registered job, if any. The job stays in the map until its onDone callback
     * removes it. The reply carries SgStatus.NULL and the job's settings, or null settings when no
     * job was registered.
     */
    public synchronized SgMessage cancelJob(Repository repository) {
        final SgJob job = getSubmittedJob(repository);
        if (job != null) {
            job.cancel();
        }
        onStateChanged();

        return new SgMessage(SgMessage.Request.CANCEL, SgStatus.NULL, job != null ? job.getSettings() : null, null);
    }

    /**
     * Returns null when the platform reports no directory for the repository, which the callers
     * treat as "no running job".
     */
    private SgJob getSubmittedJob(Repository repository) {
        final File repositoryRoot = getRepositoryRoot(repository);
        if (repositoryRoot == null) {
            return null;
        }
        return submittedJobs.get(repositoryRoot.getAbsolutePath());
    }

    /**
     * The map key comes from the job's own root path, so it must match getRepositoryRoot's
     * absolute path form for later lookups to succeed.
     */
    private void registerImportJob(final SgJob importJob) {
        submittedJobs.put(importJob.getRepositoryRoot().getAbsolutePath(), importJob);
        importJob.onDone(new Runnable() {
            @Override
            public void run() {
                // Removal compares identity rather than key. A newer job registered under the same
                // path therefore survives when an older job finishes later.
                final Iterator<Map.Entry<String, SgJob>> iterator = submittedJobs.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<String, SgJob> entry = iterator.next();
                    if (entry.getValue() == importJob) {
                        iterator.remove();
                    }
                }
            }
        });
    }

    /**
     * Not synchronized; it reads the concurrent map and the stored status without taking the
     * manager's lock.
     */
    public SgMessage buildQueueStatus(Repository repository) {
        return buildQueueStatus(getSubmittedJob(repository), repository);
    }

    /**
     * Without a job, the message is the stored status. If there is none, it is NONE for an empty
     * repository or the builder's "not empty" status otherwise. With a job, its live status is
     * used, or COMPLETED_ERROR when the job has none. Any throwable is turned into a
     * COMPLETED_ERROR reply instead of propagating.
     */
    private SgMessage buildQueueStatus(SgJob importJob, Repository repository) {
        try {
            SgMessage message;
            if (importJob == null) {
                final SgMessage translationStatus = readTranslationStatus(repository);
                if (translationStatus != null) {
                    message = translationStatus;
                } else {
                    SgStatus status;

                    if (isEmptyRepository(repository)) {
                        status = new SgStatus(SgStatus.Kind.NONE, "", -1, -1, null);
                    } else {
                        status = statusBuilder.buildRepositoryIsNotEmptyStatus(repository);
                    }
                    message = new SgMessage(SgMessage.Request.STATUS, status, null, null);
                }
            } else {
                final SgMessage importStatus = importJob.getStatusMessage();
                if (importStatus == null) {
                    final SgStatus status = new SgStatus(SgStatus.Kind.COMPLETED_ERROR,
                            "Cannot get status from Import Job", -1, -1, null);
                    message = new SgMessage(SgMessage.Request.STATUS, status, null, null);
                } else {
                    message = importStatus;
                }
            }

            // The license check runs last, so whatever status was chosen is overridden by the
            // LICENSE kind when no license is present.
            SgLicenseManager licenseManager = getRepositoryManager().getLicenseManager();
            if (licenseManager.hasLicense()) {
                return message;
            }

            String errorMessage = licenseManager.getLicenseErrorMessage();
            final String licenseURL = navBuilder.addons().manage().buildAbsolute();
            // Adds a link to the add-on management page, with a fragment that opens this plugin's
            // entry.
            message.putPayload("licenseUrl", licenseURL + "?fragment=manage/org.tmatesoft.subgit.stash-svn-importer");
            // The status keeps its other fields; only the kind becomes LICENSE and the text
            // becomes the license error message.
            return message.setStatus(message.getStatus()
                    .setKind(SgStatus.Kind.LICENSE)
                    .setMessage(errorMessage));
        } catch (Throwable th) {
            LOG.info("Failed to get repository status", th);

            final SgStatus status = new SgStatus(SgStatus.Kind.COMPLETED_ERROR,
                    "Failed to get repository status: " + th.getMessage(), -1, -1, null);
            return new SgMessage(SgMessage.Request.STATUS, status, null, null);
        }
    }

    /**
     * Stores the job's final status as JSON in the status file, together with the job's log path.
     * noPassword() strips the password from the settings before they are written to disk. Every
     * failure is logged and never reaches the caller.
     */
    public synchronized void writeJobStatus(SgJob importJob) {
        try {
            final SgStatus completionStatus = statusBuilder.buildImportJobStatus(importJob);

            final String logPath = importJob.getLogPath();
            final SgMessage message = new SgMessage(SgMessage.Request.STATUS, completionStatus, importJob.getSettings().noPassword(), logPath);

            final File statusFile = getTranslationStatusFile(importJob.getRepositoryRoot());
            try {
                SVNFileUtil.writeToFile(statusFile, message.asJson().toString(), "UTF-8");
            } catch (SVNException e) {
                LOG.info(e.getMessage(), e);
            }
        } catch (Throwable th) {
            LOG.info(th.getMessage(), th);
        }
    }

    /**
     * Overwrites the status file with the message, forcing the request to STATUS. The finally
     * block wakes waiters even when the write fails.
     */
    public synchronized void writeStatus(SgMessage message, Repository repository) {
        final File statusFile = getTranslationStatusFile(getRepositoryRoot(repository));
        try {
            final SgMessage toStore = message.setRequest(SgMessage.Request.STATUS);
            SVNFileUtil.writeToFile(statusFile, toStore.asJson().toString(), "UTF-8");
        } catch (SVNException e) {
            LOG.info(e.getMessage(), e);
        } finally {
            onStateChanged();
        }
    }

    /**
     * Each repository's status lives inside its own directory, next to the log directory that
     * readLogFile uses.
     */
    private File getTranslationStatusFile(File repositoryRoot) {
        return new File(repositoryRoot, "subgit/status");
    }

    /**
     * The absolute form keeps submittedJobs keys consistent however the service returns the path.
     * It returns null when the repository has no directory.
     */
    private File getRepositoryRoot(Repository repository) {
        final File repositoryDirectory = applicationPropertiesService.getRepositoryDir(repository);
        if (repositoryDirectory == null) {
            return null;
        }
        return repositoryDirectory.getAbsoluteFile();
    }

    /**
     * Deletes the stored status; a failed delete is only logged.
     */
    public void clearTranslationStatus(File repositoryRoot) {
        final File statusFile = getTranslationStatusFile(repositoryRoot);
        try {
            SVNFileUtil.deleteFile(statusFile);
        } catch (SVNException e) {
            LOG.info(e.getMessage(), e);
        }
    }

    /**
     * Delegates to the repository manager. Callers treat a null result as "no stored status".
     */
    public SgMessage readTranslationStatus(Repository repository) {
        return getRepositoryManager().getRepositoryStatus(repository);
    }

    /**
     * Resolves logPath under the repository's subgit directory and opens it. It returns null when
     * the resolved file lies outside that directory, is missing, or fails with any other I/O
     * error. For example, "logs/a.log" is opened, while "../status" resolves to the repository
     * root and is refused.
     */
    public InputStream readLogFile(Repository repository, String logPath) {
        final File logDirectory = new File(getRepositoryRoot(repository), "subgit");
        final File logFile = new File(logDirectory, logPath);
        try {
            // only files inside the log directory may be read
            if (!logFile.getCanonicalPath().startsWith(logDirectory.getCanonicalPath() + File.separator)) {
                // Appending the separator means the directory itself, and siblings whose names
                // merely start with "subgit", fail the prefix test.
                return null;
            }
            return new FileInputStream(logFile);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isEmptyRepository(Repository repository) {
        return metadataService.isEmpty(repository);
    }

    /**
     * Requests cancellation of every registered job. Entries leave the map only as each job's
     * onDone callback runs.
     */
    public synchronized void cancelAll() {
        for (SgJob job : submittedJobs.values()) {
            job.cancel();
        }
    }

    public SgStatusBuilder getStatusBuilder() {
        return statusBuilder;
    }

    /**
     * Only the repository id is forwarded; this manager's own job map is not touched here.
     */
    public void onRepositoryDeleted(RepositoryDeletedEvent event) {
        repositoryManager.onUninstall(event.getRepository().getId());
    }

    /**
     * For repositories the manager reports as installed, reads the latest fetched revision from
     * the proxy repository's first location. It then builds a sync status using the stored
     * settings' URL and writes it. If the revision cannot be read, it logs and returns without
     * changing the stored status.
     */
    public void onRepositoryChange(RepositoryRefsChangedEvent event) {
        Repository repository = event.getRepository();
        if (repository != null && repositoryManager.isInstalled(repository.getId())) {
            final File repositoryPath = repositoryManager.getRepositoryPath(repository);
            long latestRevision;
            final TsPlatform platform = TsPlatform.createPlatform();
            try {
                final TsProxyRepositoryArea repositoryArea = TsProxyRepositoryArea.detect(repositoryPath);
                final TsProxyRepository tsRepository = repositoryArea.createRepository(platform);
                final TsLocation location = tsRepository.getFirstLocation(tsRepository.loadRepositoryOptions());
                latestRevision = location.getLatestFetchedRevision();
            } catch (TsException e) {
                LOG.info("Failed to read latest fetched revision for repository " + repositoryManager.getRepositoryName(repository));
                return;
            }

            // The stored message's settings supply both the Subversion URL and the settings
            // written back, keeping them unchanged across sync updates.
            SgMessage existingStatus = readTranslationStatus(repository);
            SgMessage newStatus = new SgMessage(SgMessage.Request.STATUS,
                    statusBuilder.buildSyncStatus(repository, latestRevision, existingStatus.getSettings().getUrl()),
                    existingStatus.getSettings(),
                    existingStatus.getLogPath());

            writeStatus(newStatus, repository);
            onStateChanged();
        }
    }

    /**
     * notifyAll wakes every waiting thread, since several status requests may be blocked at once.
     */
    public void onStateChanged() {
        synchronized (stateMonitor) {
            stateMonitor.notifyAll();
        }
    }

    /**
     * Returns after a notify, when the timeout in milliseconds passes, or on interrupt; callers
     * cannot tell which. A timeout of 0 waits until notified, as Object.wait defines.
     */
    public void waitForStatusUpdate(long timeout) {
        synchronized (stateMonitor) {
            try {
                stateMonitor.wait(timeout);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Builds the message for the job's current status and sends it. A null message, meaning
     * nothing to send, is skipped.
     */
    public void notifyUser(SgJob job) {
        notifyUser(buildMailMessage(job));
    }

    /**
     * Returns null when mail is unconfigured, the job has no user or the user has no email, or the
     * status kind has no template. Subject and body are chosen by kind. PROGRESS_SYNC shares the
     * completion text, PROGRESS_REVISION announces the start, cancelled and recoverable errors
     * announce an interruption, and COMPLETED_ERROR includes the error and log link.
     */
    private MailMessage buildMailMessage(SgJob job) {
        final StashUser currentUser = job.getUser();
        if (mailService == null
                || !mailService.isHostConfigured()
                || currentUser == null
                || currentUser.getEmailAddress() == null) {
            return null;
        }

        final SgMessage statusMessage = job.getStatusMessage();
        final Repository repository = job.getRepository();
        // The log link appends the status message's log path to the plugin's settings page for
        // this project key and repository slug.
        final String logURL = navBuilder.pluginServlets().buildAbsolute() +
                "/subgit_mirror/projects/" +
                repository.getProject().getKey() + "/repos/" +
                repository.getSlug() +
                "/settings/" +
                statusMessage.getLogPath();
        final String pluginURL = navBuilder.pluginServlets().buildAbsolute() +
                "/subgit_mirror/projects/" +
                repository.getProject().getKey() + "/repos/" +
                repository.getSlug() +
                "/settings";

        String repositoryName = repository.getProject().getName() + "/" + repository.getName();

        String subject;
        String text;
        // The kind comes from the job's status at the moment of sending, so one job can trigger
        // different mails as its status moves.
        switch (statusMessage.getStatus().getKind()) {
            case PROGRESS_SYNC:
            case COMPLETED_OK:
                subject = String.format("SubGit SVN Mirror: [%s] Initial Import Completed", repositoryName);
                text = String.format("Hello %s,\n\nThis message is to let you know that initial import from " +
                                "Subversion to the Stash Git repository has been completed.\n\n" +
                                "Target Git Repository: %s\n" +
                                "Source Subversion Repository: %s\n" +
                                "Revision processed: %s\n\n" +
                                "Visit %s " +
                                "page to track mirror status.\n\n" +
                                "With best regards,\n" +
                                "SVN Mirror for Atlassian Stash\n" +
                                "http://vendor.example/stash",
                        currentUser.getDisplayName(),
                        navBuilder.repo(job.getRepository()).buildAbsolute(),
                        statusMessage.getSettings().getUrl(),
                        job.getState().getLastImportedRevision(),
                        pluginURL);
                break;
            case PROGRESS_REVISION:
                subject = String.format("SubGit SVN Mirror: [%s] Initial Import Started", repositoryName);
                text = String.format(
                        "Hello %s,\n\nThis message is to let you know that initial import from " +
                                "Subversion to the Stash Git repository has been started.\n\n" +
                                "Target Git Repository: %s\n" +
                                "Source Subversion Repository: %s\n\n" +
                                "Visit %s page to track import progress or to set import on pause.\n\n" +
                                "With best regards,\n" +
                                "SVN Mirror for Atlassian Stash\n" +
                                "http://vendor.example/stash",
                        currentUser.getDisplayName(),
                        navBuilder.repo(job.getRepository()).buildAbsolute(),
                        statusMessage.getSettings().getUrl(),
                        pluginURL);
                break;
            case COMPLETED_CANCELLED:
            case COMPLETED_RECOVERABLE_ERROR:
                subject = String.format("SubGit SVN Mirror: [%s] Initial Import Interrupted", repositoryName);
                text = String.format(
                        "Hello %s,\n\nThis message is to let you know that initial import from " +
                                "Subversion to the Stash Git repository has been interrupted.\nIt might happen due " +
                                "to an user action or as a result of network connection issues.\n\n" +
                                "Target Git Repository: %s\n" +
                                "Source Subversion Repository: %s\n\n" +
                                "Visit " +
                                "%s page to resume import.\n\n" +
                                "With best regards,\n" +
                                "SVN Mirror for Atlassian Stash\n" +
                                "http://vendor.example/stash",
                        currentUser.getDisplayName(),
                        navBuilder.repo(job.getRepository()).buildAbsolute(),
                        statusMessage.getSettings().getUrl(),
                        pluginURL);
                break;
            // Falls back to "no message" when the job recorded no error object.
            case COMPLETED_ERROR:
                subject = String.format("SubGit SVN Mirror: [%s] Initial Import Failed", repositoryName);
                text = String.format(
                        "Hello %s,\n\nThis message is to let you know that initial import from " +
                                "Subversion to the Stash Git repository has failed.\n" +
                                "If you believe it is a plugin error, then please report to support@vendor.example " +
                                "along with the logs.\nThank you!\n\n" +
                                "Target Git Repository: %s\n" +
                                "Source Subversion Repository: %s\n" +
                                "Error Message: %s\n" +
                                "Error Log: %s\n\n" +
                                "With best regards,\n" +
                                "SVN Mirror for Atlassian Stash\n" +
                                "http://vendor.example/stash",
                        currentUser.getDisplayName(),
                        navBuilder.repo(job.getRepository()).buildAbsolute(),
                        statusMessage.getSettings().getUrl(),
                        job.getError() != null ? job.getError().getMessage() : "no message",
                        logURL);
                break;
            // Any other kind, for example NONE or LICENSE, sends no mail.
            default:
                return null;
        }

        // Recipient is the job's user, captured when the job was created, not whoever is logged in
        // when the mail goes out.
        MailMessage.Builder builder = new MailMessage.Builder();
        builder = builder.to(currentUser.getEmailAddress());
        builder = builder.from(NOTIFICATION_SENDER_EMAIL);
        builder = builder.subject(subject);
        builder = builder.text(text);
        return builder.build();
    }

    /**
     * Sends under a temporary REPO_ADMIN permission. Any throwable, including a security failure,
     * is logged with the subject and never propagates to the job.
     */
    private void notifyUser(final MailMessage message) {
        if (message == null) {
            return;
        }

        try {
            securityService.withPermission(Permission.REPO_ADMIN, "Notify user")
                    .call(new Operation<Void, Exception>() {
                        @Override
                        public Void perform() {
                            notifyUserSecurely(message);
                            return null;
                        }
                    });
        } catch (Throwable th) {
            LOG.info("Failed to send mail notification: \"" + message.getSubject() + "\"", th);
        }
    }

    /**
     * Checks the mail service again because this path is also reached from reportUpgrade, which
     * never checks whether mail is configured.
     */
    private void notifyUserSecurely(MailMessage message) {
        if (message == null) {
            return;
        }

        if (mailService != null && mailService.isHostConfigured()) {
            mailService.submit(message);
        }
    }

    /**
     * The current user is read on the calling thread and handed to every upgrade job and the
     * summary mail. The pooled task sleeps first, then upgrades the repositories one after
     * another. It occupies a single pool thread for the whole batch.
     */
    public void submitRepositoriesUpgrade(final List<Repository> repositories, final boolean upgradeToNewVersion) {
        final StashUser user = stashAuthenticationContext.getCurrentUser();
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only cuts the delay short; the upgrades still run.
                    Thread.sleep(SLEEP_BEFORE_UPGRADE);
                } catch (InterruptedException e) {
                    LOG.info("Interrupted", e);
                }

                final List<SgUpgradeJob> upgradeJobs = new ArrayList<SgUpgradeJob>();
                final List<Repository> failedRepositories = new ArrayList<Repository>();
                // Makes job.submit run each upgrade synchronously, so each repository finishes
                // before the next one starts.
                final ExecutorService currentThreadExecutor = new CurrentThreadExecutor();

                //stagger upgrade jobs: each repository starts its fetch one job interval after the previous one
                long fetchStart = System.currentTimeMillis();
                final long jobInterval;
                // Example: 30 repositories select 7000 ms, so fetchInterval is 210000 ms. The
                // first repository's fetch starts at now+7000 and the last at now+210000.
                if (repositories.size() <= 10) {
                    jobInterval = SYNC_JOB_INTERVAL_10_REPOSITORIES;
                } else if (repositories.size() <= 50) {
                    jobInterval = SYNC_JOB_INTERVAL_50_REPOSITORIES;
                } else {
                    jobInterval = SYNC_JOB_INTERVAL_MOST_FREQUENT;
                }
                final long fetchInterval = jobInterval * repositories.size();
                for (Repository repository : repositories) {
                    File repositoryRoot = null;
                    try {
                        repositoryRoot = getRepositoryRoot(repository);
                        // Incremented before use, so even the first repository starts one interval
                        // after the batch begins, not immediately.
                        fetchStart += jobInterval;
                        final SgUpgradeJob job = upgradeRepository(repository, user, fetchStart, fetchInterval, currentThreadExecutor);
                        // A null job means another job was still running for that repository, and
                        // it is reported as failed.
                        if (job != null) {
                            upgradeJobs.add(job);
                        } else {
                            failedRepositories.add(repository);
                        }
                    } catch (Throwable th) {
                        LOG.info("Failed to upgrade repository " + repositoryRoot, th);
                        TsLogger.getLogger().info(th, "Failed to upgrade repository %s", repositoryRoot);
                        failedRepositories.add(repository);
                    }
                }

                // The summary mail goes out only for version upgrades; other batches upgrade
                // silently.
                if (upgradeToNewVersion) {
                    try {
                        reportUpgrade(upgradeJobs, failedRepositories);
                    } catch (Throwable th) {
                        LOG.info("Failed to notify user on upgrade", th);
                    }
                }

            }
        });
    }

    /**
     * Returns null if a job is already running for this repository. Settings come from the stored
     * status, or the shared fallback when there is none. Because the executor runs on the current
     * thread, the job runs inside submit before this method returns. The finally block signals
     * waiters even if registration or the run throws.
     */
    private SgUpgradeJob upgradeRepository(Repository repository, StashUser user, long fetchStart, long fetchInterval, ExecutorService currentThreadExecutor) {
        final SgJob existingJob = getSubmittedJob(repository);
        if (existingJob != null && !existingJob.isDone()) {
            return null;
        }

        final File repositoryRoot = getRepositoryRoot(repository);

        final SgMessage message = readTranslationStatus(repository);
        final SgRepositorySettings settings;
        if (message != null) {
            settings = message.getSettings();
        } else {
            settings = UNKNOWN_SETTINGS;
        }

        final SgUpgradeJob job = new SgUpgradeJob(repository, repositoryRoot, settings, fetchStart, fetchInterval, this, user);
        try {
            registerImportJob(job);

            job.submit(currentThreadExecutor);
        } finally {
            onStateChanged();
        }
        return job;
    }

    /**
     * Uses the first job's non-null user, which the batch set to the same caller for every job. No
     * jobs, no user or no email address means no summary mail.
     */
    private void reportUpgrade(List<SgUpgradeJob> upgradeJobs, List<Repository> failedRepositories) {
        StashUser user = null;
        for (SgUpgradeJob job : upgradeJobs) {
            if (job.getUser() != null) {
                user = job.getUser();
                break;
            }
        }
        if (user == null || user.getEmailAddress() == null) {
            return;
        }

        String text = generateUpgradeText(user, upgradeJobs, failedRepositories);
        String subject = "SubGit SVN Mirror: add-on has been upgraded";

        MailMessage.Builder builder = new MailMessage.Builder();
        builder.subject(subject);
        builder.text(text);
        builder.to(user.getEmailAddress());
        builder.from(NOTIFICATION_SENDER_EMAIL);
        notifyUser(builder.build());
    }

    /**
     * The errors block comes before the successes. With a null user the greeting reads "Hello,"
     * and with a user it reads "Hello Name,".
     */
    private String generateUpgradeText(StashUser user, List<SgUpgradeJob> upgradeJobs, List<Repository> failedRepositories) {
        final String errorsBlock = generateErrorsBlock(upgradeJobs, failedRepositories);
        final String successBlock = generateSuccessBlock(upgradeJobs);

        String userName;
        if (user == null) {
            userName = "";
        } else {
            userName = " " + user.getDisplayName();
        }

        return String.format(
                "Hello%s,\n\nThis message is to let you know that upgrade to the latest SubGit version %s build #%s " +
                        "has been completed.\n\n" +
                        "%s" +
                        "%s" +
                        "With best regards,\n" +
                        "SVN Mirror for Atlassian Stash\n" +
                        "http://vendor.example/stash",
                userName,
                getCurrentVersionNoSuffix(),
                TsVersion.getInstance().getBuildNumber(),
                errorsBlock,
                successBlock);
    }

    /**
     * Strips a pre-release suffix. For example, "2.1.0-EAP" becomes "2.1.0" and "2.1.0-RC3"
     * becomes "2.1.0". The last "-RC" is cut along with everything after it; other versions are
     * returned unchanged.
     */
    private String getCurrentVersionNoSuffix() {
        String version = TsVersion.getInstance().getVersion();
        if (version.endsWith("-EAP")) {
            return version.substring(0, version.length() - "-EAP".length());
        }
        int idx = version.lastIndexOf("-RC");
        if (idx >= 0) {
            return version.substring(0, idx);
        }
        return version;
    }

    /**
     * Returns an empty string when nothing failed. Numbering continues across project groups:
     * project A with x and y plus project B with z yields 1. x, 2. y, 3. z.
     */
    private String generateErrorsBlock(List<SgUpgradeJob> upgradeJobs, List<Repository> failedRepositories) {
        final Map<String, List<Repository>> failures = extractFailures(upgradeJobs, failedRepositories);

        if (failures.isEmpty()) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append("Failure occurred while upgrading the following repositories:\n\n");
        int idx = 1;
        for (List<Repository> repositories : failures.values()) {
            for (Repository repository : repositories) {
                final String repositoryName = repositoryManager.getRepositoryName(repository);
                buffer.append(idx)
                        .append(". Repository \"").append(repositoryName).append("\":\n")
                        .append("Error message: ");
                // Repositories that failed before a job existed have no job here, so their message
                // is "unavailable.".
                final SgUpgradeJob job = findJob(upgradeJobs, repository);
                if (job != null && job.getError() != null) {
                    buffer.append(job.getError().getMessage());
                    if (job.getLogPath() != null) {
                        buffer.append("\n");
                        final String logURL = navBuilder.pluginServlets().buildAbsolute() +
                                "/subgit_mirror/projects/" +
                                repository.getProject().getKey() + "/repos/" +
                                repository.getSlug() +
                                "/settings/" +
                                job.getLogPath();
                        buffer.append("Debug log: ").append(logURL);
                    }
                } else {
                    buffer.append("unavailable.");
                }
                buffer.append("\n\n");
                idx++;
            }
        }

        return buffer.toString();
    }

    /**
     * Matches by reference, which works because jobs hold the same Repository objects as the batch
     * list.
     */
    private SgUpgradeJob findJob(List<SgUpgradeJob> upgradeJobs, Repository repository) {
        for (SgUpgradeJob upgradeJob : upgradeJobs) {
            if (upgradeJob.getRepository() == repository) {
                return upgradeJob;
            }
        }
        return null;
    }

    /**
     * Successful means the job finished without an error. Names from the repository manager are
     * sorted case-insensitively, and an empty result prints an explicit "no successfully upgraded"
     * line.
     */
    private String generateSuccessBlock(List<SgUpgradeJob> upgradeJobs) {
        final List<Repository> repositories = new ArrayList<Repository>();
        for (SgUpgradeJob job : upgradeJobs) {
            if (job.getError() == null) {
                repositories.add(job.getRepository());
            }
        }
        Collections.sort(repositories, new Comparator<Repository>() {
            @Override
            public int compare(Repository r1, Repository r2) {
                final String n1 = repositoryManager.getRepositoryName(r1);
                final String n2 = repositoryManager.getRepositoryName(r2);
                return String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
            }
        });

        StringBuilder buffer = new StringBuilder();
        if (repositories.isEmpty()) {
            buffer.append("There are no successfully upgraded repositories.\n\n");
        } else {
            buffer.append("The following repositories were successfully upgraded:\n");
            for (Repository repository : repositories) {
                buffer.append("  ").append(repositoryManager.getRepositoryName(repository)).append("\n");
            }
            buffer.append("\n");
        }

        return buffer.toString();
    }

    /**
     * Combines repositories that failed to start with jobs that ended in an error. They are
     * grouped by project name in a TreeMap, so groups follow case-sensitive natural order, and
     * repositories inside each group are sorted case-insensitively by name.
     */
    private Map<String, List<Repository>> extractFailures(List<SgUpgradeJob> upgradeJobs, List<Repository> failedRepositories_) {
        // Copied so the caller's list is not extended with the errored jobs.
        final List<Repository> failedRepositories = new ArrayList<Repository>(failedRepositories_);
        for (SgUpgradeJob job : upgradeJobs) {
            if (job.getError() != null) {
                failedRepositories.add(job.getRepository());
            }
        }

        final Map<String, List<Repository>> failures = new TreeMap<String, List<Repository>>();

        for (Repository repository : failedRepositories) {
            final String projectName = repository.getProject().getName();
            List<Repository> projectRepositories = failures.get(projectName);
            if (projectRepositories == null) {
                projectRepositories = new ArrayList<Repository>();
                failures.put(projectName, projectRepositories);
            }
            projectRepositories.add(repository);
        }

        for (List<Repository> repositories : failures.values()) {
            Collections.sort(repositories, new Comparator<Repository>() {
                @Override
                public int compare(Repository r1, Repository r2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(r1.getName(), r2.getName());
                }
            });
        }

        return failures;
    }

    /**
     * Executor that runs each task synchronously on the thread calling execute.
     * AbstractExecutorService.submit wraps the task and calls execute, so the returned future is
     * already complete. Lifecycle methods do nothing, and it never reports being shut down.
     */
    private static class CurrentThreadExecutor extends AbstractExecutorService {

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return false;
        }

        /**
         * A null command is ignored instead of throwing, unlike most executors.
         */
        @Override
        public void execute(Runnable command) {
            if (command != null) {
                command.run();
            }
        }
    }

    /**
     * Writes the trimmed config text to the user-visible config file. A null or blank config
     * leaves any existing file untouched, and a failed write is ignored without logging.
     */
    public void installConfig(TsProxyRepository repository, SgRepositorySettings settings) {
        if (settings.getConfig() == null || "".equals(settings.getConfig().trim())) {
            return;
        }

        final File configFile = repository.getRepositoryArea().getUserVisibleConfigFile();
        try {
            SVNFileUtil.writeToFile(configFile, settings.getConfig().trim(), "UTF-8");
        } catch (SVNException e) {
            // ignore
        }
    }
}
