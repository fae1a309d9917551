/*
 * Carries a mirror's settings over to a new scope, which arrives as the task parameters.
 * shouldCancel answers yes for every task it is asked about, but remembers the run time of any
 * task named sync. runSecurely saves the current snapshot under the new scope. postRunSecurely
 * then bootstraps the new scope and, if a sync was seen, schedules it there at its old time.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgRepositoryMovedTask extends SgMirrorTask {

    private final SgMirrorService mirrorService;

    /**
     * Run time of the last sync task seen in shouldCancel. Zero means none was seen, and then no
     * sync is rescheduled.
     */
    private long syncTime;

    protected SgRepositoryMovedTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, securityContext);
        this.mirrorService = mirrorService;
        this.syncTime = 0;
    }

    @Override
    public boolean shouldCancel(SgTask<SgSettingsSnapshot, SgMirrorScope> task) {
        if (task.getName().equals("sync")) {
            syncTime = task.getTimeToRun();
        }
        return true;
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        SgMirrorScope newScope = (SgMirrorScope) getParameters();
        SgSettings newSettings = mirrorService.createSettings(newScope);
        newSettings.editor().set(data).save();
        getLogger().info("settings for " + getScope() + " copied to " + newScope);
    }

    @Override
    protected void postRunSecurely(SgSettingsSnapshot data) throws Throwable {
        SgMirrorScope newScope = (SgMirrorScope) getParameters();

        getScheduler().bootstrap(newScope, SgBootstrapSchedule.scheduled());
        if (syncTime != 0) {
            getLogger().info("sync for " + getScope() + " will be rescheduled for " + newScope);
            getScheduler().schedule(newScope, "sync", syncTime, null);
        }

        super.postRunSecurely(data);
    }

}
