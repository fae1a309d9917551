/*
 * Tests the client's lifecycle commands and its other entry points through SvnGitFixture. It
 * covers local mode, where the SVN repository carries its own .git mirror, and uninstall with and
 * without --purge. It also covers register and unregister with a bad key, shutdown, a shared
 * daemon serving two Git repositories, error messages for bad input, and the hook test and
 * configuration generator mains. Checks that depend on the daemon poll with await, since
 * translation finishes after the command returns. tearDown stops the shared daemon and every
 * repository daemon whose pid file remains.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.tmatesoft.translator.SvnGitFixture.run;

/**
 * Lifecycle jobs of the client (uninstall, register, shutdown, daemon), the hooks in local mode, the
 * shared daemon and the other mains, run against the packaged jars as users and hooks run them.
 */
public class SubGitLifecycleIT {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private SvnGitFixture fixture;
    /**
     * Every repository a test uses must be added here so that tearDown can shut its daemon down;
     * sharedDaemonFetchesForTwoRepositories adds its second one.
     */
    private final List<File> repositories = new ArrayList<>();
    private File sharedDaemon;

    @Before
    public void setUp() throws Exception {
        fixture = new SvnGitFixture(temporaryFolder.getRoot());
        repositories.add(fixture.svnRepo);
        repositories.add(fixture.gitRepo);
        // Only a path; nothing is created here.
        sharedDaemon = new File(fixture.root, "shared");
    }

    @After
    public void tearDown() throws Exception {
        // The shared daemon is stopped first, with 'daemon stop', and only if its pid file exists.
        if (new File(sharedDaemon, "shared-daemon.pid").isFile()) {
            fixture.subgit("daemon", "stop", sharedDaemon.getPath());
        }
        for (File repository : repositories) {
            if (new File(repository, "subgit/daemon.pid").isFile()) {
                fixture.subgit("shutdown", "--force", repository.getPath());
            }
        }
    }

    @Test
    public void localModeSvnCommitAndGitPushGoThroughHooks() throws Exception {
        ok(fixture.subgit("install", fixture.svnRepo.getPath()));
        File mirror = new File(fixture.svnRepo, ".git");
        assertTrue(new File(mirror, "hooks/pre-receive").isFile());
        run(fixture.root, "svnmucc", "-m", "svn side", "--username", "bob", "put", "/dev/null", fixture.getFileUrl() + "/trunk/svn.txt");
        // the daemon's sync queue translates the new revision after the commit
        assertEquals("svn side", await("svn side", mirror, "git", "log", "-1", "--format=%s", "master"));

        File clone = new File(fixture.root, "clone");
        run(fixture.root, "git", "clone", "-q", mirror.getPath(), clone.getPath());
        SvnGitFixture.write(new File(clone, "git.txt"), "git\n");
        run(clone, "git", "add", "git.txt");
        run(clone, "git", "-c", "user.name=carol", "-c", "user.email=carol@example.com", "commit", "-q", "-m", "git side");
        run(clone, "git", "push", "-q", "origin", "master");
        // Pushing to a refs/svn/ name is refused with a REJECTED message.
        SvnGitFixture.Result refused = SvnGitFixture.exec(clone, "git", "push", "origin", "master:refs/svn/foo");
        assertTrue(refused.toString(), refused.exitCode != 0 && refused.err.contains("Update of the following refs has been REJECTED"));
        // svn log with --with-revprop svn:log shows the newest revision's message, and await
        // retries until the pushed commit arrives there.
        assertEquals("git side", await("git side", fixture.root, "svn", "log", "-q", "-l", "1", "--xml", "--with-revprop", "svn:log", fixture.getFileUrl()));
    }

