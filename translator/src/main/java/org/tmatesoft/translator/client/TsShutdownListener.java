/*
 * Prints each stage of stopping a background process to the console, using a configurable process
 * name in its messages. Callbacks cover a process that is not running, a sent request, a busy
 * retry, a timeout, an error, a kill or a clean exit. Each outcome ends with a SHUTDOWN SUCCESSFUL
 * or SHUTDOWN FAILED banner. The two flags given at construction decide whether a header is
 * printed, whether a forced shutdown is announced after a timeout, and whether a blank line
 * follows a failure.
 */
package org.tmatesoft.translator.client;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.util.TsException;

public class TsShutdownListener implements ITsShutdownListener {

  private final TsConsole console;

  /**
   * True when the listener serves the shutdown command: startShutdown prints the header, and
   * daemonIsNotKilled omits its trailing blank line.
   */
  private boolean isShutdownCommand;
  /**
   * Only changes the timeout message here; the forced kill itself is done by the caller.
   */
  private boolean isForce;

  private String processName;

  public TsShutdownListener(@NotNull TsConsole console, boolean isForce, boolean isShutdownCommand) {
    this(console, isForce, isShutdownCommand, "background translation process");
  }

  public TsShutdownListener(@NotNull TsConsole console, boolean isForce, boolean isShutdownCommand, @NotNull String processName) {
    this.console = console;
    this.isShutdownCommand = isShutdownCommand;
    this.isForce = isForce;
    setProcessVisibleName(processName);
  }

  public void setProcessVisibleName(@NotNull String name) {
    this.processName = name;
  }

  /**
   * Upper-cases the first character for use at the start of a sentence, so "background translation
   * process" becomes "Background translation process". An empty name is returned unchanged.
   */
  private Object getProcessVisibleName(boolean capitalize) {
    if (capitalize && processName.length() > 0) {
      return Character.toUpperCase(processName.charAt(0)) + processName.substring(1);
    }
    return processName;
  }

  @Override
  public void startShutdown() {
    if (isShutdownCommand) {
      console.printHeaderLines();
    }
    console.println();
    console.println("About to shut down %s.", getProcessVisibleName(false));
  }

  @Override
  public void daemonIsNotRunning(int pid) {
    // A non-positive pid is treated as unknown and left out of the message.
    if (pid > 0) {
      console.println("%s (pid %s) is not running.", getProcessVisibleName(true), pid);
    } else {
      console.println("%s is not running.", getProcessVisibleName(true), pid);
    }
  }

  @Override
  public void shutdownRequestSent(int pid) {
    console.println("Shutdown request sent to %s (pid %s).", getProcessVisibleName(false), pid);
  }

  @Override
  public void daemonIsBusy(int pid, long retryPeriod) {
    // Whole seconds, truncated. For example, 2500 gives "2 seconds", 1000 gives "1 second" and 500
    // gives "0 seconds".
    final int seconds = (int) (retryPeriod / 1000);
    console.println("%s (pid %s) is busy, will retry in %s second%s.",
        getProcessVisibleName(true), pid, seconds, seconds != 1 ? "s" : "");
  }

  @Override
  public void errorShuttingDown(int pid, TsException error) {
    // print without a newline, so the pid suffix or the period completes the same line.
    console.print("Error shutting down %s", getProcessVisibleName(false));
    if (pid > 0) {
      console.println(" (pid %s).", pid);
    } else {
      console.println(".");
    }
    console.println(error.getMessage());
    // Delegates to daemonIsNotKilled, so an error always ends with the kill advice and the failure
    // banner.
    daemonIsNotKilled(pid);
  }

  @Override
  public void timeoutShuttingDown(int pid) {
    console.println("Timeout exceeded shutting down %s (pid %s).",
        getProcessVisibleName(false), pid);
    if (isForce) {
      console.println("  Will force shutdown.");
    }
  }

  @Override
  public void daemonIsKilled(int pid) {
    console.println("%s (pid %s) has been KILLED.", getProcessVisibleName(true), pid);
    console.println();
    console.println("SHUTDOWN SUCCESSFUL");
  }

  @Override
  public void daemonIsNotKilled(int pid) {
    if (pid > 0) {
      console.println("%s (pid %s) has NOT been killed.", getProcessVisibleName(true), pid);
    } else {
      console.println("%s has NOT been killed.", getProcessVisibleName(true));
    }
    // Unlike the line above, this one always includes the pid, whatever its value.
    console.println("Use OS command or Task Manager to kill %s (pid %s) if necessary.",
        getProcessVisibleName(false), pid);
    console.println();
    console.printlnErrorHighlighted("SHUTDOWN FAILED");
    if (!isShutdownCommand) {
      console.println();
    }
  }

  @Override
  public void daemonShutdown(int pid) {
    console.println("%s (pid %s) has received shutdown request and will exit NOW.",
        getProcessVisibleName(true), pid);
    console.println();
    console.println("SHUTDOWN SUCCESSFUL");
  }

  @Override
  public void finishShutdown() {
  }

}
