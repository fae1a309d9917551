/*
 * Pauses synchronization for a repository in the INSTALLED stage: runSecurely runs the inherited
 * steps, shows a progress message, marks the repository paused and clears its message. A rollback
 * resets the paused flag to false. postRunSecurely then schedules a "sync" task only when the
 * repository is not paused.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgStopTask extends SgRepositoryTask {

    public SgStopTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    @Override
    protected EnumSet<SgMirrorStage> getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INSTALLED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        setProgressMessage("Pausing synchronization...", 100);
        setPaused(true);
        setMessage(null);
    }

    @Override
    protected void rollbackSecurely(SgSettingsSnapshot data) throws Throwable {
        setPaused(false);
    }

    /**
     * After a successful run the flag is true and nothing is scheduled; after a rollback it is
     * false and a sync is scheduled.
     */
    @Override
    protected void postRunSecurely(SgSettingsSnapshot data) throws Throwable {
        if (!isPaused()) {
            schedule("sync");
        }
    }

}
