/*
 * Applies a user's edited configuration to a mirror in the installed, configured or paused stage.
 * It backs up the current config files and writes the user settings to disk and to the settings
 * store. It then reinstalls unless the stage is CONFIGURED, saves, and discards the backup.
 * Rollback restores that backup. After the run, a sync is scheduled when the mirror is not paused
 * and has a positive fetch interval.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgRepositoryApplyTask extends SgRepositoryTask {

    public SgRepositoryApplyTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    @Override
    protected EnumSet<SgMirrorStage> getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INSTALLED, SgMirrorStage.CONFIGURED, SgMirrorStage.PAUSED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        setProgressMessage("Applying configuration...", 100);

        // The backup is taken before updateUserConfiguration overwrites the files; otherwise
        // rollback would have nothing to restore.
        backupConfiguration();

        SgSettingsSnapshot userSettings = getUserSettings();
        updateUserConfiguration(userSettings);

        getSettingsEditor().set(userSettings, SgMirrorOption.USER);

        // a plain CONFIGURED repo is not reinstalled
        if (getStage() != SgMirrorStage.CONFIGURED) {
            install(getSettingsEditor());
        }

        getSettingsEditor().save();

        // no need for a backup
        getBackup().delete();

        setMessage("Configuration changes applied");
    }

    @Override
    protected void postRunSecurely(SgSettingsSnapshot data) throws Throwable {
        if (!isPaused()) {
            // A fetch interval of zero or less means no periodic fetch, so no sync is scheduled,
            // and a paused mirror is never scheduled here.
            if (getUserSettings().get(SgMirrorOption.SVN_FETCH_INTERVAL) > 0) {
                schedule("sync");
            }
        }
    }

    @Override
    public void rollback(SgSettingsSnapshot data) throws Throwable {
        // Restores the backed-up files first, then lets the base class finish its own rollback.
        getBackup().restore();
        super.rollback(data);
    }

}
