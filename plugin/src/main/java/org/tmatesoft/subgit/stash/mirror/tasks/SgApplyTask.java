/*
 * Applies edited global settings as a scheduled mirror task, with the ability to undo the file
 * change. For global scope, runSecurely saves a backup of the global authors file, then writes the
 * log level, the authors text, the core pool size and the user settings. The backup is deleted
 * only after all those steps succeed. If a step throws, the backup remains, and rollback restores
 * it before the base class rollback runs. Tasks for other scopes do nothing beyond the base class
 * work.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgBackup;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;

public class SgApplyTask extends SgMirrorTask {
    private final SgMirrorService mirrorService;

    private final SgBackup backup;

    protected SgApplyTask(@NotNull SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler,
                          @NotNull String name,
                          @NotNull SgMirrorScope scope,
                          long timeToRun,
                          @Nullable Object parameters,
                          @NotNull SgMirrorService mirrorService,
                          @NotNull EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, securityContext);
        this.mirrorService = mirrorService;
        this.backup = new SgBackup();
    }

    /**
     * Returns false for every task passed in.
     */
    @Override
    public boolean shouldCancel(@NotNull SgTask<SgSettingsSnapshot, SgMirrorScope> task) {
        return false;
    }

    protected void runSecurely(@NotNull SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        if (getScope().isGlobal()) {
            // The backup is taken before the authors file is overwritten, so rollback can bring
            // back the previous contents.
            File globalAuthorsFile = mirrorService.getAuthorsService().getGlobalAuthorsFile();
            backup.backup(globalAuthorsFile);

            // Values come from getUserSettings() rather than the snapshot passed in.
            mirrorService.setLogLevel(getUserSettings().get(SgMirrorOption.LOG_LEVEL));

            String authors = getUserSettings().get(SgMirrorOption.AUTHORS);
            mirrorService.writeTextFileContents(globalAuthorsFile, authors);

            SgSchedulerOptions schedulerOptions = getUserSettings().get(SgMirrorOption.SCHEDULER_OPTIONS);
            // The new maximum runner count takes effect on the core executor right away, before
            // the settings are saved.
            getScheduler().setExecutorPoolSize(SgTaskScheduler.CORE_EXECUTOR_NAME, schedulerOptions.getMaxRunnersCount());

            getSettingsEditor().set(getUserSettings(), SgMirrorOption.USER).save();

            // Reached only when every earlier step succeeded. An exception skips this line, which
            // keeps the backup for rollback.
            backup.delete();
        }
    }

    /**
     * The authors file is restored first, then the base class undoes its own part.
     */
    public void rollback(@NotNull SgSettingsSnapshot data) throws Throwable {
        backup.restore();

        super.rollback(data);
    }
}
