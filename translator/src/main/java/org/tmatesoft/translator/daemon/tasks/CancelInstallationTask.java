/*
 * Task for the cancel-installation type that never completes normally. It starts the context's
 * cleanup thread when one exists, then fails with a fixed cancellation message.
 */
package org.tmatesoft.translator.daemon.tasks;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.core.CleanupThread;
import org.tmatesoft.translator.daemon.InstallationTaskType;
import org.tmatesoft.translator.daemon.CancelInstallationTaskArguments;
import org.tmatesoft.translator.daemon.DaemonTaskContext;
import org.tmatesoft.translator.process.ProcessTask;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class CancelInstallationTask extends ProcessTask<DaemonTaskContext, CancelInstallationTaskArguments> {

    @NotNull
    public static TaskFactory<CancelInstallationTaskArguments, DaemonTaskContext, CancelInstallationTask> factory() {
        // Builds the factory keyed by InstallationTaskType.CANCEL_ID that creates this class from
        // CancelInstallationTaskArguments.
        return TaskFactories.create(InstallationTaskType.CANCEL_ID, CancelInstallationTaskArguments.class, CancelInstallationTask.class);
    }

    public CancelInstallationTask(@NotNull DaemonTaskContext context, @NotNull CancelInstallationTaskArguments task) {
        super(context, task);
    }

    @Override
    public void execute() throws TranslatorException {
        // The cleanup thread is started but not joined, so cleanup runs alongside the exception
        // thrown next. A null thread means no cleanup is started.
        final CleanupThread t = getContext().getCleanupThread();
        if (t != null) {
            t.start();
        }
        throw new TranslatorException("Installation has been cancelled.");
    }

}
