/*
 * Exercises configure, install, import, fetch and push end to end. Each test runs the packaged
 * client through SvnGitFixture against a fresh SVN repository and bare Git repository, then checks
 * config files, refs, commit authors and the SVN log. Most tests start from install, which
 * configures by URL, writes an authors file mapping bob and carol, and installs hooks and the
 * daemon. tearDown shuts down any daemon whose pid file remains and then stops svnserve.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
 * The translation jobs of the client, run as users run them: through bin/subgit against the packaged jars,
 * with an SVN repository made by svnadmin and a bare Git repository.
 */
public class SubGitJobsIT {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Built fresh for each test in the temporary folder; git is its bare Git repository.
     */
    private SvnGitFixture fixture;
    private File git;

    @Before
    public void setUp() throws Exception {
        fixture = new SvnGitFixture(temporaryFolder.getRoot());
        git = fixture.gitRepo;
    }

    @After
    public void tearDown() throws Exception {
        // Only a daemon whose pid file exists is shut down, with --force. Both the Git side and
        // the SVN side are checked, because configureLocalRepositoryMirrorsIt installs into the
        // SVN repository.
        if (new File(git, "subgit/daemon.pid").isFile()) {
            fixture.subgit("shutdown", "--force", git.getPath());
        }
        if (new File(fixture.svnRepo, "subgit/daemon.pid").isFile()) {
            fixture.subgit("shutdown", "--force", fixture.svnRepo.getPath());
        }
        // Called after every test, whether or not startSvnserve ran.
        fixture.stopSvnserve();
    }

    @Test
    public void configureRemoteWritesConfigurationAndAuthors() throws Exception {
        // A file URL is enough here, so no server is started.
        SvnGitFixture.Result result = fixture.subgit("configure", "--svn-url", fixture.getFileUrl(), git.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out, result.out.contains("CONFIGURATION SUCCESSFUL"));
        String config = read(new File(git, "subgit/config"));
        assertTrue(config, config.contains("url = " + fixture.getFileUrl()));
        // With no layout options the standard layout is written, and trunk maps to master.
        assertTrue(config, config.contains("trunk = trunk:refs/heads/master"));
        assertTrue(new File(git, "subgit/authors.txt").isFile());
        assertTrue(new File(git, "subgit/lib/.files").isFile());
    }

