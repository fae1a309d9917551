// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNDate;

/**
 * The commit of a file: session whose hooks are disabled (FSRepository.setHooksEnabled(false)): svnmucc always runs
 * the repository hooks, so the buffered drive becomes a one-revision dump stream (format 3) that
 * {@code svnadmin load} adds on top of the youngest revision without the pre/post-commit hooks. svn:log, svn:author
 * and svn:date are set within the revision. The stream is numbered as the revision it becomes, so that load keeps
 * copy-source revisions and merge info as they are. The caller has done the out-of-date checks.
 */
final class SvnLoadCommit {
    private final SVNRepository session;
    private final SVNURL root;
    private final long head;
    private final ByteArrayOutputStream dump = new ByteArrayOutputStream();

    SvnLoadCommit(SVNRepository session, long head) throws SVNException {
        this.session = session;
        this.root = session.getRepositoryRoot(true);
        this.head = head;
    }

    SVNCommitInfo commit(List<SvnCommitEditor.Slot> slots, String log, SVNProperties revisionProperties) throws SVNException {
        String author = revisionProperties.getStringValue("svn:author");
        if (author == null) author = userName();
        String dateText = revisionProperties.getStringValue("svn:date");
        Date date = dateText != null ? SVNDate.parseDate(dateText) : new Date();
        if (dateText == null) dateText = SVNDate.formatDate(date);

        SVNProperties revprops = new SVNProperties();
        for (String name : revisionProperties.nameSet()) {
            if (!name.startsWith("svn:")) revprops.put(name, revisionProperties.getSVNPropertyValue(name));
        }
        revprops.put("svn:log", log == null ? "" : log);
        revprops.put("svn:author", author);
        revprops.put("svn:date", dateText);
        write("SVN-fs-dump-format-version: 3\n\n");
        byte[] props = properties(revprops.asMap());
        write("Revision-number: " + (head + 1) + "\nProp-content-length: " + props.length + "\nContent-length: " + props.length + "\n\n");
        write(props);
        write("\n");
        for (int i = 0; i < slots.size(); i++) {
            SvnCommitEditor.Slot slot = slots.get(i);
            SvnCommitEditor.Slot next = i + 1 < slots.size() ? slots.get(i + 1) : null;
            if ("delete".equals(slot.action) && next != null && "add".equals(next.action) && next.path.equals(slot.path)) {
                node(next, "replace");
                i++;
            } else {
                node(slot, slot.action != null ? slot.action : "change");
            }
        }

        List<String> args = Arrays.asList("load", "--quiet", "--ignore-uuid", SVNRepository.localPath(root));
        SvnTool.Result result = session.tool.execLocal("svnadmin", args, dump.toByteArray());
        if (result.exit != 0) throw SvnTool.error(result.err);
        long revision = session.getLatestRevision();
        if (revision <= head) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "svnadmin load made no revision on top of r" + head));
        }
        return new SVNCommitInfo(revision, author, date);
    }

    /** One node record: a delete, or an add/replace/change with changed properties (a delta) and the full text. */
    private void node(SvnCommitEditor.Slot slot, String action) throws SVNException {
        boolean textChanged = slot.content != null;
        if (action.equals("change") && slot.propertyChanges.isEmpty() && !textChanged) return;
        StringBuilder headers = new StringBuilder("Node-path: ").append(repositoryPath(session.url(slot.path))).append('\n');
        if (!action.equals("delete")) headers.append("Node-kind: ").append(slot.dir ? "dir" : "file").append('\n');
        headers.append("Node-action: ").append(action).append('\n');
        if (action.equals("delete")) {
            write(headers.append("\n\n").toString());
            return;
        }
        if (slot.copyUrl != null) {
            long copyRevision = slot.copyRevision < 0 ? head : slot.copyRevision;
            headers.append("Node-copyfrom-rev: ").append(copyRevision).append('\n');
            headers.append("Node-copyfrom-path: ").append(repositoryPath(SVNURL.parseURIEncoded(slot.copyUrl))).append('\n');
        }
        byte[] props = slot.propertyChanges.isEmpty() ? null : properties(slot.propertyChanges);
        byte[] text = null;
        if (textChanged) {
            try {
                text = Files.readAllBytes(slot.content.toPath());
            } catch (IOException e) {
                throw SvnTool.ioError(e);
            }
        }
        if (props != null) headers.append("Prop-delta: true\nProp-content-length: ").append(props.length).append('\n');
        if (text != null) headers.append("Text-content-length: ").append(text.length).append("\nText-content-md5: ").append(slot.md5).append('\n');
        int length = (props == null ? 0 : props.length) + (text == null ? 0 : text.length);
        headers.append("Content-length: ").append(length).append("\n\n");
        write(headers.toString());
        if (props != null) write(props);
        if (text != null) write(text);
        write("\n\n");
    }

    /** A property block; a null value is a deletion (only within a delta). */
    private static byte[] properties(Map<String, SVNPropertyValue> properties) {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (Map.Entry<String, SVNPropertyValue> property : properties.entrySet()) {
            byte[] name = property.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] value = property.getValue() == null ? null : property.getValue().getBytes();
            block.write(value == null ? 'D' : 'K');
            append(block, " " + name.length + "\n");
            block.write(name, 0, name.length);
            append(block, "\n");
            if (value != null) {
                append(block, "V " + value.length + "\n");
                block.write(value, 0, value.length);
                append(block, "\n");
            }
        }
        append(block, "PROPS-END\n");
        return block.toByteArray();
    }

    private static void append(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    private void write(String text) {
        append(dump, text);
    }

    private void write(byte[] bytes) {
        dump.write(bytes, 0, bytes.length);
    }

    /** The path below the repository root, without a leading '/'. */
    private String repositoryPath(SVNURL url) throws SVNException {
        String rootPath = root.getPath();
        String path = url.getPath();
        if (!path.equals(rootPath) && !path.startsWith(rootPath + "/")) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(170000), "'" + url + "' is not in the repository " + root));
        }
        return path.substring(rootPath.length()).replaceFirst("^/", "");
    }

    /** The commit author as svnmucc takes it on file: URLs: the svn.username credential, else the system user. */
    private String userName() {
        ISVNAuthenticationManager authManager = session.getAuthenticationManager();
        if (authManager != null) {
            try {
                SVNAuthentication auth = authManager.getFirstAuthentication("svn.username", SvnTool.realm(root), root);
                if (auth != null && auth.getUserName() != null) return auth.getUserName();
            } catch (SVNException e) {
                // no credential: the system user, as svnmucc
            }
        }
        return System.getProperty("user.name");
    }
}
