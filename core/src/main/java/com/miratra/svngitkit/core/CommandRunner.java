/*
 * Runs external commands either to completion or as a stream. Every run overload ends in the
 * seven-argument run. That method fills in defaults for null arguments and starts the process
 * through startProcess. Both output pipes are drained on daemon threads from EXECUTOR while the
 * calling thread feeds stdin. Before reading the exit code, run waits for two permits on a
 * semaphore that both readers hold. stream instead returns stdout as a ProcessInputStream and
 * discards stderr in the background.
 */
package com.miratra.svngitkit.core;

import com.miratra.svngitkit.core.errors.GitException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class CommandRunner {
    /**
     * Resolves to the four-argument overload. The command therefore runs in the current directory,
     * with both outputs discarded and no stdin.
     */
    public static int run(List<String> args) {
        return run(args, null, null, null);
    }

    public static int run(List<String> args, File workingDirectory) {
        return run(args, null, null, workingDirectory, null, null);
    }

    public static int run(List<String> args, File workingDirectory, OutputStream stdout, OutputStream stderr) {
        return run(args, null, null, workingDirectory, stdout, stderr);
    }

    public static int run(List<String> args, Map<String, String> environmentVariables, String envMarker,
                          File workingDirectory, OutputStream stdout, OutputStream stderr) {
        return run(args, environmentVariables, envMarker, workingDirectory, null, stdout, stderr);
    }

    public static int run(List<String> args, Map<String, String> environmentVariables, String envMarker,
                          File workingDirectory, InputStream stdin, OutputStream stdout, OutputStream stderr) {
        try {
            // The marker only suffixes the reader names. For example, "x" gives
            // "Command-stdout-x", null gives "Command-stdout", and the empty string that
            // GitExecutor passes gives "Command-stdout-".
            envMarker = envMarker == null ? "" : "-" + envMarker;
            // Null outputs go to a discarding sink rather than staying null, so each pipe still
            // has a reader draining it and the child cannot stall on a full pipe.
            stdout = stdout == null ? SVNFileUtil.DUMMY_OUT : stdout;
            stderr = stderr == null ? SVNFileUtil.DUMMY_OUT : stderr;
            environmentVariables = environmentVariables == null ? Collections.<String, String>emptyMap()
                    : environmentVariables;
            // A null directory becomes the absolute current directory, so startProcess always
            // receives a directory it can check.
            workingDirectory = workingDirectory == null ? new File("").getAbsoluteFile() : workingDirectory;

            com.miratra.svngitkit.core.internal.GsAssert.getLogger().info(
                    "Executing " + args + "; environmentVariables=" + environmentVariables
                            + ";workingDirectory=" + workingDirectory
            );

            Process process = startProcess(args, environmentVariables, workingDirectory);

            // Starts with zero permits and is given to both readers. acquire(2) below therefore
            // blocks until each reader has released one.
            Semaphore termination = new Semaphore(0);

            GsStreamGobbler stdoutReader = new GsStreamGobbler("Command-stdout" + envMarker,
                    process.getInputStream(), stdout, termination);
            GsStreamGobbler stderrReader = new GsStreamGobbler("Command-stderr" + envMarker,
                    process.getErrorStream(), stderr, termination);

            // Readers start before stdin is written, so a child that writes output while still
            // consuming input does not block on a full pipe.
            EXECUTOR.execute(stdoutReader);
            EXECUTOR.execute(stderrReader);

            int exitCode;
            try {
                if (stdin != null) {
                    OutputStream processStdin = process.getOutputStream();
                    try {
                        // The caller's stdin is copied fully, and then both it and the child's
                        // stdin are closed. Closing the child's stdin gives it end of input, so a
                        // command that reads to the end can finish.
                        GsFileUtil.copy(stdin, processStdin);
                    } finally {
                        GsFileUtil.close((Closeable) stdin);
                        GsFileUtil.close(processStdin);
                    }
                }
                // Waiting for both readers first means all output has been copied before the exit
                // code is returned.
                termination.acquire(2);
                exitCode = process.waitFor();
            } catch (InterruptedException e) {
                throw GitException.wrap(e);
            } finally {
                // Runs on success, on interrupt and on any failure, so the readers are closed and
                // the process destroyed in every case.
                stderrReader.close();
                stdoutReader.close();
                process.destroy();
            }
            // Failures recorded by the readers are rethrown only after the exit code is known,
            // with stdout checked before stderr.
            stdoutReader.throwException();
            stderrReader.throwException();
            return exitCode;
        } catch (Throwable t) {
            // Every throwable, including a checked GitException, is rethrown unchanged, which is
            // why run declares no exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * The caller owns the returned stream and must read and close it. stderr is drained and
     * discarded on its own thread, and null arguments are passed through without defaults.
     */
    public static ProcessInputStream stream(List<String> args, Map<String, String> environmentVariables, File workingDirectory) throws GitException {
        Process process = startProcess(args, environmentVariables, workingDirectory);
        // Passes no semaphore, since nothing waits for this reader to finish.
        EXECUTOR.execute(new GsStreamGobbler("Command-stderr", process.getErrorStream(), SVNFileUtil.DUMMY_OUT, null));
        return new ProcessInputStream(process.getInputStream(), process);
    }

    private static Process startProcess(@NotNull List<String> args, @NotNull Map<String, String> environmentVariables, @NotNull File workingDirectory) throws GitException {
        File executable = new File(args.get(0));
        // Only absolute paths are checked here. A bare name such as "git" is left to the operating
        // system's path lookup when the process starts.
        if (executable.isAbsolute() && !executable.isFile()) {
            throw new GitException("The executable '" + executable.getAbsolutePath() + "' does not exist.");
        }
        if (workingDirectory != null && !workingDirectory.isDirectory()) {
            throw new GitException("The working directory '" + workingDirectory.getAbsolutePath() + "' does not exist.");
        }

        ProcessBuilder processBuilder = new ProcessBuilder(args);
        processBuilder.directory(workingDirectory);
        // Given entries are added on top of the inherited environment and replace any inherited
        // value with the same key.
        if (environmentVariables != null) {
            Set<String> environmentKeys = environmentVariables.keySet();
            for (String environmentKey : environmentKeys) {
                processBuilder.environment().put(environmentKey, environmentVariables.get(environmentKey));
            }
        }

        try {
            return processBuilder.start();
        } catch (IOException e) {
            throw GitException.wrap(e);
        }
    }

    /**
     * Unlike run, nothing drains this process's output, so the caller must read its streams.
     */
    public static Process exec(String[] cmdarray) throws GitException {
        try {
            return Runtime.getRuntime().exec(cmdarray);
        } catch (IOException e) {
            throw GitException.wrap(e);
        }

    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves as is. The RuntimeException
        // return type lets callers write "throw sneakyThrow(t)", and the method never actually
        // returns.
        throw (T) thrown;
    }

    // daemon threads for the stream readers
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Daemon threads keep a blocked reader from holding the JVM open at exit. The cached
            // pool reuses idle threads and creates new ones without limit.
            thread.setDaemon(true);
            return thread;
        }
    });
}
