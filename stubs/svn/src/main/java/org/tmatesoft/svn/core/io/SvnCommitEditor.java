// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * The commit editor: the drive is buffered and made into one svnmucc commit at closeEdit
 * (rm, mkdir, cp, put, propsetf, propdel), built on the youngest revision. A node the drive deletes or changes
 * under a revision it names must not have changed after that revision, else FS_TXN_OUT_OF_DATE (E160028).
 * svnmucc refuses svn:* revision properties, so svn:date and a differing svn:author are set right after the commit
 * (so a "within the transaction" date becomes "right after", and remote servers need a pre-revprop-change hook).
 * Nothing is committed before closeEdit; a change of a root property on a remote session first meets a server's refusal
 * of writes (see probeWriteAccess), so that an aborted edit (a write-access test) still tests.
 * A file: session with hooks disabled commits through svnadmin load instead (SvnLoadCommit), which runs no hooks.
 */
final class SvnCommitEditor implements ISVNEditor {
    private static final Pattern COMMITTED = Pattern.compile("r(\\d+) committed by (.*) at (\\S+)");

    /** What the commit does to one path, in the order of the drive. */
    static final class Slot {
        final String path;
        final List<String> nodeCommands = new ArrayList<String>();
        final List<String> properties = new ArrayList<String>();
        /** For the svnadmin load route (SvnLoadCommit): "add", "delete" or null (opened); changed properties, null = deleted. */
        String action;
        boolean dir;
        String copyUrl;
        final Map<String, SVNPropertyValue> propertyChanges = new LinkedHashMap<String, SVNPropertyValue>();
        String copyFrom;
        long copyRevision = -1;
        long baseRevision = -1;
        long checkRevision = -1;
        final List<SVNDiffWindow> windows = new ArrayList<SVNDiffWindow>();
        boolean textChanged;
        File content;
        String md5;

        Slot(String path) { this.path = path; }
    }

    private final SVNRepository session;
    private final String message;
    private final SVNProperties revisionProperties;
    private final List<Slot> slots = new ArrayList<Slot>();
    /** The server was found to take writes (probeWriteAccess runs once an edit). */
    private boolean writeAccessChecked;
    private final Map<String, Slot> files = new HashMap<String, Slot>();
    private final List<Slot> openDirs = new ArrayList<Slot>();
    private final List<File> temporaryFiles = new ArrayList<File>();

    SvnCommitEditor(SVNRepository session, String message, SVNProperties revisionProperties) {
        this.session = session;
        this.message = message;
        this.revisionProperties = revisionProperties != null ? revisionProperties : new SVNProperties();
    }

    private Slot slot(String path) {
        Slot slot = new Slot(path);
        slots.add(slot);
        return slot;
    }

    private String url(String path) throws SVNException {
        return session.url(path).toString();
    }

