/*
 * Tests GsNaiveToolKit and GsSvnSubModuleReInit against real repositories that JGit creates in a
 * temporary folder. Each test builds a repository, opens it as a GsRepository, runs one operation
 * and closes the repository in a finally block. It then checks the resulting index, HEAD or
 * returned value. The shared helper commitTwoFiles builds a two-commit history whose first commit
 * holds only a.txt, so a one-entry index shows that the first commit's tree was written.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.FS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Checking out a commit id rebuilds the index from that commit's tree and leaves the index
 * unlocked, as the rebase and the update of a checked-out branch need.
 */
public class GsNaiveToolKitTest {
    /**
     * JUnit gives each test a fresh empty directory and deletes it afterwards; its root is the
     * work tree, so .git is created inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checkoutOfCommitIdWritesItsTreeToTheIndex() throws Exception {
        final File workTree = folder.getRoot();
        // After this call the index holds two entries, a.txt and b.txt, taken from the second
        // commit.
        final RevCommit first = commitTwoFiles(workTree)[0];

        final GsRepository repository = GsRepository.createInstance(workTree, null, IGsRepositoryOptionsProvider.DEFAULT);
        try {
            new GsNaiveToolKit(IGsRepositoryOptionsProvider.DEFAULT).checkout(repository, new GsRefData(GsObjectId.fromObjectId(first)), false);
        } finally {
            repository.close();
        }

        // The index is read from disk only after the repository is closed, so the checks see the
        // file the checkout left behind.
        final DirCache index = DirCache.read(new File(workTree, ".git/index"), FS.DETECTED);
        // The first commit holds only a.txt, so exactly one entry, a.txt, means its tree replaced
        // the two-entry index that the second commit left.
        assertEquals(1, index.getEntryCount());
        assertEquals("a.txt", index.getEntry(0).getPathString());
        // JGit writes the index through index.lock, and a leftover lock file would make later
        // index writes fail.
        assertFalse(new File(workTree, ".git/index.lock").exists());
    }

    @Test
    public void rebaseWithNothingToReplayMovesHeadAndIndexToTheTarget() throws Exception {
        final File workTree = folder.getRoot();
        final RevCommit[] commits = commitTwoFiles(workTree);
        final RevCommit first = commits[0];
        final RevCommit second = commits[1];

        final GsRepository repository = GsRepository.createInstance(workTree, null, IGsRepositoryOptionsProvider.DEFAULT);
        try {
            // HEAD starts at second, and first is its parent; the assertion below expects HEAD to
            // resolve to first afterwards.
            new GsNaiveToolKit(IGsRepositoryOptionsProvider.DEFAULT).rebase(repository, null, GsObjectId.fromObjectId(second), GsObjectId.fromObjectId(first));
            assertEquals(GsObjectId.fromObjectId(first), repository.resolveRefNotNull(GsRef.HEAD));
        } finally {
            repository.close();
        }

        // One entry means the index now matches first's tree, down from the two entries (a.txt and
        // b.txt) it held at second.
        assertEquals(1, DirCache.read(new File(workTree, ".git/index"), FS.DETECTED).getEntryCount());
    }

    @Test
    public void symlinkSupportIsAskedOfTheProvider() {
        // Only detectSymlinksSupported returns false: getBooleanValue returns its fallback and the
        // other checks return true, so the assertion expects the toolkit to pass on this
        // provider's answer.
        final IGsRepositoryOptionsProvider noSymlinks = new IGsRepositoryOptionsProvider() {
            public boolean isUnicodeGitVersion() { return true; }
            public boolean getBooleanValue(GsRepository repository, String section, String name, boolean returnIfNotSet) { return returnIfNotSet; }
            public FS getFS() { return FS.DETECTED; }
            public boolean detectExecutableBitSupported(File gitRoot) { return true; }
            public boolean detectSymlinksSupported(File gitRoot) { return false; }
        };
        assertFalse(new GsNaiveToolKit(noSymlinks).detectSymlinksSupported(folder.getRoot()));
    }

    @Test
    public void reInitOfOneSubModuleRuns() throws Exception {
        // The repository has no commits and nothing at lib; the test has no assertion and passes
        // as long as checkAndRun throws nothing.
        Git.init().setDirectory(folder.getRoot()).call().close();
        final GsRepository repository = GsRepository.createInstance(folder.getRoot(), null, IGsRepositoryOptionsProvider.DEFAULT);
        try {
            final GsSvnSubModuleReInit reInit = new GsSvnSubModuleReInit(repository);
            reInit.setTargetByPath("lib");
            reInit.checkAndRun(null);
        } finally {
            repository.close();
        }
    }

    /**
     * Commits a.txt, then b.txt, into a new repository at workTree; returns both commits in order.
     */
    private static RevCommit[] commitTwoFiles(File workTree) throws Exception {
        // try-with-resources closes the Git handle, so each test opens the repository again
        // through GsRepository.
        try (Git git = Git.init().setDirectory(workTree).call()) {
            GsFileUtil.writeFileContents(new File(workTree, "a.txt"), "a\n".getBytes());
            git.add().addFilepattern("a.txt").call();
            // A fixed author and committer keep the commits independent of the machine's git
            // identity settings.
            final RevCommit first = git.commit().setMessage("first").setAuthor("Tester", "tester@example.com").setCommitter("Tester", "tester@example.com").call();
            GsFileUtil.writeFileContents(new File(workTree, "b.txt"), "b\n".getBytes());
            git.add().addFilepattern("b.txt").call();
            final RevCommit second = git.commit().setMessage("second").setAuthor("Tester", "tester@example.com").setCommitter("Tester", "tester@example.com").call();
            return new RevCommit[]{first, second};
        }
    }
}
