/*
 * Checks the client's help output by starting the SubGit main class in a child JVM and comparing
 * what it prints with the command texts in the commands resource bundle. runClient gives each run
 * a fresh home folder and separate files for standard output and error. The tests check the exit
 * code and the text, and a failing assertion shows the error stream.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the client's main method in its own JVM, as the launcher does, and reads what it prints.
 */
public class SubGitHelpTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void helpPrintsUsageAndCommandList() throws Exception {
        Result help = runClient("help");
        assertEquals(help.err, 0, help.exitCode);
        assertTrue(help.out, help.out.startsWith("usage: subgit <command> [options] [args]"));
        assertTrue(help.out, help.out.contains("Available commands:"));

        ResourceBundle commands = ResourceBundle.getBundle("org.tmatesoft.translator.client.commands");
        for (String command : Arrays.asList("configure", "install", "import", "uninstall", "register",
                "shutdown", "fetch", "daemon", "help")) {
            // The name column is 13 characters wide: "configure" has 9 characters, so it gets 4
            // spaces. A name longer than 13 characters would make substring throw.
            String padding = "             ".substring(command.length());
            String line = "\t" + command + padding + commands.getString(command + ".preview");
            assertTrue(line, help.out.contains(line));
        }
        // Commands built as not user-visible are left out of the list.
        assertFalse(help.out, help.out.contains("\tpush "));
        assertFalse(help.out, help.out.contains("\tunregister "));

        // Running with no arguments must print exactly the same text as help.
        Result noArguments = runClient();
        assertEquals(0, noArguments.exitCode);
        assertEquals(help.out, noArguments.out);
    }

    @Test
    public void helpWithCommandPrintsItsUsageAndOptions() throws Exception {
        Result help = runClient("help", "configure");
        assertEquals(help.err, 0, help.exitCode);
        assertTrue(help.out, help.out.contains("usage: subgit configure [--minimal-revision REV] "
                + "[--shared-daemon DIRECTORY] [--layout std|directory|auto] [--trunk PATH] [--branches PATH] [--tags PATH] "
                + "[--default-domain DOMAIN] [--authors-file FILE] [--svn-url] SVN_URL [GIT_REPOSITORY] | SVN_REPOSITORY"));
        assertTrue(help.out, help.out.contains("Valid options:"));
        assertTrue(help.out, help.out.contains("-T [--trunk] PATH"));
        assertFalse(help.out, help.out.contains("--svn-url SVN_URL :"));
    }

    @Test
    public void helpForUnknownCommandFails() throws Exception {
        Result help = runClient("help", "no-such-command");
        // An unknown command name passed to help exits with 1 and names that command on standard
        // error.
        assertEquals(1, help.exitCode);
        assertTrue(help.err, help.err.contains("No such command 'no-such-command'"));
    }

    private Result runClient(String... arguments) throws Exception {
        File home = temporaryFolder.newFolder();
        File out = temporaryFolder.newFile();
        File err = temporaryFolder.newFile();
        // Under Maven Surefire the test class path is in this property; otherwise the JVM's own
        // class path is used.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Each run gets a new empty user.home, which is also the working directory, so files in
        // the real home can't affect the result.
        command.add("-Duser.home=" + home.getAbsolutePath());
        command.add("-cp");
        command.add(classpath);
        command.add(SubGit.class.getName());
        command.addAll(Arrays.asList(arguments));

        Process process = new ProcessBuilder(command).directory(home)
                .redirectOutput(out).redirectError(err).start();
        // Closing stdin gives the child end-of-input at once, so it can't wait on the console.
        process.getOutputStream().close();
        // A client still running after 60 s fails the test instead of hanging it; exitValue below
        // needs the process to have ended.
        assertTrue("client did not stop", process.waitFor(60, TimeUnit.SECONDS));
        return new Result(process.exitValue(), read(out), read(err));
    }

    private static String read(File file) throws Exception {
        // Both streams are decoded as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static class Result {
        final int exitCode;
        final String out;
        final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }
    }
}