    @Test
    public void uninstallRemovesHooksAndPurgeRemovesFiles() throws Exception {
        ok(fixture.subgit("install", fixture.svnRepo.getPath()));
        SvnGitFixture.Result result = ok(fixture.subgit("uninstall", fixture.svnRepo.getPath()));
        assertTrue(result.out, result.out.contains("Subversion and Git are no longer kept in sync."));
        // A plain uninstall drops the installed hooks but keeps the .tmpl templates and the subgit
        // folder.
        assertFalse(new File(fixture.svnRepo, "hooks/pre-commit").exists());
        assertFalse(new File(fixture.svnRepo, ".git/hooks/pre-receive").exists());
        assertTrue(new File(fixture.svnRepo, "hooks/pre-commit.tmpl").isFile());
        assertTrue(new File(fixture.svnRepo, "subgit").isDirectory());

        ok(fixture.subgit("uninstall", "--purge", fixture.svnRepo.getPath()));
        assertFalse(new File(fixture.svnRepo, "subgit").exists());
        assertFalse(new File(fixture.svnRepo, "conf/subgit.conf").exists());
        File mirror = new File(fixture.svnRepo, ".git");
        // After --purge the refs/svn/ refs are gone, while master keeps the translated history.
        assertEquals("", run(mirror, "git", "for-each-ref", "refs/svn/"));
        assertEquals("delete and property", run(mirror, "git", "log", "-1", "--format=%s", "master").trim());
    }

