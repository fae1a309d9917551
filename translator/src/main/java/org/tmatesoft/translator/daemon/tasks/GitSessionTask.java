/*
 * Session task for the git session type. Its session context is built from the repository location
 * in its arguments. execute always fails with the generic not-available message, so running this
 * task does no session work of its own.
 */
package org.tmatesoft.translator.daemon.tasks;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.GitSessionTaskType;
import org.tmatesoft.translator.daemon.GitSessionTaskArguments;
import org.tmatesoft.translator.daemon.AbstractSessionTask;
import org.tmatesoft.translator.daemon.DaemonTaskContext;
import org.tmatesoft.translator.session.SessionContext;
import org.tmatesoft.translator.session.SessionContexts;
import org.tmatesoft.translator.process.ProcessMessages;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class GitSessionTask extends AbstractSessionTask<GitSessionTaskArguments> {

  @NotNull
  public static TaskFactory<GitSessionTaskArguments, DaemonTaskContext, GitSessionTask> factory() {
    // Factory keyed by GitSessionTaskType.ID that builds this task from GitSessionTaskArguments.
    return TaskFactories.create(GitSessionTaskType.ID, GitSessionTaskArguments.class, GitSessionTask.class);
  }

  public GitSessionTask(@NotNull DaemonTaskContext context, @NotNull GitSessionTaskArguments task) {
    super(context, task);
  }

  @NotNull
  @Override
  protected SessionContext createSessionContext() {
    // The session context depends only on the repository location in the arguments.
    return SessionContexts.create(getArguments().getRepositoryLocation());
  }

  @Override
  public void execute() throws TranslatorException {
    // Unconditional failure: execute has no path that returns normally.
    throw new TranslatorException(ProcessMessages.getNotAvailableMessage());
  }

}
