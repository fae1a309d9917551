/*
 * Runs a proxy synchronization between the Git repository and SVN for one repository scope and
 * reports progress as it listens to the translator's events. runSecurely picks "Importing" or
 * "Synchronizing" as the display name and then calls runSyncCommands, which subclasses may replace
 * and which calls doSync. doSync builds a proxy sync with this task as canceller and listener,
 * lets preSync see the repository options, runs the sync and records the SYNCED time. Refs
 * reported by doneTranslation, failedTranslation and doneConflictResolution collect in two sets,
 * which doSync drains to refresh the repository unless the task is shut down.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.TsConflictResolutionDoneMessage;
import org.tmatesoft.translator.messages.TsProgressRangeMessage;
import org.tmatesoft.translator.messages.TsSkipCommitMessage;
import org.tmatesoft.translator.messages.TsStartConflictResolutionMessage;
import org.tmatesoft.translator.messages.TsStartTranslationMessage;
import org.tmatesoft.translator.messages.TsSyncDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositorySync;
import org.tmatesoft.translator.util.TsException;

public class SgSyncTask extends SgRepositoryTask implements ITsSyncListener {

    /**
     * Both sets are filled by listener callbacks during proxySync and emptied in doSync's finally
     * block. Because they are HashSets, deltas equal under TsRefDelta equality are refreshed once.
     */
    private final Set<TsRefDelta> updatedRefs = new HashSet<TsRefDelta>();
    private final Set<TsRefDelta> conflictedRefs = new HashSet<TsRefDelta>();
    private final ProgressRange progressRange = new ProgressRange();
    /**
     * Set in runSecurely before runSyncCommands, so the progress messages below have a display
     * name.
     */
    private String readableOperationName;

    public SgSyncTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    /**
     * Returns true for any task whose name is not push, apply, unsynced-remove or
     * unsynced-restore; for example, a task named "sync" or "stop" gets true.
     */
    @Override
    public boolean shouldCancel(SgTask<SgSettingsSnapshot, SgMirrorScope> task) {
        return !"push".equals(task.getName()) &&
                !"apply".equals(task.getName()) &&
                !"unsynced-remove".equals(task.getName()) &&
                !"unsynced-restore".equals(task.getName());
    }

    @Override
    protected EnumSet<SgMirrorStage> getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INSTALLED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        readableOperationName = isImport() ? "Importing" : "Synchronizing";
        runSyncCommands(data);
    }

    protected void runSyncCommands(SgSettingsSnapshot data) throws Throwable {
        setProgressMessage("%s...", 100, readableOperationName);
        doSync(data, Collections.<TsRefDelta>emptyList());
    }

    protected void doSync(SgSettingsSnapshot settings, Collection<TsRefDelta> refDeltas) throws SgException, TsException {
        Collection<TsRefDelta> refsToRefresh = new HashSet<TsRefDelta>();
        TsProxyRepositorySync sync = createProxySync(settings);
        try {
            preSync(sync.getRepositoryOptions());
            sync.proxySync(this, new ArrayList<TsRefDelta>(refDeltas));

            // refresh repository SYNCED date
            getMirrorService()
                    .createSettings(getScope())
                    .set(SgMirrorOption.SYNCED, System.currentTimeMillis());
        } finally {
            // The refresh is skipped only when the task is shut down. Otherwise it runs whether
            // proxySync succeeded or threw, so refs reported before a failure are still refreshed.
            // The sets are copied and then cleared, so a later doSync on this task starts empty.
            if (getState() != SgTaskState.SHUTDOWN) {
                // refresh repository EVEN IF EMPTY REF DELTAS, some of them are set by ITsSyncListener
                refsToRefresh.addAll(updatedRefs);
                refsToRefresh.addAll(conflictedRefs);

                updatedRefs.clear();
                conflictedRefs.clear();

                TsLogger.getLogger().info("about to refresh repository");
                for (TsRefDelta refDelta : refsToRefresh) {
                    TsLogger.getLogger().info("    ref delta: " + refDelta);
                }

                getMirrorService().forceRepositoryRefresh(getRepository(), refsToRefresh);

                // update license info even if sync fails
                getMirrorService().getLicenseManager().updateLicenseInfo(getRepositoryDirectory());
            }
        }
    }

    protected void preSync(@NotNull TsRepositoryOptions repositoryOptions) {
    }

    /**
     * The cast assumes createSync on a proxy repository returns a TsProxyRepositorySync. The
     * authors mapping is loaded from the given settings and this repository's area before the sync
     * is returned.
     */
    @NotNull
    protected TsProxyRepositorySync createProxySync(SgSettings configuration) throws SgException, TsException {
        TsProxyRepository repository = createProxyRepository(configuration);
        TsProxyRepositorySync sync = (TsProxyRepositorySync) repository.createSync();
        sync.setCanceller(this);
        sync.setAuthorsMapping(getMirrorService().getAuthorsService().loadAuthorsMapping(configuration, getRepositoryArea()));
        return sync;
    }

    /**
     * A successful import clears the import flag and sets paused, without scheduling anything. Any
     * other success, and any failure, schedules the next sync one interval later: with
     * SVN_FETCH_INTERVAL 60 it runs at now plus 60000 ms, and a zero or negative interval
     * schedules nothing. A cancelled task is paused, and other states change nothing.
     */
    @Override
    public void postRunSecurely(SgSettingsSnapshot data) throws Throwable {
        SgTaskState state = getState();
        if (state == SgTaskState.SUCCESS || state == SgTaskState.FAILED) {
            if (state == SgTaskState.SUCCESS && isImport()) {
                setImportAndPaused(false, true);
            } else {
                // reschedule sync if the fetch interval is positive
                if (data.get(SgMirrorOption.SVN_FETCH_INTERVAL) > 0) {
                    schedule("sync", System.currentTimeMillis() + data.get(SgMirrorOption.SVN_FETCH_INTERVAL) * 1000);
                }
            }
        } else if (state == SgTaskState.CANCELLED) {
            setPaused(true);
        }
    }

    @Override
    public void startTranslation(@NotNull TsStartTranslationMessage startTranslationMessage) {
        progressRange.reset();
    }

    @Override
    public void onProgressRange(@NotNull TsProgressRangeMessage progressRangeMessage) {
        TsLogger.getLogger().info("progress range: " + progressRangeMessage);
        progressRange.setRangeMessage(progressRangeMessage);
    }

    @Override
    public void onTranslation(@NotNull TsTranslationMessage translationMessage) {
        // For SVN to Git with a known range, the percentage comes from ProgressRange. For example,
        // with a range from 100 to 200 and revision 150, the offset is 50 of 100, which shows 50
        // percent and "revision 150 of 200". Without a range, getTotal is -1 and the shorter
        // message uses 100.
        if (translationMessage.getDirection() == TsTranslationDirection.SVN_TO_GIT) {
            if (progressRange != null && progressRange.getTotal() > 0L) {
                int progress = progressRange.computeProgress(translationMessage.getRevision());
                setProgressMessage("%s, revision %s of %s translated...", progress, readableOperationName, translationMessage.getRevision(), progressRange.getTotal());
            } else {
                setProgressMessage("%s, revision %s translated...", 100, readableOperationName, translationMessage.getRevision());
            }
        } else {
            setProgressMessage("%s, commit %s translated...", 100, readableOperationName, translationMessage.getCommitId());
        }
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitMessage skipCommitMessage) {
        // do nothing
    }

    @Override
    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage startConflictResolutionMessage) {
        progressRange.reset();
    }

    @Override
    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage conflictResolutionDoneMessage) {
        // Refs changed by conflict resolution are kept apart from translated refs but are
        // refreshed the same way in doSync.
        conflictedRefs.addAll(conflictResolutionDoneMessage.getUpdatedRefs());
        progressRange.reset();
    }

    @Override
    public void doneTranslation(@NotNull TsTranslationDoneMessage translationDoneMessage) {
        updatedRefs.addAll(translationDoneMessage.getUpdatedRefs());
        progressRange.reset();
    }

    @Override
    public void syncDone(@NotNull TsSyncDoneMessage syncDoneMessage) {
        progressRange.reset();
    }

    @Override
    public void failedTranslation(TsTranslationDoneMessage translationDoneMessage, Throwable throwable) {
        updatedRefs.addAll(translationDoneMessage.getUpdatedRefs());
        progressRange.reset();
    }

    /**
     * Holds the last range message. It is reset on every start and end event so that a range from
     * one translation pass is not applied to the next.
     */
    private static class ProgressRange {

        private TsProgressRangeMessage rangeMessage;

        public void setRangeMessage(TsProgressRangeMessage message) {
            this.rangeMessage = message;
        }

        public void reset() {
            setRangeMessage(null);
        }

        /**
         * Returns 100 when there is no range, when the range is empty or inverted, or when current
         * lies outside [from, to). Otherwise it returns the truncated percentage; for example,
         * from 0 to 3 with current 2 gives 66.
         */
        public int computeProgress(long current) {
            if (rangeMessage == null) {
                return 100;
            }

            long rangeLength = rangeMessage.getTo() - rangeMessage.getFrom();
            if (rangeLength <= 0) {
                return 100;
            }

            long offset = current - rangeMessage.getFrom();
            if (offset >= 0 && offset < rangeLength) {
                return (int) (1.0 * offset / rangeLength * 100);
            }

            return 100;
        }

        /**
         * Returns the range's upper bound rather than its length, or -1 with no range, which makes
         * onTranslation fall back to the message without a total.
         */
        public long getTotal() {
            return rangeMessage != null ? rangeMessage.getTo() : -1L;
        }

    }

}
