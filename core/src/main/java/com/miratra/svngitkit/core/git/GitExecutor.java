/*
 * Runs git commands for one repository. It prefixes the configured executable, uses gitDir as the
 * working directory, and lists alternate object directories in the environment. execute buffers
 * all output and throws GitCommandException carrying stderr on a non-zero exit. executeStreaming
 * hands stdout back as a stream. Instances never change, and withAlternates builds a new executor
 * instead.
 */
package com.miratra.svngitkit.core.git;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.errors.GitException;
import com.miratra.svngitkit.core.errors.GitCommandException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitExecutor implements GitCommandRunner {

    public static final String INIT_COMMAND = "init";
    /**
     * Git reads this variable as a path-separated list of extra object directories.
     */
    public static final String ALTERNATES_ENV = "GIT_ALTERNATE_OBJECT_DIRECTORIES";

    private final File gitDir;
    private final File[] alternates;
    private final String gitExecutable;

    public GitExecutor(String gitExecutable, File gitDir, File...alternates) {
        this.gitExecutable = gitExecutable;
        this.gitDir = gitDir;
        this.alternates = alternates;
    }

    @Override
    public GitCommandRunner withAlternates(File[] alternates) {
        // Nothing to add, so the same executor is returned.
        if (alternates == null || alternates.length == 0) {
            return this;
        }
        if (this.alternates == null || this.alternates.length == 0) {
            return new GitExecutor(gitExecutable, gitDir, alternates);
        }
        // Existing alternates come first. For example, [a] joined with [b, c] gives [a, b, c].
        File[] joined = new File[this.alternates.length + alternates.length];
        System.arraycopy(this.alternates, 0, joined, 0, this.alternates.length);
        System.arraycopy(alternates, 0, joined, this.alternates.length, alternates.length);
        return new GitExecutor(gitExecutable, gitDir, joined);
    }

    @NotNull
    public byte[] execute(@NotNull List<String> args, @Nullable Map<String, String> environment, @Nullable InputStream stdin) throws GitCommandException {
        // gitDir is the working directory and startProcess rejects a missing one, so "init" must
        // create it before the command starts.
        if (args.size() > 0 && args.get(0).equals(INIT_COMMAND)) {
            GsFileUtil.mkdirs(gitDir);
        }
        return runCommand(buildArguments(args), gitDir, environment(environment), stdin);
    }

    @NotNull
    public InputStream executeStreaming(@NotNull List<String> args, @Nullable Map<String, String> environment, @Nullable InputStream stdin) throws GitException {
        // Output is not buffered here. Its exit status is left to the returned stream to report.
        return CommandRunner.stream(buildArguments(args), environment(environment), gitDir);
    }

    private static byte[] runCommand(List<String> command, File workingDirectory,
                                     Map<String, String> environmentVariables, InputStream stdin) throws GitCommandException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both streams are collected in memory. The empty marker only affects reader thread names.
        int rc = CommandRunner.run(command, environmentVariables, "", workingDirectory, stdin, out, err);
        if (rc != 0) {
            // The captured stderr text becomes the exception message, and the stdout collected so
            // far is dropped.
            throw new GitCommandException(rc, err.toString());
        }
        GsFileUtil.close(out);
        GsFileUtil.close(err);
        return out.toByteArray();
    }

    private List<String> buildArguments(List<String> args) {
        // One extra slot holds the executable. For example, ["status"] becomes ["git", "status"].
        List<String> command = new ArrayList<String>(args.size() + 1);
        command.add(gitExecutable);
        command.addAll(args);
        return command;
    }

    private Map<String, String> environment(Map<String, String> environment) {
        return withAlternates(environment, alternates);
    }

    public static Map<String, String> withAlternates(Map<String, String> environment, File[] alternates) {
        if (alternates == null || alternates.length == 0) {
            // With no alternates, the caller's map is returned as is, which may be null.
            return environment;
        }
        // A fresh map is built, so the caller's map is never modified. A null environment yields a
        // map holding only the alternates entry.
        Map<String, String> result = new HashMap<String, String>();
        String alt = "";
        if (environment != null) {
            result.putAll(environment);
            alt = environment.get(ALTERNATES_ENV);
            alt = alt == null ? "" : alt;
        }
        StringBuilder altSb = new StringBuilder(alt);
        for (File alternate : alternates) {
            altSb.append(File.pathSeparator).append(alternate.getAbsolutePath());
        }
        // With no earlier value, the text starts with a separator, which is removed here. On Unix,
        // alternates /a and /b give ":/a:/b", which becomes "/a:/b". An existing "/x" gives
        // "/x:/a:/b".
        if (alt.length() == 0) {
            altSb.deleteCharAt(0);
        }
        result.put(ALTERNATES_ENV, altSb.toString());
        return result;
    }
}
