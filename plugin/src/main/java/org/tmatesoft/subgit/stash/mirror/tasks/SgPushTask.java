/*
 * Runs a push-triggered synchronization for one repository: runSyncCommands asks the task
 * parameters for the commands that apply to the current mirror stage and executes them in list
 * order. A command either syncs with or without the pushed ref deltas, runs the extended pre- or
 * post-receive hook, or sends a fetch request to the sync daemon. While a sync runs, most listener
 * callbacks call the inherited SgSyncTask handler, forward the event to a pre-receive listener
 * built in preSync, and then set a progress message. That listener writes its text to the
 * parameters' console through MessageSender. The task is runnable only for a repository scope
 * whose active config file exists and is readable, and it never asks to cancel other tasks.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.util.Operation;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.web.hooks.SgExtendedPostReceiveHook;
import org.tmatesoft.subgit.stash.web.hooks.SgExtendedPreReceiveHook;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.ITsMessageSender;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.daemon.TsPreReceiveSyncListener;
import org.tmatesoft.translator.hook.TsGitHook;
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
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class SgPushTask extends SgSyncTask {

    /**
     * The no-op default means forwarding calls do nothing until preSync replaces it with a
     * listener built from the sync's repository options.
     */
    private ITsSyncListener standardSyncListener = ITsSyncListener.DUMMY;

    public SgPushTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    /**
     * Combines the inherited check with a repository-scope check. Then, inside runSecurely, it
     * looks up the repository by id, resolves its directory to a repository area and requires the
     * active config file to exist and be readable. An unknown repository id gives false, and any
     * Throwable from the lookup also becomes false instead of propagating.
     */
    @Override
    public boolean isRunnable() {
        try {
            return super.isRunnable() && getScope().isRepository() && runSecurely(new Operation<Boolean, Throwable>() {
                @Override
                public Boolean perform() throws Throwable {
                    Repository repository = getMirrorService().getRepositoryService().getById(getScope().getRepositoryId());
                    if (repository != null) {
                        File repositoryDir = getMirrorService().getApplicationPropertiesService().getRepositoryDir(repository);
                        ITsRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryDir);
                        return SgFileUtil.isFileExistsAndReadable(area.getActiveConfigFile());
                    }

                    return false;
                }
            });
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns false for every task, unlike SgSyncTask, which cancels any task not named push,
     * apply, unsynced-remove or unsynced-restore.
     */
    @Override
    public boolean shouldCancel(SgTask<SgSettingsSnapshot, SgMirrorScope> task) {
        return false;
    }

    /**
     * Casts the inherited parameters object, so a task created with parameters of another type
     * fails here with ClassCastException.
     */
    @Override
    public SgPushTaskParameters getParameters() {
        return (SgPushTaskParameters) super.getParameters();
    }


    /**
     * Replaces the SgSyncTask default of a single plain sync. An exception from any command skips
     * the commands after it. Fetch and post-receive failures are only logged, so in practice a
     * failing sync or pre-receive hook is what stops the list.
     */
    @Override
    protected void runSyncCommands(SgSettingsSnapshot data) throws Throwable {
        setProgressMessage("Synchronizing...", 100);

        List<SgPushTaskParameters.Command> commands = getParameters().getCommandsFor(getStage());
        for (SgPushTaskParameters.Command command : commands) {
            switch (command) {
                // SYNC_WITH_DELTAS hands the pushed ref deltas to doSync, while SYNC hands it an
                // empty list, so the sync is not limited to the pushed refs.
                case SYNC_WITH_DELTAS:
                    doSync(data, getParameters().getRefDeltas());
                    break;
                case SYNC:
                    doSync(data, Collections.<TsRefDelta>emptyList());
                    break;
                case PRE_RECEIVE:
                    sendPreReceive();
                    break;
                case FETCH:
                    sendFetch();
                    break;
                case POST_RECEIVE:
                    sendPostReceive();
                    break;
            }
        }
    }

    /**
     * Besides the inherited check, requires at least one command for the stage stored in the
     * settings snapshot. If the parameters map that stage to an empty list, the task is not
     * applicable.
     */
    @Override
    public boolean isApplicableFor(SgSettingsSnapshot data) {
        if (super.isApplicableFor(data)) {
            SgMirrorStage stage = data.get(SgMirrorOption.STAGE);
            return !getParameters().getCommandsFor(stage).isEmpty();
        }

        return false;
    }

    /**
     * Overrides SgSyncTask.postRunSecurely with nothing, so a finished push task neither
     * reschedules a periodic sync nor changes the paused or import state.
     */
    @Override
    public void postRunSecurely(SgSettingsSnapshot data) throws Throwable {

    }

    /**
     * Creates a daemon client for the repository directory under the name "subgit-sync-daemon" and
     * sends a fetch command with the no-op listener, so no progress is reported. Any failure is
     * only logged at info level and the next command still runs.
     */
    private void sendFetch() throws TsException {
        TsPlatform platform = getMirrorService().getPlatform();
        try {
            TsDaemonClient client = TsDaemonClient.forRepositoryDirectory(getRepositoryDirectory(), platform, "subgit-sync-daemon");
            client.sendFetchCommand(ITsSyncListener.DUMMY);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
        }
    }

    /**
     * Builds a command line whose only value is the absolute repository path, wraps it as hook
     * arguments and runs the extended pre-receive hook with the parameters' console and ref
     * deltas. Unlike the fetch and post-receive paths, a failure is logged and rethrown as a
     * TsException, which ends runSyncCommands.
     */
    private void sendPreReceive() throws TsException, SgException {
        TsPlatform platform = getMirrorService().getPlatform();

        TsProcessEnvironment environment = new TsProcessEnvironment(getParameters().getConsole(), platform);
        try {
            TsCommandLine.Builder builder = new TsCommandLine.Builder();
            builder.addValue(getRepositoryDirectory().getAbsolutePath());

            TsCommandLine cmd = builder.build();

            TsGitHook.Arguments args = new TsGitHook.Arguments(cmd);
            SgExtendedPreReceiveHook hook = new SgExtendedPreReceiveHook(environment, args, getParameters().getRefDeltas());
            hook.execute();
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
            throw TsException.wrap(th);
        }
    }

    /**
     * Uses the same setup as sendPreReceive but runs the post-receive hook, and it only logs
     * failures, so an error here does not fail the task.
     */
    private void sendPostReceive() throws SgException {
        TsPlatform platform = getMirrorService().getPlatform();

        TsProcessEnvironment environment = new TsProcessEnvironment(getParameters().getConsole(), platform);
        try {
            TsCommandLine.Builder builder = new TsCommandLine.Builder();
            builder.addValue(getRepositoryDirectory().getAbsolutePath());

            TsCommandLine cmd = builder.build();

            TsGitHook.Arguments args = new TsGitHook.Arguments(cmd);
            SgExtendedPostReceiveHook hook = new SgExtendedPostReceiveHook(environment, args, getParameters().getRefDeltas());
            hook.execute();
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
        }
    }

    /**
     * doSync calls this just before proxySync, so the listener built here is the one that receives
     * every forwarded event of that sync.
     */
    @Override
    protected void preSync(@NotNull TsRepositoryOptions repositoryOptions) {
        super.preSync(repositoryOptions);
        standardSyncListener = new TsPreReceiveSyncListener(new MessageSender(), repositoryOptions);
    }

    @Override
    public void startTranslation(@NotNull TsStartTranslationMessage translationMessage) {
        super.startTranslation(translationMessage);
        standardSyncListener.startTranslation(translationMessage);

        String message;
        if (translationMessage.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            message = "sending commits to SVN repository";
        } else {
            message = "fetching revisions from SVN repository";
        }

        setProgressMessage("%s", 100, message);
    }

    @Override
    public void onProgressRange(@NotNull TsProgressRangeMessage progressRangeMessage) {
        super.onProgressRange(progressRangeMessage);
        standardSyncListener.onProgressRange(progressRangeMessage);
    }

    /**
     * Does not call SgSyncTask.onTranslation, so the revision-of-total percentage computed there
     * is never shown. Each translated item instead gets a fixed 100 percent message naming the
     * commit for Git to SVN, or the revision otherwise.
     */
    @Override
    public void onTranslation(@NotNull TsTranslationMessage translationMessage) {
        standardSyncListener.onTranslation(translationMessage);

        String progressMessage;
        if (translationMessage.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            progressMessage = "commit " + translationMessage.getCommitId();
        } else {
            progressMessage = "revision " + translationMessage.getRevision();
        }

        setProgressMessage("synchronizing %s", 100, progressMessage);
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitMessage skipCommitMessage) {
        super.onSkipCommit(skipCommitMessage);
        standardSyncListener.onSkipCommit(skipCommitMessage);
    }

    @Override
    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage translationMessage) {
        super.startConflictResolution(translationMessage);
        standardSyncListener.startConflictResolution(translationMessage);

        // Only Git-to-SVN conflict resolution gets its own progress text; the other direction
        // keeps the previous message.
        if (translationMessage.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            setProgressMessage("%s", 100, "recovering unsynced Git commits...");
        }
    }

    @Override
    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage conflictResolutionDoneMessage) {
        super.doneConflictResolution(conflictResolutionDoneMessage);
        standardSyncListener.doneConflictResolution(conflictResolutionDoneMessage);
    }

    @Override
    public void doneTranslation(@NotNull TsTranslationDoneMessage translationDoneMessage) {
        super.doneTranslation(translationDoneMessage);
        standardSyncListener.doneTranslation(translationDoneMessage);
    }

    @Override
    public void failedTranslation(TsTranslationDoneMessage translationDoneMessage, Throwable throwable) {
        super.failedTranslation(translationDoneMessage, throwable);
        standardSyncListener.failedTranslation(translationDoneMessage, throwable);
    }

    /**
     * When every ref is in sync, the listener receives the message. Otherwise the listener is
     * skipped, and the console gets a notice plus a link built from the plugin servlets path
     * svn/projects/<project key>/repos/<slug> with the "#unsynced" fragment, framed by blank
     * lines.
     */
    @Override
    public void syncDone(@NotNull TsSyncDoneMessage syncDoneMessage) {
        super.syncDone(syncDoneMessage);

        if (syncDoneMessage.isAllGood()) {
            standardSyncListener.syncDone(syncDoneMessage);
        } else {
            println("");
            println("There are unsynced commits in Git repository;");

            String unsyncedUrl = getMirrorService().getNavBuilder()
                    .pluginServlets()
                    .path("svn", "projects", getRepository().getProject().getKey(), "repos", getRepository().getSlug())
                    .buildAbsolute() +
                                 "#unsynced";

            println("Visit '%s' to review and resolve them.", unsyncedUrl);
            println("");
        }
    }

    /**
     * A null message becomes the literal "null" with no arguments, so the console always receives
     * a non-null format. Output is dropped when the parameters carry no console.
     */
    private void println(String message, Object... args) {
        if (message == null) {
            message = "null";
            args = new Object[0];
        }

        TsConsole console = getParameters().getConsole();
        if (console != null) {
            console.println(message, args);
        }
    }

    /**
     * Routes each message from the pre-receive listener to the console through println with no
     * format arguments.
     */
    private class MessageSender implements ITsMessageSender {
        @Override
        public void sendMessage(String message) {
            println(message);
        }
    }

}
