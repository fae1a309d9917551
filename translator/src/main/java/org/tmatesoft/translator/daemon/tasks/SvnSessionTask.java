/*
 * Session task for the svn session type. It builds its session context from the repository
 * location in its arguments. execute always throws the generic not-available message, so the task
 * never finishes successfully.
 */
package org.tmatesoft.translator.daemon.tasks;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.AbstractSessionTask;
import org.tmatesoft.translator.daemon.DaemonTaskContext;
import org.tmatesoft.translator.daemon.SvnSessionTaskType;
import org.tmatesoft.translator.daemon.SvnSessionTaskArguments;
import org.tmatesoft.translator.session.SessionContext;
import org.tmatesoft.translator.session.SessionContexts;
import org.tmatesoft.translator.process.ProcessMessages;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnSessionTask extends AbstractSessionTask<SvnSessionTaskArguments> {

  @NotNull
  public static TaskFactory<SvnSessionTaskArguments, DaemonTaskContext, SvnSessionTask> factory() {
    // Factory keyed by SvnSessionTaskType.ID that builds this task from SvnSessionTaskArguments.
    return TaskFactories.create(SvnSessionTaskType.ID, SvnSessionTaskArguments.class, SvnSessionTask.class);
  }

  public SvnSessionTask(@NotNull DaemonTaskContext context, @NotNull SvnSessionTaskArguments task) {
    super(context, task);
  }

  @NotNull
  @Override
  protected SessionContext createSessionContext() {
    // The session context depends only on the arguments' repository location.
    return SessionContexts.create(getArguments().getRepositoryLocation());
  }

  @Override
  public void execute() throws TranslatorException {
    // Unconditional failure: execute never returns normally in this class.
    throw new TranslatorException(ProcessMessages.getNotAvailableMessage());
  }

}
