/*
 * Environment check task that succeeds by returning and fails by throwing. It asks
 * EnvironmentCheck about the daemon context's environment and throws when there is no check result
 * or the result reports unavailable. It offers no next step afterwards.
 */
package org.tmatesoft.translator.daemon.tasks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.TaskStep;
import org.tmatesoft.translator.daemon.DaemonTaskContext;
import org.tmatesoft.translator.daemon.AbstractCheckTask;
import org.tmatesoft.translator.daemon.CheckTaskArguments;
import org.tmatesoft.translator.daemon.GitCheckTaskType;
import org.tmatesoft.translator.process.ProcessMessages;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.EnvironmentCheck;
import org.tmatesoft.translator.util.TranslatorException;

public class GitCheckTask extends AbstractCheckTask {

  @NotNull
  public static TaskFactory<CheckTaskArguments, DaemonTaskContext, GitCheckTask> factory() {
    // Factory keyed by GitCheckTaskType.ID that builds this task from CheckTaskArguments.
    return TaskFactories.create(GitCheckTaskType.ID, CheckTaskArguments.class, GitCheckTask.class);
  }

  public GitCheckTask(@NotNull DaemonTaskContext context, @NotNull CheckTaskArguments task) {
    super(context, task);
  }

  @Override
  public void execute() throws TranslatorException {
    final EnvironmentCheck check = EnvironmentCheck.check(getDaemonContext().getEnvironment());

    // A null check result gets the generic not-available message. An unavailable result gets the
    // check's own error message. Any other result lets execute return, which means the check
    // passed.
    if (check == null) {
      throw new TranslatorException(ProcessMessages.getNotAvailableMessage());
    } else if (!check.isAvailable()) {
      throw new TranslatorException(check.getErrorMessage());
    }
  }

  @Nullable
  @Override
  public TaskStep getNextStep() {
    return null;
  }

}
