/*
 * Wraps another delta editor so that an edit expressed relative to a subdirectory is replayed
 * under a path prefix in the delegate's tree. Path-carrying calls, including non-null copy
 * sources, are joined onto the prefix before they are forwarded, while calls that act on the
 * current directory or on the whole edit pass through unchanged. openRoot opens the delegate root
 * and then the prefix's child paths, using a subtree registered with addSubtree in place of a
 * plain openDir. closeEdit closes prefixDepth directories before finishing the delegate's edit, so
 * addSubtree must be called before openRoot.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.errors.CancelException;
import com.miratra.svngitkit.core.errors.CoreException;
import com.miratra.svngitkit.core.errors.EditException;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.model.Mode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class PrefixEditor implements DeltaEditor {

    private final String prefix;//prepended to all forwarded paths
    private final DeltaEditor delegate;//editor that modifications have to be given to
    /**
     * Number of levels in the prefix, computed once; closeEdit issues this many closeDir calls.
     */
    private final int prefixDepth;
    /**
     * Pending entries keyed by their path. openRoot looks them up by each child path of the
     * prefix, and a later addSubtree with the same path replaces the earlier one.
     */
    private final Map subtrees;

    public PrefixEditor(DeltaEditor delegate, String prefix) {
        this.delegate = delegate;
        this.prefix = prefix;

        this.prefixDepth = PathUtils.depthOf(prefix);
        this.subtrees = new HashMap<>();
    }

    public void addSubtree(PendingEntry pendingEntry) {
        subtrees.put(pendingEntry.getPath(), pendingEntry);
    }

    @Override
    public void openTargetNamed(Mode mode, String relPath, long revision) throws CoreException {
        // A null relative path is passed on as null instead of being joined onto the prefix.
        delegate.openTargetNamed(mode, relPath == null ? null : PathUtils.join(prefix, relPath), revision);
    }

    @Override
    public void openTarget(Mode mode, long revision) throws CoreException, SVNException {
        // There is no path to translate here, so the mode and revision go through unchanged; the
        // same holds for the following target, commit and revision calls.
        delegate.openTarget(mode, revision);
    }

    @Override
    public void commitEntries() throws CoreException {
        delegate.commitEntries();
    }

    @Override
    public void applyEntry(Mode mode) throws EditException, CancelException {
        delegate.applyEntry(mode);
    }

    @Override
    public void targetRevision(long revision) throws EditException, SVNException {
        delegate.targetRevision(revision);
    }

    @Override
    public void openRoot(long revision) throws CoreException, IOException, SVNException {
        delegate.openRoot(revision);

        // Opens the prefix's child paths below the root at the same revision. Where a pending
        // subtree is registered for a child path, that subtree replays itself into the delegate
        // instead of a plain openDir.
        for (final String childPath : PathUtils.childPaths(prefix, 1, true)) {
            final PendingEntry subtree = (PendingEntry) subtrees.get(childPath);
            if (subtree == null) {
                delegate.openDir(childPath, revision);
            } else {
                subtree.applyTo(delegate, revision);
            }
        }
    }

    @Override
    public void deleteEntry(String path, long revision) throws CoreException, IOException, SVNException {
        delegate.deleteEntry(PathUtils.join(prefix, path), revision);
    }

    @Override
    public void absentDir(String path) throws CoreException, IOException, SVNException {
        delegate.absentDir(PathUtils.join(prefix, path));
    }

    @Override
    public void absentFile(String path) throws CoreException, IOException, SVNException {
        delegate.absentFile(PathUtils.join(prefix, path));
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) throws CoreException, IOException, SVNException {
        // Copy sources are prefixed too, so a copy is taken from inside the same prefixed tree; a
        // null source stays null, meaning a plain add.
        delegate.addDir(PathUtils.join(prefix, path), copyFromPath == null ? null : PathUtils.join(prefix, copyFromPath), copyFromRevision);
    }

    @Override
    public void openDir(String path, long baseRevision) throws CoreException, IOException, SVNException {
        delegate.openDir(PathUtils.join(prefix, path), baseRevision);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws CoreException, IOException, SVNException {
        // Directory properties and closeDir act on whatever directory the delegate has open, so
        // they need no path translation.
        delegate.changeDirProperty(name, value);
    }

    @Override
    public void closeDir() throws CoreException, IOException, SVNException {
        delegate.closeDir();
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) throws CoreException, IOException, SVNException {
        delegate.addFile(PathUtils.join(prefix, path), copyFromPath == null ? null : PathUtils.join(prefix, copyFromPath), copyFromRevision);
    }

    @Override
    public void openFile(String path, long baseRevision) throws CoreException, IOException, SVNException {
        delegate.openFile(PathUtils.join(prefix, path), baseRevision);
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws CoreException, IOException, SVNException {
        delegate.changeFileProperty(PathUtils.join(prefix, path), name, value);
    }

    @Override
    public void closeFile(String path, String textChecksum) throws CoreException, IOException, SVNException {
        delegate.closeFile(PathUtils.join(prefix, path), textChecksum);
    }

    @Override
    public SVNCommitInfo closeEdit() throws CoreException, IOException, SVNException {
        // With a prefix of depth 2, two extra closeDir calls reach the delegate after the caller's
        // own closes, and then closeEdit is called.
        for (int i=0;i<prefixDepth;i++) {
            delegate.closeDir();
        }
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() throws CoreException, IOException, SVNException {
        // Aborting does not close the prefix directories; the delegate's abortEdit is called
        // directly.
        delegate.abortEdit();
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) throws CoreException, IOException, SVNException {
        // The three text-delta stages each carry the file path, and each is prefixed the same way
        // so that the delegate sees one consistent path.
        delegate.applyTextDelta(PathUtils.join(prefix, path), baseChecksum);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws CoreException, IOException, SVNException {
        return delegate.textDeltaChunk(PathUtils.join(prefix, path), diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) throws CoreException, IOException, SVNException {
        delegate.textDeltaEnd(PathUtils.join(prefix, path));
    }

    @Override
    public void flushEntries() throws CoreException {
        delegate.flushEntries();
    }
}
