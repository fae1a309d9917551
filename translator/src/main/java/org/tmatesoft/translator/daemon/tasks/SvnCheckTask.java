/*
 * Environment check task that throws when EnvironmentCheck returns nothing for the daemon
 * context's environment or reports it unavailable, and passes by returning otherwise. Its logic
 * matches GitCheckTask. Only the registered type and the absence of a getNextStep override differ.
 */
package org.tmatesoft.translator.daemon.tasks;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.SvnCheckTaskType;
import org.tmatesoft.translator.daemon.DaemonTaskContext;
import org.tmatesoft.translator.daemon.AbstractCheckTask;
import org.tmatesoft.translator.daemon.CheckTaskArguments;
import org.tmatesoft.translator.process.ProcessMessages;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.EnvironmentCheck;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnCheckTask extends AbstractCheckTask {

  @NotNull
  public static TaskFactory<CheckTaskArguments, DaemonTaskContext, SvnCheckTask> factory() {
    // Factory keyed by SvnCheckTaskType.ID that builds this task from CheckTaskArguments.
    return TaskFactories.create(SvnCheckTaskType.ID, CheckTaskArguments.class, SvnCheckTask.class);
  }

  public SvnCheckTask(@NotNull DaemonTaskContext context, @NotNull CheckTaskArguments task) {
    super(context, task);
  }

  @Override
  public void execute() throws TranslatorException {
    final EnvironmentCheck check = EnvironmentCheck.check(getDaemonContext().getEnvironment());

    // A missing result yields the generic not-available message. An unavailable result yields the
    // check's error message.
    if (check == null) {
      throw new TranslatorException(ProcessMessages.getNotAvailableMessage());
    } else if (!check.isAvailable()) {
      throw new TranslatorException(check.getErrorMessage());
    }
  }

}
