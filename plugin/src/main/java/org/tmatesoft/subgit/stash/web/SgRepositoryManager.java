/*
 * Connects Stash repositories to SVN mirror installations on disk and keeps one background sync
 * job scheduled per mirrored repository. Detection methods resolve a repository's directory
 * through applicationPropertiesService and then inspect the mirror areas and config files inside
 * it. Scheduling relies on registerSyncJobRunner having registered SgRepositorySync under
 * SYNC_JOB_RUNNER_KEY, because every scheduled job names that key and passes the repository id as
 * its only parameter. Refreshes publish an SvnFetchEvent under elevated permission, impersonating
 * a lazily created service account when one could be made. Installed repository ids live in
 * repositoryInfoStorage, which onInstallCompleted fills and onUninstall clears along with the job.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.stash.exception.IntegrityException;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.ServiceUser;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.StashUserVisitor;
import com.atlassian.stash.user.UserAdminService;
import com.atlassian.stash.user.UserType;
import com.atlassian.stash.util.Operation;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.web.model.SgRepositoryInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public class SgRepositoryManager {

    private static final Logger LOG = LoggerFactory.getLogger(SgRepositoryManager.class);

    private static final String SERVICE_USER_NAME = "Sync Service <service@sync.example>";
    /**
     * Sentinel cached in serviceUser after account creation fails, so creation is not retried on
     * every call; getServiceUser turns it back into null.
     */
    private static final ServiceUser SERVICE_USER_STUB = new ServiceUserStub();

    public static final String FETCH_SECURITY_MESSAGE = "New changes were fetched from SVN repository";

    /**
     * Prefix of the per-repository job ID; the repository id is appended, so each repository has
     * at most one job ID.
     */
    private static final String SYNC_JOB_NAME_PREFIX = "org.tmatesoft.subgit:SubGitSyncJob:";
    private static final JobRunnerKey SYNC_JOB_RUNNER_KEY = JobRunnerKey.of("org.tmatesoft.subgit:SubGitSyncJobRunner");

    private final SgRepositoryInfoStorage repositoryInfoStorage;
    private final RepositoryService repositoryService;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final SchedulerService schedulerService;
    private final SecurityService securityService;
    private final EventPublisher eventPublisher;
    private final TsPlatform platform;
    private final SgLicenseManager licenseManager;
    private final UserAdminService userAdminService;

    /**
     * Starts empty and is filled once by getServiceUser with either the created account or
     * SERVICE_USER_STUB; compareAndSet keeps the first value stored.
     */
    private final AtomicReference<ServiceUser> serviceUser;

    public SgRepositoryManager(SgRepositoryInfoStorage repositoryInfoStorage,
                               RepositoryService repositoryService,
                               ApplicationPropertiesService applicationPropertiesService,
                               SecurityService securityService,
                               SchedulerService schedulerService,
                               EventPublisher eventPublisher,
                               UserAdminService userAdminService,
                               SgLicenseManager licenseManager) {
        this.repositoryInfoStorage = repositoryInfoStorage;
        this.repositoryService = repositoryService;
        this.applicationPropertiesService = applicationPropertiesService;
        this.securityService = securityService;
        this.schedulerService = schedulerService;
        this.eventPublisher = eventPublisher;
        this.userAdminService = userAdminService;
        this.licenseManager = licenseManager;

        this.platform = TsPlatform.createPlatform();
        this.serviceUser = new AtomicReference<>(null);
    }

    public TsPlatform getPlatform() {
        return platform;
    }

    public SgRepositoryInfoStorage getRepositoryInfoStorage() {
        return repositoryInfoStorage;
    }

    public SgLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public Repository getRepositoryById(final Integer id) {
        try {
            // Runs the lookup with REPO_ADMIN granted, so the result does not depend on the
            // calling user's rights; any failure is logged and turned into null.
            return securityService.withPermission(Permission.REPO_ADMIN, "Get repository instance").call(new Operation<Repository, Exception>() {
                public Repository perform() {
                    return repositoryService.getById(id);
                }
            });
        } catch (Exception e) {
            LOG.info("Failed to find repository by ID: " + id, e);
            return null;
        }
    }

    public File getRepositoryPath(Repository repository) {
        return applicationPropertiesService.getRepositoryDir(repository);
    }

    public String getRepositoryName(Repository repository) {
        if (repository == null) {
            // Null comes from getRepositoryById failures, so log messages still get a readable
            // name.
            return "<unknown>";
        }

        Project project = repository.getProject();
        // Produces "projectName/slug", for example "Core/app" for slug "app" in project "Core".
        return project.getName() + "/" + repository.getSlug();
    }

    public SgMessage getRepositoryStatus(Repository repository) {
        File repositoryRoot = applicationPropertiesService.getRepositoryDir(repository);
        // Status is stored as JSON in subgit/status under the repository's own directory.
        File statusFile = new File(repositoryRoot, "subgit/status");

        try {
            String contents = SVNFileUtil.readFile(statusFile);
            // A missing or unreadable file and malformed JSON all end in null, so callers cannot
            // tell "no status" from "broken status".
            if (contents == null) {
                return null;
            }

            return SgMessage.fromJson(new JSONObject(contents));
        } catch (SVNException e) {
            LOG.info(e.getMessage(), e);
            return null;
        } catch (JSONException e) {
            LOG.info(e.getMessage(), e);
            return null;
        }
    }

    public File getTempDirectory() {
        return new File(applicationPropertiesService.getTempDir(), "subgit");
    }

    public File getSubGitDirectory() {
        return new File(applicationPropertiesService.getHomeDir(), "subgit");
    }

    public File getLibDirectory() {
        TsVersion version = TsVersion.getInstance();
        // The directory is keyed by version and build number, for example version "3.0" with build
        // "100" gives lib/3.0-100, so each build gets its own library folder.
        String versionString = version.getVersion() + "-" + version.getBuildNumber();
        return new File(getSubGitDirectory(), "lib/" + versionString);
    }

    public boolean isRemoteMirrorInstalled(Repository repository) {
        try {
            File repositoryPath = getRepositoryPath(repository);
            // Any exception while resolving the area or checking the file counts as "not
            // installed", so this method never throws.
            ITsRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);
            return area.getActiveConfigFile().isFile();
        } catch (Throwable th) {
            return false;
        }
    }

    public boolean isRemoteMirrorConfigPresent(Repository repository) {
        try {
            File repositoryPath = getRepositoryPath(repository);
            ITsRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);
            // Differs from isRemoteMirrorInstalled by checking the user-visible config rather than
            // the active one, so it is true for a configured but not yet active mirror.
            return area.getUserVisibleConfigFile().isFile();
        } catch (Throwable th) {
            return false;
        }
    }

    public boolean isLocalMirrorInstalled(Repository repository) {
        try {
            // The call is made only for its exception: if no linked SVN area is found it throws
            // and the method returns false.
            TsMirrorRepositoryArea.detectLinkedSvnRepositoryArea(getRepositoryPath(repository));
            // A remote config, active or merely present, takes precedence, so a repository is
            // never reported as both a local and a remote mirror.
            return !isRemoteMirrorInstalled(repository) && !isRemoteMirrorConfigPresent(repository);
        } catch (Throwable th) {
            return false;
        }
    }

    public boolean isSubGitInstalled(Repository repository) {
        return isRemoteMirrorInstalled(repository) || isLocalMirrorInstalled(repository);
    }

    public File getGlobalAuthorsFile() {
        return new File(getSubGitDirectory(), "authors.txt");
    }

    public boolean isSubGitInstalledByStash(Repository repository) {
        try {
            File repositoryPath = getRepositoryPath(repository);
            // Returns true only when a proxy area exists, its config is active, a license id is
            // set, and that license is an Atlassian one; every other case, including exceptions,
            // gives false.
            TsProxyRepositoryArea area = TsProxyRepositoryArea.detect(repositoryPath);
            if (area == null) {
                return false;
            }

            TsRepository repo = area.createRepository(getPlatform());
            if (!repo.hasActiveConfigFile()) {
                return false;
            }

            TsRepositoryInfo repositoryInfo = repo.readRepositoryInfo();
            String activeLicenseId = repositoryInfo.getActiveLicenseId();
            if (activeLicenseId == null) {
                return false;
            }

            return repositoryInfo.isAtlassianLicense(activeLicenseId);
        } catch (Throwable th) {
            LOG.info("Failed to detect SubGit installation for repository " + getRepositoryName(repository), th);
            return false;
        }
    }

    /**
     * Removes only hooks reported as installed at each location; a repository without a proxy area
     * is left untouched and returns quietly.
     */
    public void uninstallExistingHooks(Repository repository) throws TsException {
        File repositoryPath = getRepositoryPath(repository);
        ITsRepositoryArea area = TsProxyRepositoryArea.detect(repositoryPath);
        if (area == null) {
            return;
        }

        TsRepository repo = area.createRepository(getPlatform());
        // Unlike the detection methods, errors here propagate as TsException to the caller.
        List<TsLocation> locations = repo.loadLocations();
        for (TsLocation location : locations) {
            if (location.areGitHooksInstalled()) {
                location.uninstallHooks();
            }
        }
    }

    /**
     * Entries with a null id are skipped, and if the storage read fails the ids collected so far
     * are returned, possibly none.
     */
    public List<Integer> listRepositories() {
        final List<Integer> repositories = new ArrayList<Integer>();

        try {
            securityService.withPermission(Permission.REPO_ADMIN, "Refresh repository.").call(new Operation<Void, Exception>() {
                public Void perform() {
                    for (SgRepositoryInfo info : repositoryInfoStorage.listRepositories()) {
                        Integer id = info.getRepositoryId();
                        if (id == null) {
                            LOG.info("Unknown repository id");
                            continue;
                        }

                        repositories.add(id);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            LOG.info("Failed to fetch SubGit managed repositories list", e);
        }

        return repositories;
    }

    public void registerSyncJobRunner() {
        try {
            // Must run before any job scheduled with SYNC_JOB_RUNNER_KEY can execute; failures are
            // only logged, so registration problems surface as jobs that never run.
            schedulerService.registerJobRunner(SYNC_JOB_RUNNER_KEY, new SgRepositorySync(this));
            LOG.info("Successfully registered repository sync job runner " + SYNC_JOB_RUNNER_KEY);
        } catch (Throwable th) {
            LOG.info("Failed to register repository sync job runner " + SYNC_JOB_RUNNER_KEY, th);
        }
    }

    public void unregisterSyncJobRunner() {
        try {
            schedulerService.unregisterJobRunner(SYNC_JOB_RUNNER_KEY);
            LOG.info("Successfully unregistered repository sync job runner " + SYNC_JOB_RUNNER_KEY);
        } catch (Throwable th) {
            LOG.info("Failed to unregister repository sync job runner " + SYNC_JOB_RUNNER_KEY, th);
        }
    }

    public void scheduleRepositorySync(Repository repo) throws TsException {
        // Passing -1 as the default interval means the repository's configured interval always
        // wins the Math.max below.
        scheduleRepositorySync(repo, System.currentTimeMillis(), -1);
    }

    public void scheduleRepositorySync(Repository repo, long fetchStart, long defaultFetchInterval) throws TsException {
        if (repo == null) {
            return;
        }

        Integer repositoryId = repo.getId();
        if (repositoryId == null) {
            LOG.info("Failed to fetch repository id for repository " + getRepositoryName(repo));
            return;
        }

        File repositoryPath = getRepositoryPath(repo);
        if (repositoryPath == null) {
            LOG.info("Failed to fetch repository path for repository " + getRepositoryName(repo));
            return;
        }

        ITsRepositoryArea area = TsProxyRepositoryArea.detect(repositoryPath);
        if (area == null) {
            LOG.info("Failed to resolve repository path for repository " + getRepositoryName(repo));
            return;
        }

        TsRepository repository = area.createRepository(platform);
        TsRepositoryOptions repositoryOptions = repository.loadRepositoryOptions();
        // Configured interval is in seconds and is converted to milliseconds here.
        long configuredFetchInterval = repositoryOptions.getFetchInterval()*1000L;

        String repositoryName = getRepositoryName(repo);
        String jobName = getJobName(repositoryId);
        Map<String, Serializable> parameters = new HashMap<String, Serializable>();
        parameters.put(SgRepositorySync.REPOSITORY_ID, repositoryId);

        // The larger of configured and default wins; a result of 1000 ms or less falls back to one
        // minute, for example configured 0 s with default -1 gives max(0, -1) = 0 and then 60000.
        long fetchInterval = Math.max(configuredFetchInterval, defaultFetchInterval);
        if (fetchInterval <= 1000) {
            fetchInterval = 60000;
        }
        // Keeps the schedule on the grid of fetchStart plus whole intervals while making sure the
        // first run is in the future.
        Date start = getSafeFetchStart(fetchStart, fetchInterval);

        try {
            // RUN_ONCE_PER_CLUSTER makes each tick execute on only one cluster node; the
            // REPOSITORY_ID parameter is what tells SgRepositorySync which repository to fetch.
            schedulerService.scheduleJob(JobId.of(jobName),
                    JobConfig.forJobRunnerKey(SYNC_JOB_RUNNER_KEY)
                            .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                            .withParameters(parameters)
                            .withSchedule(Schedule.forInterval(fetchInterval, start)));
            LOG.info("Repository sync job " + jobName + " is scheduled for repository " + repositoryName + "; start: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start) + "; interval: " + fetchInterval);
        } catch (SchedulerServiceException e) {
            // Scheduling failures are logged, not thrown, so callers cannot tell whether a job
            // exists.
            LOG.info("Failed to schedule repository sync job " + jobName, e);
        }
    }

    private Date getSafeFetchStart(long fetchStart, long fetchInterval) {
        // a start in the past is moved to the next slot of the fetchStart + n * fetchInterval grid after now

        if (fetchStart > System.currentTimeMillis()) {
            // future date is used as is
            return new Date(fetchStart);
        }

        long now = System.currentTimeMillis();

        // Example: fetchStart 0, interval 60000, now 150000 gives 0 + 60000 * (150000 / 60000 = 2)
        // + 60000 = 180000, the first slot after now; since fetchStart is not in the future here,
        // Math.abs is just now minus fetchStart.
        long safeFetchStart = fetchStart + fetchInterval * (Math.abs(now - fetchStart) / fetchInterval) + fetchInterval;
        // makes sure the start lies in the future, with a bounded number of steps
        int i = 0;
        // Rechecks the clock because time may pass after now was read; the cap of 1000 steps keeps
        // the loop finite.
        while (i < 1000 && safeFetchStart <= System.currentTimeMillis()) {
            safeFetchStart += fetchInterval;
            i++;
        }

        return new Date(safeFetchStart);
    }

    public void unscheduleRepositorySync(Integer repositoryId) {
        if (repositoryId == null) {
            return;
        }

        // The repository is looked up only for the log message, so a deleted repository still gets
        // its job removed under the rebuilt job ID.
        String repositoryName = getRepositoryName(getRepositoryById(repositoryId));
        String jobName = getJobName(repositoryId);
        schedulerService.unscheduleJob(JobId.of(jobName));
        LOG.info("Repository sync job " + jobName + " is unscheduled for repository " + repositoryName);
    }

    private String getJobName(Integer repositoryId) {
        return SYNC_JOB_NAME_PREFIX + repositoryId;
    }

    public void forceRefreshRepository(final Repository repository, final Collection<RefChange> refChanges) {
        // An empty or null change set triggers no event at all.
        if (refChanges == null || refChanges.isEmpty()) {
            return;
        }

        try {
            Operation<Void, Exception> operation = new Operation<Void, Exception>() {
                public Void perform() {
                    eventPublisher.publish(new SvnFetchEvent(SgRepositoryManager.this, repository, refChanges));
                    return null;
                }
            };

            StashUser user = getServiceUser();
            if (user == null) {
                // Without a service account the event is published with REPO_ADMIN granted to the
                // current context rather than under a dedicated identity.
                securityService.withPermission(Permission.REPO_ADMIN, FETCH_SECURITY_MESSAGE).call(operation);
            } else {
                // With a service account, listeners see the event as coming from that user,
                // carrying REPO_ADMIN.
                securityService.impersonating(user, FETCH_SECURITY_MESSAGE).withPermission(Permission.REPO_ADMIN).call(operation);
            }
        } catch (Throwable e) {
            // All errors, including those from listeners run during publish, are swallowed and
            // logged.
            LOG.info("Failed to refresh repository '" + repository.getName() + "'", e);
        }
    }

    public void onUninstall(Integer id) {
        if (id == null) {
            return;
        }

        try {
            // Each cleanup step has its own try block so a failing storage delete does not stop
            // the job from being unscheduled.
            getRepositoryInfoStorage().deleteRepository(id);
        } catch (Throwable th) {
            LOG.info("Failed to unregister repository " + id, th);
        }

        try {
            unscheduleRepositorySync(id);
        } catch (Throwable th) {
            LOG.info("Failed to unschedule background job for repository: " + id + "; job name: " + getJobName(id), th);
        }
    }

    public void onInstallCompleted(Integer id) {
        if (id == null) {
            return;
        }

        // Records the id so isInstalled and listRepositories report it; the sync job is not
        // scheduled here.
        getRepositoryInfoStorage().storeRepository(id);
    }

    public boolean isInstalled(Integer id) {
        if (id == null) {
            return false;
        }

        return getRepositoryInfoStorage().isInstalled(id);
    }

    public void configureTempAndJNADirectory(File libDirectory) throws TsException {
        getPlatform().configureTempAndJNADirectory(getTempDirectory(), libDirectory);
    }

    @Nullable
    public ServiceUser getServiceUser() {
        ServiceUser current = serviceUser.get();

        // Two threads may both try to create the account when the reference is empty;
        // compareAndSet keeps only the first result, and both then read the stored value.
        if (current == null) {
            ServiceUser user;
            try {
                user = createServiceUser();
            } catch (Throwable th) {
                LOG.info("Failed to create service user: " + SERVICE_USER_NAME, th);
                // Caching the stub means a failed creation is not retried for the life of this
                // manager.
                user = SERVICE_USER_STUB;
            }

            serviceUser.compareAndSet(null, user);
        }

        ServiceUser updated = serviceUser.get();
        // Callers get null instead of the stub and must handle that, as forceRefreshRepository
        // does.
        return updated == SERVICE_USER_STUB ? null : updated;
    }

    @Nullable
    private ServiceUser createServiceUser() {
        // Account creation needs global ADMIN, so it is granted for this one call.
        return securityService.withPermission(Permission.ADMIN, "Create SVN Mirror service account.").call(
                new Operation<ServiceUser, IntegrityException>() {
                    public ServiceUser perform() throws IntegrityException {
                        return userAdminService.createServiceUser(SERVICE_USER_NAME);
                    }
                }
        );
    }

    /**
     * Placeholder account used only as the failure sentinel; getServiceUser never hands it out,
     * and it reports id -1 and inactive.
     */
    private static class ServiceUserStub implements ServiceUser {
        public <T> T accept(@Nonnull StashUserVisitor<T> stashUserVisitor) {
            // Visitors receive the stub itself, as for a real service user.
            return stashUserVisitor.visit(this);
        }

        @Nonnull
        public String getDisplayName() {
            return SERVICE_USER_NAME;
        }

        @javax.annotation.Nullable
        public Integer getId() {
            return -1;
        }

        @Nonnull
        public UserType getType() {
            return UserType.SERVICE;
        }

        public boolean isActive() {
            return false;
        }

        @Nonnull
        public String getSlug() {
            return SERVICE_USER_NAME;
        }

        public String getEmailAddress() {
            return SERVICE_USER_NAME;
        }

        @Nonnull
        public String getName() {
            return SERVICE_USER_NAME;
        }
    }

}
