/*
 * Runs external commands in two ways: waiting for the exit code while copying the child's stdout
 * and stderr into caller streams, or returning the child's stdout as a stream to read. The full
 * execute overload fills in defaults and starts the process through createProcess. It hands each
 * output pipe to a GsStreamGobbler on a shared pool of daemon threads, feeds optional stdin, and
 * waits on a semaphore until both gobblers finish. Only then does it read the exit code, clean up
 * and rethrow any copy error. executeReadingCommand skips the waiting and leaves it to
 * ProcessInputStream.close.
 */
package com.miratra.svngitkit.core;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class GsExecUtil {
  /**
   * Daemon threads keep idle gobbler threads from holding the JVM open, and the cached pool reuses
   * them across commands.
   */
  private static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
    public Thread newThread(final Runnable r) {
      final Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }
  });

  public static int execute(final List<String> commandLine) throws GsException {
    return execute(commandLine, null, null, null);
  }

  public static int execute(final List<String> commandLine, final File workingDirectory) throws GsException {
    return execute(commandLine, null, null, workingDirectory, null, null);
  }

  public static int execute(final List<String> commandLine, final File workingDirectory, final OutputStream stdout, final OutputStream stderr) throws GsException {
    return execute(commandLine, null, null, workingDirectory, stdout, stderr);
  }

  public static int execute(final List<String> commandLine, final Map<String, String> environmentVariables, final String gobblerSuffix, final File workingDirectory, final OutputStream stdout, final OutputStream stderr) throws GsException {
    return execute(commandLine, environmentVariables, gobblerSuffix, workingDirectory, null, stdout, stderr);
  }

  public static int execute(List<String> commandLine, Map<String, String> environmentVariables, String gobblerSuffix, File workingDirectory, InputStream stdin, OutputStream stdout, OutputStream stderr) throws GsException {
    // A suffix of "clone" names the gobblers "Command-stdout-clone" and "Command-stderr-clone";
    // null leaves plain "Command-stdout".
    gobblerSuffix = gobblerSuffix == null ? "" : "-" + gobblerSuffix;
    // Null targets are replaced rather than skipped, so both pipes are still read to the end even
    // when the caller wants no output.
    stdout = stdout == null ? SVNFileUtil.DUMMY_OUT : stdout;
    stderr = stderr == null ? SVNFileUtil.DUMMY_OUT : stderr;
    if (environmentVariables == null) {
      environmentVariables = Collections.emptyMap();
    }
    if (workingDirectory == null) {
      // The default is the current directory made absolute, so createProcess always receives a
      // directory to check.
      workingDirectory = new File("").getAbsoluteFile();
    }

    final GsLogger logger = GsAssert.getLogger();
    logger.info("Executing " + commandLine + "; environmentVariables=" + environmentVariables + ";workingDirectory=" + workingDirectory);

    final Process process = createProcess(commandLine, environmentVariables, workingDirectory);

    // The semaphore starts with no permits, and each gobbler releases one when its stream ends or
    // fails, so acquire(2) waits for both.
    final Semaphore threadWaiter = new Semaphore(0);
    final GsStreamGobbler stdoutGobbler = new GsStreamGobbler("Command-stdout" + gobblerSuffix, process.getInputStream(), stdout, threadWaiter);
    final GsStreamGobbler stderrGobbler = new GsStreamGobbler("Command-stderr" + gobblerSuffix, process.getErrorStream(), stderr, threadWaiter);
    threadPool.execute(stdoutGobbler);
    threadPool.execute(stderrGobbler);
    final int result;
    try {
      // Input is written only after both gobblers are running, so output is being consumed while
      // the child reads; closing out gives the child end of input.
      if (stdin != null) {
        final OutputStream out = process.getOutputStream();
        GsFileUtil.copy(stdin, out);
        GsFileUtil.close(stdin);
        GsFileUtil.close(out);
      }

      // Waiting on the gobblers before waitFor means all output has been copied by the time the
      // exit code is returned.
      threadWaiter.acquire(2);
      result = process.waitFor();
    } catch (InterruptedException ex) {
      throw GsException.wrap(ex);
    } finally {
      // Cleanup runs on interruption too, so the readers are closed and the process destroyed on
      // every path.
      stderrGobbler.close();
      stdoutGobbler.close();
      process.destroy();
    }

    // Copy errors surface only after cleanup, stdout's before stderr's; a nonzero exit code is
    // returned, never thrown.
    stdoutGobbler.throwException();
    stderrGobbler.throwException();

    return result;
  }

  /**
   * The caller owns the returned stream, and closing it waits for the process. stderr is drained
   * and discarded, and the child's stdin is closed.
   */
  public static ProcessInputStream executeReadingCommand(final List<String> commandLine, final Map<String, String> environmentVariables, final File workingDirectory) throws GsException {
    final Process process = createProcess(commandLine, environmentVariables, workingDirectory);
    GsFileUtil.close(process.getOutputStream());
    // This semaphore is never waited on; it only absorbs the gobbler's release, and stderr goes to
    // a stream that drops it.
    threadPool.execute(new GsStreamGobbler("Command-stderr", process.getErrorStream(), SVNFileUtil.DUMMY_OUT, new Semaphore(0)));
    return new ProcessInputStream(process.getInputStream(), process);
  }

  /**
   * Only an absolute executable path is checked for existence; a bare name is left for process
   * start to resolve, and a start failure is wrapped as a GsException.
   */
  private static Process createProcess(@NotNull final List<String> commandLine, @NotNull final Map<String, String> environmentVariables, @NotNull final File workingDirectory) throws GsException {
    final File executableFile = new File(commandLine.get(0));
    if (executableFile.isAbsolute() && !executableFile.isFile()) {
      throw new GsException("The executable '" + executableFile.getAbsolutePath() + "' does not exist.");
    }
    if (workingDirectory != null && !workingDirectory.isDirectory()) {
      throw new GsException("The working directory '" + workingDirectory.getAbsolutePath() + "' does not exist.");
    }

    final ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
    processBuilder.directory(workingDirectory);
    // Entries are added on top of the environment ProcessBuilder copies from the current process,
    // so a key given here overrides the inherited value.
    if (environmentVariables != null) {
      for (final String key : environmentVariables.keySet()) {
        processBuilder.environment().put(key, environmentVariables.get(key));
      }
    }
    try {
      return processBuilder.start();
    } catch (IOException ex) {
      throw GsException.wrap(ex);
    }
  }

  /**
   * Unlike the private overload, this one makes no checks, and its caller must read and close the
   * process streams.
   */
  public static Process createProcess(final String[] command) throws GsException {
    try {
      return Runtime.getRuntime().exec(command);
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  /**
   * Delegates all reads to the process output. close also blocks until the process exits and
   * records its exit code, which getExitCode gives; it stays -1 until then.
   */
  public static class ProcessInputStream extends InputStream {
    private final InputStream inputStream;
    private final Process process;
    private int exitCode;

    public ProcessInputStream(InputStream inputStream, Process process) {
      this.inputStream = inputStream;
      this.process = process;
      this.exitCode = -1;
    }

    @Override
    public int read() throws IOException {
      return inputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
      return inputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return inputStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
      return inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
      return inputStream.available();
    }

    @Override
    public void close() throws IOException {
      // The stdout pipe is closed before the wait, so any output the caller has not read is
      // abandoned.
      inputStream.close();
      try {
        exitCode = process.waitFor();
      } catch (InterruptedException e) {
        // close may throw only IOException, so the interrupt is mapped to one, keeping it as the
        // cause.
        Thread.currentThread().interrupt();
        throw new IOException(e.getMessage(), e);
      } finally {
        // The other two pipes are closed whether the wait finished or was interrupted.
        GsFileUtil.close(process.getErrorStream());
        GsFileUtil.close(process.getOutputStream());
      }
    }

    public int getExitCode() {
      return exitCode;
    }

    @Override
    public void mark(int readlimit) {
      inputStream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
      inputStream.reset();
    }

    @Override
    public boolean markSupported() {
      return inputStream.markSupported();
    }
  }
}
