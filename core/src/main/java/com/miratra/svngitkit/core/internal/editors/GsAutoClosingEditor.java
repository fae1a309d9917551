/*
 * Wraps an editor so callers need not close directories themselves. It remembers the last
 * directory opened or added and, before the next directory is opened or added, closes each
 * directory of the remembered path that is not an ancestor of the new one. closeEdit closes the
 * remaining directories by checking against the empty path before forwarding. openRoot must come
 * before any directory event, since it sets the remembered path that the closing check reads. File
 * events, explicit closeDir calls and branch events are forwarded without touching the remembered
 * path, except that closeBranch is swallowed and deleteBranch is refused.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsAutoClosingEditor implements IGsEditor {
	private final IGsEditor editor;
	/**
	 * Last directory path passed to addDir or openDir, or the empty string right after openRoot;
	 * null until openRoot runs, so checkForClosing fails before that.
	 */
	private String oldPath;

	public GsAutoClosingEditor(IGsEditor editor) {
		this.editor = editor;
	}

	@Override
	public void targetRevision(long revision) throws SVNException, GsException, IOException {
		editor.targetRevision(revision);
	}

	@Override
	public void openRoot(long baseRevision) throws SVNException, GsException, IOException {
		editor.openRoot(baseRevision);
		// Set after forwarding so the root serves as the starting point for the first closing
		// check.
		oldPath = "";
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		editor.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(@NotNull String path) throws SVNException, GsException, IOException {
		editor.absentDir(path);
	}

	@Override
	public void absentFile(@NotNull String path) throws SVNException, GsException, IOException {
		editor.absentFile(path);
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		// Stale directories are closed before the new one is opened, so those closes reach the
		// wrapped editor ahead of the next open.
		checkForClosing(path);
		editor.addDir(path, copyFromPath, copyFromRevision);
		oldPath = path;
	}

	@Override
	public void openDir(@NotNull String path, long baseRevision) throws SVNException, GsException, IOException {
		checkForClosing(path);
		editor.openDir(path, baseRevision);
		oldPath = path;
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
		editor.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException {
		editor.closeDir();
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		// Files do not update the remembered path, so a file never triggers directory closing or
		// takes part in it.
		editor.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(@NotNull String path, long baseRevision) throws SVNException, GsException, IOException {
		editor.openFile(path, baseRevision);
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue) throws SVNException, GsException, IOException {
		editor.changeFileProperty(path, propertyName, propertyValue);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException {
		editor.closeFile(path, textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException {
		// Checking against the empty path closes the remembered directories that the empty path
		// does not share, before the edit itself is closed.
		checkForClosing("");
		return editor.closeEdit();
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException {
		editor.abortEdit();
	}

	@Override
	public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		editor.addBranch(branchBinding, copyFromPath, copyFromRevision);
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding branchBinding, long baseRevision) throws SVNException, GsException, IOException {
		editor.openBranch(branchBinding, baseRevision);
	}

	/**
	 * Swallowed: ends of branches are not forwarded to the wrapped editor.
	 */
	@Override
	public void closeBranch() throws SVNException, GsException, IOException {
	}

	@Override
	public void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
		// Branch deletion is not supported through this wrapper and throws on every call.
		throw new UnsupportedOperationException();
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum) throws SVNException, GsException, IOException {
		editor.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws SVNException, GsException, IOException {
		return editor.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(@NotNull String path) throws SVNException, GsException, IOException {
		editor.textDeltaEnd(path);
	}

	@Override
	public void dispose() throws GsException {
		editor.dispose();
	}

	// closes all directories of the previous path that are not ancestors of the new path
	protected void checkForClosing(String newPath) throws SVNException, GsException, IOException {
		int newPathLength = newPath.length();
		int oldPathLength = oldPath.length();
		// Fast path: the new path extends the old one at a slash boundary, so it lies inside the
		// old directory and nothing needs closing, as with old a/b and new a/b/c. With an empty
		// old path, a new path such as a fails the slash test and takes the depth route.
		if (newPathLength > oldPathLength && newPath.charAt(oldPathLength) == '/') {
			if (newPath.substring(0, oldPathLength).equals(oldPath)) {
				return;
			}
		}

		// Otherwise as many directories are closed as the old path is deeper than the shared part;
		// if getCommonDepth yields 1 for a/b/c against a/x and getDepth yields 3, two closeDir
		// calls are made.
		int commonDepth = GsPathUtil.getCommonDepth(oldPath, newPath);
		int oldDepth = GsPathUtil.getDepth(oldPath);
		for (int i = 0; i < oldDepth - commonDepth; i++) {
			editor.closeDir();
		}
	}
}
