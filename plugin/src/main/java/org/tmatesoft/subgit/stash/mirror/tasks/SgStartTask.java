/*
 * Starts or resumes a mirror in the paused or configured stage. A configured mirror first has its
 * user configuration written, stored and installed under a backup, as the apply task does. In both
 * stages the pause flag is then cleared. Rollback restores the backup and pauses the mirror again.
 * After a successful run that left the mirror unpaused, the import flag is set from the task name
 * and a sync is scheduled.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgStartTask extends SgRepositoryTask {

    public SgStartTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    @Override
    protected EnumSet<SgMirrorStage> getApplicableStages() {
        return EnumSet.of(SgMirrorStage.PAUSED, SgMirrorStage.CONFIGURED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        if (isStartImportCommand()) {
            setProgressMessage("Starting import...", 100);
        } else {
            setProgressMessage("Starting synchronization...", 100);
        }

        // Only a CONFIGURED mirror is installed here; a PAUSED one skips straight to clearing the
        // pause flag.
        if (getStage() == SgMirrorStage.CONFIGURED) {

            backupConfiguration();

            updateUserConfiguration(getUserSettings());

            getSettingsEditor().set(getUserSettings(), SgMirrorOption.USER);

            install(getSettingsEditor());

            getSettingsEditor().save();

            // no need for a backup
            getBackup().delete();
        }

        // setPaused keeps the stored import flag; postRunSecurely sets that flag from the task
        // name afterwards.
        setPaused(false);
        setMessage(null);
    }

    /**
     * The task name selects the mode: only "start-import" starts an import, and any other name
     * starts a plain synchronization.
     */
    private boolean isStartImportCommand() {
        return "start-import".equals(getName());
    }

    @Override
    protected void rollbackSecurely(SgSettingsSnapshot data) throws Throwable {
        // Restores the backed-up config files, then marks the mirror paused again.
        getBackup().restore();
        setPaused(true);
    }

    @Override
    protected void postRunSecurely(SgSettingsSnapshot data) throws Throwable {
        // A sync is scheduled only when the run succeeded and the mirror is still unpaused when
        // checked again here.
        if (getState() == SgTaskState.SUCCESS) {
            if (!isPaused()) {
                setImportAndPaused(isStartImportCommand(), false);
                schedule("sync");
            }
        }
    }

}
