/*
 * Central service for a Stash plugin that links Git repositories to SVN mirrors. It builds layered
 * settings (defaults, then global, project and repository), works out a repository's mirror stage
 * from which config and status files exist on disk, and assembles the settings snapshot that
 * loadState returns for a scope. It also finds or creates a service account and publishes fetch
 * events under that account with raised permissions. Collaborating services come from the
 * constructor and are exposed through getters. The shared mutable state is the cached service user
 * id and the single platform instance used for every repository it opens.
 */
package org.tmatesoft.subgit.stash.mirror;

import ch.qos.logback.classic.Level;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.stash.exception.IntegrityException;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryMetadataService;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.ServiceUser;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserAdminService;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Operation;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jgit.lib.RepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsService;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsType;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.subgit.stash.web.SgLicenseManager;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SvnFetchEvent;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public class SgMirrorService {

    /**
     * These constants identify the service account: the name is used both as user name and display
     * name, and the lookup falls back to the email address built from the program host.
     */
    private static final String SERVICE_USER_NAME = TsVersion.getInstance().getReadableProgramName();
    private static final String SERVICE_USER_LABEL = TsVersion.getInstance().getProgramName();
    private static final String SERVICE_EMAIL = "support@" + TsVersion.getInstance().getProgramHost();

    /**
     * Reason text passed to the security service whenever permissions are raised to publish a
     * fetch event.
     */
    private static final String FETCH_SECURITY_MESSAGE = "New changes were fetched from SVN repository";

    private final Logger log;


    private final SgSubversionService subversionService;

    private final SecurityService securityService;
    private final UserAdminService userAdminService;
    private final UserService userService;

    private final RepositoryService repositoryService;

    private final StashAuthenticationContext authenticationContext;

    private final ProjectService projectService;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final EventPublisher eventPublisher;
    private final NavBuilder navBuilder;

    private final SgLicenseManager licenseManager;
    
    private final SgAuthorsService authorsService;
    private final SgUnsyncedService conflictsService;

    private final TsPlatform platform;

    private final SgSettingsService settingsService;

    private final RepositoryMetadataService repositoryMetadataService;

    private final SgLoggerFactory loggerFactory;
    
    /**
     * Caches the id of the service user created through the pre-3.9 API; -1 means no id is known.
     * Only findOrCreateServiceUserPre39x reads or writes it, always through get and compareAndSet.
     */
    private final AtomicInteger serviceUserId = new AtomicInteger(-1);

    public SgMirrorService(ApplicationPropertiesService applicationPropertiesService,
            RepositoryService repositoryService,
            RepositoryMetadataService repositoryMetadataService,
            ProjectService projectService,
            EventPublisher eventPublisher,
            SgLicenseManager licenseManager,
            SgSubversionService subversionService,
            SecurityService securityService,
            UserAdminService userAdminService,
            UserService userService,
            StashAuthenticationContext authenticationContext,
            SgAuthorsService authorsService,
            SgUnsyncedService conflictsService,
            SgSettingsService settingsService,
            SgLoggerFactory loggerFactory,
            NavBuilder navBuilder) {

        this.repositoryMetadataService = repositoryMetadataService;
        this.log = loggerFactory.getLogger("service");
        this.loggerFactory = loggerFactory;
        this.projectService = projectService;
        this.conflictsService = conflictsService;
        this.navBuilder = navBuilder;
        this.subversionService = subversionService;
        this.eventPublisher = eventPublisher;
        this.applicationPropertiesService = applicationPropertiesService;
        this.repositoryService = repositoryService;
        this.securityService = securityService;
        this.userAdminService = userAdminService;
        this.userService = userService;
        this.authenticationContext = authenticationContext;
        this.licenseManager = licenseManager;
        this.authorsService = authorsService;
        this.settingsService = settingsService;
        
        // One platform instance is created here and reused by getRepositoryStage and loadConflicts
        // for every repository they open.
        this.platform = TsPlatform.createPlatform();
        
    }
    
    /**
     * Builds the settings chain recursively, so each scope inherits from the one above. For a
     * repository scope in project 5 the calls go repository → project 5 → global → default
     * settings, and each level wraps its parent via createStashSettings. Any scope that is neither
     * global nor project is treated as a repository scope.
     */
    public SgSettings createSettings(SgMirrorScope scope) {
        SgSettings parent;
        if (scope.isGlobal()) {
            parent = settingsService.createDefaultSettings();
        } else if (scope.isProject()) {
            parent = createSettings(SgMirrorScope.global());
        } else {
            SgMirrorScope projectScope = SgMirrorScope.forProjectId(scope.getProjectId());
            parent = createSettings(projectScope);
        }
        return settingsService.createStashSettings(scope.getSettingsType(), parent, scope);
    }

    public TsPlatform getPlatform() {
        return platform;
    }

    /**
     * Plain "config" file in the repository's subgit directory; loadInstallConfiguration reads it
     * while the mirror is only configured.
     */
    @NotNull
    public File getUserVisibleConfigFile(ITsRepositoryArea repositoryArea) {
        return new File(repositoryArea.getSubgitDirectory(), "config");
    }

    /**
     * Hidden "stash.config" in the subgit directory; when it exists and no active config exists,
     * getRepositoryStage reports CONFIGURED.
     */
    @NotNull
    public File getUserHiddenConfigFile(ITsRepositoryArea repositoryArea) {
        return new File(repositoryArea.getSubgitDirectory(), "stash.config");
    }

    /**
     * "stash.config" in the active config directory; when it exists next to the active config, the
     * stage is INSTALLED and loadInstallConfiguration reads this file instead of the plain config.
     */
    @NotNull
    public File getActiveUserVisibleConfigFile(ITsRepositoryArea repositoryArea) {
        return new File(repositoryArea.getActiveConfigDirectory(), "stash.config");
    }

    /**
     * Publishes an SvnFetchEvent for the given ref deltas. A null repository or a null or empty
     * delta collection does nothing. Any failure, including permission errors, is logged at info
     * and swallowed, so callers are never interrupted.
     */
    public void forceRepositoryRefresh(final Repository repository, final Collection<TsRefDelta> refDeltas) {
        if (refDeltas == null || refDeltas.isEmpty() || repository == null) {
            return;
        }

        try {
            Operation<Void, Exception> operation = new Operation<Void, Exception>() {
                @Override
                public Void perform() {
                    // The collection is copied into a list because toRefChanges takes a List.
                    List<TsRefDelta> refDeltasList = new ArrayList<TsRefDelta>(refDeltas);
                    eventPublisher.publish(new SvnFetchEvent(SgMirrorService.this, repository, SgRefChange.toRefChanges(refDeltasList)));
                    return null;
                }
            };

            // A null service user means either someone is already authenticated or the account
            // could not be obtained; in both cases only the permission is raised within the
            // current context.
            StashUser user = getServiceUser();
            if (user == null) {
                // The event is published inside the operation, so its listeners run with
                // REPO_ADMIN permission.
                securityService.withPermission(Permission.REPO_ADMIN, FETCH_SECURITY_MESSAGE).call(operation);
            } else {
                securityService.impersonating(user, FETCH_SECURITY_MESSAGE).withPermission(Permission.REPO_ADMIN).call(operation);
            }
        } catch (Throwable e) {
            log.info("Failed to refresh repository '" + repository.getName() + "'", e);
        }
    }

    /**
     * Returns null whenever a user is authenticated, so that user's own identity is kept.
     * Otherwise it picks the account API by probing for the newer request class. If the reflective
     * path throws ClassNotFoundException, NoSuchMethodException or NoSuchElementException, it
     * falls back to the pre-3.9 path. Any other failure is logged and yields null.
     */
    @Nullable
    public StashUser getServiceUser() {
        StashUser user = authenticationContext.getCurrentUser();
        if (user != null) {
            return null;
        }

        try {
            if (isStashPre39xVersion()) {
                return findOrCreateServiceUserPre39x();
            }

            try {
                return findOrCreateServiceUser();
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchElementException e) {
                // unable to find, or create a service user through reflection, trying the old api
                log.info("Failed to obtain service user: " + SERVICE_USER_NAME, e);
                return findOrCreateServiceUserPre39x();
            }
        } catch (Throwable th) {
            log.info("Failed to obtain service user: " + SERVICE_USER_NAME, th);
            return null;
        }
    }

    private boolean isStashPre39xVersion() {
        try {
            // Passing false means the class is only located and not initialized, so probing runs
            // no static initializers; the plugin's own class loader is searched.
            Class.forName("com.atlassian.stash.user.ServiceUserCreateRequest", false, getClass().getClassLoader());
            return false;
        } catch (Throwable th) {
            // can not find the new classes, so stash must be pre 3.9.0 version
            return true;
        }
    }

    @Nullable
    private StashUser findOrCreateServiceUser() throws Exception {
        // Runs with ADMIN permission. It looks the account up by name, then by email, and creates
        // it only when both lookups return null. Every call to the newer API goes through
        // reflection, so an API without these methods or classes raises the exceptions that
        // getServiceUser catches.
        return securityService.withPermission(Permission.ADMIN, "Obtain SVN Mirror service account").call(new Operation<StashUser, Exception>() {
            @Override
            public StashUser perform() throws Exception {
                StashUser serviceUser = (StashUser) UserService.class.getMethod("getServiceUserByName", String.class).invoke(userService, SERVICE_USER_NAME);
                if (serviceUser == null) {
                    serviceUser = (StashUser) UserService.class.getMethod("findUserByNameOrEmail", String.class).invoke(userService, SERVICE_EMAIL);
                }
                if (serviceUser != null) {
                    return serviceUser;
                }

                Class<?> requestClass = Class.forName("com.atlassian.stash.user.ServiceUserCreateRequest");
                Class<?> builderClass = Class.forName("com.atlassian.stash.user.ServiceUserCreateRequest$Builder");

                // The builder setters are called only for their side effects and their return
                // values are discarded, so the builder instance itself must carry the state into
                // build().
                Object requestBuilder = builderClass
                        .getConstructor()
                        .newInstance();
                builderClass.getMethod("name", String.class).invoke(requestBuilder, SERVICE_USER_NAME);
                builderClass.getMethod("displayName", String.class).invoke(requestBuilder, SERVICE_USER_NAME);
                builderClass.getMethod("label", String.class).invoke(requestBuilder, SERVICE_USER_LABEL);
                builderClass.getMethod("emailAddress", String.class).invoke(requestBuilder, SERVICE_EMAIL);
                builderClass.getMethod("active", boolean.class).invoke(requestBuilder, true);

                Object request = builderClass.getMethod("build").invoke(requestBuilder);

                // The built request is passed to createServiceUser, looked up by the request
                // class, and its result is returned as the new account.
                return (StashUser) UserAdminService.class
                        .getMethod("createServiceUser", requestClass)
                        .invoke(userAdminService, request);
            }
        });
    }

    @Nullable
    private StashUser findOrCreateServiceUserPre39x() {
        // Runs with ADMIN permission. A cached id is tried first; if that user no longer exists,
        // the cache is reset to -1, but only if it still holds the same id. A new service user is
        // then created. Its id is stored only if the cache is still -1, so when another thread
        // cached an id first, this user is still returned but not cached.
        return securityService.withPermission(Permission.ADMIN, "Obtain SVN Mirror service account").call(new Operation<StashUser, IntegrityException>() {
            @Override
            public StashUser perform() throws IntegrityException {
                int id = serviceUserId.get();
                if (id >= 0) {
                    StashUser serviceUser = userService.getUserById(id);
                    if (serviceUser != null) {
                        return serviceUser;
                    }

                    serviceUserId.compareAndSet(id, -1);
                }

                ServiceUser serviceUser = userAdminService.createServiceUser(SERVICE_USER_NAME);
                // The id is boxed and may be null; checking it avoids a NullPointerException when
                // it is unboxed into the AtomicInteger.
                if (serviceUser.getId() != null) {
                    serviceUserId.compareAndSet(-1, serviceUser.getId());
                }
                return serviceUser;
            }
        });
    }

    public NavBuilder getNavBuilder() {
        return navBuilder;
    }

    public SgSubversionService getSubversionService() {
        return subversionService;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public ProjectService getProjectService() {
        return projectService;
    }

    public ApplicationPropertiesService getApplicationPropertiesService() {
        return applicationPropertiesService;
    }

    public SgAuthorsService getAuthorsService() {
        return authorsService;
    }

    public SgLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setLogLevel(String levelValue) {
        // Unrecognized names fall back to WARN: "debug" gives DEBUG, while "verbose" gives WARN.
        Level level = Level.toLevel(levelValue, Level.WARN);
        loggerFactory.setLevel(level);
        // The message is logged at warn level and reports the level actually applied, which may be
        // the fallback.
        log.warn("log level set to [" + level + "]");
    }

    /**
     * Decides the stage from files on disk; the order of checks matters. A local linked mirror
     * wins first. Without the user config the stage is INITIAL. A hidden stash.config without an
     * active config gives CONFIGURED. An active config together with the active stash.config gives
     * INSTALLED. An active config alone gives LEGACY if the status file parses, otherwise
     * EXTERNAL_REMOTE. With no active config, a readable status file gives LEGACY; anything else
     * is UNKNOWN. Example: config and stash.config in the subgit directory with no active config →
     * CONFIGURED.
     */
    private SgMirrorStage getRepositoryStage(File repositoryPath) {

        if (isLocalMirrorInstalled(repositoryPath)) {
            return SgMirrorStage.EXTERNAL_LOCAL;
        }

        ITsRepositoryArea repositoryArea = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);

        File userConfig = repositoryArea.getUserVisibleConfigFile();
        File activeConfig = repositoryArea.getActiveConfigFile();

        File stashUserHiddenConfig = getUserHiddenConfigFile(repositoryArea);
        File stashActiveConfig = getActiveUserVisibleConfigFile(repositoryArea);

        File statusFile = new File(repositoryArea.getSubgitDirectory(), "status");

        boolean activeConfigPresent = SgFileUtil.isFileExistsAndReadable(activeConfig);
        boolean userConfigPresent = SgFileUtil.isFileExistsAndReadable(userConfig);

        boolean stashActiveConfigPresent = SgFileUtil.isFileExistsAndReadable(stashActiveConfig);
        boolean stashUserHiddenConfigPresent = SgFileUtil.isFileExistsAndReadable(stashUserHiddenConfig);
        
        if (!userConfigPresent) {
            return SgMirrorStage.INITIAL;
        }

        if (!activeConfigPresent && stashUserHiddenConfigPresent) {
            return SgMirrorStage.CONFIGURED;
        }

        if (activeConfigPresent && stashActiveConfigPresent) {
            return SgMirrorStage.INSTALLED;
        }

        if (activeConfigPresent) {
            TsRepository subGitRepository = repositoryArea.createRepository(getPlatform());

            try {
                TsRepositoryInfo repositoryInfo = subGitRepository.readRepositoryInfo();
                // The license branch returns LEGACY under the same status-file condition checked
                // just below. A TsException while reading repository info is ignored, and that
                // later check still decides.
                if (repositoryInfo != null && repositoryInfo.getActiveLicenseId() != null && repositoryInfo.isAtlassianLicense(repositoryInfo.getActiveLicenseId())) {
                    Map<String, Object> legacyStatus = loadLegacyStatus(statusFile);
                    if (legacyStatus != null) {
                        return SgMirrorStage.LEGACY;
                    }
                }
            } catch (TsException e) {
            }

            if (loadLegacyStatus(statusFile) != null) {
                return SgMirrorStage.LEGACY;
            }

            return SgMirrorStage.EXTERNAL_REMOTE;
        }

        // Here the status file only has to be readable; above it also had to parse into a map
        // holding a "status" object.
        if (SgFileUtil.isFileExistsAndReadable(statusFile)) {
            return SgMirrorStage.LEGACY;
        }

        return SgMirrorStage.UNKNOWN;
    }

    /**
     * Without a license the scope is ignored and a global snapshot holding only stage NO_LICENSE
     * is returned. A global scope adds the global authors file and scheduler and long-poll
     * defaults. A project scope adds the project key and name when the project exists. A
     * repository scope reports MISSING, or detects the stage and collects repository data. Each
     * branch layers a values map over the scope's settings chain and snapshots all options.
     */
    public SgSettingsSnapshot loadState(SgMirrorScope scope) throws SgException {
        Map<SgSetting<?>, Object> values = new HashMap<SgSetting<?>, Object>();

        if (!getLicenseManager().hasLicense()) {
            values.put(SgMirrorOption.STAGE, SgMirrorStage.NO_LICENSE);
            return settingsService
                    .createValuesSettings(SgMirrorScope.global().getSettingsType(), createSettings(SgMirrorScope.global()), values)
                    .snapshot(SgMirrorOption.all());
        }

        if (scope.isGlobal()) {
            SgSettings settings = createSettings(scope);

            // A read failure of the global authors file propagates as SgException.
            String authorsFileContents = SgTextUtil.loadTextFileContents(getAuthorsService().getGlobalAuthorsFile());

            values.put(SgMirrorOption.AUTHORS, authorsFileContents);
            values.put(SgMirrorOption.STAGE, SgMirrorStage.GLOBAL);

            initDefaultSetting(settings, SgMirrorOption.SCHEDULER_OPTIONS, scope.getSettingsType(), values);
            initDefaultSetting(settings, SgMirrorOption.LONG_POLL_OPTIONS, scope.getSettingsType(), values);

            return settingsService
                    .createValuesSettings(scope.getSettingsType(), settings, values)
                    .snapshot(SgMirrorOption.all());
        } else if (scope.isProject()) {
            Project project = projectService.getById(scope.getProjectId());

            values.put(SgMirrorOption.STAGE, SgMirrorStage.PROJECT);
            if (project != null) {
                values.put(SgMirrorOption.PROJECT_KEY, project.getKey());
                values.put(SgMirrorOption.PROJECT_NAME, project.getName());
            }

            return settingsService
                    .createValuesSettings(scope.getSettingsType(), createSettings(scope), values)
                    .snapshot(SgMirrorOption.all());
        } else {
            int repositoryId = scope.getRepositoryId();

            Repository repository = repositoryService.getById(repositoryId);
            // The repository must exist and belong to the scope's project. For example, repository
            // 7 in project 3 requested under project 4 is reported as MISSING.
            if (repository == null || repository.getProject().getId().intValue() != scope.getProjectId()) {
                SgSettings settings = createSettings(scope);

                values.put(SgMirrorOption.STAGE, SgMirrorStage.MISSING);
                settings = settingsService.createValuesSettings(scope.getSettingsType(), settings, values);

                return settings.snapshot(SgMirrorOption.all());
            }

            File repositoryPath = applicationPropertiesService.getRepositoryDir(repository);

            ITsRepositoryArea repositoryArea = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);

            SgMirrorStage stage = getRepositoryStage(repositoryPath);

            SgSettings settings = createSettings(scope);

            // A CONFIGURED mirror layers the plain config file over the inherited settings, and an
            // INSTALLED one layers the active stash.config. PAUSED is never detected from disk; it
            // is derived only from INSTALLED when the loaded PAUSED setting is true.
            if (stage == SgMirrorStage.CONFIGURED) {
                settings = loadInstallConfiguration(scope, repository, repositoryArea, settings, false);
            } else if (stage == SgMirrorStage.INSTALLED) {
                settings = loadInstallConfiguration(scope, repository, repositoryArea, settings, true);
                boolean paused = settings.get(SgMirrorOption.PAUSED);
                stage = paused ? SgMirrorStage.PAUSED : stage;
            }

            // Unsynced refs are loaded for every stage found on disk; on error or when there are
            // no locations, the result is an empty array.
            SgUnsyncedRef[] unsynced = loadConflicts(repository, repositoryArea);

            values.put(SgMirrorOption.STAGE, stage);
            values.put(SgMirrorOption.DEFAULT_SVN_CACHE_PATH, getSubversionService().getDefaultCachePath());

            values.put(SgMirrorOption.REPOSITORY_PATH, repositoryPath);
            values.put(SgMirrorOption.REPOSITORY_EMPTY, repositoryMetadataService.isEmpty(repository));

            values.put(SgMirrorOption.REPOSITORY_NAME, repository.getName());
            values.put(SgMirrorOption.REPOSITORY_SLUG, repository.getSlug());

            values.put(SgMirrorOption.PROJECT_KEY, repository.getProject().getKey());
            values.put(SgMirrorOption.PROJECT_NAME, repository.getProject().getName());
            
            // An empty result is stored as null, and the separate boolean records whether any
            // unsynced refs exist.
            values.put(SgMirrorOption.UNSYNCED_REFS, unsynced.length > 0 ? unsynced : null);
            values.put(SgMirrorOption.HAS_UNSYNCED_REFS, unsynced.length > 0);

            values.put(SgMirrorOption.SVN_UUID, loadSvnUUID(repository));

            // Only these stages receive resolved defaults. INITIAL gets the credential, domain and
            // layout defaults; the configured, installed and paused stages get the translation and
            // fetch defaults. EXTERNAL_LOCAL, EXTERNAL_REMOTE, LEGACY and UNKNOWN get none.
            if (stage == SgMirrorStage.INITIAL) {
                initDefaultSetting(settings, SgMirrorOption.CREDENTIALS, scope.getSettingsType(), values);
                initDefaultSetting(settings, SgMirrorOption.CORE_DEFAULT_DOMAIN, scope.getSettingsType(), values);
                initDefaultSetting(settings, SgMirrorOption.LAYOUT_TYPE, scope.getSettingsType(), values);
            } else if (stage == SgMirrorStage.CONFIGURED || stage == SgMirrorStage.INSTALLED || stage == SgMirrorStage.PAUSED) {
                initDefaultSetting(settings, SgMirrorOption.SVN_MINIMAL_REVISION, scope.getSettingsType(), values);

                initDefaultSetting(settings, SgMirrorOption.TRANSLATE_IGNORES, scope.getSettingsType(), values);
                initDefaultSetting(settings, SgMirrorOption.TRANSLATE_EOLS, scope.getSettingsType(), values);

                initDefaultSetting(settings, SgMirrorOption.AUTHORS_MAPPING, scope.getSettingsType(), values);

                initDefaultSetting(settings, SgMirrorOption.SVN_FETCH_INTERVAL, scope.getSettingsType(), values);

                initDefaultSetting(settings, SgMirrorOption.CREDENTIALS, scope.getSettingsType(), values);
                initDefaultSetting(settings, SgMirrorOption.CORE_DEFAULT_DOMAIN, scope.getSettingsType(), values);
            }

            // The values map is layered over the settings, so the explicit values collected above
            // take part alongside the inherited and file-based ones.
            settings = settingsService.createValuesSettings(scope.getSettingsType(), settings, values);

            return settings.snapshot(SgMirrorOption.all());
        }
    }

    /**
     * Parses the chosen config file into settings whose parent is parentSetting. It then layers
     * the raw config text and the repository's default authors file on top as explicit values. A
     * null repository id is rejected, and read failures propagate as SgException.
     */
    public SgSettings loadInstallConfiguration(SgMirrorScope scope, Repository repository, ITsRepositoryArea repositoryArea, SgSettings parentSetting, boolean active) throws SgException {
        if (repository.getId() == null) {
            throw new SgException("Missing repository Id [" + scope + "]");
        }

        String configFileContents = SgTextUtil.loadTextFileContents(active ? getActiveUserVisibleConfigFile(repositoryArea) : getUserVisibleConfigFile(repositoryArea));
        SgSettings configSettings = settingsService.createConfigSettings(scope.getSettingsType(), parentSetting, configFileContents);
        
        Map<SgSetting<?>, Object> values = new HashMap<SgSetting<?>, Object>();

        values.put(SgMirrorOption.CONFIG, configFileContents);

        String authorsFileContents = SgTextUtil.loadTextFileContents(repositoryArea.getDefaultAuthorsFile());

        values.put(SgMirrorOption.AUTHORS, authorsFileContents);

        return settingsService.createValuesSettings(scope.getSettingsType(), configSettings, values);
    }

    /**
     * Parses the file as JSON and returns the nested "status" object only when it is itself a JSON
     * object. For example, {"status":{"state":"ok"}} returns {state=ok}, {"status":"ok"} returns
     * null, and an unreadable file or malformed JSON also returns null.
     */
    public Map<String, Object> loadLegacyStatus(File statusFile) {
        try {
            String contents = SgTextUtil.loadTextFileContents(statusFile);
            Map<String, Object> status = new GsonBuilder().create().fromJson(contents, Map.class);

            if (status != null && status.get("status") instanceof Map) {
                return (Map<String, Object>) status.get("status");
            }

            return null;
        } catch (SgException | JsonParseException e) {
            return null;
        }
    }

    /**
     * Returns the raw contents of the repository area's SVN UUID file, or null when it cannot be
     * read.
     */
    public String loadSvnUUID(Repository repository) {
        File repositoryDirectory = applicationPropertiesService.getRepositoryDir(repository);
        ITsRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryDirectory);
        try {
            return SgTextUtil.loadTextFileContents(area.getSvnUUIDFile());
        } catch (SgException e) {
            return null;
        }
    }

    /**
     * Conflicts are loaded only for the first location in the repository options, and the count
     * and elapsed milliseconds are logged. The area must create a TsProxyRepository for the cast
     * to succeed. A TsException is logged, and the method returns an empty array.
     */
    private SgUnsyncedRef[] loadConflicts(Repository repository, ITsRepositoryArea repositoryArea) {
        long startTime = System.currentTimeMillis();

        TsProxyRepository proxyRepository = (TsProxyRepository) repositoryArea.createRepository(platform);
        try {
            TsRepositoryOptions repositoryOptions = proxyRepository.loadRepositoryOptions();
            List<TsLocation> locations = proxyRepository.getLocations(repositoryOptions);
            if (locations.size() > 0) {
                List<SgUnsyncedRef> conflictDescriptions = conflictsService.loadConflicts(repository, locations.get(0));
                TsLogger.getLogger().info("conflicts loaded (%s) in %sms",
                        new Object[]{conflictDescriptions.size(), System.currentTimeMillis() - startTime});
                return conflictDescriptions.toArray(new SgUnsyncedRef[conflictDescriptions.size()]);
            }
        } catch (TsException e) {
            TsLogger.getLogger().info(e.getMessage(), new Object[]{e});
        }
        return new SgUnsyncedRef[0];
    }

    /**
     * When the settings hold no value for the key at the given settings type, the value resolved
     * by get(key) without a type, which may be inherited, is copied into values. Keys that already
     * have a value at that type are left alone.
     */
    private <T> void initDefaultSetting(SgSettings data, SgSetting<T> key, SgSettingsType type, Map<SgSetting<?>, Object> values) {
        if (data.get(key, type) == null) {
            values.put(key, data.get(key));
        }
    }

    /**
     * Normalizes text before writing it as UTF-8: CRLF and lone CR become LF, tabs become four
     * spaces, and the result is trimmed. CRLF is replaced first so it yields one LF rather than
     * two. Example: "a\r\n\tb\r" becomes "a\n    b". Encoding or write failures are logged at info
     * and not rethrown.
     */
    public void writeTextFileContents(File file, String contents) throws SgException {
        try {
            GsFileUtil.writeFileContents(file, contents.replace("\r\n", "\n").replace("\r", "\n").replace("\t", "    ").trim().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.info(e.getMessage(), e);
        } catch (GsException e) {
            log.info(e.getMessage(), e);
        }
    }

    /**
     * Returns true only when the path is linked to an SVN repository area and neither the user
     * config nor the active config exists. detectLinkedSvnRepositoryArea is called for its
     * exception alone: any Throwable from it or the later checks gives false.
     */
    private static boolean isLocalMirrorInstalled(File repositoryPath) {
        try {
            TsMirrorRepositoryArea.detectLinkedSvnRepositoryArea(repositoryPath);
            ITsRepositoryArea repositoryArea = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);

            File remoteUserConfigFile = repositoryArea.getUserVisibleConfigFile();
            File remoteActiveConfigFile = repositoryArea.getActiveConfigFile();

            // true if local (svn+gs) folder
            return !SgFileUtil.isFileExistsAndReadable(remoteUserConfigFile) && !SgFileUtil.isFileExistsAndReadable(remoteActiveConfigFile);
        } catch (Throwable th) {
            // 'not a uber repository' or it is not a local mirror
        }

        return false;
    }

    /**
     * Console whose output and error streams both discard everything written to them.
     */
    public TsConsole getDummyConsole() {
        return new TsConsole(new PrintStream(SVNFileUtil.DUMMY_OUT), new PrintStream(SVNFileUtil.DUMMY_OUT));
    }

    /**
     * Opens the directory as a bare Git repository with it as the git dir. The returned JGit
     * repository holds resources and is the caller's to close.
     */
    public org.eclipse.jgit.lib.Repository createGitRepository(File repositoryDirectory) throws IOException {
        RepositoryBuilder builder = new RepositoryBuilder();
        builder.setBare();
        builder.setGitDir(repositoryDirectory);

        return builder.build();
    }
}
