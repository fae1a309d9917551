/*
 * Filters an editor event stream by path before forwarding it to a wrapped editor, and subclasses
 * decide through interesting which paths pass. When an open or add event is rejected, or arrives
 * while the filter is already skipping, the filter's skip depth is raised instead of forwarding
 * the event. The matching close event lowers the depth again, so the whole subtree below a
 * rejected node is dropped and the wrapped editor still sees balanced open and close calls.
 * Property, delta and close events inside a skipped subtree are dropped without a path check,
 * while revision, absent and abort events pass through in every case.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class GsAbstractPathFilterEditor implements IGsEditor {
	/**
	 * Receives only the events that pass the filter.
	 */
	private final IGsEditor editor;
	/**
	 * Defaults to GsPathFilter.ALL; the skip depth is raised and lowered on this object, so
	 * replacing it in the middle of an edit discards the current depth.
	 */
	private GsPathFilter pathFilter;

	public GsAbstractPathFilterEditor(IGsEditor editor) {
		this.editor = editor;
		pathFilter = GsPathFilter.ALL;
	}

	public void setPathFilter(GsPathFilter pathFilter) {
		this.pathFilter = pathFilter;
	}

	@Override
	public void addBranch(@NotNull GsBranchBinding bindingCopyTo, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		// The path is checked only while not already skipping; inside a skipped subtree each add
		// just deepens the skip, so that its closeBranch can undo it.
		if (pathFilter.shouldSkip() || !interesting(bindingCopyTo.getSvnBranch(), false)) {
			pathFilter.increaseSkipDepth();
			return;
		}
		editor.addBranch(bindingCopyTo, copyFromPath, copyFromRevision);
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding binding, long baseRevision) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip() || !interesting(binding.getSvnBranch(), false)) {
			pathFilter.increaseSkipDepth();
			return;
		}
		editor.openBranch(binding, baseRevision);
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException {
		// Each skipped addBranch or openBranch raised the depth once, so this close lowers it once
		// instead of reaching the wrapped editor.
		if (pathFilter.shouldSkip()) {
			pathFilter.decreaseSkipDepth();
			return;
		}
		editor.closeBranch();
	}

	@Override
	public void deleteBranch(@NotNull GsBranchBinding bindingFromDelete) throws SVNException, GsException, IOException {
		// A deletion has no matching close event, so a rejected delete is dropped without touching
		// the skip depth.
		if (pathFilter.shouldSkip() || !interesting(bindingFromDelete.getSvnBranch(), false)) {
			return;
		}
		editor.deleteBranch(bindingFromDelete);
	}

	@Override
	public void targetRevision(long revision) throws SVNException, GsException, IOException {
		editor.targetRevision(revision);
	}

	@Override
	public void openRoot(long baseRevision) throws SVNException, GsException, IOException {
		// The root is checked as the empty path; if it is rejected, closeEdit later lowers the
		// depth again.
		if (pathFilter.shouldSkip() || !interesting("", false)) {
			pathFilter.increaseSkipDepth();
			return;
		}
		editor.openRoot(baseRevision);
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip() || !interesting(path, false)) {
			return;
		}
		editor.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(@NotNull String path) throws SVNException, GsException, IOException {
		// Absent entries are forwarded even inside a skipped subtree and without a path check.
		editor.absentDir(path);
	}

	@Override
	public void absentFile(@NotNull String path) throws SVNException, GsException, IOException {
		editor.absentFile(path);
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip() || !interesting(path, false)) {
			pathFilter.increaseSkipDepth();
			return;
		}
		editor.addDir(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openDir(@NotNull String path, long baseRevision) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip() || !interesting(path, false)) {
			pathFilter.increaseSkipDepth();
			return;
		}
		editor.openDir(path, baseRevision);
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
		// The property carries no path here, so only the skip state decides whether it is
		// forwarded.
		if (pathFilter.shouldSkip()) {
			return;
		}
		editor.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip()) {
			pathFilter.decreaseSkipDepth();
			return;
		}
		editor.closeDir();
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		// Files are checked with isFile true so subclasses can treat file paths differently from
		// directories; a skipped file is undone through closeFile, which lowers the depth.
		if (pathFilter.shouldSkip() || !interesting(path, true)) {
			pathFilter.increaseSkipDepth();
			return;
		}
		editor.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(@NotNull String path, long baseRevision) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip() || !interesting(path, true)) {
			pathFilter.increaseSkipDepth();
			return;
		}
		editor.openFile(path, baseRevision);
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip()) {
			return;
		}
		editor.changeFileProperty(path, propertyName, propertyValue);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip()) {
			pathFilter.decreaseSkipDepth();
			return;
		}
		editor.closeFile(path, textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException {
		// Mirrors openRoot: if the root was skipped, the depth it raised is undone and null is
		// returned instead of commit info.
		if (pathFilter.shouldSkip()) {
			pathFilter.decreaseSkipDepth();
			return null;
		}

		return editor.closeEdit();
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException {
		editor.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip()) {
			return;
		}
		editor.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws SVNException, GsException, IOException {
		// Returns null for skipped files, so whoever supplies the delta must accept having no
		// stream.
		if (pathFilter.shouldSkip()) {
			return null;
		}
		return editor.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(@NotNull String path) throws SVNException, GsException, IOException {
		if (pathFilter.shouldSkip()) {
			return;
		}
		editor.textDeltaEnd(path);
	}

	/**
	 * Decides whether a path is forwarded, with isFile true for file events; branch events pass
	 * their SVN branch path and openRoot passes the empty string.
	 */
	protected abstract boolean interesting(String path, boolean isFile);
}
