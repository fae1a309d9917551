/*
 * Rebases an edit aimed at a sub-path onto the root of a wrapped IGsEditor by prefixing every path
 * and copy-source argument with subPath through GsPathUtil.concat. openRoot opens the wrapped root
 * and then each parent path of subPath, letting a registered entry open a path in place of a plain
 * openDir. closeEdit then issues one closeDir per depth level before the wrapped closeEdit. Calls
 * that carry no path, such as branch calls, directory properties and abortEdit, pass straight
 * through. Entries must be added with addPathEntry before openRoot to be used.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsSubPathEditor
	implements IGsEditor
{
	private final String subPath;
	private final IGsEditor editor;
	private final int depth;
	/**
	 * Keyed by the entry's own path, so a second entry for the same path replaces the first;
	 * openRoot looks entries up by the parent paths of subPath.
	 */
	private final Map<String, IGsVisitEditorEntry> entries;

	public GsSubPathEditor(IGsEditor editor, String subPath) {
		this.editor = editor;
		this.subPath = subPath;
		// Computed once here, so it must match the number of directories openRoot opens or the
		// wrapped editor's opens and closes will not balance.
		this.depth = GsPathUtil.getDepth(subPath);
		this.entries = new HashMap<>();
	}

	public void addPathEntry(IGsVisitEditorEntry entry) {
		entries.put(entry.getPath(), entry);
	}

	@Override
	public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		// Only the copy source is rebased; the binding goes through unchanged, and a null copy
		// source stays null instead of becoming subPath.
		editor.addBranch(branchBinding, copyFromPath == null ? null : GsPathUtil.concat(subPath, copyFromPath), copyFromRevision);
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding branchBinding, long revision) throws SVNException, GsException, IOException {
		editor.openBranch(branchBinding, revision);
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException {
		editor.closeBranch();
	}

	@Override
	public void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
		editor.deleteBranch(branchBinding);
	}

	@Override
	public void targetRevision(long revision) throws SVNException, GsException, IOException {
		editor.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) throws SVNException, GsException, IOException {
		// The wrapped root is opened first so each ancestor directory opened below has an open
		// parent.
		editor.openRoot(revision);

		// The directories are opened in the order GsPathUtil.walkParentPaths yields them, and each
		// one stays open until closeEdit.
		Iterable<String> parentWalk = GsPathUtil.walkParentPaths(subPath, 1, true);
		for (String path: parentWalk) {
			IGsVisitEditorEntry entry = entries.get(path);
			if (entry == null) {
				editor.openDir(path, revision);
			} else {
				// A registered entry opens the path itself, so that path can be handled other than
				// by a plain openDir at this revision.
				entry.open(editor, revision);
			}
		}
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		editor.deleteEntry(GsPathUtil.concat(subPath, path), revision);
	}

	@Override
	public void absentDir(@NotNull String path) throws SVNException, GsException, IOException {
		editor.absentDir(GsPathUtil.concat(subPath, path));
	}

	@Override
	public void absentFile(@NotNull String path) throws SVNException, GsException, IOException {
		editor.absentFile(GsPathUtil.concat(subPath, path));
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		editor.addDir(GsPathUtil.concat(subPath, path), copyFromPath == null ? null : GsPathUtil.concat(subPath, copyFromPath), copyFromRevision);
	}

	@Override
	public void openDir(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		editor.openDir(GsPathUtil.concat(subPath, path), revision);
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
		// No path to rebase: the property lands on whichever directory the wrapped editor has
		// open.
		editor.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException {
		editor.closeDir();
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		editor.addFile(GsPathUtil.concat(subPath, path), copyFromPath == null ? null : GsPathUtil.concat(subPath, copyFromPath), copyFromRevision);
	}

	@Override
	public void openFile(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		editor.openFile(GsPathUtil.concat(subPath, path), revision);
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue) throws SVNException, GsException, IOException {
		editor.changeFileProperty(GsPathUtil.concat(subPath, path), propertyName, propertyValue);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException {
		editor.closeFile(GsPathUtil.concat(subPath, path), textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException {
		// Closes the ancestor directories left open by openRoot before finishing; with a depth of
		// 2, for example, two closeDir calls precede the wrapped closeEdit.
		for (int i = 0; i < depth; i++) {
			editor.closeDir();
		}

		return editor.closeEdit();
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException {
		// Unlike closeEdit, no extra closeDir calls are made for the ancestor directories.
		editor.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum) throws SVNException, GsException, IOException {
		editor.applyTextDelta(GsPathUtil.concat(subPath, path), baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws SVNException, GsException, IOException {
		return editor.textDeltaChunk(GsPathUtil.concat(subPath, path), diffWindow);
	}

	@Override
	public void textDeltaEnd(@NotNull String path) throws SVNException, GsException, IOException {
		editor.textDeltaEnd(GsPathUtil.concat(subPath, path));
	}

	@Override
	public void dispose() throws GsException {
		editor.dispose();
	}
}
