/*
 * Connects Stash's pre-receive hook and repository events to the SubGit mirror task scheduler.
 * Pushes, branch creation and deletion, pull request merge requests and completed merges are each
 * turned into a list of ref deltas and scheduled as a "push" task with a per-stage command set.
 * runPushTask waits for that task and turns failing states into SgException, which each caller
 * reports in its own way. Repository and project deletion requests schedule an "uninstall" task
 * and cancel the deletion if it fails, and a repository whose scope changes schedules a
 * "repositoryMoved" task.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import com.atlassian.event.api.EventListener;
import com.atlassian.stash.event.ProjectDeletionRequestedEvent;
import com.atlassian.stash.event.RepositoryDeletionRequestedEvent;
import com.atlassian.stash.event.RepositoryModifiedEvent;
import com.atlassian.stash.event.RepositoryRefsChangedEvent;
import com.atlassian.stash.event.pull.PullRequestMergedEvent;
import com.atlassian.stash.hook.HookResponse;
import com.atlassian.stash.hook.PreReceiveHook;
import com.atlassian.stash.i18n.KeyedMessage;
import com.atlassian.stash.pull.PullRequestRef;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.RefChangeType;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.scm.git.event.GitPullRequestMergeRequestedEvent;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.io.output.WriterOutputStream;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters;
import org.tmatesoft.subgit.stash.mirror.tasks.SgUninstallTaskParameters;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgRepositoryFilter;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.util.TsException;

/**
 * Fields are assigned once in the constructor, and handlers keep no state between calls; each
 * handler builds its own task parameters.
 */
public class SgPreReceiveRepositoryHook implements PreReceiveHook {

    private static final String UTF_8 = "UTF-8";
    private static final Charset UTF_8_CHARSET = Charset.forName(UTF_8);

    /**
     * Buffer size in bytes, 512, for each WriterOutputStream that bridges the hook's character
     * writers to byte streams.
     */
    private static final int CONSOLE_BUFFER_SIZE = 0x200;

    /**
     * Message keys used only when cancelling a pull request merge or a repository or project
     * deletion event.
     */
    private static final String SUBGIT_PULL_REQUEST_MERGE_CANCELLED_KEY = "subgit.pull-request.mergeCancelled";
    private static final String SUBGIT_DELETION_CANCELLED_KEY = "subgit.deletionCancelled";

    private final SgMirrorService mirrorService;
    private final SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> taskScheduler;

    private final Logger log;

    public SgPreReceiveRepositoryHook(SgMirrorService mirrorService,
                                      SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> taskScheduler,
                                      SgLoggerFactory loggerFactory) {
        this.mirrorService = mirrorService;
        this.taskScheduler = taskScheduler;
        this.log = loggerFactory.getLogger("hooks");
    }

    @Override
    public boolean onReceive(@Nonnull Repository repository, @Nonnull Collection<RefChange> refChanges, @Nonnull HookResponse hookResponse) {
        // Created before the try block so that the catch block can report the error to the pushing
        // client and the finally block can flush it.
        final TsConsole console = getHookConsole(hookResponse);
        try {
            log.info("scheduling push task for [R-" + repository.getId() + "]");

            // Only the INSTALLED stage gets a command here, so a plain push does nothing for the
            // external stages.
            final SgPushTaskParameters parameters = SgPushTaskParameters.builder()
                    .setConsole(console)
                    .setRefDeltas(getRefDeltas(refChanges))
                    .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC_WITH_DELTAS)
                    .build();

            // true makes runPushTask wait no longer than the configured HOOK_TIMEOUT, so a busy
            // scheduler ends in a TIMEOUT error instead of a hung push.
            runPushTask(repository, parameters, true);
        } catch(Throwable e) {
            // Catching Throwable means any failure, including runtime errors, rejects the push by
            // returning false instead of propagating into the hook framework.
            log.info(e.getMessage(), e);

            // A null exception message is written as the literal text "null", so the client always
            // receives some error line.
            console.error(e.getMessage() != null ? e.getMessage() : "null");
            return false;
        } finally {
            // Flushing in finally sends any buffered output to the client on both the accepted and
            // the rejected path.
            console.flush();
        }

