/*
 * Replays edit callbacks onto an IGsTreeState, turning branch, directory and file events into
 * moves of the tree's current position and changes made there. Branch callbacks root the tree with
 * the revision stored by targetRevision, so that call has to come first. openBranch also seeds the
 * root with the tree of the commit that the remote's matcher returns for the revision. Path
 * callbacks pass on only the last path segment, so the tree state's enter and leave nesting has to
 * follow the call order. A directory added with a copy source is filled from that source, which is
 * loaded through a GsSvnLayer.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsTreeContentsEditor extends GsAbstractEditor {
	private final GsRepository repository;
	private final GsSvnRemote remote;
	/**
	 * The four process flags are read only when building the GsSvnLayer for a copy source.
	 */
	private final boolean processExternals;
	private final boolean processEols;
	private final boolean processOtherProperties;
	private final boolean processIgnores;
	private final IGsTreeState tree;

	/**
	 * Set by targetRevision and read when a branch is rooted; it stays 0 if no targetRevision call
	 * comes before addBranch or openBranch.
	 */
	private long targetRevision;

	public GsTreeContentsEditor(IGsTreeState tree, GsRepository repository, GsSvnRemote remote, boolean processIgnores, boolean processExternals, boolean processEols, boolean processOtherProperties) {
		this.repository = repository;
		this.remote = remote;
		this.tree = tree;
		this.processIgnores = processIgnores;

		this.processExternals = processExternals;
		this.processEols = processEols;
		this.processOtherProperties = processOtherProperties;
	}

	@Override
	public void targetRevision(long revision) throws SVNException, GsException, IOException {
		this.targetRevision = revision;
	}

	@Override
	public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		// Without a copy source, the copy revision is replaced by -1; for example, addBranch(b,
		// null, 42) roots the tree with copyFromRevision -1.
		tree.root(branchBinding, targetRevision, copyFromPath, copyFromPath == null ? -1 : copyFromRevision);
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding branchBinding, long revision) throws SVNException, GsException, IOException {
		final IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branchBinding.getGitRef());
		// May be null when the matcher has no commit for the revision; setId is then skipped and
		// the root is left as root() set it up.
		final GsObjectId commitId = revisionCommitMatcher.getObjectIdNotLatherThanRevision(revision);

		tree.root(branchBinding, targetRevision, null, revision);

		if (commitId != null) {
			final GsObjectId treeId = repository.treeIdByCommitId(commitId);
			tree.setId(treeId);
		}
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException {

	}

	@Override
	public void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
		super.deleteBranch(branchBinding);
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		// Only the final name is used and the revision is ignored, so the entry is removed from
		// whichever directory the tree is currently in.
		final String name = GsPathUtil.getName(path);

		tree.deleteEntry(name);
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		final String name = GsPathUtil.getName(path);

		// The copied element is set at the parent level before the directory is entered; with a
		// null copyFromPath this step does nothing.
		processCopyFrom(name, copyFromPath, copyFromRevision);

		tree.enterSubTree(name, false, true);
	}

	@Override
	public void openDir(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		final String name = GsPathUtil.getName(path);
		tree.enterSubTree(name, false, false);
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException {
		tree.leaveSubTree();
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		final String name = GsPathUtil.getName(path);
		tree.enterFile(name, false, true);
	}

	@Override
	public void openFile(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		final String name = GsPathUtil.getName(path);
		tree.enterFile(name, true, false);
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue) throws SVNException, GsException, IOException {
		// The path is ignored: the property goes to the file the tree has currently entered, so
		// this call must come between addFile or openFile and closeFile.
		tree.changeFilePropertyValue(propertyName, propertyValue);
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
		tree.changeDirPropertyValue(name, value);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException {
		tree.leaveFile();
	}

	/**
	 * Loads the copy source as a tree walk, takes its root element, renames it to the target name
	 * and hands it to the tree state.
	 */
	private void processCopyFrom(String name, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		if (copyFromPath != null) {
			final GsSvnLayer svnLayer = new GsSvnLayer(repository, remote, processIgnores, processExternals, processEols, processOtherProperties);
			final IGsTreeWalkIterator iterator = svnLayer.loadDir(null, -1, copyFromPath, copyFromRevision);

			iterator.root();

			final IGsTreeWalkElement element = iterator.get();
			iterator.select(null);

			element.setName(name);
			tree.setElement(element);
		}
	}


}
