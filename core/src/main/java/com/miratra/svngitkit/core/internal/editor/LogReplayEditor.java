/*
 * Replays one batch of log revisions through a set of per-revision editors. addEntry wraps each
 * RevisionTree in a LogEntryEditor, and editor callbacks are fanned out to those entries.
 * Path-bound calls go through findIndex, which looks up the path in the entries' changed-path
 * tables to find the revision that last touched it, and then forward only to that entry and the
 * ones after it. Closed entries are skipped or told to leave. currentPath follows directory enters
 * and leaves, while the Mode from startEntry or openTarget supplies the base for local lookups.
 * commitEntries applies matching entries in list order, chaining each commit onto the previous
 * one.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.errors.CancelException;
import com.miratra.svngitkit.core.errors.CoreException;
import com.miratra.svngitkit.core.errors.EditException;
import com.miratra.svngitkit.core.errors.ErrorCode;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.DirEntry;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.PathEntry;
import com.miratra.svngitkit.core.internal.PathTable;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RepositoryAccess;
import com.miratra.svngitkit.core.internal.RevisionInfo;
import com.miratra.svngitkit.core.internal.RevisionTree;
import com.miratra.svngitkit.core.internal.TraceLog;
import com.miratra.svngitkit.core.internal.handler.CopyHandler;
import com.miratra.svngitkit.core.internal.properties.PropertyNames;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.DirectoryProps;
import com.miratra.svngitkit.core.model.FileContent;
import com.miratra.svngitkit.core.model.Mode;
import com.miratra.svngitkit.core.model.PathMatcher;
import com.miratra.svngitkit.core.model.TreeEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class LogReplayEditor extends AbstractEditor implements EditContext {

    /**
     * One wrapper per revision, in the order addEntry received them; findIndex returns positions
     * in this list, and the forwarding loops start from those positions.
     */
    final private ArrayList<LogEntryEditor> entries;
    final GitSvnRepository repository;
    final RepositoryAccess logRoot;

    final boolean ignoreAncestry;
    final boolean keepDeleted;
    final boolean keepMissing;
    final boolean keepAbsent;
    final boolean keepReplaced;
    final boolean keepNonLocal;

    final String rootUrl;
    final PathMatcher pathFilter;

    /**
     * Directory path relative to the edit. It grows through join on advancePath and enterDirectory
     * and shrinks through parentOf on leaveDirectory and closeDirectory; the empty string means
     * root, which is what isAtRoot checks.
     */
    private String currentPath;
    /**
     * Mode of the entry or target being edited. Its path is the base that local paths are joined
     * onto in findIndex and the filter path in commitEntries; it stays null until startEntry,
     * openTarget or openTargetNamed sets it.
     */
    private Mode currentRevision;
    /**
     * When true, commitEntries applies every open entry without consulting matchesFilter.
     */
    private boolean recursive;

    CopyHandler copyHandler;
    final PathFilter parentBuilder;

    public LogReplayEditor(GitSvnRepository repository, RepositoryAccess root,
                           PathFilter branchesRegex,
                           boolean ignoreAncestry, boolean keepDeleted, boolean keepMissing,
                           boolean keepAbsent, boolean keepReplaced, boolean keepNonLocal,
                           String rootUrl, PathMatcher pathFilter) {
        this.repository = repository;
        this.logRoot = root;
        this.parentBuilder = branchesRegex;
        this.keepDeleted = keepDeleted;
        this.keepMissing = keepMissing;
        this.keepAbsent = keepAbsent;
        this.keepReplaced = keepReplaced;
        this.keepNonLocal = keepNonLocal;
        this.rootUrl = rootUrl;
        this.pathFilter = pathFilter;
        this.entries = new ArrayList<>();

        this.currentPath = "";

        this.ignoreAncestry = ignoreAncestry;
        this.recursive = false;
    }

    @Override
    public void advancePath(String path, boolean dummy, boolean directory) throws CoreException {
        // File names are joined onto currentPath too, so later lookups such as those in sendBytes
        // and finishEntry resolve against the file's own path.
        this.currentPath = PathUtils.join(currentPath, path);

        // Files go to every open entry whichever revision changed them; only directories are
        // routed through findIndex.
        if (!directory) {
            // Send it to all not finished edits
            for (final LogEntryEditor edit : this.entries) {
                if (edit.isClosed()) {
                    edit.skip();
                    continue;
                }

                edit.getEditor().advancePath(path, dummy, directory);
            }
        } else {
            // Skip closed and earlier entries, forward to the rest
            int targetIndex = findIndex(this.currentPath, true);
            if (targetIndex == -1) {
                targetIndex = 0;
            }

            for (int i=0;i<entries.size();i++) {
                final LogEntryEditor edit = entries.get(i);

                // An entry that is closed and also at or past targetIndex is skipped here and then
                // left out of the forwarding loop, so each entry gets either skip or the call,
                // never both.
                if (edit.isClosed() || i < targetIndex) {
                    edit.skip();
                }
            }

            for (int i=targetIndex;i<entries.size();i++) {
                final LogEntryEditor edit = entries.get(i);

                if (!edit.isClosed()) {
                    edit.getEditor().advancePath(path, dummy, directory);
                }
            }
        }
    }

    @Override
    public void leaveDirectory() throws CoreException {
        // No routing on the way out: every open entry gets leaveDirectory and every closed one
        // gets leave(), whatever index it had on entry.
        this.currentPath = PathUtils.parentOf(this.currentPath);

        for (final LogEntryEditor edit : entries) {
            if (edit.isClosed()) {
                edit.leave();
                continue;
            }

            edit.getEditor().leaveDirectory();
        }
    }

    @Override
    public void enterDirectory(String path, boolean dummy, boolean directory) throws CoreException {
        // Same routing as the directory branch of advancePath: closed entries and entries before
        // the resolved index are skipped, and the rest receive enterDirectory.
        this.currentPath = PathUtils.join(this.currentPath, path);
        int targetIndex = findIndex(this.currentPath, true);
        if (targetIndex == -1) {
            targetIndex = 0;
        }

        for (int i=0;i<entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);

            if (edit.isClosed() || i < targetIndex) {
                edit.skip();
            }
        }

        for (int i=targetIndex;i<entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);

            if (!edit.isClosed()) {
                edit.getEditor().enterDirectory(path, dummy, directory);
            }
        }
    }

    @Override
    public void closeDirectory() {
        // Mirrors leaveDirectory, forwarding closeDirectory to the open entries.
        this.currentPath = PathUtils.parentOf(this.currentPath);

        for (final LogEntryEditor edit : entries) {
            if (edit.isClosed()) {
                edit.leave();
                continue;
            }

            edit.getEditor().closeDirectory();
        }
    }

    @Override
    public void openEntry(String path) throws CoreException {
        // Resolves the joined child path rather than currentPath, so the entry is chosen by the
        // revision that changed this child or its closest changed ancestor.
        int firstIdx = this.findIndex(PathUtils.join(this.currentPath, path), true);

        for (int i=firstIdx;i<entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);

            if (!edit.isClosed()) {
                edit.getEditor().openEntry(path);
            }
        }
    }

    @Override
    public void sendContent(CommitId contentId) throws CoreException {
        // Forwarded to every open entry without path routing.
        for (final LogEntryEditor edit : entries) {
            if (edit.isClosed()) {
                continue;
            }

            edit.getEditor().sendContent(contentId);
        }
    }

    @Override
    public void sendFileProps(FileContent content) throws CoreException {
        // Routed by currentPath. Entries from the resolved index onward receive only the content's
        // commit id, and closed entries are not filtered out here.
        final int firstIdx = this.findIndex(this.currentPath, true);

        for (int i=firstIdx;i<entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);
            edit.getEditor().sendContent(content.getCommitId());
        }
    }

    @Override
    public CommitId readContent() throws CoreException {
        // Answers from the one entry that findIndex resolves rather than combining results across
        // entries.
        final int firstIdx = this.findIndex(this.currentPath, true);
        if (firstIdx == -1) {
            return null;
        }

        final LogEntryEditor edit = entries.get(firstIdx);
        return edit.getEditor().readContent();
    }

    @Override
    public void finishContent() throws CoreException {
        for (final LogEntryEditor edit : entries) {
            if (edit.isClosed()) {
                continue;
            }

            edit.getEditor().finishContent();
        }
    }

    @Override
    public void sendBytes(byte[] buffer, int offset, int len) throws CoreException {
        final int firstIdx = findIndex(this.currentPath, true);

        // The bytes are written to the repository once, and the resulting id goes to each entry
        // from the resolved index onward, so they all share one blob.
        final CommitId fileId = repository.writeBlob(buffer, offset, len);
        for (int i=firstIdx;i<entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);
            edit.getEditor().sendContent(fileId);
        }
    }

    @Override
    public void sendStream(InputStream content, long length) throws CoreException {
        final int firstIdx = findIndex(this.currentPath, true);

        // Same as sendBytes for a stream: one blob is written from the stream and its id is sent
        // to the entries from the resolved index onward.
        final CommitId fileId = repository.writeBlob(content, length);
        for (int i=firstIdx;i<entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);
            edit.getEditor().sendContent(fileId);
        }
    }

    @Override
    public void setFlag(boolean value) {
        for (final LogEntryEditor edit : entries) {
            if (edit.isClosed()) {
                continue;
            }

            edit.getEditor().setFlag(value);
        }
    }

    @Override
    public boolean isAtRoot() {
        // currentPath starts empty in the constructor and returns to empty after balanced enter
        // and leave calls.
        return this.currentPath.length() == 0;
    }

    @Override
    public boolean hasChanges() throws CoreException {
        // At least one entry is required. The answer comes from the first open entry alone, and
        // false is returned when every entry is closed.
        Assertions.check(entries.size() > 0);

        for (final LogEntryEditor edit : entries) {
            if (edit.isClosed()) {
                continue;
            }

            return edit.getEditor().hasChanges();
        }

        return false;
    }

    @Override
    public void changeProperty(boolean isEntry, String path, String name, String value) throws CoreException {
        // Unlike the other property setters, this one reaches only the single resolved entry; path
        // is joined onto the current Mode's path, not onto currentPath.
        int idx = this.findIndex(path, true);
        if (idx == -1) {
            throw new CoreException("Cannot find log record for property changing operation");
        }

        final LogEntryEditor edit = entries.get(idx);
        edit.getEditor().changeProperty(isEntry, path, name, value);
    }

    @Override
    public void startEntry(Mode mode,
                           long revision,
                           String path,
                           long entryRevision) throws CoreException {
        // Recorded before forwarding so that findIndex can resolve local paths during this entry.
        this.currentRevision = mode;

        for (final LogEntryEditor edit : this.entries) {
            // Each entry receives its own revision in place of the revision argument, and closed
            // entries are included.
            edit.getEditor().startEntry(mode, edit.getRevision(), path, entryRevision);
        }
    }

    @Override
    public void setEntryProperty(String name, SVNPropertyValue value) throws CoreException {
        // Names that PropertyNames does not support are dropped before any lookup, so they never
        // raise the not-found error.
        if (!PropertyNames.isSupported(name)) {
            return;
        }

        int firstIdx = this.findIndex(this.currentPath, true);
        if (firstIdx == -1) {
            throw new CoreException("Cannot find log record for property changing operation");
        }

        for (int i=firstIdx;i<entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);
            edit.getEditor().setEntryProperty(name, value);
        }
    }

    @Override
    public void setRevisionProperty(String name, SVNPropertyValue value) throws CoreException {
        if (!PropertyNames.isSupported(name)) {
            return;
        }

        final int firstIdx = this.findIndex(this.currentPath, true);
        if (firstIdx == -1) {
            throw new CoreException("Cannot find log record for property changing operation");
        }

        for (int i=firstIdx;i<entries.size();i++) {
            final LogEntryEditor edit = this.entries.get(i);
            edit.getEditor().setRevisionProperty(name, value);
        }
    }

    @Override
    public void unsupportedFlag(boolean flag) {
        // This editor rejects the flag itself; setRecursive stores recursion here and passes it
        // down through each entry editor's unsupportedFlag.
        throw new UnsupportedOperationException();
    }

    @Override
    public void flushEntries() {
        // Flushes every entry, whether closed or not.
        for (final LogEntryEditor edit : entries) {
            edit.getEditor().flushEntries();
        }
    }

    @Override
    public void finishEntry() throws CoreException {
        // Entries from the resolved index onward finish, closed ones included.
        final int firstIdx = findIndex(this.currentPath, true);
        for (int i=firstIdx;i<entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);
            edit.getEditor().finishEntry();
        }
    }

    @Override
    public EditResult readResult() throws CoreException {
        // Reads the result of the single entry resolved from currentPath.
        final int firstIdx = this.findIndex(this.currentPath, true);

        LogEntryEditor edit = entries.get(firstIdx);
        return edit.getEditor().readResult();
    }

    @Override
    public void openTarget(Mode mode, long revision) throws CoreException, SVNException {
        this.currentRevision = mode;

        // A plain target activates every entry, whereas openTargetNamed activates only one.
        for (final LogEntryEditor edit : this.entries) {
            edit.setActive(true);
            edit.getEntryEditor().openTarget(mode, revision);
        }
    }

    @Override
    public void openTargetNamed(Mode mode, String targetPath, long revision) throws CoreException {
        // Must be set before findIndex below, because findIndex("", true) resolves exactly this
        // mode's path.
        this.currentRevision = mode;

        final int firstIdx = this.findIndex("", true);

        // Deactivates all entries so that only the entry that changed the target path, or its
        // closest changed ancestor, stays active and opens the named target.
        for (final LogEntryEditor edit : this.entries) {
            edit.setActive(false);
        }

        final LogEntryEditor edit = entries.get(firstIdx);
        edit.setActive(true);
        edit.getEntryEditor().openTargetNamed(mode, targetPath, revision);
    }

    @Override
    public void commitEntries() throws CoreException {
        // Commit id of the last applied entry that produced one. It becomes the parent handed to
        // the next applied entry, so the commits form a chain in list order.
        CommitId previous = null;
        for (final LogEntryEditor logEntry : this.entries) {
            if (logEntry.isClosed()) {
                continue;
            }

            // An open entry is applied when recursion is on or when matchesFilter finds one of its
            // changes related to the current mode's path.
            if (this.recursive || this.matchesFilter(this.currentRevision, logEntry)) {
                final EntryEditor edit = logEntry.getEntryEditor();
                // State is captured before apply so that a chained entry can be restored after its
                // temporary CommitTreeHandler has been used.
                final EntryState state = edit.getState();

                // The first applied entry keeps its own handler and later ones build on the
                // previous commit. With applied entries r10, r11 and r12, where r11 yields no
                // commit id, r12 is still chained onto r10's commit.
                if (previous != null) {
                    ObjectId prev = CommitId.toObjectId(previous);
                    edit.setHandler(new CommitTreeHandler(this, prev));
                }
                edit.apply();

                if (previous != null) {
                    edit.restoreState(state);
                }

                final CommitId commitId = edit.getCommitId();
                if (commitId != null) {
                    previous = commitId;
                }
            }
        }
    }

    @Override
    public void applyEntry(Mode mode) throws EditException, CancelException {
        // The mode path is used as it is rather than joined onto the current mode's path.
        final int index = findIndex(mode.getPath(), false);

        final LogEntryEditor edit = this.entries.get(index);
        edit.getEntryEditor().applyEntry(mode);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws CoreException, IOException, SVNException {
        // Every entry receives the directory property, closed or not.
        for (final LogEntryEditor edit : this.entries) {
            edit.getEntryEditor().changeDirProperty(name, value);
        }
    }

    public void clearEntries() {
        this.entries.clear();
    }

    public void addEntry(RevisionTree tree) {
        // An entry's index is its position in this list, and both findIndex and indexOfRevision
        // rely on that position.
        final LogEntryEditor logEntry = new LogEntryEditor(this, tree);
        this.entries.add(logEntry);
    }


    public int entryCount() {
        return this.entries.size();
    }

    public long[] getRevisions() {
        // Revisions are returned in entry order, so index i matches the entry index that findIndex
        // uses.
        final long[] revisions = new long[this.entries.size()];

        for (int i=0;i<this.entries.size();i++) {
            final LogEntryEditor edit = entries.get(i);
            revisions[i] = edit.getRevision();
        }

        return revisions;
    }

    private boolean matchesFilter(Mode mode, LogEntryEditor logEntry) {
        // An empty mode path matches every entry. Otherwise the entry matches if some changed path
        // matches the mode path with the flag false, or if the mode path matches a changed path
        // with the flag true and that changed path is a directory; the loop returns at the first
        // hit.
        final String currentPath = mode.getPath();

        if (currentPath.length() == 0) {
            return true;
        }

        final PathTable tree = logEntry.getTree().getPaths();
        final Set<String> changedPaths = tree.keys();

        for (final Iterator<String> it = changedPaths.iterator();it.hasNext();) {
            String changedPath = it.next();

            if (PathUtils.isPathMatch(changedPath, currentPath, false)) {
                return true;
            }

            if (PathUtils.isPathMatch(currentPath, changedPath, true)) {
                final PathEntry entry = tree.get(changedPath);
                final boolean isDirectory = entry.isDirectory();

                if (isDirectory) {
                    return true;
                }
            }
        }

        return false;
    }

    private int findIndex(String path, boolean local) throws CancelException {
        // A single entry needs no lookup, so currentRevision may still be null in that case.
        if (this.entries.size() == 1) {
            return 0;
        }

        final String fullPath;

        // Local paths are relative to the current mode's path and are joined onto it; non-local
        // paths are already full.
        if (local) {
            fullPath = PathUtils.join(this.currentRevision.getPath(), path);
        } else {
            fullPath = path;
        }

        // The root always resolves to the first entry.
        if (fullPath.length() == 0) {
            return 0;
        }

        // An exact match is tried first, then parents are tried through parentOf until the parent
        // is empty; the nearest level that any entry changed wins.
        PathEntry logEntry = findLogEntry(fullPath);

        if (logEntry == null) {
            String path1 = PathUtils.parentOf(fullPath);
            do {
                logEntry = findLogEntry(path1);
                if (logEntry != null) {
                    break;
                }

                path1 = PathUtils.parentOf(path1);
            } while (path1.length() > 0);
        }

        // When no level is found, every entry's changed paths are written to the trace log, last
        // entry first, with kind, path and any copy source, and then the edit is cancelled.
        if (logEntry == null) {
            final TraceLog log = Assertions.getLog();
            log.writeLine("Cannot find path "+ fullPath + " among log entries:");
            for (int i=this.entries.size()-1;i>=0;i--) {
                final LogEntryEditor edit = entries.get(i);
                final RevisionTree revisionTree = edit.getTree();
                log.writeLine("r" + revisionTree.getRevision());

                final PathTable table = revisionTree.getPaths();
                for (final Iterator it = table.keys().iterator();it.hasNext();) {
                    final String key = (String) it.next();
                    final PathEntry changeEvent = table.get(key);

                    StringBuilder text = new StringBuilder();
                    text.append(changeEvent.getKind());
                    text.append(' ');
                    text.append(key);

                    if (changeEvent.hasCopySource()) {
                        text.append(" from ");
                        text.append(changeEvent.getCopyPath());
                        text.append(':');
                        text.append(changeEvent.getCopyRevision());
                    }

                    log.writeLine(text.toString());
                }

                log.writeLine("======");
            }

            throw new CancelException(ErrorCode.MAYBE_ISSUE4129, "Cannot find " + fullPath + " among log entries");
        }

        // The found PathEntry is mapped back to a list position through its revision.
        return indexOfRevision(logEntry);
    }

    /**
     * Returns the first entry with the same revision; a revision missing from the list raises an
     * InternalError rather than a cancellation.
     */
    private int indexOfRevision(PathEntry logEntry) {
        for (int i=0;i<entries.size();i++) {
            if (this.entries.get(i).getRevision() == logEntry.getRevision()) {
                return i;
            }
        }

        throw new InternalError("Change with revision " + logEntry.getRevision() +
                " is not present among the revisions");
    }

    private PathEntry findLogEntry(String currentPath) {
        // Searches backwards from the last entry, so when several entries changed the same path,
        // the one added latest wins; for example, entries r10 and r12 that both change trunk/x
        // resolve to r12.
        for (int i=this.entries.size()-1;i>=0;i--) {
            final LogEntryEditor edit = entries.get(i);
            final RevisionTree tree = edit.getTree();

            final PathEntry logEntry = tree.getPaths().get(currentPath);
            if (logEntry != null) {
                return logEntry;
            }
        }

        return null;
    }

    @Override
    public void setCopyHandler(CopyHandler handler) {
        this.copyHandler = handler;
    }

    public void setRecursive(boolean recursive) {
        // Stored for commitEntries and pushed to every entry editor through unsupportedFlag.
        this.recursive = recursive;

        for (final LogEntryEditor logEntry : this.entries) {
            logEntry.getEditor().unsupportedFlag(recursive);
        }
    }

    /**
     * This setter and the ones below broadcast the same object to every entry's entry editor,
     * closed or not.
     */
    public void setTreeEntry(TreeEntry entry) {
        for (final LogEntryEditor edit : this.entries) {
            edit.getEntryEditor().setTreeEntry(entry);
        }
    }

    public void setRevisionInfo(RevisionInfo info) {
        for (final LogEntryEditor edit : this.entries) {
            edit.getEntryEditor().setRevisionInfo(info);
        }
    }

    public void setDeltaOperation(DeltaOperation diffOp) {
        for (final LogEntryEditor edit : this.entries) {
            edit.getEntryEditor().setDeltaOperation(diffOp);
        }
    }

    public void setChangeSet(ChangeSet changeSet) {
        for (final LogEntryEditor edit : this.entries) {
            edit.getEntryEditor().setChangeSet(changeSet);
        }
    }

    public void setDirEntry(DirEntry entry) {
        for (final LogEntryEditor edit : this.entries) {
            edit.getEntryEditor().setDirEntry(entry);
        }
    }

    public void setDirectoryProps(DirectoryProps props) {
        for (final LogEntryEditor edit : this.entries) {
            edit.getEntryEditor().setDirectoryProps(props);
        }
    }

}
