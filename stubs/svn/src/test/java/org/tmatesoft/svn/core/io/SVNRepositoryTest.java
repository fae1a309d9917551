package org.tmatesoft.svn.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/** Against repositories made with svnadmin in a temporary folder. */
public class SVNRepositoryTest {
    private File dir;
    private SVNURL url;

    @Before
    public void createRepository() throws Exception {
        dir = Files.createTempDirectory("svn-standin-test").toFile();
        url = SVNRepositoryFactory.createLocalRepository(new File(dir, "repo"), false, true);
        File a = write("a.txt", "hello\nworld\n");
        mucc("r1", "mkdir", "trunk", "mkdir", "branches", "put", a.getPath(), "trunk/a.txt");
        File b = write("b.txt", "changed\nworld\n");
        mucc("r2", "cp", "1", "trunk", "branches/br", "put", b.getPath(), "branches/br/a.txt", "propset", "color", "red", "branches/br/a.txt");
    }

    @After
    public void deleteRepository() {
        SVNFileUtil.deleteAll(dir, true);
    }

    @Test
    public void logListsEntriesWithChangedPathsAndStopsWhenTheHandlerThrows() throws Exception {
        SVNRepository repository = SVNRepositoryFactory.create(url);
        Collection<?> entries = repository.log(new String[]{""}, null, 0, -1, true, false);
        assertEquals(3, entries.size()); // r0 of the root too, as the library reports it
        SVNLogEntry last = (SVNLogEntry) new ArrayList<Object>(entries).get(2);
        assertEquals(2, last.getRevision());
        assertEquals("r2", last.getMessage());
        assertNotNull(last.getRevisionProperties().getStringValue("svn:date"));
        SVNLogEntryPath copy = last.getChangedPaths().get("/branches/br");
        assertEquals('A', copy.getType());
        assertEquals("/trunk", copy.getCopyPath());
        assertEquals(1, copy.getCopyRevision());
        assertEquals(SVNNodeKind.DIR, copy.getKind());

        final List<Long> seen = new ArrayList<Long>();
        try {
            repository.log(null, -1, 0, false, false, new ISVNLogEntryHandler() {
                public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
                    seen.add(logEntry.getRevision());
                    throw new SVNCancelException();
                }
            });
            fail();
        } catch (SVNCancelException expected) {
            assertEquals(Arrays.asList(2L), seen);
        }
        try {
            repository.log(new String[]{"missing"}, 0, -1, false, false, null);
            fail();
        } catch (SVNException e) {
            assertEquals(SVNErrorCode.FS_NOT_FOUND, e.getErrorMessage().getErrorCode());
        }
    }

    @Test
    public void updateSendsTheChangesOfOneRevisionWithCopySourceContentAndProperties() throws Exception {
        SVNRepository repository = SVNRepositoryFactory.create(url);
        RecordingEditor editor = new RecordingEditor();
        repository.update(2, null, SVNDepth.INFINITY, true, new ISVNReport() {
            public void report(Receiver receiver) throws SVNException {
                receiver.setPath("", 1, false, SVNDepth.INFINITY);
            }
        }, editor);
        assertEquals(Arrays.asList("targetRevision 2", "openRoot 1", "openDir branches", "addDir branches/br /trunk@1",
                "openFile branches/br/a.txt", "property branches/br/a.txt color=red",
                "applyTextDelta branches/br/a.txt base " + md5("hello\nworld\n"), "textDeltaEnd branches/br/a.txt",
                "closeFile branches/br/a.txt " + md5("changed\nworld\n"), "closeDir", "closeDir", "closeDir", "closeEdit"), editor.calls);
        assertEquals("changed\nworld\n", editor.text.toString("UTF-8"));
    }

    @Test
    public void commitEditorMakesOneCommitAndRefusesAnOutOfDateBase() throws Exception {
        SVNRepository repository = SVNRepositoryFactory.create(url);
        repository.setAuthenticationManager(new BasicAuthenticationManager("alice", ""));
        SVNProperties revisionProperties = new SVNProperties();
        revisionProperties.put("tool:commit", "abc");
        revisionProperties.put("svn:date", "2020-01-02T03:04:05.000000Z");
        ISVNEditor editor = repository.getCommitEditor("add c", null, false, revisionProperties, null);
        editor.openRoot(2);
        editor.openDir("trunk", 2);
        editor.addFile("trunk/c.txt", null, -1);
        editor.changeFileProperty("trunk/c.txt", "svn:eol-style", SVNPropertyValue.create("LF"));
        editor.applyTextDelta("trunk/c.txt", null);
        String md5 = new SVNDeltaGenerator().sendDelta("trunk/c.txt", SVNFileUtil.DUMMY_IN, 0, new ByteArrayInputStream("new\n".getBytes(StandardCharsets.UTF_8)), editor, true);
        editor.closeFile("trunk/c.txt", md5);
        editor.closeDir();
        editor.closeDir();
        SVNCommitInfo info = editor.closeEdit();
        assertEquals(3, info.getNewRevision());
        assertEquals("alice", info.getAuthor());
        assertEquals(1577934245000L, info.getDate().getTime());

        SVNProperties fileProperties = new SVNProperties();
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        repository.getFile("trunk/c.txt", 3, fileProperties, contents);
        assertEquals("new\n", contents.toString("UTF-8"));
        assertEquals("LF", fileProperties.getStringValue("svn:eol-style"));
        SVNProperties revprops = repository.getRevisionProperties(3, null);
        assertEquals("abc", revprops.getStringValue("tool:commit"));
        assertEquals("add c", revprops.getStringValue("svn:log"));

        ISVNEditor outOfDate = repository.getCommitEditor("stale", null);
        outOfDate.openRoot(2);
        outOfDate.openDir("trunk", 2);
        outOfDate.changeDirProperty("p", SVNPropertyValue.create("v"));
        outOfDate.closeDir();
        outOfDate.closeDir();
        try {
            outOfDate.closeEdit();
            fail();
        } catch (SVNException e) {
            assertEquals(SVNErrorCode.FS_TXN_OUT_OF_DATE, e.getErrorMessage().getErrorCode());
        }
        assertEquals(3, repository.getLatestRevision());
        assertNull(repository.info("trunk/missing", 3));
    }

    /** Records the drive; applies the text deltas to the copy source's text as a consumer does. */
    private class RecordingEditor implements ISVNEditor {
        final List<String> calls = new ArrayList<String>();
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        private final SVNDeltaProcessor processor = new SVNDeltaProcessor();

        public void targetRevision(long revision) { calls.add("targetRevision " + revision); }
        public void openRoot(long revision) { calls.add("openRoot " + revision); }
        public void deleteEntry(String path, long revision) { calls.add("deleteEntry " + path); }
        public void absentDir(String path) { calls.add("absentDir " + path); }
        public void absentFile(String path) { calls.add("absentFile " + path); }
        public void addDir(String path, String copyFromPath, long copyFromRevision) { calls.add("addDir " + path + " " + copyFromPath + "@" + copyFromRevision); }
        public void openDir(String path, long revision) { calls.add("openDir " + path); }
        public void changeDirProperty(String name, SVNPropertyValue value) { calls.add("dirProperty " + name + "=" + value); }
        public void closeDir() { calls.add("closeDir"); }
        public void addFile(String path, String copyFromPath, long copyFromRevision) { calls.add("addFile " + path + " " + copyFromPath + "@" + copyFromRevision); }
        public void openFile(String path, long revision) { calls.add("openFile " + path); }
        public void changeFileProperty(String path, String name, SVNPropertyValue value) { calls.add("property " + path + " " + name + "=" + value); }
        public void closeFile(String path, String checksum) { calls.add("closeFile " + path + " " + checksum); }
        public SVNCommitInfo closeEdit() { calls.add("closeEdit"); return null; }
        public void abortEdit() { calls.add("abortEdit"); }

        public void applyTextDelta(String path, String baseChecksum) throws SVNException {
            calls.add("applyTextDelta " + path + " base " + baseChecksum);
            SVNRepository source = SVNRepositoryFactory.create(url);
            ByteArrayOutputStream base = new ByteArrayOutputStream();
            source.getFile("trunk/a.txt", 1, null, base);
            processor.applyTextDelta(new ByteArrayInputStream(base.toByteArray()), text, true);
        }

        public OutputStream textDeltaChunk(String path, SVNDiffWindow window) throws SVNException { return processor.textDeltaChunk(window); }

        public void textDeltaEnd(String path) throws SVNException {
            calls.add("textDeltaEnd " + path);
            processor.textDeltaEnd();
        }
    }

    private File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void mucc(String message, String... actions) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("svnmucc", "--non-interactive", "-m", message, "-U", url.toString()));
        command.addAll(Arrays.asList(actions));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = SVNFileUtil.readFile(process.getInputStream());
        assertEquals(output, 0, process.waitFor());
    }

    private static String md5(String text) {
        return SVNFileUtil.toHex(SVNFileUtil.md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
