package org.tmatesoft.svn.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/** FSRepository.setHooksEnabled(false): commits through the commit editor do not run the repository hooks. */
public class CommitWithoutHooksTest {
    private File dir;

    @After
    public void deleteRepository() {
        SVNFileUtil.deleteAll(dir, true);
    }

    @Test
    public void commitBypassesAFailingPreCommitHookOnlyWhenHooksAreDisabled() throws Exception {
        dir = Files.createTempDirectory("svn-standin-test").toFile();
        File repo = new File(dir, "repo");
        SVNURL url = SVNRepositoryFactory.createLocalRepository(repo, false, true);
        File hook = new File(repo, "hooks/pre-commit");
        Files.write(hook.toPath(), "#!/bin/sh\necho 'refused by hook' >&2\nexit 1\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(hook.setExecutable(true));
        FSRepository repository = (FSRepository) SVNRepositoryFactory.create(url);

        repository.setHooksEnabled(false);
        commitFile(repository, 0, "trunk/a.txt", "hello\n");
        SVNProperties revisionProperties = new SVNProperties();
        revisionProperties.put("svn:author", "alice");
        revisionProperties.put("svn:date", "2020-01-02T03:04:05.000000Z");
        revisionProperties.put("tool:commit", "abc");
        ISVNEditor editor = repository.getCommitEditor("branch", null, false, revisionProperties, null);
        editor.openRoot(1);
        editor.addDir("branches", null, -1);
        editor.addDir("branches/br", "/trunk", 1);
        editor.changeDirProperty("color", SVNPropertyValue.create("red"));
        editor.closeDir();
        editor.closeDir();
        editor.deleteEntry("trunk", 1);
        editor.closeDir();
        SVNCommitInfo info = editor.closeEdit();
        assertEquals(2, info.getNewRevision());
        assertEquals("alice", info.getAuthor());
        assertEquals(1577934245000L, info.getDate().getTime());
        assertEquals("hello\n", svnlook("cat", repo.getPath(), "branches/br/a.txt"));
        assertEquals("red", svnlook("propget", repo.getPath(), "color", "branches/br"));
        assertEquals("alice\n", svnlook("author", repo.getPath()));
        assertEquals("abc", svnlook("propget", "--revprop", "-r", "2", repo.getPath(), "tool:commit"));
        assertEquals("A   branches/\nA + branches/br/\n    (from trunk/:r1)\nD   trunk/\n", svnlook("changed", "--copy-info", repo.getPath()));

        repository.setHooksEnabled(true);
        try {
            commitFile(repository, 2, "b.txt", "blocked\n");
            fail();
        } catch (SVNException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("refused by hook"));
        }
        assertEquals("2\n", svnlook("youngest", repo.getPath()));
    }

    private static void commitFile(SVNRepository repository, long base, String path, String text) throws SVNException {
        ISVNEditor editor = repository.getCommitEditor("add " + path, null);
        editor.openRoot(base);
        if (path.contains("/")) editor.addDir(path.substring(0, path.indexOf('/')), null, -1);
        editor.addFile(path, null, -1);
        editor.applyTextDelta(path, null);
        String md5 = new SVNDeltaGenerator().sendDelta(path, SVNFileUtil.DUMMY_IN, 0, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), editor, true);
        editor.closeFile(path, md5);
        if (path.contains("/")) editor.closeDir();
        editor.closeDir();
        editor.closeEdit();
    }

    private static String svnlook(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "svnlook";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        assertEquals(out.toString("UTF-8"), 0, process.waitFor());
        return out.toString("UTF-8");
    }
}
