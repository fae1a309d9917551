/*
 * Runs the add-on's lifecycle inside Stash by listening for plugin enable/disable events and
 * license events, acting only on events for this add-on's key. On enable it configures SVNKit and
 * routes its debug logging, warms the message digest, creates the data-directory folders for the
 * platform, registers for license events, and sets the config include path and license host. It
 * then schedules a local cleanup job, unschedules legacy sync jobs and bootstraps the task
 * scheduler for the global scope. License events other than checks and maintenance expiry repeat
 * only that last unschedule-and-bootstrap step. On disable it unregisters from license events,
 * waits until the task scheduler reports shutdown, then shuts down the logger factory.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.BeforePluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.atlassian.upm.api.license.event.PluginLicenseMaintenancePeriodExpiredEvent;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.jgit.lib.Constants;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.tasks.SgBootstrapSchedule;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgCleanupJobRunner;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.license.TsDefaultLicenseHost;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class SgPluginManager {
    /**
     * Matched exactly against the plugin key in isThisPlugin; enable/disable events for any other
     * plugin are ignored.
     */
    public static final String PLUGIN_FQ_NAME = "org.tmatesoft.subgit.stash-svn-importer";

    /**
     * 5 * 60 * 1000 = 300,000 ms, used both as the repeat interval of the cleanup job and as the
     * delay before its first run.
     */
    private static final long CLEANUP_INTERVAL = 5 * 60 * 1000L; // One time in 5 minutes
    /**
     * Milliseconds per wait on the shutdown monitor; the loop waits again while the scheduler is
     * not yet shut down, so this bounds each wait, not the total time.
     */
    public static final int SCHEDULER_SHUTDOWN_TIMEOUT = 25000;

    private final Logger log;

    private final SgTaskScheduler taskScheduler;
    private final PluginLicenseEventRegistry licenseEventRegistry;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final SgLoggerFactory loggerFactory;
    private final SgJsonService jsonService;
    private final SchedulerService schedulerService;

    public SgPluginManager(PluginLicenseEventRegistry licenseEventRegistry, ApplicationPropertiesService applicationPropertiesService,
                           SgLoggerFactory loggerFactory, SgTaskScheduler taskScheduler, SgJsonService jsonService, SchedulerService schedulerService) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.loggerFactory = loggerFactory;
        this.jsonService = jsonService;
        this.schedulerService = schedulerService;

        // The logger comes from the same factory that onBeforePluginDisabled shuts down last,
        // after the task scheduler has stopped.
        log = loggerFactory.getLogger("manager");
        this.licenseEventRegistry = licenseEventRegistry;
        this.taskScheduler = taskScheduler;
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) throws TsException, IOException, SgException {
        if (isInteresting(event)) {
            try {
                initializePlugin();
            } catch (TsException | IOException | SgException e) {
                log.info("Failed to initialize plugin", e);
                // The failure is logged and then rethrown, so the caller still sees it and the
                // remaining init steps are skipped.
                throw e;
            }
        }
    }

    @EventListener
    public void onBeforePluginDisabled(BeforePluginDisabledEvent event) {
        if (isInteresting(event)) {
            // Unregistering first stops later license events from bootstrapping repositories on a
            // scheduler that is being shut down.
            licenseEventRegistry.unregister(this);

            // The returned object is the monitor to wait on; each wait ends after the timeout or
            // on notify, and the loop re-checks isShutdown, so it exits only once shutdown
            // completes or the thread is interrupted.
            Object monitor = taskScheduler.shutdown();
            while (!taskScheduler.isShutdown()) {
                synchronized (monitor) {
                    try {
                        monitor.wait(SCHEDULER_SHUTDOWN_TIMEOUT);
                    } catch (InterruptedException e) {
                        // An interrupt ends the waiting early, but the logger factory below is
                        // still shut down.
                        break;
                    }
                }
            }

            loggerFactory.shutdown();
        }
    }

    private boolean isInteresting(PluginEnabledEvent event) {
        return event != null && isThisPlugin(event.getPlugin());
    }

    private boolean isInteresting(BeforePluginDisabledEvent event) {
        return event != null && isThisPlugin(event.getPlugin());
    }

    private boolean isThisPlugin(Plugin plugin) {
        // A null plugin or any key other than PLUGIN_FQ_NAME yields false.
        return plugin != null && PLUGIN_FQ_NAME.equals(plugin.getKey());
    }

    /**
     * Steps run in a fixed order: SVNKit, digest and platform directories first, then the license
     * listener, config path and license host, then the cleanup job, and the repository bootstrap
     * last; an exception from a step skips all later ones.
     */
    private void initializePlugin() throws TsException, IOException, SgException {
        log.info("add-on init sequence started");

        configureSVNKit();
        initializeHashProvider();
        initializePlatform();

        licenseEventRegistry.register(this);

        TsConfigFile.setDefaultIncludePath("subgit/stash.config");
        TsDefaultLicenseHost.init();

        scheduleRegularCleanup();

        scheduleRepositoriesUpgradeOrSync();
    }

    private void scheduleRegularCleanup(){
        // The runner is registered before the job is scheduled, so a runner exists for KEY when
        // the job first fires; this happens again on every enable.
        schedulerService.registerJobRunner(SgCleanupJobRunner.KEY, new SgCleanupJobRunner(log, jsonService, taskScheduler));
        try {
            JobConfig jobConfig = JobConfig.forJobRunnerKey(SgCleanupJobRunner.KEY)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(CLEANUP_INTERVAL, new Date(System.currentTimeMillis() + CLEANUP_INTERVAL)));
            schedulerService.scheduleJob(JobId.of("org.tmatesoft.subgit:cleanup"), jobConfig);
            log.info("regular cleanup job scheduled");
        } catch (SchedulerServiceException e) {
            // A scheduling failure is only logged, so initialization still goes on to bootstrap
            // the repositories.
            log.info(e.getMessage(), e);
        }
    }

    @EventListener
    public void onLicenseEvent(PluginLicenseEvent event) {
        // skip license check events
        if (event instanceof PluginLicenseCheckEvent) {
            return;
        }

        // skip maintenance period expiry events
        if (event instanceof PluginLicenseMaintenancePeriodExpiredEvent) {
            return;
        }

        // A null event passes both instanceof checks, is logged as "<null>" and still triggers the
        // reschedule below.
        log.info("license event received ({}), reloading repositories states",
                event == null ? "<null>" : event.getClass().getSimpleName());

        scheduleRepositoriesUpgradeOrSync();
    }

    private void scheduleRepositoriesUpgradeOrSync(){
        // remove all job schedules created with the old sync job runner before bootstrapping
        List<JobDetails> legacySyncJobs = schedulerService.getJobsByJobRunnerKey(JobRunnerKey.of("org.tmatesoft.subgit:SubGitSyncJobRunner"));
        // This runs on init and on every qualifying license event; an empty list goes straight to
        // the bootstrap.
        if (!legacySyncJobs.isEmpty()) {
            log.info("there are legacy sync jobs present: " + legacySyncJobs.size());
            for (JobDetails legacySyncJob : legacySyncJobs) {
                schedulerService.unscheduleJob(legacySyncJob.getJobId());
                log.info("legacy sync job unscheduled: " + legacySyncJob.getJobId());
            }
        }

        // Bootstraps every repository (global scope) in scheduled mode.
        taskScheduler.bootstrap(SgMirrorScope.global(), SgBootstrapSchedule.scheduled());
    }

    /**
     * Tries up to 16 times to obtain a digest from JGit and returns on the first non-null one; any
     * Throwable is swallowed, and if all attempts fail it returns without an error.
     */
    public static void initializeHashProvider(){
        int iteration = 0;
        for (; iteration < 16; ++iteration) {
            try {
                MessageDigest messageDigest = Constants.newMessageDigest();
                if (messageDigest != null) {
                    return;
                }
            } catch (Throwable e) {
                // ignore and retry
            }
        }
    }

    private void configureSVNKit() {
        FSRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        DAVRepositoryFactory.setup();

        // Sets the HTTP authentication schemes SVNKit may use, before any repository connection is
        // opened.
        System.setProperty("svnkit.http.methods", "Basic,Digest,NTLM,Negotiate");

        // Sends all SVNKit debug output to the add-on logger at debug level, whatever level SVNKit
        // passes.
        SVNDebugLog.setDefaultLog(new SVNDebugLogAdapter() {
            public void log(SVNLogType calledType, String message, byte[] dump) {
                // The dump bytes are decoded with the platform default charset.
                log.debug(message + " : " + new String(dump));
            }

            public void log(SVNLogType calledType, String message, Level l) {
                log.debug(message);
            }

            public void log(SVNLogType calledType, Throwable th, Level l) {
                log.debug(th != null ? th.getMessage() : "error", th);
            }
        });
    }

    private void initializePlatform() {
        // Resolves to <dataDir>/subgit/etc for system files and <dataDir>/subgit/usr for user
        // files.
        File subgitDirectory = new File(applicationPropertiesService.getDataDir(), "subgit");
        File systemDirectory = new File(subgitDirectory, "etc");
        File userDirectory = new File(subgitDirectory, "usr");

        // mkdirs results are not checked; folders that already exist are fine.
        systemDirectory.mkdirs();
        userDirectory.mkdirs();

        TsPlatform.setSystemSubGitDirectory(systemDirectory);
        TsPlatform.setUserSubGitDirectory(userDirectory);
    }
}
