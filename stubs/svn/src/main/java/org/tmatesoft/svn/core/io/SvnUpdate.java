// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Update and switch, rebuilt from svnrdump dumps (the tools have no callback editor):
 * the changes of the target revision come from an incremental dump of it; paths the caller lacks
 * (deletePath, startEmpty, copies when no copy sources are wanted) come from a full dump of them.
 * The nodes are filtered by what the reporter says the caller holds, then sent as one nested editor drive.
 * When several revisions changed what the caller holds, the net change comes from svn diff --summarize (slower,
 * no copy sources); so does a switch to a tree that is not a copy of the reported one made in the target revision.
 * A switch from a source that is not a directory fails with FS_PATH_SYNTAX.
 */
final class SvnUpdate implements ISVNReport.Receiver {
    private static final class Entry {
        final long revision;
        final boolean startEmpty;
        final boolean excluded;

        Entry(long revision, boolean startEmpty, boolean excluded) {
            this.revision = revision;
            this.startEmpty = startEmpty;
            this.excluded = excluded;
        }
    }

    private final SVNRepository session;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final Set<String> missing = new LinkedHashSet<String>();
    private final Set<String> expanded = new LinkedHashSet<String>();
    private boolean switching;

    SvnUpdate(SVNRepository session, ISVNReport report) throws SVNException {
        this.session = session;
        report.report(this);
    }

    public void setPath(String path, long revision, boolean startEmpty, SVNDepth depth) {
        path = normalize(path);
        missing.remove(path);
        // Only an EXCLUDE depth is recorded here, and every other reported depth is dropped.
        // Subversion's own update uses each reported depth to decide which children to send, so a
        // depth-limited working copy gets its full subtree in this stub.
        entries.put(path, new Entry(revision, startEmpty, depth == SVNDepth.EXCLUDE));
    }

    public void deletePath(String path) {
        path = normalize(path);
        entries.remove(path);
        missing.add(path);
    }

