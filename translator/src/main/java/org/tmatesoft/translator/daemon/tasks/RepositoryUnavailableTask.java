/*
 * Session task in which every entry point fails. execute throws with the generic not-available
 * message, and building the session context throws a TsException from createRepository.
 * getNextStep offers no follow-up step. Because createRepository is protected, a subclass can
 * override it to change only how the session is created.
 */
package org.tmatesoft.translator.daemon.tasks;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.RepositoryUnavailableTaskType;
import org.tmatesoft.translator.daemon.RepositoryUnavailableTaskArguments;
import org.tmatesoft.translator.daemon.TaskStep;
import org.tmatesoft.translator.daemon.AbstractSessionTask;
import org.tmatesoft.translator.daemon.DaemonTaskContext;
import org.tmatesoft.translator.session.SessionContext;
import org.tmatesoft.translator.session.repository.RepositorySessionContext;
import org.tmatesoft.translator.process.ProcessMessages;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TsException;

public class RepositoryUnavailableTask extends AbstractSessionTask<RepositoryUnavailableTaskArguments> {

  @NotNull
  public static TaskFactory<RepositoryUnavailableTaskArguments, DaemonTaskContext, RepositoryUnavailableTask> factory() {
    // Factory keyed by RepositoryUnavailableTaskType.ID that builds this task from
    // RepositoryUnavailableTaskArguments.
    return TaskFactories.create(RepositoryUnavailableTaskType.ID, RepositoryUnavailableTaskArguments.class, RepositoryUnavailableTask.class);
  }

  public RepositoryUnavailableTask(@NotNull DaemonTaskContext context, @NotNull RepositoryUnavailableTaskArguments task) {
    super(context, task);
  }

  @Override
  public void execute() throws TranslatorException {
    throw new TranslatorException(ProcessMessages.getNotAvailableMessage());
  }

  @Nullable
  @Override
  public TaskStep getNextStep() {
    // Returns null, so no step follows this task.
    return null;
  }

  @NotNull
  @SneakyThrows
  protected RepositorySessionContext createRepository() {
    throw TsException.create("Repository is not available for daemon test.");
  }

  @NotNull
  @Override
  protected SessionContext createSessionContext() {
    // Delegates so that building the session context fails exactly as createRepository does.
    return createRepository();
  }

}
