/*
 * Version check task that, unlike the availability checks, passes only when the environment check
 * reports a supported version. As a session task it also supplies a session context built from the
 * arguments' repository location. execute itself, however, reads only the daemon context's
 * environment and does not use that session.
 */
package org.tmatesoft.translator.daemon.tasks;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.GitVersionCheckTaskArguments;
import org.tmatesoft.translator.daemon.GitVersionCheckTaskType;
import org.tmatesoft.translator.daemon.AbstractSessionTask;
import org.tmatesoft.translator.daemon.DaemonTaskContext;
import org.tmatesoft.translator.session.SessionContext;
import org.tmatesoft.translator.session.SessionContexts;
import org.tmatesoft.translator.process.ProcessMessages;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.EnvironmentCheck;
import org.tmatesoft.translator.util.TranslatorException;

public class GitVersionCheckTask extends AbstractSessionTask<GitVersionCheckTaskArguments> {

    @NotNull
    public static TaskFactory<GitVersionCheckTaskArguments, DaemonTaskContext, GitVersionCheckTask> factory() {
        // Factory keyed by GitVersionCheckTaskType.ID that builds this task from
        // GitVersionCheckTaskArguments.
        return TaskFactories.create(GitVersionCheckTaskType.ID, GitVersionCheckTaskArguments.class, GitVersionCheckTask.class);
    }

    public GitVersionCheckTask(@NotNull DaemonTaskContext context, @NotNull GitVersionCheckTaskArguments task) {
        super(context, task);
    }

    @NotNull
    @Override
    protected SessionContext createSessionContext() {
        // The session context is built from nothing but the repository location in the arguments.
        return SessionContexts.create(getArguments().getRepositoryLocation());
    }

    @Override
    public void execute() throws TranslatorException {
        final EnvironmentCheck check = EnvironmentCheck.check(getDaemonContext().getEnvironment());

        // A null result gives the generic not-available message. A result whose version is
        // unsupported gives the check's error message. Otherwise execute returns and the check
        // passes. Availability itself is not tested here.
        if (check == null) {
            throw new TranslatorException(ProcessMessages.getNotAvailableMessage());
        } else if (!check.isVersionSupported()) {
            throw new TranslatorException(check.getErrorMessage());
        }
    }

}