    private static String normalize(String path) {
        if (path == null) return "";
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    void run(SVNURL target, long revision, boolean sendCopyFrom, ISVNEditor editor, boolean isSwitch) throws SVNException {
        Entry rootEntry = entries.get("");
        if (rootEntry == null) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "The reporter did not report the root path"));
        }
        long targetRevision = revision < 0 ? session.getLatestRevision() : revision;
        String targetPath = repositoryPath(target);
        switching = isSwitch && !targetPath.equals(repositoryPath(session.getLocation()));
        List<SvnDump.Node> nodes;
        if (rootEntry.startEmpty) {
            nodes = fullTree(target, targetPath, "", targetRevision);
        } else if (switching) {
            nodes = switchNodes(target, targetPath, rootEntry.revision, targetRevision);
        } else {
            nodes = changes(target, targetPath, targetRevision);
        }
        List<SvnDump.Node> drive = new ArrayList<SvnDump.Node>();
        for (SvnDump.Node node : nodes) {
            if (!node.fromFullTree && !isWanted(node.path, targetRevision)) continue;
            if (!sendCopyFrom && node.copyFromPath != null) {
                if ("replace".equals(node.action)) drive.add(deletion(node.path));
                drive.addAll(fullTree(target, targetPath, node.path, targetRevision));
                expanded.add(node.path);
                continue;
            }
            drive.add(node);
        }
        for (String path : missing) {
            String entryPath = entryFor(path);
            if (entryPath == null || !entries.get(entryPath).excluded) {
                drive.addAll(fullTree(target, targetPath, path, targetRevision));
            }
        }
        List<SvnDump.Node> sorted = new ArrayList<SvnDump.Node>();
        for (SvnDump.Node node : drive) {
            if (!isBelowExpanded(node)) sorted.add(node);
        }
        Collections.sort(sorted, (a, b) -> SVNPathUtil.PATH_COMPARATOR.compare(a.path, b.path));
        drive(editor, sorted, rootEntry.revision, targetRevision);
    }

    private boolean isBelowExpanded(SvnDump.Node node) {
        for (String path : expanded) {
            if (!node.fromFullTree && !node.path.equals(path) && SVNPathUtil.isAncestor(path, node.path)) return true;
        }
        return false;
    }

    /** The deepest reported entry at or above the path. */
    private String entryFor(String path) {
        String best = null;
        for (String entryPath : entries.keySet()) {
            if (SVNPathUtil.isAncestor(entryPath, path) && (best == null || entryPath.length() > best.length())) best = entryPath;
        }
        return best;
    }

    /** A path is sent unless the caller holds it at the target revision (of the same URL), excluded it, or lacks it (then it is sent whole). */
    private boolean isWanted(String path, long targetRevision) {
        for (String lacking : missing) {
            if (SVNPathUtil.isAncestor(lacking, path)) return false;
        }
        String entryPath = entryFor(path);
        if (entryPath == null) return true;
        Entry entry = entries.get(entryPath);
        return !entry.excluded && (switching || entry.startEmpty || entry.revision != targetRevision);
    }

    private long baseRevision(String path) {
        String entryPath = entryFor(path);
        return entryPath == null ? -1 : entries.get(entryPath).revision;
    }

    /** Changes of the target revision below the target; the net change when revisions before it also changed what the caller holds. */
    private List<SvnDump.Node> changes(SVNURL target, final String targetPath, final long targetRevision) throws SVNException {
        long oldest = targetRevision;
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            if (!entry.getValue().excluded && entry.getValue().revision < oldest) oldest = entry.getValue().revision;
        }
        if (oldest >= targetRevision) return new ArrayList<SvnDump.Node>();
        if (oldest < targetRevision - 1) {
            final List<Long> relevant = new ArrayList<Long>();
            rootSession().log(null, oldest + 1, targetRevision - 1, true, false, 0, false, null, new ISVNLogEntryHandler() {
                public void handleLogEntry(SVNLogEntry logEntry) {
                    for (SVNLogEntryPath changed : logEntry.getChangedPaths().values()) {
                        String path = changed.getPath().substring(1);
                        if (!SVNPathUtil.isAncestor(targetPath, path)) continue;
                        String relative = SVNPathUtil.getRelativePath(targetPath, path);
                        String entryPath = entryFor(relative);
                        Entry entry = entryPath == null ? null : entries.get(entryPath);
                        if (entry != null && !entry.excluded && entry.revision < logEntry.getRevision() && isWanted(relative, targetRevision)) {
                            relevant.add(logEntry.getRevision());
                        }
                    }
                }
            });
            if (!relevant.isEmpty()) return summarizedChanges(target, oldest, target, targetRevision);
        }
        return relativeTo(session.dump(target, targetRevision, true), targetPath, "");
    }

    /**
     * Several revisions changed what the caller holds: the net change from svn diff --summarize, with deleted nodes
     * deleted, added ones sent whole, modified files sent as full text and changed properties as a difference.
     * No copy sources are sent on this path.
     */
    private List<SvnDump.Node> summarizedChanges(SVNURL source, long oldRevision, SVNURL target, long targetRevision) throws SVNException {
        byte[] xml = session.tool.run("svn", java.util.Arrays.asList("diff", "--summarize", "--xml", "--notice-ancestry",
                SVNRepository.peg(source, oldRevision), SVNRepository.peg(target, targetRevision)), target);
        SVNRepository oldSession = sessionAt(source);
        SVNRepository newSession = sessionAt(target);
        Map<String, List<org.w3c.dom.Element>> items = new java.util.TreeMap<String, List<org.w3c.dom.Element>>(SVNPathUtil.PATH_COMPARATOR);
        org.w3c.dom.NodeList paths = SVNRepository.parse(xml).getElementsByTagName("path");
        for (int i = 0; i < paths.getLength(); i++) {
            org.w3c.dom.Element path = (org.w3c.dom.Element) paths.item(i);
            String relative = normalize(SVNPathUtil.getRelativePath(source.toString(), path.getTextContent().trim()));
            relative = org.tmatesoft.svn.core.internal.util.SVNEncodingUtil.uriDecode(relative);
            if (!items.containsKey(relative)) items.put(relative, new ArrayList<org.w3c.dom.Element>());
            items.get(relative).add(path);
        }
        List<SvnDump.Node> nodes = new ArrayList<SvnDump.Node>();
        String added = null;
        String deleted = null;
        for (Map.Entry<String, List<org.w3c.dom.Element>> entry : items.entrySet()) {
            String path = entry.getKey();
            if (added != null && SVNPathUtil.isAncestor(added, path) || deleted != null && SVNPathUtil.isAncestor(deleted, path) || !isWanted(path, targetRevision)) continue;
            boolean isAdded = false;
            boolean isDeleted = false;
            org.w3c.dom.Element modified = null;
            for (org.w3c.dom.Element item : entry.getValue()) {
                String kind = item.getAttribute("item");
                if (kind.equals("added")) isAdded = true;
                else if (kind.equals("deleted")) isDeleted = true;
                else modified = item;
            }
            if (isDeleted) {
                SvnDump.Node deletion = deletion(path);
                deletion.fromFullTree = true;
                nodes.add(deletion);
                if (!isAdded) deleted = path;
            }
            if (isAdded) {
                nodes.addAll(fullTree(target, repositoryPath(target), path, targetRevision));
                added = path;
            } else if (modified != null && !isDeleted) {
                SvnDump.Node node = new SvnDump.Node();
                node.path = path;
                node.action = "change";
                node.kind = modified.getAttribute("kind");
                node.fromFullTree = true;
                org.tmatesoft.svn.core.SVNProperties newProperties = newSession.properties(path, targetRevision);
                if ("modified".equals(modified.getAttribute("props"))) {
                    node.properties = new LinkedHashMap<String, byte[]>();
                    org.tmatesoft.svn.core.SVNProperties changed = oldSession.properties(path, oldRevision).compareTo(newProperties);
                    for (String name : changed.nameSet()) {
                        SVNPropertyValue value = changed.getSVNPropertyValue(name);
                        node.properties.put(name, value == null ? null : value.getBytes());
                    }
                }
                if ("file".equals(node.kind) && "modified".equals(modified.getAttribute("item"))) {
                    node.text = newSession.readFile(path, targetRevision, newProperties);
                    node.textMd5 = org.tmatesoft.svn.core.internal.wc.SVNFileUtil.toHex(org.tmatesoft.svn.core.internal.wc.SVNFileUtil.md5().digest(node.text));
                }
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** Switch from the reported copy source to a target that was copied from it in the target revision. */
    private List<SvnDump.Node> switchNodes(SVNURL target, String targetPath, long sourceRevision, long targetRevision) throws SVNException {
        String sourcePath = repositoryPath(session.getLocation());
        String common = SVNPathUtil.getCommonPathAncestor("/" + sourcePath, "/" + targetPath).substring(1);
        SVNURL root = session.getRepositoryRoot(true);
        List<SvnDump.Node> nodes = session.dump(common.length() == 0 ? root : root.appendPath(common, false), targetRevision, true);
        for (SvnDump.Node node : nodes) {
            if (node.path.equals(targetPath) && node.copyFromPath != null && ("add".equals(node.action) || "replace".equals(node.action))
                    && normalize(node.copyFromPath).equals(sourcePath) && node.copyFromRevision == sourceRevision) {
                List<SvnDump.Node> result = new ArrayList<SvnDump.Node>();
                if (node.properties != null && !node.properties.isEmpty()) {
                    SvnDump.Node rootProperties = node.copy("");
                    rootProperties.action = "change";
                    rootProperties.copyFromPath = null;
                    result.add(rootProperties);
                }
                for (SvnDump.Node child : relativeTo(nodes, targetPath, "")) {
                    if (child.path.length() > 0) result.add(child);
                }
                return result;
            }
        }
        if (session.checkPath("", sourceRevision) != org.tmatesoft.svn.core.SVNNodeKind.DIR) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_PATH_SYNTAX, "/" + sourcePath + "@" + sourceRevision + " is not a directory"));
        }
        return summarizedChanges(session.getLocation(), sourceRevision, target, targetRevision);
    }

    /** The whole tree of target/path at the revision, as adds; nothing when it does not exist. */
    private List<SvnDump.Node> fullTree(SVNURL target, String targetPath, String path, long revision) throws SVNException {
        SVNURL url = path.length() == 0 ? target : target.appendPath(path, false);
        String repoPath = SVNPathUtil.append(targetPath, path);
        List<SvnDump.Node> nodes;
        try {
            nodes = session.dump(url, revision, false);
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_PATH_SYNTAX && path.length() > 0) {
                nodes = session.dump(url.removePathTail(), revision, false);
            } else if (e.getErrorMessage().getErrorCode().getCode() == 170000 || e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                return new ArrayList<SvnDump.Node>();
            } else {
                throw e;
            }
        }
        List<SvnDump.Node> result = new ArrayList<SvnDump.Node>();
        for (SvnDump.Node node : relativeTo(nodes, repoPath, path)) {
            node.fromFullTree = true;
            result.add(node);
        }
        return result;
    }

    /** Nodes at or below base, re-rooted: base becomes prefix. */
    private static List<SvnDump.Node> relativeTo(List<SvnDump.Node> nodes, String base, String prefix) {
        List<SvnDump.Node> result = new ArrayList<SvnDump.Node>();
        for (SvnDump.Node node : nodes) {
            if (!SVNPathUtil.isAncestor(base, node.path)) continue;
            result.add(node.copy(SVNPathUtil.append(prefix, SVNPathUtil.getRelativePath(base, node.path))));
        }
        return result;
    }

    private static SvnDump.Node deletion(String path) {
        SvnDump.Node node = new SvnDump.Node();
        node.path = path;
        node.action = "delete";
        return node;
    }

    private SVNRepository rootSession() throws SVNException {
        return sessionAt(session.getRepositoryRoot(true));
    }

    private SVNRepository sessionAt(SVNURL url) {
        SVNRepository urlSession = new SVNRepository(url);
        urlSession.setAuthenticationManager(session.getAuthenticationManager());
        urlSession.setTunnelProvider(session.getTunnelProvider());
        urlSession.setCanceller(session.getCanceller());
        return urlSession;
    }

    private String repositoryPath(SVNURL url) throws SVNException {
        String rootPath = session.getRepositoryRoot(true).getPath();
        return normalize(url.getPath().substring(Math.min(rootPath.length(), url.getPath().length())));
    }

    // ---- the editor drive

    private void drive(ISVNEditor editor, List<SvnDump.Node> nodes, long rootRevision, long targetRevision) throws SVNException {
        editor.targetRevision(targetRevision);
        editor.openRoot(rootRevision);
        List<String> open = new ArrayList<String>();
        open.add("");
        for (SvnDump.Node node : nodes) {
            String path = node.path;
            if (path.length() == 0) {
                sendProperties(editor, node, null);
                continue;
            }
            String parent = path.indexOf('/') < 0 ? "" : SVNPathUtil.removeTail(path);
            while (!SVNPathUtil.isAncestor(open.get(open.size() - 1), parent)) {
                editor.closeDir();
                open.remove(open.size() - 1);
            }
            String top = open.get(open.size() - 1);
            for (String segment : SVNPathUtil.getRelativePath(top, parent).split("/")) {
                if (segment.length() == 0) continue;
                top = SVNPathUtil.append(top, segment);
                editor.openDir(top, baseRevision(top));
                open.add(top);
            }
            String action = node.action;
            if ("delete".equals(action) || "replace".equals(action)) {
                editor.deleteEntry(path, -1);
                if ("delete".equals(action)) continue;
            }
            boolean added = !"change".equals(action);
            String copyFrom = added && node.copyFromPath != null ? "/" + normalize(node.copyFromPath) : null;
            long copyRevision = copyFrom != null ? node.copyFromRevision : -1;
            if ("dir".equals(node.kind)) {
                if (added) {
                    editor.addDir(path, copyFrom, copyRevision);
                } else {
                    editor.openDir(path, baseRevision(path));
                }
                open.add(path);
                sendProperties(editor, node, null);
            } else {
                if (added) {
                    editor.addFile(path, copyFrom, copyRevision);
                } else {
                    editor.openFile(path, baseRevision(path));
                }
                sendProperties(editor, node, path);
                if (node.text != null || (added && copyFrom == null)) {
                    editor.applyTextDelta(path, node.textDelta ? node.textDeltaBaseMd5 : null);
                    for (SVNDiffWindow window : windows(node)) {
                        editor.textDeltaChunk(path, window);
                    }
                    editor.textDeltaEnd(path);
                }
                editor.closeFile(path, node.textMd5);
            }
        }
        for (int i = open.size() - 1; i >= 0; i--) {
            editor.closeDir();
        }
        editor.closeEdit();
    }

    private static void sendProperties(ISVNEditor editor, SvnDump.Node node, String filePath) throws SVNException {
        if (node.properties == null) return;
        for (Map.Entry<String, byte[]> property : node.properties.entrySet()) {
            SVNPropertyValue value = SVNPropertyValue.create(property.getKey(), property.getValue());
            if (filePath == null) {
                editor.changeDirProperty(property.getKey(), value);
            } else {
                editor.changeFileProperty(filePath, property.getKey(), value);
            }
        }
    }

    private static List<SVNDiffWindow> windows(SvnDump.Node node) throws SVNException {
        if (node.text == null) return new ArrayList<SVNDiffWindow>();
        if (!node.textDelta) {
            List<SVNDiffWindow> windows = new ArrayList<SVNDiffWindow>();
            if (node.text.length > 0) windows.add(SVNDiffWindow.fullText(node.text, 0, node.text.length));
            return windows;
        }
        try {
            return SVNDiffWindow.readWindows(new ByteArrayInputStream(node.text));
        } catch (IOException e) {
            throw SvnTool.ioError(e);
        }
    }

    /** The text a node gives, applied to {@code base} (null: empty). */
    static byte[] applyText(SvnDump.Node node, byte[] base) throws SVNException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SVNDeltaProcessor processor = new SVNDeltaProcessor();
        processor.applyTextDelta(new ByteArrayInputStream(base == null ? new byte[0] : base), out, false);
        for (SVNDiffWindow window : windows(node)) {
            processor.textDeltaChunk(window);
        }
        processor.textDeltaEnd();
        return out.toByteArray();
    }
}
