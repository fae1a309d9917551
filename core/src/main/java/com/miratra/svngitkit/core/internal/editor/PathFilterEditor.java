/*
 * Wraps another DeltaEditor and forwards every call to it. Only openRoot and openDir are changed:
 * their base revision may be replaced with -1. resolveRevision makes that choice from a base path,
 * a root-relative flag, a path pattern and a set of allowed directory paths filled by
 * addAllowedPath and addAllowedPathTree. The setters and adders only change state that is read at
 * the next openRoot or openDir. They must therefore be called before the edit drive reaches the
 * directories they should affect.
 */
package com.miratra.svngitkit.core.internal.editor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.exception.EditException;
import com.miratra.svngitkit.core.exception.CancelException;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.model.Mode;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class PathFilterEditor implements DeltaEditor {
    private final DeltaEditor delegate;
    /**
     * This set holds PathUtils.parent of each added path, not the path itself, and is matched
     * against the full path built in resolveRevision.
     */
    private final Set allowedPaths;
    /**
     * Defaults to false, so paths are joined onto basePath unless this is set.
     */
    private boolean rootRelative;
    private String basePath;
    private String pattern;

    public PathFilterEditor(DeltaEditor delegateEditor) {
        this.delegate = delegateEditor;
        allowedPaths = new HashSet();
    }

    public void addAllowedPath(String path) {
        // Because the parent is stored, it is the containing directory whose openDir or openRoot
        // keeps its revision.
        allowedPaths.add(PathUtils.parent(path));
    }

    public void addAllowedPathTree(String path) {
        // Records exactly the same parent entry as addAllowedPath; nothing below that path is
        // stored. Deeper paths keep their revision only through the pattern.
        allowedPaths.add(PathUtils.parent(path));
    }

    @Override
    public void addEntry(Mode mode, String path, long revision) throws CoreException {
        // Added entries pass through without filtering; only opened directories have their
        // revisions resolved.
        delegate.addEntry(mode, path, revision);
    }

    @Override
    public void closeDir() throws CoreException, IOException, SVNException {
        delegate.closeDir();
    }

    @Override
    public OutputStream textDeltaChunk(String missingBefore, SVNDiffWindow diffWindow) throws CoreException, IOException, SVNException {
        return delegate.textDeltaChunk(missingBefore, diffWindow);
    }

    @Override
    public void closeFile(String missingBefore, String sourceChecksum) throws CoreException, IOException, SVNException {
        delegate.closeFile(missingBefore, sourceChecksum);
    }

    @Override
    public void deleteEntry(String path, long revision) throws CoreException, IOException, SVNException {
        delegate.deleteEntry(path, revision);
    }

    @Override
    public void absentFile(String path) throws CoreException, IOException, SVNException {
        delegate.absentFile(path);
    }

    @Override
    public void changeFileProperty(String missingBefore, String namePart, SVNPropertyValue valuePart) throws CoreException, IOException, SVNException {
        delegate.changeFileProperty(missingBefore, namePart, valuePart);
    }

    @Override
    public void openDir(String path, long ancestorRevision) throws CoreException, IOException, SVNException {
        // Only the revision is rewritten; the path reaches the delegate exactly as given.
        delegate.openDir(path, resolveRevision(path, ancestorRevision));
    }

    @Override
    public SVNCommitInfo closeEdit() throws CoreException, IOException, SVNException {
        return delegate.closeEdit();
    }

    @Override
    public void openFile(String missingBefore, long ancestorRevision) throws CoreException, IOException, SVNException {
        // openFile keeps the revision it receives, so file revisions are never reset by this
        // editor.
        delegate.openFile(missingBefore, ancestorRevision);
    }

    @Override
    public void targetRevision(long revision) throws EditException, SVNException {
        delegate.targetRevision(revision);
    }

    @Override
    public void validateTarget(Mode mode) throws EditException, CancelException {
        delegate.validateTarget(mode);
    }

    @Override
    public void textDeltaEnd(String missingBefore) throws CoreException, IOException, SVNException {
        delegate.textDeltaEnd(missingBefore);
    }

    @Override
    public void openRootEntry(Mode mode, long baseRevision) throws CoreException, SVNException {
        delegate.openRootEntry(mode, baseRevision);
    }

    @Override
    public void openRoot(long ancestorRevision) throws CoreException, IOException, SVNException {
        // The root is resolved as the empty path. With rootRelative false, its full path is
        // therefore basePath joined with "".
        delegate.openRoot(resolveRevision("", ancestorRevision));
    }

    @Override
    public void beginEdit() throws CoreException {
        delegate.beginEdit();
    }

    @Override
    public void addFile(String missingBefore, String copyFromPath, long copyFromRevision) throws CoreException, IOException, SVNException {
        delegate.addFile(missingBefore, copyFromPath, copyFromRevision);
    }

    @Override
    public void changeDirProperty(String namePart, SVNPropertyValue valuePart) throws CoreException, IOException, SVNException {
        delegate.changeDirProperty(namePart, valuePart);
    }

    @Override
    public void endEdit() throws CoreException {
        delegate.endEdit();
    }

    @Override
    public void applyTextDelta(String missingBefore, String expectedChecksum) throws CoreException, IOException, SVNException {
        delegate.applyTextDelta(missingBefore, expectedChecksum);
    }

    @Override
    public void absentDir(String path) throws CoreException, IOException, SVNException {
        delegate.absentDir(path);
    }

    @Override
    public void abortEdit() throws CoreException, IOException, SVNException {
        delegate.abortEdit();
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) throws CoreException, IOException, SVNException {
        delegate.addDir(path, copyFromPath, copyFromRevision);
    }

    // Keeps the base revision only for paths below the pattern or in the allowed set; otherwise -1.
    private long resolveRevision(String path, long baseRevision) {
        // A null basePath counts as empty, and with rootRelative set the path is used without any
        // base.
        final String fullPath = rootRelative ? path : PathUtils.join(basePath == null ? "" : basePath, path);

        // Any path under the pattern keeps its revision, even one missing from the allowed set.
        // With a null pattern this check is skipped.
        if (pattern != null && PathUtils.isChild(fullPath, pattern, false))
            return baseRevision;

        // Example: a baseRevision of 42 whose full path is in the set gives 42, and one not in the
        // set gives -1. A baseRevision of -1 always comes back as -1 on every branch.
        return baseRevision != -1 && allowedPaths.contains(fullPath) ? baseRevision : -1;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setRootRelative(boolean rootRelative) {
        this.rootRelative = rootRelative;
    }

    /**
     * Passing null disables the pattern, leaving the allowed set as the only way to keep a
     * revision.
     */
    public void setPattern(String interestingPathsPattern) {
        this.pattern = interestingPathsPattern;
    }
}