        // The push is also accepted when runPushTask skipped the repository or the task ended
        // REJECTED or SHUTDOWN, because those cases only log.
        return true;
    }

    private void runPushTask(@Nonnull Repository repository,
                             SgPushTaskParameters parameters,
                             boolean useTimeout) throws SgException {
        // A repository without an id is treated as unmanaged; the log uses R-0 because there is no
        // id to print.
        if (repository.getId() == null) {
            log.info("[R-0] push not ran for not managed repository {}", repository.getName());

            return;
        }

        // isActiveMirror also returns false when the check itself throws, so errors there skip the
        // push instead of failing it.
        if (!isActiveMirror(repository)) {
            log.info("[R-{}] push not ran for not active mirror repository {} (unknown)", repository.getId(), repository.getName());
            return;
        }

        final SgMirrorScope scope = SgMirrorScope.forRepository(repository);
        final SgTask<SgSettingsSnapshot, SgMirrorScope> task = taskScheduler.schedule(scope, "push", -1, parameters);

        // A null task means the scheduler did not accept the scope, which is treated like an
        // unmanaged repository rather than an error.
        if (task == null) {
            log.info("[R-{}] push not ran for not managed repository {} (unknown)", repository.getId(), repository.getName());

            return;
        }

        final long idleTimeout;

        if (useTimeout) {
            final SgSettings settings = mirrorService.createSettings(scope);
            // HOOK_TIMEOUT is in seconds and is converted to milliseconds, for example 30 becomes
            // 30000.
            idleTimeout = settings.get(SgMirrorOption.HOOK_TIMEOUT).intValue() * 1000;
        } else {
            // Event handlers pass false, so they hand -1 to waitForCompletion instead of a
            // configured limit.
            idleTimeout = -1;
        }

        log.info("waiting for push completion");
        final SgTaskState state = task.waitForCompletion(idleTimeout);

        log.info("push completed: " + state);

        // FAILED, CANCELLED and TIMEOUT throw; REJECTED, SHUTDOWN and SUCCESS only log, and any
        // other state returns silently.
        if (state == SgTaskState.FAILED) {
            throw new SgException(task.getStatus().getMessage());
        } else if (state == SgTaskState.CANCELLED) {
            throw new SgException("Operation cancelled");
        } else if (state == SgTaskState.REJECTED) {
            log.info("[R-{}] push was not ran for repository {} (rejected)", repository.getId(), repository.getName());
        } else if (state == SgTaskState.TIMEOUT) {
            // For a push, this text reaches the user through console.error in onReceive.
            throw new SgException("Server is busy with ongoing Git/SVN synchronization; try again later");
        } else if (state == SgTaskState.SHUTDOWN) {
            log.info("[R-{}] push was not ran for repository {} (shutdown)", repository.getId(), repository.getName());
        } else if(state == SgTaskState.SUCCESS) {
            log.info("[R-{}] push succeeded", repository.getId());
        }
    }

    @EventListener
    public void onRefChange(RepositoryRefsChangedEvent event){
        if (event == null) {
            return;
        }

        // Events are matched by simple class name, so an event subclass with any other name is
        // ignored even if it is a branch change.
        final String eventClassName = event.getClass().getSimpleName();

        // only branch creation and deletion events are handled here
        if (!("BranchCreatedEvent".equals(eventClassName) || "BranchDeletedEvent".equals(eventClassName) || "PullRequestSourceBranchDeletedEvent".equals(eventClassName))) {
            return;
        }

        final Repository repository = event.getRepository();
        final Collection<RefChange> refChanges = event.getRefChanges();

        try {
            // This is the broadest command set: INSTALLED gets SYNC_WITH_DELTAS and SYNC,
            // EXTERNAL_REMOTE gets PRE_RECEIVE and FETCH, and EXTERNAL_LOCAL gets PRE_RECEIVE and
            // POST_RECEIVE.
            final SgPushTaskParameters parameters = SgPushTaskParameters.builder()
                    .setConsole(getDevNull())
                    .setRefDeltas(getRefDeltas(refChanges))
                    .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC_WITH_DELTAS)
                    .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC)
                    .addCommandFor(SgMirrorStage.EXTERNAL_REMOTE, SgPushTaskParameters.Command.PRE_RECEIVE)
                    .addCommandFor(SgMirrorStage.EXTERNAL_REMOTE, SgPushTaskParameters.Command.FETCH)
                    .addCommandFor(SgMirrorStage.EXTERNAL_LOCAL, SgPushTaskParameters.Command.PRE_RECEIVE)
                    .addCommandFor(SgMirrorStage.EXTERNAL_LOCAL, SgPushTaskParameters.Command.POST_RECEIVE)
                    .build();
            // Output goes to the dummy console and no timeout is passed, because no client is
            // waiting on this event.
            runPushTask(repository, parameters, false);
        } catch(TsException | SgException e) {
            log.info(e.getMessage(), e);
        }
    }

    @EventListener
    public void onPrePullRequestMerge(final GitPullRequestMergeRequestedEvent event) {
        try {
            // The deltas describe the target branch moving from its latest changeset to the merge
            // hash, so the mirror can vet the merge before it is recorded.
            final SgPushTaskParameters parameters = SgPushTaskParameters.builder()
                    .setConsole(getDevNull())
                    .setRefDeltas(getRefDeltas(getRefChanges(event)))
                    .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC_WITH_DELTAS)
                    .addCommandFor(SgMirrorStage.EXTERNAL_REMOTE, SgPushTaskParameters.Command.PRE_RECEIVE)
                    .addCommandFor(SgMirrorStage.EXTERNAL_LOCAL, SgPushTaskParameters.Command.PRE_RECEIVE)
                    .build();
            runPushTask(event.getRepository(), parameters, false);
        } catch (TsException | SgException e) {
            // On failure the merge is cancelled with a user-facing message, then the target ref is
            // refreshed in the mirror.
            event.cancel(createCancelMessage(event, e));
            refreshPullRequestState(event);
        }
    }

    @EventListener
    public void onPullRequestMerged(final PullRequestMergedEvent event) {
        try {
            // Only EXTERNAL_LOCAL gets POST_RECEIVE here; the other stages were handled when the
            // merge was requested.
            final SgPushTaskParameters parameters = SgPushTaskParameters.builder()
                    .setConsole(getDevNull())
                    .setRefDeltas(getRefDeltas(event.getRefChanges()))
                    .addCommandFor(SgMirrorStage.EXTERNAL_LOCAL, SgPushTaskParameters.Command.POST_RECEIVE)
                    .build();
            runPushTask(event.getRepository(), parameters, false);
        } catch (TsException | SgException e) {
            log.info(e.getMessage(), e);
        }
    }

    @EventListener
    public void onRepositoryDeletionRequest(RepositoryDeletionRequestedEvent event) {
        try {
            // Uninstalling runs before the repository is deleted; any Throwable cancels the
            // deletion, with the error message passed as both message texts.
            runUninstallTask(SgMirrorScope.forRepository(event.getRepository()));
        } catch (Throwable e) {
            log.info(e.getMessage(), e);
            event.cancel(new KeyedMessage(SUBGIT_DELETION_CANCELLED_KEY, e.getMessage(), e.getMessage()));
        }
    }

    @EventListener
    public void onProjectDeletionRequest(ProjectDeletionRequestedEvent event) {
        try {
            // Same as repository deletion, but the scope covers the whole project.
            runUninstallTask(SgMirrorScope.forProject(event.getProject()));
        } catch (Throwable e) {
            log.info(e.getMessage(), e);
            event.cancel(new KeyedMessage(SUBGIT_DELETION_CANCELLED_KEY, e.getMessage(), e.getMessage()));
        }
    }

    @EventListener
    public void onRepositoryModified(RepositoryModifiedEvent event) {
        log.info("repository modified event");

        final Repository oldRepository = event.getOldValue();
        final Repository newRepository = event.getNewValue();

        final SgMirrorScope oldScope = SgMirrorScope.forRepository(oldRepository);
        final SgMirrorScope newScope = SgMirrorScope.forRepository(newRepository);

        // forRepository can return null for either value, in which case there is nothing to move.
        if (oldScope == null || newScope == null) {
            return;
        }

        // Work is scheduled only when the two scopes differ; otherwise the event is only logged.
        if (!oldScope.equals(newScope)) {
            log.info("repository moved, old scope: " + oldScope + ", new scope: " + newScope);
            try {
                final SgSettings oldSettings = mirrorService.createSettings(oldScope);
                // The timeout is read from the old scope's settings, because the task is scheduled
                // under the old scope.
                final long idleTimeout = oldSettings.get(SgMirrorOption.HOOK_TIMEOUT).intValue() * 1000;

                // The new scope is the task parameter. The final state is ignored, so a failed or
                // timed-out move never affects the modification itself.
                final SgTask<?, ?> task = taskScheduler.schedule(oldScope, "repositoryMoved", -1, newScope);
                if (task != null) {
                    task.waitForCompletion(idleTimeout);
                }
            } catch (SgException e) {
                log.info(e.getMessage(), e);
            }
        }
    }
    private void runUninstallTask(SgMirrorScope scope) throws SgException {
        log.info("[{}] scheduling uninstall", scope);

        // Uninstall always uses DELETE_ALL.
        final SgTask<SgSettingsSnapshot, SgMirrorScope> task = taskScheduler.schedule(scope, "uninstall", -1, SgUninstallTaskParameters.DELETE_ALL);

        // Unlike a push, a null task here is an error, so the deletion request is cancelled.
        if (task == null) {
            log.info("[{}] failed to schedule uninstall command", scope);
            throw new SgException("Failed to uninstall Subversion Mirror, cannot run uninstall");
        }


        final SgSettings settings = mirrorService.createSettings(scope);

        final long idleTimeout = settings.get(SgMirrorOption.HOOK_TIMEOUT).intValue() * 1000;
        final SgTaskState state = task.waitForCompletion(idleTimeout);

        // REJECTED only logs, so the deletion goes ahead; SUCCESS falls through; SHUTDOWN throws
        // here, unlike in runPushTask.
        if (state == SgTaskState.FAILED) {
            log.info("[{}] uninstall command failed", scope);
            throw new SgException("Failed to uninstall Subversion Mirror, uninstall failed:\n" + task.getStatus().getMessage());
        } else if (state == SgTaskState.CANCELLED) {
            log.info("[{}] uninstall command was cancelled", scope);
            throw new SgException("Failed to uninstall Subversion Mirror, uninstall cancelled");
        } else if (state == SgTaskState.REJECTED) {
            log.info("[{}] uninstall command was rejected", scope);
        } else if (state == SgTaskState.TIMEOUT) {
            log.info("[{}] uninstall command failed on timeout", scope);
            throw new SgException("Failed to uninstall Subversion Mirror, uninstall command timed out");
        } else if (state == SgTaskState.SHUTDOWN) {
            log.info("[{}] uninstall command rejected, add-on is shutting down", scope);
            throw new SgException("Failed to uninstall Subversion Mirror, Subversion Mirror add-on is shutting down");
        }
    }

    /**
     * Wraps the hook's out and err writers in auto-flushing UTF-8 PrintStreams so that TsConsole
     * can write bytes that reach the client as text.
     */
    private TsConsole getHookConsole(HookResponse hookResponse) {
        try {
            return new TsConsole(new PrintStream(new WriterOutputStream(hookResponse.out(), UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true, UTF_8),
                    new PrintStream(new WriterOutputStream(hookResponse.err(), UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true, UTF_8));
        } catch (UnsupportedEncodingException e) {
            //should never happen
            return new TsConsole(new PrintStream(new WriterOutputStream(hookResponse.out(), UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true),
                    new PrintStream(new WriterOutputStream(hookResponse.err(), UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true));
        }
    }

    @NotNull
    protected List<TsRefDelta> getRefDeltas(Collection<RefChange> refChanges) throws TsException {
        // One delta per ref change, in iteration order; the first unparseable hash aborts the
        // whole conversion with a TsException.
        final List<TsRefDelta> refDeltas = new ArrayList<TsRefDelta>(refChanges.size());

        for (RefChange refChange : refChanges) {
            refDeltas.add(getRefDelta(refChange));
        }

        return refDeltas;
    }

    private TsRefDelta getRefDelta(RefChange refChange) throws TsException {
        // The ref name becomes a GsRef, and both hashes go through toObjectId, so a hash that
        // parses to null becomes the zero id instead of null.
        return new TsRefDelta(GsRef.forName(refChange.getRefId()), toObjectId(refChange.getFromHash()), toObjectId(refChange.getToHash()));
    }

    private GsObjectId toObjectId(String hash) throws TsException {
        try {
            GsObjectId commitId = GsObjectId.fromString(hash);
            if (commitId != null) {
                return commitId;
            }

            return GsObjectId.zeroId();
        } catch (GsFormatException e) {
            // The format error is wrapped with the offending hash in the message.
            throw TsException.wrap(e, "Failed to parse commit ID '%s'", hash);
        }
    }

    private void refreshPullRequestState(GitPullRequestMergeRequestedEvent event) {
        try {
            final PullRequestRef toRef = event.getPullRequest().getToRef();
            final Repository repository = toRef.getRepository();

            // From and to are both the target's latest changeset, so this delta carries no change
            // and only tells the mirror which ref to refresh.
            final SgRefChange refChange = new SgRefChange(toRef.getId(), toRef.getLatestChangeset(), toRef.getLatestChangeset(), RefChangeType.UPDATE);
            mirrorService.forceRepositoryRefresh(repository, getRefDeltas(Collections.<RefChange>singletonList(refChange)));
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
        }
    }

    private Collection<RefChange> getRefChanges(GitPullRequestMergeRequestedEvent event) throws TsException {
        final PullRequestRef toRef = event.getPullRequest().getToRef();

        // The merge is modelled as an UPDATE of the target ref from its current head to the merge
        // hash, as if it had been pushed.
        final RefChange refChange = new SgRefChange(
                toRef.getId(),
                toRef.getLatestChangeset(),
                event.getMergeHash(),
                RefChangeType.UPDATE);

        return Collections.singletonList(refChange);
    }

    private KeyedMessage createCancelMessage(GitPullRequestMergeRequestedEvent event, Throwable error) {
        String message = error.getMessage();

        if (message == null) {
            message = "Unknown error";
        }

        // Leading whitespace is ignored. For example, an out-of-date failure on a target shown as
        // "main" becomes "Cannot merge into main due to new changes, please reload the page."
        if (message.trim().startsWith("Failed to push some refs to Subversion repository because they are out of date")) {
            message = "Cannot merge into " + event.getPullRequest().getToRef().getDisplayId() + " due to new changes, please reload the page.";
        }

        return new KeyedMessage(
                SUBGIT_PULL_REQUEST_MERGE_CANCELLED_KEY,
                message,
                message
        );
    }

    private TsConsole getDevNull() {
        // Events have no client connection, so their task output goes to the mirror service's
        // dummy console.
        return mirrorService.getDummyConsole();
    }

    private boolean isActiveMirror(Repository repository) {
        // A null repository, or any error while locating its directory, counts as not an active
        // mirror.
        if (repository == null) {
            return false;
        }

        try {
            final ApplicationPropertiesService applicationPropertiesService = mirrorService.getApplicationPropertiesService();
            final File repositoryDir = applicationPropertiesService.getRepositoryDir(repository);
            return SgRepositoryFilter.isActiveMirror(repositoryDir);
        } catch (Throwable th) {
            log.info(th.getMessage(), th);
            return false;
        }
    }

}