    private String sourceUrl(String copyFrom) throws SVNException {
        if (copyFrom.startsWith("/")) return session.getRepositoryRoot(true).appendPath(copyFrom, false).toString();
        return SVNPathUtil.isURL(copyFrom) ? SVNURL.parseURIEncoded(copyFrom).toString() : session.url(copyFrom).toString();
    }

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
        Slot root = slot("");
        root.dir = true;
        root.checkRevision = revision;
        openDirs.add(root);
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        Slot slot = slot(path);
        slot.action = "delete";
        slot.checkRevision = revision;
        slot.nodeCommands.addAll(Arrays.asList("rm", url(path)));
    }

    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        Slot slot = slot(path);
        slot.action = "add";
        slot.dir = true;
        if (copyFromPath == null) {
            slot.nodeCommands.addAll(Arrays.asList("mkdir", url(path)));
        } else {
            slot.copyUrl = sourceUrl(copyFromPath);
            slot.copyRevision = copyFromRevision;
            slot.nodeCommands.addAll(Arrays.asList("cp", SVNRepository.revisionText(copyFromRevision), slot.copyUrl, url(path)));
        }
        openDirs.add(slot);
    }

    public void openDir(String path, long revision) {
        Slot slot = slot(path);
        slot.dir = true;
        slot.checkRevision = revision;
        openDirs.add(slot);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        Slot dir = openDirs.get(openDirs.size() - 1);
        if (openDirs.size() == 1 && !session.isLocal() && !writeAccessChecked) probeWriteAccess();
        property(dir, name, value);
    }

    /**
     * svnmucc makes a directory whose name no repository takes: a server that refuses writes says so (E170001) before
     * it checks the name, one that takes them refuses the name (E160005); so nothing is committed, even at r0.
     */
    private void probeWriteAccess() throws SVNException {
        SvnTool.Result result = session.tool.exec("svnmucc", Arrays.asList("-m", "", "mkdir", url("\u0001")), session.getRepositoryRoot(true), null, true);
        if (!result.err.contains("E160005")) throw SvnTool.error(result.err);
        writeAccessChecked = true;
    }

    private void property(Slot slot, String name, SVNPropertyValue value) throws SVNException {
        if (SVNProperty.isEntryProperty(name) || SVNProperty.isWorkingCopyProperty(name)) return;
        slot.propertyChanges.put(name, value);
        if (value == null) {
            slot.properties.addAll(Arrays.asList("propdel", name, url(slot.path)));
        } else {
            slot.properties.addAll(Arrays.asList("propsetf", name, temporaryFile(value.getBytes()).getPath(), url(slot.path)));
        }
    }

    public void closeDir() {
        openDirs.remove(openDirs.size() - 1);
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        Slot slot = slot(path);
        slot.action = "add";
        files.put(path, slot);
        if (copyFromPath == null) {
            slot.textChanged = true;
        } else {
            slot.copyFrom = copyFromPath;
            slot.copyRevision = copyFromRevision;
            slot.copyUrl = sourceUrl(copyFromPath);
            slot.nodeCommands.addAll(Arrays.asList("cp", SVNRepository.revisionText(copyFromRevision), slot.copyUrl, url(path)));
        }
    }

    public void openFile(String path, long revision) {
        Slot slot = slot(path);
        slot.baseRevision = revision;
        slot.checkRevision = revision;
        files.put(path, slot);
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        property(file(path), propertyName, propertyValue);
    }

    private Slot file(String path) throws SVNException {
        Slot slot = files.get(path);
        if (slot == null) throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "File '" + path + "' is not open"));
        return slot;
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        Slot slot = file(path);
        slot.windows.clear();
        slot.textChanged = true;
    }

    public java.io.OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        file(path).windows.add(diffWindow);
        return SVNFileUtil.DUMMY_OUT;
    }

    /** Applies the windows; the current text is read only when a window copies from it. */
    public void textDeltaEnd(String path) throws SVNException {
        Slot slot = file(path);
        byte[] base = new byte[0];
        for (SVNDiffWindow window : slot.windows) {
            if (window.getSourceViewLength() > 0) {
                base = slot.copyFrom != null ? baseText(slot.copyFrom, slot.copyRevision) : session.readFile(path, slot.baseRevision, null);
                break;
            }
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        SVNDeltaProcessor processor = new SVNDeltaProcessor();
        processor.applyTextDelta(new ByteArrayInputStream(base), text, true);
        for (SVNDiffWindow window : slot.windows) {
            processor.textDeltaChunk(window);
        }
        slot.md5 = processor.textDeltaEnd();
        slot.content = temporaryFile(text.toByteArray());
        slot.windows.clear();
    }

    private byte[] baseText(String copyFrom, long revision) throws SVNException {
        SVNRepository source = new SVNRepository(SVNURL.parseURIEncoded(sourceUrl(copyFrom)));
        source.setAuthenticationManager(session.getAuthenticationManager());
        source.setTunnelProvider(session.getTunnelProvider());
        return source.readFile("", revision, null);
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        Slot slot = file(path);
        if (slot.textChanged && slot.content == null) {
            slot.content = temporaryFile(new byte[0]);
            slot.md5 = SVNFileUtil.toHex(SVNFileUtil.md5().digest());
        }
        if (textChecksum != null && textChecksum.length() > 0 && slot.md5 != null && !textChecksum.equals(slot.md5)) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CHECKSUM_MISMATCH, "Checksum mismatch for '" + path + "': expected " + textChecksum + ", actual " + slot.md5));
        }
        if (slot.content != null) {
            slot.nodeCommands.addAll(Arrays.asList("put", slot.content.getPath(), url(path)));
        }
        files.remove(path);
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        try {
            List<String> actions = new ArrayList<String>();
            for (Slot slot : slots) {
                actions.addAll(slot.nodeCommands);
                actions.addAll(slot.properties);
            }
            if (actions.isEmpty()) return new SVNCommitInfo(-1, null, null);
            String log = revisionProperties.getStringValue("svn:log") != null ? revisionProperties.getStringValue("svn:log") : message;
            List<String> args = new ArrayList<String>(Arrays.asList("-F", temporaryFile((log == null ? "" : log).getBytes(StandardCharsets.UTF_8)).getPath()));
            long head = session.getLatestRevision();
            for (Slot slot : slots) {
                if (slot.checkRevision < 0 || slot.checkRevision >= head || (slot.nodeCommands.isEmpty() && slot.properties.isEmpty())) continue;
                SVNDirEntry entry = session.info(slot.path, head);
                if (entry == null || entry.getRevision() > slot.checkRevision) {
                    throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_TXN_OUT_OF_DATE, "'" + slot.path + "' is out of date"));
                }
            }
            if (session.isLocal() && !session.isHooksEnabled()) {
                return new SvnLoadCommit(session, head).commit(slots, log, revisionProperties);
            }
            args.addAll(Arrays.asList("-r", String.valueOf(head)));
            for (String name : revisionProperties.nameSet()) {
                if (name.startsWith("svn:")) continue;
                args.addAll(Arrays.asList("--with-revprop", name + "=" + revisionProperties.getStringValue(name)));
            }
            args.addAll(actions);
            SVNURL root = session.getRepositoryRoot(true);
            SvnTool.Result result = session.tool.exec("svnmucc", args, root, null, true);
            if (result.exit != 0 && result.err.contains("E200009") && result.err.contains("not existing")) {
                // svnmucc builds on the base revision: a path missing there is reported as an illegal target
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND, result.err.trim()));
            }
            if (result.exit != 0) throw SvnTool.error(result.err);
            Matcher committed = COMMITTED.matcher(result.text());
            if (!committed.find()) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "Unexpected svnmucc output: " + result.text()));
            }
            long revision = Long.parseLong(committed.group(1));
            String author = committed.group(2);
            java.util.Date date = SVNDate.parseDate(committed.group(3));
            String wantedAuthor = revisionProperties.getStringValue("svn:author");
            if (wantedAuthor != null && !wantedAuthor.equals(author)) {
                if (setAfterCommit(revision, "svn:author", revisionProperties.getSVNPropertyValue("svn:author"))) author = wantedAuthor;
            }
            String wantedDate = revisionProperties.getStringValue("svn:date");
            if (wantedDate != null && setAfterCommit(revision, "svn:date", revisionProperties.getSVNPropertyValue("svn:date"))) {
                date = SVNDate.parseDate(wantedDate);
            }
            return new SVNCommitInfo(revision, author, date);
        } finally {
            cleanUp();
        }
    }

    /** svn:* revision properties after the commit; the revision exists by now, so a refusal is only logged. */
    private boolean setAfterCommit(long revision, String name, SVNPropertyValue value) {
        try {
            session.setRevisionProperty(revision, name, value, false);
            return true;
        } catch (SVNException e) {
            SVNDebugLog.getDefaultLog().logError(SVNLogType.CLIENT, "cannot set " + name + " on r" + revision + ": " + e.getMessage());
            return false;
        }
    }

    public void abortEdit() {
        cleanUp();
    }

    private File temporaryFile(byte[] content) throws SVNException {
        try {
            File file = File.createTempFile("svn-commit", ".tmp");
            temporaryFiles.add(file);
            Files.write(file.toPath(), content);
            return file;
        } catch (IOException e) {
            throw SvnTool.ioError(e);
        }
    }

    private void cleanUp() {
        for (File file : temporaryFiles) {
            file.delete();
        }
        temporaryFiles.clear();
        slots.clear();
        files.clear();
        openDirs.clear();
    }
}
