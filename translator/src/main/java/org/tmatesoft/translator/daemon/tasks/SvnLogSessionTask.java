/*
 * Session task for the svn log session type. Its session context comes from the repository
 * location in its arguments. execute always throws the generic not-available message, so the task
 * can be created and given a session but never completes normally.
 */
package org.tmatesoft.translator.daemon.tasks;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.SvnLogSessionTaskType;
import org.tmatesoft.translator.daemon.SvnLogSessionTaskArguments;
import org.tmatesoft.translator.daemon.AbstractSessionTask;
import org.tmatesoft.translator.daemon.DaemonTaskContext;
import org.tmatesoft.translator.session.SessionContext;
import org.tmatesoft.translator.session.SessionContexts;
import org.tmatesoft.translator.process.ProcessMessages;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnLogSessionTask extends AbstractSessionTask<SvnLogSessionTaskArguments> {

  @NotNull
  public static TaskFactory<SvnLogSessionTaskArguments, DaemonTaskContext, SvnLogSessionTask> factory() {
    // Factory keyed by SvnLogSessionTaskType.ID that builds this task from
    // SvnLogSessionTaskArguments.
    return TaskFactories.create(SvnLogSessionTaskType.ID, SvnLogSessionTaskArguments.class, SvnLogSessionTask.class);
  }

  public SvnLogSessionTask(@NotNull DaemonTaskContext context, @NotNull SvnLogSessionTaskArguments task) {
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
    // Unconditional failure: this class gives execute no path that returns normally.
    throw new TranslatorException(ProcessMessages.getNotAvailableMessage());
  }

}
