/*
 * Implements the editor's tree state by driving a GsSvnLayer of tree-walk iterators. root() builds
 * the layer and loads the starting tree. Enter and leave calls then move the current iterator into
 * sub-directories and onto files. Ids, elements, properties, blob writes and deletions apply to
 * the entry under the cursor. writeTree finishes the current level and records the written id.
 * Because svnLayer starts null, most methods need root() to have run first, and autoprops and the
 * first-fetch flag must be set before root() to take effect.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsConsistencyException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.IOException;
import java.io.InputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsIteratorsBasedTreeState implements IGsTreeState {

	private final GsRepository repository;
	private final GsSvnRemote remote;
	private final boolean processIgnores;
	private final boolean processExternals;
	private final boolean processEols;
	private final boolean processOtherProperties;

	/**
	 * Null until root(). Each root() call replaces it with a new layer.
	 */
	private GsSvnLayer svnLayer;
	/**
	 * Id produced by the last writeTree. Every cursor move or deletion clears it, so getId falls
	 * back to the element under the cursor.
	 */
	private GsObjectId writtendId;
	/**
	 * Handed to the layer in root() and logged when a consistency check fails.
	 */
	private boolean firstFetch;
	/**
	 * Handed to the layer in root() only if it was set before.
	 */
	private GsAutoProps autoProps;

	public GsIteratorsBasedTreeState(final GsRepository repository, final GsSvnRemote remote, final boolean processIgnores, final boolean processExternals, final boolean processEols, final boolean processOtherProperties) throws GsException {
		this.repository = repository;
		this.remote = remote;
		this.processIgnores = processIgnores;
		this.processExternals = processExternals;
		this.processEols = processEols;
		this.processOtherProperties = processOtherProperties;

		svnLayer = null;
		writtendId = null;
		autoProps = null;
	}

	@Override
	public void enterSubTree(final String name, final boolean checkForExistence, final boolean checkForNonExistence) throws IOException, GsException {
		svnLayer.getCurrent().select(name);
		svnLayer.loadSubDir(name);
		writtendId = null;
	}

	@Override
	public void leaveSubTree() throws IOException, GsException {
		svnLayer.unloadSubDir();
		svnLayer.getCurrent().root();
		writtendId = null;
	}

	@Override
	public void enterFile(final String name, final boolean checkForExistence, final boolean checkForNonExistence) throws IOException, GsException {
		final IGsTreeWalkIterator iterator = svnLayer.getCurrent();
		iterator.select(name);
		final IGsTreeWalkElement element = iterator.get();
		final boolean exists = checkExistence(name, checkForExistence, checkForNonExistence, element);
		if (!exists) {
			iterator.create();
			iterator.get().setType(GsTreeWalkElementType.FILE);
			iterator.get().setName(name);
		}

		writtendId = null;
	}

	@Override
	public void leaveFile() throws IOException, GsException {
		svnLayer.getCurrent().root();
		writtendId = null;
	}

	@Override
	public void deleteEntry(final String name) throws IOException, GsException {
		final IGsTreeWalkIterator iterator = svnLayer.getCurrent();
		iterator.select(name);
		iterator.alter(IGsTreeWalkElement.MISSING);
		iterator.root();
		writtendId = null;
	}

	@Override
	public void setId(final GsObjectId objectId) throws IOException, GsException {
		svnLayer.getCurrent().get().setId(objectId);
	}

	@Override
	public void setElement(final IGsTreeWalkElement element) throws GsException {
		svnLayer.getCurrent().alter(element);
	}

	@Override
	public GsObjectId getId() throws IOException, GsException {
		if (writtendId != null) {
			return writtendId;
		}

		return svnLayer.getCurrent().get().getId();
	}

	@Override
	public void writeTree() throws IOException, GsException {
		writtendId = svnLayer.getCurrent().finishAndWrite();
		if (svnLayer.isRoot()) {
			svnLayer.close();
		}
	}

	@Override
	public void writeFile(final byte[] contents, final int off, final int len) throws IOException, GsException {
		final GsObjectId blobId = repository.writeBlob(contents, off, len);
		svnLayer.getCurrent().get().setId(blobId);
	}

	@Override
	public void writeFile(final InputStream inputStream, final long length) throws IOException, GsException {
		final GsObjectId blobId = repository.writeBlob(inputStream, length);
		svnLayer.getCurrent().get().setId(blobId);
	}

	@Override
	public void setExecutable(final boolean executable) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRoot() throws IOException {
		return svnLayer.isRoot();
	}

	@Override
	public boolean isFile() throws GsException {
		return svnLayer.getCurrent().get().getType().isFileLike();
	}

	@Override
	public void changeFilePropertyValue(final String propertyName, final SVNPropertyValue propertyValue) throws GsException {
		svnLayer.getCurrent().changePropertyValue(propertyName, propertyValue);
	}

	@Override
	public void changeDirPropertyValue(final String propertyName, final SVNPropertyValue propertyValue) throws GsException {
		svnLayer.getPrevious().changePropertyValue(propertyName, propertyValue);
	}

	@Override
	public void setAutoProps(final GsAutoProps autoProps) {
		this.autoProps = autoProps;
	}

	@Override
	public void setFirstFetchFlag(final boolean firstFetch) {
		this.firstFetch = firstFetch;
	}

	@Override
	public void dispose() {
		if (svnLayer != null) {
			svnLayer.close();
		}
	}

	@Override
	public void fireContentsChanged() throws GsException {
		svnLayer.getCurrent().fireContentsChanged();
	}

	@Override
	public GsInputStreamInfo openInputStream() throws GsException {
		return svnLayer.getCurrent().openInputStream();
	}

	@Override
	public void root(final GsBranchBinding branchBinding, final long targetRevision, final String copyFromPath, final long baseRevision) throws GsException {
		svnLayer = new GsSvnLayer(repository, remote, processIgnores, processExternals, processEols, processOtherProperties);
		if (autoProps != null) {
			svnLayer.setAutoProps(autoProps);
		}
		svnLayer.setFirstFetch(firstFetch);

		if (copyFromPath == null) {
			if (baseRevision != -1) {
				svnLayer.loadBranch(branchBinding, targetRevision, branchBinding, baseRevision);
			} else {
				svnLayer.loadEmpty(branchBinding, targetRevision, branchBinding, baseRevision);
			}
		} else {
			svnLayer.loadDir(branchBinding, targetRevision, copyFromPath, baseRevision);
		}
		svnLayer.getCurrent().root();
	}

	@Override
	public void logUnhandledProperty(final boolean file, final String path, final String propertyName, final String propertyValue) throws GsException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns whether the element exists. When that contradicts an expectation, it logs context
	 * and throws. Example: with checkForNonExistence set and the file already present, the message
	 * is 'File x exists but shouldn't'.
	 */
	private boolean checkExistence(final String name, final boolean checkForExistence, final boolean checkForNonExistence, final IGsTreeWalkElement element) throws GsConsistencyException {
		final boolean exists = !element.isMissing();
		if (checkForExistence && !exists) {
			logDebugInformation();
			throw new GsConsistencyException(GsConsistencyException.InconsistencyKind.MAYBE_ISSUE4129, getTypeString(element) + " " + name + " doesn't exist but should");
		} else if (checkForNonExistence && exists) {
			logDebugInformation();
			throw new GsConsistencyException(GsConsistencyException.InconsistencyKind.MAYBE_ISSUE4129, getTypeString(element) + " " + name + " exists but shouldn't");
		}
		return exists;
	}

	/**
	 * Logs the remote and repository state and the names in the current directory. Any error
	 * raised while gathering this is only logged, so the caller's consistency exception is still
	 * thrown.
	 */
	private void logDebugInformation() {
		try {
			GsAssert.getLogger().info("Remote=" + remote.getRemoteId() + ", latestFetchedRevision=" + remote.getLatestFetchedRevision() + ", firstFetch=" + firstFetch + ", detachedState=" + repository.isDetachedFetchState()
				+ ", hasIndex=" + (!repository.isBare() && !repository.isEmpty()) + ", bare=" + repository.isBare() + ", compatibilityMode=" + repository.isCompatibilityMode());

			final IGsTreeWalkIterator iterator = svnLayer.getCurrent();
			// Restarts the iterator and collects names until the MISSING marker ends the listing.
			iterator.restart();
			final StringBuilder stringBuilder = new StringBuilder();
			while (true) {
				iterator.next();
				final IGsTreeWalkElement element = iterator.get();
				if (element.isMissing()) {
					break;
				}
				stringBuilder.append(element.getName()).append('\n');
			}
			GsAssert.getLogger().info("Current directory contents: " + stringBuilder);
			GsAssert.getLogger().info("Current directory name: " + svnLayer.getCurrentDirectory());
		} catch (final Throwable th) {
			GsAssert.getLogger().error(th.getMessage(), th);
		}
	}

	private String getTypeString(final IGsTreeWalkElement element) {
		return element.getType().isFileLike() ? "File" : "Directory";
	}
}
