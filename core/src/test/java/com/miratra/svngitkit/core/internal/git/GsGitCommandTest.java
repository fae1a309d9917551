/*
 * Drives the git executable through GsDefaultGit and its command builders in a fresh temporary
 * directory: init, add, two commits, a hard reset, a rebase abort that fails, and a lookup of a
 * config key that is not set. HEAD is read back with JGit's FileRepositoryBuilder.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.exceptions.GsExitCodeException;
import com.miratra.svngitkit.core.internal.GsCliDefaultRunner;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The git command classes run the git executable in the work tree: commits go in, a hard reset
 * brings the work tree back to an earlier commit, and a failing command reports its exit code.
 */
public class GsGitCommandTest {
    private File workTree;

    @Before
    public void setUp() throws Exception {
        // createTempFile gives a unique name; deleting it and making a directory at that path
        // leaves an empty work tree for git init.
        workTree = File.createTempFile("gs-git", "");
        workTree.delete();
        workTree.mkdirs();
    }

    @After
    public void tearDown() {
        GsFileUtil.deleteAll(workTree);
    }

    @Test
    public void commitResetAndFailure() throws Exception {
        // These are git's identity variables, so the commits here do not depend on user.name or
        // user.email in any git config.
        final Map<String, String> environment = new HashMap<>();
        environment.put("GIT_AUTHOR_NAME", "Tester");
        environment.put("GIT_AUTHOR_EMAIL", "tester@example.com");
        environment.put("GIT_COMMITTER_NAME", "Tester");
        environment.put("GIT_COMMITTER_EMAIL", "tester@example.com");
        final GsGit git = new GsDefaultGit("git", environment, "test");

        new GsGitSimpleCommand(git, workTree, "init").run();
        final File file = new File(workTree, "a.txt");
        GsFileUtil.writeFileContents(file, "one\n".getBytes());
        git.createAdd(workTree).setPath("a.txt").run();
        git.createCommit(workTree).setCommitMessage("first").run();
        final GsObjectId first = head();

        GsFileUtil.writeFileContents(file, "two\n".getBytes());
        git.createCommit(workTree).setAll(true).setCommitMessage("second").run();

        // Resetting to the first commit drops the second one, so both HEAD and the file contents
        // are checked afterwards.
        git.createReset(workTree, new GsRefData(first)).setHard(true).run();
        assertEquals(first, head());
        assertEquals("one\n", new String(GsFileUtil.readFully(file)));

        try {
            // With no rebase in progress git exits with a non-zero code, which must surface as
            // GsExitCodeException with a message starting "Exit code ".
            git.createRebase(workTree).setAbort(true).run();
            fail("no rebase is in progress");
        } catch (GsExitCodeException e) {
            assertEquals(true, e.getMessage().startsWith("Exit code "));
        }
    }

    @Test
    public void unsetConfigKeyGivesTheCallersDefault() throws Exception {
        // Built from the executable name alone, with no extra environment, since nothing is
        // committed in this test.
        final GsGit git = new GsDefaultGit("git");
        new GsGitSimpleCommand(git, workTree, "init").run();
        final GsCliDefaultRunner runner = new GsCliDefaultRunner(git);
        final GsRepository repository = GsRepository.createInstance(workTree, null, runner);
        try {
            // core.unsetkey is absent from the new repository's config, so the default true passed
            // by the caller must come back.
            assertEquals(true, runner.getBooleanValue(repository, "core", "unsetkey", true));
        } finally {
            repository.close();
        }
    }

    private GsObjectId head() throws Exception {
        // Opens a JGit repository on the work tree only for this lookup and closes it in finally.
        final Repository repository = new FileRepositoryBuilder().setWorkTree(workTree).build();
        try {
            return GsObjectId.fromObjectId(repository.resolve("HEAD"));
        } finally {
            repository.close();
        }
    }
}
