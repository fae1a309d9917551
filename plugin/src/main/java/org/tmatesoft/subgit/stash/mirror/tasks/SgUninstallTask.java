/*
 * Removes a project's or repository's mirror state. It deletes the mirror files on disk, and it
 * can also clear every mirror setting for the scope. isRunnable lets a repository scope run only
 * when the repository's user-visible config file can be read; that check runs under the escalated
 * security context. isApplicableFor refuses global scopes and limits repository scopes to a fixed
 * set of stages. runSecurely calls the parent first. For a repository scope it then deletes files
 * under the path stored in the snapshot, and in every case it clears settings last.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.util.Operation;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;

public class SgUninstallTask extends SgMirrorTask {
    private final SgMirrorService mirrorService;

    public SgUninstallTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, securityContext);

        this.mirrorService = mirrorService;
    }

    @Override
    public boolean isRunnable() {
        // Global and project scopes skip the config-file check and rely only on the parent's
        // decision.
        if (getScope().isGlobal() || getScope().isProject()) {
            return super.isRunnable();
        }

        try {
            // The parent check is evaluated first, so the repository lookup is skipped when the
            // base task cannot run. Any Throwable from the lookup makes the task not runnable
            // instead of propagating.
            return super.isRunnable() && runSecurely(new Operation<Boolean, Throwable>() {
                @Override
                public Boolean perform() throws Throwable {
                    Repository repository = mirrorService.getRepositoryService().getById(getScope().getRepositoryId());
                    // A repository id that no longer resolves gives false.
                    if (repository != null) {
                        File repositoryDir = mirrorService.getApplicationPropertiesService().getRepositoryDir(repository);
                        ITsRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryDir);
                        return SgFileUtil.isFileExistsAndReadable(area.getUserVisibleConfigFile());
                    }
                    return false;
                }
            });
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean isApplicableFor(SgSettingsSnapshot data) {
        if (!super.isApplicableFor(data)) {
            return false;
        }

        // The global scope is never applicable here, even though isRunnable accepts it.
        if (!getScope().isProject() && !getScope().isRepository()) {
            return false;
        }
        // A repository scope applies only in the listed stages, so any other stage, or a null
        // stage, gives false. A project scope applies whatever its stage.
        if (getScope().isRepository()) {
            SgMirrorStage stage = data.get(SgMirrorOption.STAGE);
            return (stage == SgMirrorStage.LEGACY || stage ==
                    SgMirrorStage.NO_LICENSE || stage == SgMirrorStage.INSTALLED || stage == SgMirrorStage.CONFIGURED || stage ==
                    SgMirrorStage.PAUSED || stage ==
                    SgMirrorStage.UNKNOWN);
        }
        return true;
    }

    @Override
    protected SgUninstallTaskParameters getParameters() {
        // Parameters of any other type, including null, fall back to the default parameter set.
        if (super.getParameters() instanceof SgUninstallTaskParameters) {
            return (SgUninstallTaskParameters) super.getParameters();
        }

        return SgUninstallTaskParameters.DEFAULT;
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        // Files are removed only for a repository scope that has a stored path. A project scope
        // only has its settings cleared.
        if (getScope().isRepository()) {
            File repositoryPath = data.get(SgMirrorOption.REPOSITORY_PATH);
            if (repositoryPath != null) {
                ITsRepositoryArea repositoryArea = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);
                deleteFiles(repositoryArea);
            }
        }
        // Settings are cleared for both project and repository scopes, after any file deletion.
        deleteSettings();
    }

    private void deleteSettings() {
        if (getParameters().isDeleteSettings()) {
            SgSettings settings = mirrorService.createSettings(getScope());

            // Every mirror option is set to null for this scope, which is how its settings are
            // removed.
            for (SgSetting<?> setting : SgMirrorOption.all()) {
                settings.set(setting, null);
            }
        }
    }

    private void deleteFiles(ITsRepositoryArea repositoryArea) {
        File subgitDirectory = repositoryArea.getSubgitDirectory();
        // When logs are to be deleted, the whole SubGit directory is removed. Otherwise each child
        // except the default logs directory is removed, so existing logs survive.
        if (getParameters().isDeleteLogs()) {
            GsFileUtil.deleteAll(subgitDirectory);
        } else {
            File[] children = subgitDirectory.listFiles();
            // listFiles returns null when the directory is missing or cannot be listed, and then
            // nothing under it is touched.
            if (children != null) {
                for (File childFile : children) {
                    if (!childFile.equals(repositoryArea.getDefaultLogsDirectory())) {
                        GsFileUtil.deleteAll(childFile);
                    }
                }
            }
        }
        // The svn directory next to the repository is removed in both branches.
        File svnDirectory = new File(repositoryArea.getRepositoryDirectory(), "svn");
        GsFileUtil.deleteAll(svnDirectory);
    }
}
