/*
 * Provides a do-nothing implementation of every IGsEditor callback, so a subclass overrides only
 * the events it reacts to and silently accepts the rest. Void callbacks return without effect,
 * while closeEdit and textDeltaChunk return null, so code driving a subclass must tolerate a null
 * commit info and a null delta stream.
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

/**
 * Abstract even though it declares no abstract method, so it is only used through subclasses such
 * as GsAbstractParentsFinder.
 */
public abstract class GsAbstractEditor implements IGsEditor {

	@Override
	public void openRoot(long baseRevision) throws SVNException, GsException, IOException {
	}

	@Override
	public void absentDir(@NotNull String path) throws SVNException, GsException, IOException {
	}

	@Override
	public void absentFile(@NotNull String path) throws SVNException, GsException, IOException {
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException {
	}

	/**
	 * Ignores the branch binding and the copy source; a subclass that tracks branch ancestry has
	 * to override this together with openBranch.
	 */
	@Override
	public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision)
			throws SVNException, GsException, IOException {
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding branchBinding, long baseRevision) throws SVNException, GsException, IOException {
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException {
	}

	@Override
	public void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
	}

	@Override
	public void targetRevision(long revision) throws SVNException, GsException, IOException {
	}

	/**
	 * Deletions are dropped without recording the path or the revision.
	 */
	@Override
	public void deleteEntry(@NotNull String path, long revision) throws SVNException, GsException, IOException {
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
	}

	@Override
	public void openDir(@NotNull String path, long baseRevision) throws SVNException, GsException, IOException {
	}

	@Override
	public void changeDirProperty(@NotNull String name, @Nullable SVNPropertyValue value) throws SVNException, GsException, IOException {
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException {
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
	}

	@Override
	public void openFile(@NotNull String path, long baseRevision) throws SVNException, GsException, IOException {
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, @Nullable SVNPropertyValue value) throws SVNException, GsException, IOException {
	}

	/**
	 * Returns null rather than commit info, since this base commits nothing; a caller that reads
	 * the result must check for null.
	 */
	@Nullable
	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException {
		return null;
	}

	@Override
	public void applyTextDelta(@NotNull String path, @Nullable String baseChecksum) throws SVNException, GsException, IOException {
	}

	/**
	 * Returns null instead of a stream, so the delta window is consumed without anything being
	 * written; callers must check the result before writing to it.
	 */
	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws SVNException, GsException, IOException {
		return null;
	}

	@Override
	public void textDeltaEnd(@NotNull String path) throws SVNException, GsException, IOException {
	}

	/**
	 * Releases nothing because this base holds no fields or resources.
	 */
	@Override
	public void dispose() throws GsException {
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException {
	}
}