    @Test
    public void configureTakesLayoutAndAuthorOptions() throws Exception {
        File authors = new File(fixture.root, "authors.txt");
        // Authors file format: the SVN name, '=', then the Git name and address.
        SvnGitFixture.write(authors, "bob = Bob B <bob@example.com>\n");
        SvnGitFixture.Result result = fixture.subgit("configure", "--branches", "dev", "--tags", "rel", "--shelves", "wip",
                "--default-domain", "example.org", "--authors-file", authors.getPath(), "--svn-url", fixture.getFileUrl(), git.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        String config = read(new File(git, "subgit/config"));
        assertTrue(config, config.contains("branches = dev/*:refs/heads/*"));
        assertTrue(config, config.contains("tags = rel/*:refs/tags/*"));
        assertTrue(config, config.contains("shelves = wip/*:refs/shelves/*"));
        assertTrue(config, config.contains("defaultDomain = example.org"));
        assertTrue(config, config.contains("authorsFile = " + authors.getPath()));
    }

    @Test
    public void configureLocalRepositoryMirrorsIt() throws Exception {
        // Given an SVN repository path instead of a URL, configure writes conf/subgit.conf inside
        // that repository and points the mirror at its .git folder.
        SvnGitFixture.Result result = fixture.subgit("configure", fixture.svnRepo.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        String config = read(new File(fixture.svnRepo, "conf/subgit.conf"));
        assertTrue(config, config.contains("repository = .git"));
        assertTrue(config, config.contains("branches = branches/*:refs/heads/*"));

        result = fixture.subgit("install", fixture.svnRepo.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        File mirror = new File(fixture.svnRepo, ".git");
        // After install, the mirror's master and refs/svn/root/trunk name the same commit.
        assertEquals(revParse(mirror, "refs/heads/master"), revParse(mirror, "refs/svn/root/trunk"));
        assertTrue(new File(fixture.svnRepo, "hooks/pre-commit").isFile());
    }

    @Test
    public void layoutAutoDetectsBranchesBesideTheTrunk() throws Exception {
        String url = fixture.getFileUrl();
        // This svnmucc commit becomes r6, because the fixture history ends at r5, as the fetch
        // test's r6 shows. The copy below therefore takes proj/main from r6.
        run(fixture.root, "svnmucc", "-m", "project", "--username", "alice", "mkdir", url + "/proj", "mkdir", url + "/proj/main", "mkdir", url + "/proj/dev",
                "put", "/dev/null", url + "/proj/main/a.txt");
        run(fixture.root, "svnmucc", "-m", "fix", "--username", "bob", "cp", "6", url + "/proj/main", url + "/proj/dev/fix");
        // With --layout auto and --trunk main, detection finds dev beside main and maps it as
        // branches. Authors seen in the log get default entries of the form name <name@localhost>.
        SvnGitFixture.Result result = fixture.subgit("configure", "--layout", "auto", "--trunk", "main", "--svn-url", url + "/proj", git.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        String config = read(new File(git, "subgit/config"));
        assertTrue(config, config.contains("trunk = main:refs/heads/master"));
        assertTrue(config, config.contains("branches = dev/*:refs/heads/*"));
        String authors = read(new File(git, "subgit/authors.txt"));
        assertTrue(authors, authors.contains("alice = alice <alice@localhost>"));
        assertTrue(authors, authors.contains("bob = bob <bob@localhost>"));
    }

    @Test
    public void installTranslatesHistoryInstallsHooksAndStartsDaemon() throws Exception {
        install(fixture.getFileUrl());
        assertEquals(revParse(git, "refs/svn/root/branches/feature"), revParse(git, "refs/heads/feature"));
        assertEquals(revParse(git, "refs/svn/root/tags/1.0"), revParse(git, "refs/tags/1.0"));
        // bob is mapped by the authors file that install writes; alice is not in that file and
        // keeps the name@localhost form.
        assertEquals("Bob B <bob@example.com>|delete and property", run(git, "git", "log", "-1", "--format=%an <%ae>|%s", "master").trim());
        assertEquals("alice <alice@localhost>|branch feature", run(git, "git", "log", "-1", "--format=%an <%ae>|%s", "feature").trim());
        assertFalse(run(git, "git", "ls-tree", "master").contains("old.txt"));
        assertTrue(run(git, "git", "show", "master:.gitattributes").contains("eol"));
        assertTrue(new File(git, "hooks/pre-receive").isFile());
        assertTrue(new File(git, "subgit/daemon.pid").isFile());
    }

    @Test
    public void importTranslatesOnceWithoutHooksOrDaemon() throws Exception {
        // import needs no prior configure and leaves no hook and no daemon behind.
        SvnGitFixture.Result result = fixture.subgit("import", "--svn-url", fixture.getFileUrl(), git.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out, result.out.contains("IMPORT SUCCESSFUL"));
        assertEquals(revParse(git, "refs/svn/root/trunk"), revParse(git, "refs/heads/master"));
        assertEquals(revParse(git, "refs/svn/root/tags/1.0"), revParse(git, "refs/tags/1.0"));
        assertFalse(new File(git, "hooks/pre-receive").exists());
        assertFalse(new File(git, "subgit/daemon.pid").exists());
    }

    @Test
    public void fetchBringsNewSvnRevisionOverSvnserve() throws Exception {
        String url = fixture.startSvnserve();
        install(url);
        // The SVN commit goes through svnserve and becomes r6, after the fixture's five revisions.
        run(fixture.root, "svnmucc", "-m", "svn side commit", "put", "/dev/null", url + "/trunk/svn.txt");
        SvnGitFixture.Result result = fixture.subgit("fetch", git.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        // fetch reports each translated revision as 'rN => commit'.
        assertTrue(result.out, result.out.contains("r6 => " + revParse(git, "refs/heads/master")));
        assertEquals("svn side commit", run(git, "git", "log", "-1", "--format=%s", "master").trim());
    }

    @Test
    public void gitPushBecomesSvnRevisionWithMappedAuthor() throws Exception {
        install(fixture.getFileUrl());
        // The clone commits as Carol Git, whom the authors file maps back to the SVN user carol.
        File clone = cloneAndCommit("git side commit");
        run(clone, "git", "push", "origin", "master");
        assertSvnHead("carol", "git side commit");
        assertEquals(revParse(git, "refs/heads/master"), revParse(git, "refs/svn/root/trunk"));
    }

    @Test
    public void pushCommandSendsPendingCommit() throws Exception {
        install(fixture.getFileUrl());
        File clone = cloneAndCommit("pending commit");
        // a fetch into the bare repository runs no hooks, so the commit waits for 'subgit push'
        run(git, "git", "fetch", clone.getPath(), "master:master");
        SvnGitFixture.Result result = fixture.subgit("push", git.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        // Splitting on '<master commit> => r' with limit -1 gives two parts exactly when the
        // output names that commit once.
        assertEquals(result.out, 2, result.out.split(revParse(git, "refs/heads/master") + " => r", -1).length);
        assertSvnHead("carol", "pending commit");
    }

    @Test
    public void pushOfMergeRecordsMergeInfo() throws Exception {
        install(fixture.getFileUrl());
        File clone = cloneAndCommit("on master");
        // topic starts from the translated feature branch and is pushed back to feature. It is
        // then merged into master with --no-ff, so master gets a real merge commit.
        run(clone, "git", "checkout", "-q", "-b", "topic", "origin/feature");
        SvnGitFixture.write(new File(clone, "topic.txt"), "topic\n");
        run(clone, "git", "add", "topic.txt");
        run(clone, "git", "-c", "user.name=Carol Git", "-c", "user.email=carol@example.com", "commit", "-q", "-m", "on feature");
        run(clone, "git", "push", "origin", "topic:feature");
        run(clone, "git", "checkout", "-q", "master");
        run(clone, "git", "-c", "user.name=Carol Git", "-c", "user.email=carol@example.com", "merge", "-q", "--no-ff", "topic", "-m", "merge feature");
        run(clone, "git", "push", "origin", "master");
        assertSvnHead("carol", "merge feature");
        String mergeInfo = run(fixture.root, "svn", "propget", "svn:mergeinfo", fixture.getFileUrl() + "/trunk");
        // The merge appears as svn:mergeinfo on trunk naming /branches/feature, and the file from
        // the branch appears in trunk.
        assertTrue(mergeInfo, mergeInfo.contains("/branches/feature:"));
        assertEquals("topic\n", run(fixture.root, "svn", "cat", fixture.getFileUrl() + "/trunk/topic.txt"));
    }

    @Test
    public void outOfDatePushIsRejected() throws Exception {
        install(fixture.getFileUrl());
        File clone = cloneAndCommit("stale commit");
        // An SVN commit lands after the clone was made, so the clone's master is behind the SVN
        // trunk when it pushes.
        run(fixture.root, "svnmucc", "-m", "svn meanwhile", "--username", "alice", "put", "/dev/null", fixture.getFileUrl() + "/trunk/meanwhile.txt");
        SvnGitFixture.Result push = SvnGitFixture.exec(clone, "git", "push", "origin", "master");
        // exec hands back the result, so the failing push can be inspected.
        assertTrue(push.toString(), push.exitCode != 0);
        assertTrue(push.err, push.err.contains("out of date"));
        assertSvnHead("alice", "svn meanwhile");
        assertEquals("svn meanwhile", run(git, "git", "log", "-1", "--format=%s", "master").trim());
    }

    private void install(String url) throws Exception {
        SvnGitFixture.Result result = fixture.subgit("configure", "--svn-url", url, git.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        // Written after configure and before install, so the mapping is in place when the history
        // is translated.
        SvnGitFixture.write(new File(git, "subgit/authors.txt"), "bob = Bob B <bob@example.com>\ncarol = Carol Git <carol@example.com>\n");
        result = fixture.subgit("install", git.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out, result.out.contains("INSTALLATION SUCCESSFUL"));
        // no licence: the build's own evaluation notice
        assertTrue(result.out, result.out.contains("EAP build"));
    }

    /**
     * The folder name is always the same, so each test can clone only once.
     */
    private File cloneAndCommit(String message) throws Exception {
        File clone = new File(fixture.root, "clone");
        run(fixture.root, "git", "clone", "-q", git.getPath(), clone.getPath());
        SvnGitFixture.write(new File(clone, "git.txt"), message + "\n");
        run(clone, "git", "add", "git.txt");
        run(clone, "git", "-c", "user.name=Carol Git", "-c", "user.email=carol@example.com", "commit", "-q", "-m", message);
        return clone;
    }

    private void assertSvnHead(String author, String message) throws Exception {
        // svn log --xml, limited to the newest revision, is matched on its author and msg
        // elements.
        String log = run(fixture.root, "svn", "log", "-l", "1", "--xml", fixture.getFileUrl());
        assertTrue(log, log.contains("<author>" + author + "</author>"));
        assertTrue(log, log.contains("<msg>" + message + "</msg>"));
    }

    private static String revParse(File gitDir, String ref) throws Exception {
        return run(gitDir, "git", "rev-parse", ref).trim();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
