/*
 * Writes three files whose attributes ask for different line endings, commits them with JGit, and
 * runs a full checkout over the repository to list the files needing new line endings. Only the
 * file stored with LF under eol=crlf is expected.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * After .gitattributes change, the work tree files whose line endings no longer match their
 * attributes are found: eol=crlf asks for CRLF, text alone keeps LF (core.eol unset), -text keeps
 * the bytes as they are.
 */
public class GsEolCheckoutTest {
    private File workTree;

    @Before
    public void setUp() throws Exception {
        // createTempFile gives a unique name; the file is deleted and a directory made at that
        // path, giving an empty work tree.
        workTree = File.createTempFile("gs-eol", "");
        workTree.delete();
        workTree.mkdirs();
    }

    @After
    public void tearDown() {
        GsFileUtil.deleteAll(workTree);
    }

    @Test
    public void filesWithWrongLineEndingsAreListed() throws Exception {
        write(".gitattributes", "*.txt text eol=crlf\n*.md text\n*.bin -text\n");
        // a.txt has LF endings while eol=crlf asks for CRLF, so it is the one file expected in the
        // result.
        write("a.txt", "one\ntwo\n");
        // b.md is text with LF and core.eol is unset, so its endings already match.
        write("b.md", "one\ntwo\n");
        // c.bin mixes CRLF and LF, but -text leaves its bytes alone, so it is not listed.
        write("c.bin", "one\r\ntwo\n");
        final Git git = Git.init().setDirectory(workTree).call();
        try {
            git.add().addFilepattern(".").call();
            final PersonIdent ident = new PersonIdent("Tester", "tester@example.com");
            git.commit().setMessage("files").setAuthor(ident).setCommitter(ident).call();

            final Collection<File> files = GsEolCheckout.createFullCheckout(git.getRepository(), IGsPathEncoder.DEFAULT, IGsRepositoryOptionsProvider.DEFAULT).listFilesToFixEolsByCommitId();
            // The result is compared as a list of File objects under workTree, so the path must be
            // built the same way.
            assertEquals(Collections.singletonList(new File(workTree, "a.txt")), files);
        } finally {
            git.close();
        }
    }

    private void write(String path, String contents) throws Exception {
        GsFileUtil.writeFileContents(new File(workTree, path), contents.getBytes());
    }
}
