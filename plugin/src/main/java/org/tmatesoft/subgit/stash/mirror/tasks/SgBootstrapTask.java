/*
 * Bootstraps mirroring down the scope tree. A global task collects all projects, a project task
 * collects its SubGit-related repositories, and a repository task reads its mirror stage.
 * runSecurely fills the childScopes and stage fields, then applies default settings.
 * postRunSecurely, which relies on those fields, bootstraps each child with the same parameters,
 * so one SgBootstrapSchedule is passed all the way down. When a schedule is present, it then
 * queues a sync or upgrade for a repository.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.mirror.util.SgRepositoryFilter;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;
import org.tmatesoft.translator.config.TsConfigDocGenerator;
import org.tmatesoft.translator.util.TsResourceBundle;

public class SgBootstrapTask extends SgMirrorTask {
    private final SgMirrorService mirrorService;

    private final SgBootstrapSchedule schedule;

    /**
     * Set by runSecurely only for repository scope, and read in postRunSecurely.
     */
    private SgMirrorStage stage;
    /**
     * Filled by runSecurely for global or project scope, and null for repository scope.
     */
    private Set<SgMirrorScope> childScopes;

    protected SgBootstrapTask(@NotNull SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler,
                              @NotNull String name,
                              @NotNull SgMirrorScope scope,
                              long timeToRun,
                              @Nullable Object parameters,
                              @NotNull SgMirrorService mirrorService,
                              @NotNull EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, securityContext);
        this.mirrorService = mirrorService;
        // Any other parameter type leaves schedule null. In that case shouldCancel is always false
        // and no sync or upgrade is scheduled.
        if (getParameters() instanceof SgBootstrapSchedule) {
            this.schedule = (SgBootstrapSchedule) super.getParameters();
        } else {
            this.schedule = null;
        }
    }

    @Override
    public boolean shouldCancel(@NotNull SgTask<SgSettingsSnapshot, SgMirrorScope> task) {
        // True only when this task carries a schedule and the other task is still PENDING. Started
        // or finished tasks are never cancelled.
        return schedule != null && task.getState() == SgTaskState.PENDING;
    }

    @Override
    protected void runSecurely(@NotNull SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        if (getScope().isGlobal()) {
            mirrorService.setLogLevel(data.get(SgMirrorOption.LOG_LEVEL));
            childScopes = collectProjects();
        } else if (getScope().isProject()) {
            childScopes = collectRepositories(getScope());
        } else if (getScope().isRepository()) {
            stage = data.get(SgMirrorOption.STAGE);
        }

        // Runs for every scope, but only global scope sets values. Other scopes just save an
        // unchanged editor.
        initDefaultSettings(getScope(), data);
    }

    private void initDefaultSettings(@NotNull SgMirrorScope scope, @NotNull SgSettingsSnapshot data) {
        SgSettingsEditor editor = data.editor();

        if (scope.isGlobal()) {
            SgSchedulerOptions schedulerOptions = data.get(SgMirrorOption.SCHEDULER_OPTIONS);
            // Pool sizes come from the snapshot at bootstrap, while SgApplyTask later resets the
            // core pool from user settings.
            getScheduler().setExecutorPoolSize(SgTaskScheduler.CORE_EXECUTOR_NAME, schedulerOptions.getMaxRunnersCount());
            getScheduler().setExecutorPoolSize(SgMirrorTaskFactory.PUSHES_EXECUTOR_NAME, data.get(SgMirrorOption.PUSHES_POOL_SIZE));
            getScheduler().setExecutorPoolSize(SgMirrorTaskFactory.GLOBAL_EXECUTOR_NAME, data.get(SgMirrorOption.GLOBAL_POOL_SIZE));
            getScheduler().setExecutorPoolSize(SgMirrorTaskFactory.PROJECTS_EXECUTOR_NAME, data.get(SgMirrorOption.PROJECTS_POOL_SIZE));

            // The default domain is looked up and stored only if none is set at this scope's
            // settings type, so an existing value is never overwritten.
            if (data.get(SgMirrorOption.CORE_DEFAULT_DOMAIN, scope.getSettingsType()) == null) {
                editor.set(SgMirrorOption.CORE_DEFAULT_DOMAIN, mirrorService.getAuthorsService().findDefaultDomain());
            }

            // Legacy files live under the home directory and current ones under the data
            // directory, using the same relative paths.
            File legacyGlobalAuthorsFile =  mirrorService.getAuthorsService().getLegacyGlobalAuthorsFile();
            File globalAuthorsFile =  mirrorService.getAuthorsService().getGlobalAuthorsFile();
            File legacyGlobalPasswordFile = new File(mirrorService.getApplicationPropertiesService().getHomeDir(), "subgit/passwd");
            File globalPasswordFile = new File(mirrorService.getApplicationPropertiesService().getDataDir(), "subgit/passwd");

            copyLegacyFileToShared(legacyGlobalAuthorsFile, globalAuthorsFile);
            copyLegacyFileToShared(legacyGlobalPasswordFile, globalPasswordFile);

            // Creates an authors file that holds only the commented resource-bundle header (empty
            // if the bundle has none) followed by "#". This happens when the file is missing or
            // unreadable, including after a failed legacy copy. A write failure is logged and does
            // not stop bootstrap.
            if (!SgFileUtil.isFileExistsAndReadable(globalAuthorsFile)) {
                 String header = TsResourceBundle.getInstance().getConfigFileHeader("authors");
                header = TsConfigDocGenerator.comment(header != null ? header : "");
                try {
                    mirrorService.writeTextFileContents(globalAuthorsFile, header + "#");
                } catch (SgException e) {
                    getLogger().error(e.getMessage(), e);
                }
            }
        }

        editor.save();
    }

    private void copyLegacyFileToShared(@NotNull File legacyFile, @NotNull File newFile) {
        // Copies only when the legacy file is readable and the new one is not. If the new file
        // exists but is unreadable, Files.copy throws FileAlreadyExistsException, which the catch
        // below logs.
        if (SgFileUtil.isFileExistsAndReadable(legacyFile) && !SgFileUtil.isFileExistsAndReadable(newFile)) {
            getLogger().info("copying legacy file from: " + legacyFile.toPath());
            getLogger().info("to: " + newFile.toPath());
            try {
                Files.copy(legacyFile.toPath(), newFile.toPath());
            } catch (IOException e) {
                // Copy errors are logged at info level and swallowed, so bootstrap continues
                // without the file.
                getLogger().info(e.getMessage(), e);
            }
        }
    }

    @Override
    protected void postRunSecurely(@NotNull SgSettingsSnapshot data) throws Throwable {
        // bootstrap the collected child scopes
        if (getScope().isGlobal() && childScopes != null) {
            for (SgMirrorScope projectScope : childScopes) {
                // Each child is bootstrapped with this task's parameters, so every repository
                // draws times from the same SgBootstrapSchedule and their syncs are spaced one
                // interval apart.
                getScheduler().bootstrap(projectScope, -1, getParameters());
            }
        } else if (getScope().isProject() && childScopes != null) {
            for (SgMirrorScope repositoryScope : childScopes) {
                getScheduler().bootstrap(repositoryScope, -1, getParameters());
            }
        } else if (getScope().isRepository()) {
            if (stage == SgMirrorStage.INSTALLED) {
                // schedule next sync if fetch interval is set and bootstrap is scheduled
                int fetchInterval = data.get(SgMirrorOption.SVN_FETCH_INTERVAL);
                // A fetch interval of 0 or less turns off scheduled sync. A null schedule means
                // this bootstrap was not scheduled.
                if (fetchInterval > 0 && schedule != null) {
                    schedule("sync", schedule.nextTime(data));
                }
            } else if (stage == SgMirrorStage.LEGACY && schedule != null) {
                // legacy mirrors get an upgrade scheduled
                schedule("upgrade", schedule.nextTime(data));
            }
        }
    }

    /**
     * Pages through the project's repositories 50 at a time until the last page. It skips
     * repositories with a null id and keeps only those that isInterestingRepository accepts. If
     * the project or its key cannot be found, it returns an empty set without querying any
     * repositories.
     */
    private Set<SgMirrorScope> collectRepositories(@NotNull SgMirrorScope projectScope) {
        Set<SgMirrorScope> scopes = new HashSet<>();

        Project project = mirrorService.getProjectService().getById(projectScope.getProjectId());

        if (project == null || project.getKey() == null) {
            return scopes;
        }

        PageRequest pr = new PageRequestImpl(0, 50);

        while (pr != null) {
            Page<? extends Repository> page = mirrorService.getRepositoryService().findByProjectKey(project.getKey(), pr);
            for (Repository repository : page.getValues()) {
                if (repository.getId() == null) {
                    continue;
                }
                if (isInterestingRepository(repository)) {
                    scopes.add(SgMirrorScope.forRepository(repository));
                    getLogger().info("repository [R-" + repository.getId() + "] considered interesting", repository.getId());
                } else {
                    getLogger().info("repository [R-" + repository.getId() + "] will not be bootstrapped, not a mirror", repository.getId());
                }
            }
            if (page.getIsLastPage()) {
                break;
            }
            pr = page.getNextPageRequest();
        }

        return scopes;
    }

    /**
     * Decides by inspecting the repository's directory on disk. Any exception, including a failure
     * to resolve that directory, is logged and treated as not related to SubGit, so one bad
     * repository does not stop collection.
     */
    private boolean isInterestingRepository(@Nullable Repository repository) {
        if (repository == null) {
            return false;
        }
        try {
            ApplicationPropertiesService applicationPropertiesService = mirrorService.getApplicationPropertiesService();
            File repositoryDir = applicationPropertiesService.getRepositoryDir(repository);
            return SgRepositoryFilter.isRelatedToSubGit(repositoryDir);
        } catch (Throwable th) {
            getLogger().info(th.getMessage(), th);
            return false;
        }
    }

    /**
     * Pages through all projects 50 at a time and keeps only those with both an id and a key,
     * since both are needed to build a project scope and look up its repositories later.
     */
    private Set<SgMirrorScope> collectProjects() {
        final Set<SgMirrorScope> scopes = new HashSet<>();

        PageRequest pr = new PageRequestImpl(0, 50);
        while (pr != null) {
            Page<? extends Project> page = mirrorService.getProjectService().findAll(pr);
            for (Project project : page.getValues()) {
                if (project.getId() != null && project.getKey() != null) {
                    scopes.add(SgMirrorScope.forProject(project));
                }
            }
            if (page.getIsLastPage()) {
                break;
            }
            pr = page.getNextPageRequest();
        }

        return scopes;
    }
}
