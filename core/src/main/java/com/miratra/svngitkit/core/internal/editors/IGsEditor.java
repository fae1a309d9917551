/*
 * Callback protocol for walking changes as a nested sequence of branch, directory and file events.
 * Every add or open is balanced by a close that carries no path, so an implementation must track
 * its current position itself, as GsTreeContentsEditor does through its tree state. File text
 * arrives as a delta: applyTextDelta, then chunks as diff windows, then textDeltaEnd.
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

public interface IGsEditor {
	/**
	 * copyFromRevision matters only with a non-null copyFromPath; GsTreeContentsEditor passes -1
	 * onward when the path is null.
	 */
	void addBranch(@NotNull GsBranchBinding bindings, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException;

	void openBranch(@NotNull GsBranchBinding bindings, long revision) throws SVNException, GsException, IOException;

	void closeBranch() throws SVNException, GsException, IOException;

	void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException;

	/**
	 * GsTreeContentsEditor stores this value and uses it when rooting a branch, so there it must
	 * be called before addBranch or openBranch.
	 */
	void targetRevision(long revision) throws SVNException, GsException, IOException;

	void openRoot(long revision) throws SVNException, GsException, IOException;

	void deleteEntry(@NotNull String path, long revision) throws SVNException, GsException, IOException;

	void absentDir(@NotNull String path) throws SVNException, GsException, IOException;

	void absentFile(@NotNull String path) throws SVNException, GsException, IOException;

	void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException;

	void openDir(@NotNull String path, long revision) throws SVNException, GsException, IOException;

	/**
	 * name is a property name, not a path; the property applies to the directory that is currently
	 * open.
	 */
	void changeDirProperty(@NotNull String name, @Nullable SVNPropertyValue value) throws SVNException, GsException, IOException;

	void closeDir() throws SVNException, GsException, IOException;

	void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException;

	void openFile(@NotNull String path, long revision) throws SVNException, GsException, IOException;

	void changeFileProperty(@NotNull String path, @NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) throws SVNException, GsException, IOException;

	void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException;

	SVNCommitInfo closeEdit() throws SVNException, GsException, IOException;

	void abortEdit() throws SVNException, GsException, IOException;

	void applyTextDelta(@NotNull String path, @Nullable String baseChecksum) throws SVNException, GsException, IOException;

	OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws SVNException, GsException, IOException;

	void textDeltaEnd(@NotNull String path) throws SVNException, GsException, IOException;

	void dispose() throws GsException;
}