    @Test
    public void registerAndUnregisterRefuseInvalidKey() throws Exception {
        ok(fixture.subgit("install", fixture.svnRepo.getPath()));
        File key = new File(fixture.root, "bad.key");
        SvnGitFixture.write(key, "not a key\n");
        // A file that is not a key fails with exit code 1, 'REGISTRATION FAILED' on stdout and the
        // reason on stderr. unregister fails the same way, and no key file is stored.
        SvnGitFixture.Result result = fixture.subgit("register", "--key", key.getPath(), fixture.svnRepo.getPath());
        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.toString(), result.out.contains("REGISTRATION FAILED") && result.err.contains("Invalid registration key at"));
        result = fixture.subgit("unregister", "--key", key.getPath(), fixture.svnRepo.getPath());
        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.toString(), result.out.contains("FAILED TO UNREGISTER REPOSITORY"));
        assertFalse(new File(fixture.svnRepo, "subgit/subgit.key").exists());
    }

    @Test
    public void shutdownStopsRepositoryDaemon() throws Exception {
        // In remote mode the daemon belongs to the Git repository, so its pid file is under
        // gitRepo/subgit.
        ok(fixture.subgit("configure", "--svn-url", fixture.getFileUrl(), fixture.gitRepo.getPath()));
        ok(fixture.subgit("install", fixture.gitRepo.getPath()));
        assertTrue(new File(fixture.gitRepo, "subgit/daemon.pid").isFile());
        SvnGitFixture.Result result = ok(fixture.subgit("shutdown", fixture.gitRepo.getPath()));
        assertTrue(result.out, result.out.contains("SHUTDOWN SUCCESSFUL"));
        assertFalse(new File(fixture.gitRepo, "subgit/daemon.pid").exists());
    }

    @Test
    public void sharedDaemonFetchesForTwoRepositories() throws Exception {
        File second = new File(fixture.root, "second.git");
        repositories.add(second);
        for (File git : Arrays.asList(fixture.gitRepo, second)) {
            // Both repositories name the same shared daemon folder, so one daemon serves both.
            ok(fixture.subgit("configure", "--svn-url", fixture.getFileUrl(), "--shared-daemon", sharedDaemon.getPath(), git.getPath()));
            ok(fixture.subgit("install", git.getPath()));
        }
        // the scheduler polls at once when it starts, then every fetchInterval (60 s)
        run(fixture.root, "svnmucc", "-m", "for both", "put", "/dev/null", fixture.getFileUrl() + "/trunk/both.txt");
        // The daemon starts after the commit, so its first poll at start already sees the commit
        // and the test needs no 60 s wait.
        SvnGitFixture.Result result = ok(fixture.subgit("daemon", "start", sharedDaemon.getPath()));
        assertTrue(result.out, result.out.contains("STARTED"));
        result = ok(fixture.subgit("daemon", "list", sharedDaemon.getPath()));
        assertTrue(result.out, result.out.contains(fixture.gitRepo.getPath()) && result.out.contains(second.getPath()));

        for (File git : Arrays.asList(fixture.gitRepo, second)) {
            assertEquals("for both", await("for both", git, "git", "log", "-1", "--format=%s", "master"));
        }
        result = ok(fixture.subgit("daemon", "stop", sharedDaemon.getPath()));
        assertTrue(result.out, result.out.contains("SHUTDOWN SUCCESSFUL"));
        // the daemon removes its pid file as it exits, after it has answered
        for (int i = 0; i < 20 && new File(sharedDaemon, "shared-daemon.pid").exists(); i++) {
            Thread.sleep(500);
        }
        // The loop above waits at most 20 × 500 ms, 10 s in all, before this check.
        assertFalse(new File(sharedDaemon, "shared-daemon.pid").exists());
    }

    @Test
    public void badInputGivesTheCodesMessages() throws Exception {
        // Each bad input exits with 1 and its message on stderr: an unknown command, a missing
        // repository path, a path that is not an SVN repository, and an unknown daemon subcommand.
        SvnGitFixture.Result result = fixture.subgit("bogus");
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("Unknown command 'bogus'"));
        result = fixture.subgit("shutdown");
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("Subversion repository path is not specified."));
        result = fixture.subgit("uninstall", new File(fixture.root, "none").getPath());
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("is not a Subversion repository."));
        result = fixture.subgit("daemon", "bogus", sharedDaemon.getPath());
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("Unknown command 'bogus', should be one of 'start, stop, list'."));
    }

    @Test
    public void unreachableSvnUrlFailsInstall() throws Exception {
        // configure accepts the unreachable URL; only install, which connects, fails.
        ok(fixture.subgit("configure", "--svn-url", "svn://127.0.0.1:1/repo", fixture.gitRepo.getPath()));
        SvnGitFixture.Result result = fixture.subgit("install", fixture.gitRepo.getPath());
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("E170013: Unable to connect to a repository at URL 'svn://127.0.0.1:1/repo'"));
    }

    @Test
    public void hookTestLaunchesDaemonAndRemovesItsRepository() throws Exception {
        File repository = new File(fixture.root, "hooktest");
        // The hook's test mode with --times 1 installs at the given path and opens a connection,
        // and the repository is gone afterwards, as the assertions check.
        SvnGitFixture.Result result = java(fixture.root, "org.tmatesoft.translator.SubGitHook", "test", "--repository", repository.getPath(), "--times", "1");
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out, result.out.contains("INSTALLATION SUCCESSFUL") && result.out.contains("Opened connection:"));
        assertFalse(repository.exists());
    }

    @Test
    public void configurationGeneratorDetectsLayout() throws Exception {
        // The generator main takes an SVN URL and a Git path and prints a configuration with the
        // detected layout.
        SvnGitFixture.Result result = java(fixture.root, "org.tmatesoft.translator.history.generator.TsRepositoryConfigurationGenerator",
                fixture.getFileUrl(), fixture.gitRepo.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out, result.out.contains("trunk = trunk:refs/heads/master") && result.out.contains("tags = tags/*:refs/tags/*"));
    }

    /** Runs the command until its output contains the text (30 s at most); returns the text or the last output. */
    private static String await(String text, File dir, String... command) throws Exception {
        // It sleeps before each try, so even the first check waits 500 ms; 60 tries give the 30 s
        // limit.
        String out = "";
        for (int i = 0; i < 60 && !out.contains(text); i++) {
            Thread.sleep(500);
            out = run(dir, command).trim();
        }
        // Returning the text itself on success lets callers use assertEquals, which shows the last
        // output when it fails.
        return out.contains(text) ? text : out;
    }

    /**
     * Asserts exit code 0, with the whole result as the failure message, and returns the result
     * for further checks.
     */
    private static SvnGitFixture.Result ok(SvnGitFixture.Result result) {
        assertEquals(result.toString(), 0, result.exitCode);
        return result;
    }

    private static SvnGitFixture.Result java(File dir, String... args) throws Exception {
        // Runs a main with the test class path and java.util.logging opened to unnamed modules;
        // exec returns the result without checking it.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.logging/java.util.logging=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return SvnGitFixture.exec(dir, command.toArray(new String[command.size()]));
    }
}
