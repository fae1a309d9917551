/*
 * Forwards every editor call unchanged to a wrapped editor, so a subclass overrides only the calls
 * it wants to intercept and can call super to keep passing the others on. The class does not
 * implement IGsEditor and has no dispose method, so it can only be passed where an IGsEditor is
 * expected if a subclass adds that interface.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class GsAbstractWrappingEditor {
	/**
	 * Target of every forwarded call; set once and never replaced.
	 */
	private final IGsEditor editor;

	/**
	 * The wrapped editor is stored without a null check, so a null argument fails only at the
	 * first forwarded call.
	 */
	public GsAbstractWrappingEditor(IGsEditor editor) {
		this.editor = editor;
	}

	/**
	 * The copy-from path and revision go through unchanged, including a null path for an add
	 * without a copy source.
	 */
	public void addBranch(GsBranchBinding branchBinding, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		editor.addBranch(branchBinding, copyFromPath, copyFromRevision);
	}

	public void openBranch(GsBranchBinding branchBinding, long baseRevision) throws SVNException, GsException, IOException {
		editor.openBranch(branchBinding, baseRevision);
	}

	public void closeBranch() throws SVNException, GsException, IOException {
		editor.closeBranch();
	}

	public void deleteBranch(GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
		editor.deleteBranch(branchBinding);
	}

	public void targetRevision(long revision) throws SVNException, GsException, IOException {
		editor.targetRevision(revision);
	}

	public void openRoot(long baseRevision) throws SVNException, GsException, IOException {
		editor.openRoot(baseRevision);
	}

	public void deleteEntry(String path, long revision) throws SVNException, GsException, IOException {
		editor.deleteEntry(path, revision);
	}

	public void absentDir(String path) throws SVNException, GsException, IOException {
		editor.absentDir(path);
	}

	public void absentFile(String path) throws SVNException, GsException, IOException {
		editor.absentFile(path);
	}

	public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		editor.addDir(path, copyFromPath, copyFromRevision);
	}

	public void openDir(String path, long baseRevision) throws SVNException, GsException, IOException {
		editor.openDir(path, baseRevision);
	}

	public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
		editor.changeDirProperty(name, value);
	}

	public void closeDir() throws SVNException, GsException, IOException {
		editor.closeDir();
	}

	public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		editor.addFile(path, copyFromPath, copyFromRevision);
	}

	public void openFile(String path, long baseRevision) throws SVNException, GsException, IOException {
		editor.openFile(path, baseRevision);
	}

	public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
		editor.changeFileProperty(path, name, value);
	}

	public void closeFile(String path, String textChecksum) throws SVNException, GsException, IOException {
		editor.closeFile(path, textChecksum);
	}

	/**
	 * Returns whatever the wrapped editor returns, including null.
	 */
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException {
		return editor.closeEdit();
	}

	/**
	 * Abort is forwarded like every other call; the wrapper keeps no state of its own that would
	 * need resetting.
	 */
	public void abortEdit() throws SVNException, GsException, IOException {
		editor.abortEdit();
	}

	public void applyTextDelta(String path, String baseChecksum) throws SVNException, GsException, IOException {
		editor.applyTextDelta(path, baseChecksum);
	}

	/**
	 * The returned stream is the wrapped editor's own stream, or null if it returns none.
	 */
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException, GsException, IOException {
		return editor.textDeltaChunk(path, diffWindow);
	}

	public void textDeltaEnd(String path) throws SVNException, GsException, IOException {
		editor.textDeltaEnd(path);
	}
}
