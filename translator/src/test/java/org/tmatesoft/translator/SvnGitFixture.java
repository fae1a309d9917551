/*
 * Builds, under a given folder, an SVN repository with a fixed five-revision history and an empty
 * bare Git repository by running command-line tools, then lets tests run more commands against
 * them. Every command goes through exec, which runs the process in a chosen folder with SUBGIT_OUT
 * set, stdin empty, output captured in temp files and a 120-second limit; run wraps exec and turns
 * a nonzero exit into an IOException. startSvnserve and stopSvnserve share the port and pid-file
 * fields, so stopping only does something after a start. subgit runs the launcher script found
 * under the project root.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Test fixture: an SVN repository made with svnadmin (standard layout; r1 layout, r2 trunk files by alice,
 * r3 branch copy, r4 tag, r5 delete + property by bob), a bare Git repository, an optional svnserve, and a
 * way to run commands and the client through the launcher (bin/subgit) against the packaged jars.
 */
public class SvnGitFixture {

    public final File root;
    public final File svnRepo;
    public final File gitRepo;
    /**
     * Null until startSvnserve sets it, and reset to null by stopSvnserve, so a second stop does
     * nothing.
     */
    private File svnservePid;
    private int svnservePort;

    public SvnGitFixture(@NotNull File root) throws Exception {
        this.root = root;
        this.svnRepo = new File(root, "svn");
        this.gitRepo = new File(root, "repo.git");
        run(root, "svnadmin", "create", svnRepo.getAbsolutePath());
        // Repositories made by svnadmin refuse revision property changes unless this hook exists
        // and exits 0, so this lets later commands change revprops.
        Files.write(new File(svnRepo, "hooks/pre-revprop-change").toPath(), "#!/bin/sh\nexit 0\n".getBytes(StandardCharsets.UTF_8));
        // Subversion runs only hook files that are executable; without this flag the hook written
        // above would not run.
        new File(svnRepo, "hooks/pre-revprop-change").setExecutable(true);
        String url = getFileUrl();
        // svnmucc makes all three directories in a single commit, so the whole layout is r1,
        // authored by alice.
        run(root, "svnmucc", "-m", "layout", "--username", "alice", "mkdir", url + "/trunk", "mkdir", url + "/branches", "mkdir", url + "/tags");
        File wc = new File(root, "wc");
        run(root, "svn", "checkout", "-q", url + "/trunk", wc.getAbsolutePath());
        write(new File(wc, "README.txt"), "hello\n");
        write(new File(wc, "old.txt"), "to be deleted\n");
        run(wc, "svn", "add", "-q", "README.txt", "old.txt");
        run(wc, "svn", "commit", "-q", "-m", "first files", "--username", "alice");
        run(root, "svn", "copy", "-q", "-m", "branch feature", "--username", "alice", url + "/trunk", url + "/branches/feature");
        run(root, "svn", "copy", "-q", "-m", "tag 1.0", "--username", "alice", url + "/trunk", url + "/tags/1.0");
        // The commit and the two server-side copies leave the working copy at mixed revisions, so
        // it is brought up to HEAD (r4) before the next change.
        run(wc, "svn", "update", "-q");
        run(wc, "svn", "delete", "-q", "old.txt");
        run(wc, "svn", "propset", "-q", "svn:eol-style", "native", "README.txt");
        // This commit is r5, and it is the only revision authored by bob.
        run(wc, "svn", "commit", "-q", "-m", "delete and property", "--username", "bob");
        run(root, "git", "init", "-q", "--bare", gitRepo.getAbsolutePath());
    }

    @NotNull
    public String getFileUrl() {
        return "file://" + svnRepo.getAbsolutePath();
    }

    /** Starts svnserve on 127.0.0.1 (anonymous write) and returns the svn:// URL of the repository. */
    @NotNull
    public String startSvnserve() throws Exception {
        write(new File(svnRepo, "conf/svnserve.conf"), "[general]\nanon-access = write\nauth-access = write\n");
        // Port 0 makes the OS pick a free port; the socket is closed at once so svnserve can bind
        // to the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            svnservePort = socket.getLocalPort();
        }
        svnservePid = new File(root, "svnserve.pid");
        // With -d svnserve runs as a daemon, so run returns once it has started, and the pid file
        // is the only handle stopSvnserve has to end it.
        run(root, "svnserve", "-d", "--listen-host", "127.0.0.1", "--listen-port", String.valueOf(svnservePort),
                "-r", svnRepo.getAbsolutePath(), "--pid-file", svnservePid.getAbsolutePath());
        return "svn://127.0.0.1:" + svnservePort;
    }

    /** Stops svnserve if it was started. */
    public void stopSvnserve() throws Exception {
        if (svnservePid != null && svnservePid.isFile()) {
            // trim drops the trailing newline svnserve writes after the pid, so kill gets a bare
            // number.
            String pid = new String(Files.readAllBytes(svnservePid.toPath()), StandardCharsets.UTF_8).trim();
            run(root, "kill", pid);
            svnservePid = null;
        }
    }

    /** Runs the client through bin/subgit, with the packaged jars of the build output SUBGIT_OUT. */
    @NotNull
    public Result subgit(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The launcher path is made absolute because exec runs the command with root as its
        // working folder, not the project folder.
        command.add(new File(getProjectRoot(), "bin/subgit").getAbsolutePath());
        command.addAll(Arrays.asList(args));
        return exec(root, command.toArray(new String[command.size()]));
    }

    /** The build output folder these test classes were compiled into (target-NAME), for the launcher. */
    @NotNull
    public static String getOut() throws Exception {
        // The code source of a class compiled to a folder is that folder, so for classes in
        // .../target-x/test-classes this returns "target-x".
        return new File(SvnGitFixture.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getName();
    }

    @NotNull
    public static File getProjectRoot() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        // If the working folder holds bin/subgit it is taken as the project root; otherwise its
        // parent is used, as when tests run from the module folder translator.
        return new File(dir, "bin/subgit").isFile() ? dir : dir.getParentFile();
    }

    @NotNull
    public static String run(File dir, String... command) throws Exception {
        Result result = exec(dir, command);
        if (result.exitCode != 0) {
            // The message joins stdout and stderr so the tool's own error text shows up in the
            // test failure.
            throw new IOException(Arrays.toString(command) + " failed: " + result.out + result.err);
        }
        return result.out;
    }

    @NotNull
    public static Result exec(File dir, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
        // Every command gets this variable, not just the launcher, because run and subgit both go
        // through this method.
        builder.environment().put("SUBGIT_OUT", getOut());
        // Output goes to files rather than pipes, so a chatty process can never block on a full
        // pipe buffer while the caller is waiting for it.
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        // With stdin read from /dev/null, a command that prompts gets end-of-input instead of
        // waiting until the timeout.
        builder.redirectOutput(out).redirectError(err).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process process = builder.start();
        // waitFor returns false when the 120 seconds pass first, and then the process is killed
        // before the error is raised.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException(Arrays.toString(command) + " timed out");
        }
        Result result = new Result(process.exitValue(), read(out), read(err));
        out.delete();
        err.delete();
        return result;
    }

    /**
     * Makes any missing parent folders, then writes the text as UTF-8 and replaces whatever the
     * file held.
     */
    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Holds a finished process's exit code and its whole stdout and stderr as strings.
     */
    public static class Result {
        public final int exitCode;
        public final String out;
        public final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            // stdout and stderr are joined with no separator between them.
            return "exit " + exitCode + "\n" + out + err;
        }
    }
}
