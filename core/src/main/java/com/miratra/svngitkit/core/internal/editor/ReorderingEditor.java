/*
 * Sits in front of another DeltaEditor and replays entries registered in advance, keyed by path,
 * at the right point of an edit drive. Most calls pass straight through. addDir, openDir, addFile
 * and openFile first look up a pending entry for the path and let the current ReorderStrategy
 * decide whether to apply it now; the matching close calls let the strategy close it. Before a
 * directory closes, and at closeEdit, flushPending emits the pending entries under the current
 * path that the drive never reached, opening missing parent directories with revision -1.
 * currentPath follows the drive and must be back at the root, with nothing pending, when closeEdit
 * runs.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.exception.EditException;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.model.Mode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class ReorderingEditor implements DeltaEditor {
	private final DeltaEditor delegate;
	/**
	 * Maps a path to its PendingEntry. A second entry for the same path replaces the first.
	 * Entries leave when applied, closed or flushed, and reset clears them all.
	 */
	private final Map pending;

	/**
	 * Path of the entry currently open in the drive, with "" for the root. It is set by each open
	 * or add and moved to the parent by each close.
	 */
	private String currentPath;

	private ReorderStrategy strategy;

	public ReorderingEditor(DeltaEditor delegate) {
		this.delegate = delegate;
		this.pending = new HashMap();
		this.currentPath = "";
		this.strategy = ReorderStrategy.DEFAULT;
	}

	@Override
	public void addEntry(Mode entryType, String path, long revision) {
		// The entry-level calls are rejected with UnsupportedOperationException; this wrapper is
		// driven only through the path-based methods.
		throw new UnsupportedOperationException();
	}

	@Override
	public void openEntry(Mode entryType, long revision) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void startEdit() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkoutEntry(Mode entryType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void targetRevision(long revision) throws EditException, SVNException {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(final long revision) throws CoreException, IOException, SVNException {
		currentPath = "";
		delegate.openRoot(revision);
	}

	@Override
	public void deleteEntry(final String path, final long revision) throws CoreException, IOException, SVNException {
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(final String path) throws CoreException, IOException, SVNException {
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(final String path) throws CoreException, IOException, SVNException {
		delegate.absentFile(path);
	}

	@Override
	public void addDir(final String childPath, final String copyFromPath, final long copyFromRevision) throws CoreException, IOException, SVNException {
		currentPath = childPath;

		final PendingEntry entry = (PendingEntry)pending.get(childPath);
		if (entry != null) {
			// When the strategy returns true, the entry is removed and applied now. On false it
			// stays pending, and the wrapper forwards nothing itself, though the strategy is given
			// the delegate.
			if (strategy.addDirEntry(delegate, entry, copyFromPath, copyFromRevision)) {
				pending.remove(childPath);
				entry.apply(delegate);
			}
		} else {
			delegate.addDir(childPath, copyFromPath, copyFromRevision);
		}
	}

	@Override
	public void openDir(String childPath, final long revision) throws CoreException, IOException, SVNException {
		currentPath = childPath;

		PendingEntry entry = (PendingEntry)pending.get(childPath);
		if (entry != null) {
			if (strategy.openDirEntry(delegate, entry, revision)) {
				pending.remove(childPath);
				entry.apply(delegate);
			}
		} else {
			delegate.openDir(childPath, revision);
		}
	}

	@Override
	public void changeDirProperty(final String name, final SVNPropertyValue value) throws CoreException, IOException, SVNException {
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() throws CoreException, IOException, SVNException {
		// Flushing first sends pending descendants to the delegate while this directory is still
		// open.
		flushPending();

		// A pending directory is closed through the strategy rather than by a plain closeDir.
		final PendingEntry entry = (PendingEntry)pending.get(currentPath);
		if (entry != null) {
			strategy.closeDirEntry(delegate, entry);
			pending.remove(currentPath);
		} else {
			delegate.closeDir();
		}
		currentPath = PathUtils.parent(currentPath);
	}

	@Override
	public void addFile(String path, final String copyFromPath, final long copyFromRevision) throws CoreException, IOException, SVNException {
		currentPath = path;

		final PendingEntry entry = (PendingEntry)pending.get(path);
		if (entry != null) {
			if (strategy.addFileEntry(delegate, entry, copyFromPath, copyFromRevision)) {
				pending.remove(path);
				entry.apply(delegate);
			}
		} else {
			delegate.addFile(path, copyFromPath, copyFromRevision);
		}
	}

	@Override
	public void openFile(String path, final long revision) throws CoreException, IOException, SVNException {
		currentPath = path;

		PendingEntry entry = (PendingEntry)pending.get(path);
		if (entry != null) {
			if (strategy.openFileEntry(delegate, entry, revision)) {
				pending.remove(path);
				entry.apply(delegate);
			}
		} else {
			delegate.openFile(path, revision);
		}
	}

	@Override
	public void changeFileProperty(final String path, final String name, final SVNPropertyValue value) throws CoreException, IOException, SVNException {
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(final String path, final String textChecksum) throws CoreException, IOException, SVNException {
		// The file being closed must be the last one opened or added.
		Assertions.check(path.equals(currentPath));
		final PendingEntry entry = (PendingEntry)pending.get(currentPath);
		if (entry != null) {
			strategy.closeFileEntry(delegate, entry, textChecksum);
			pending.remove(currentPath);
		} else {
			delegate.closeFile(path, textChecksum);
		}
		currentPath = PathUtils.parent(currentPath);
	}

	@Override
	public SVNCommitInfo closeEdit() throws CoreException, IOException, SVNException {
		// Every directory must already be closed, so the flush below runs from the root.
		Assertions.check("".equals(currentPath));
		flushPending();

		currentPath = "";
		final int pendingCount = pending.size();
		// Any entry still pending after the flush fails this check.
		Assertions.check(pendingCount == 0);

		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() throws CoreException, IOException, SVNException {
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(final String path, final String checksum) throws CoreException, IOException, SVNException {
		delegate.applyTextDelta(path, checksum);
	}

	@Override
	public OutputStream textDeltaChunk(final String path, final SVNDiffWindow diffWindow) throws CoreException, IOException, SVNException {
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(final String path) throws CoreException, IOException, SVNException {
		delegate.textDeltaEnd(path);
	}

	@Override
	public void finish() throws CoreException {
		delegate.finish();
	}

	public void setStrategy(ReorderStrategy strategy) {
		this.strategy = strategy;
	}

	/**
	 * Drops pending entries and returns to the root without calling the delegate.
	 */
	public void reset() {
		pending.clear();
		currentPath = "";
	}

	public void addPending(String path, boolean directory, boolean added, String copyFromPath, long copyFromRevision) {
		PendingEntryInfo entryInfo = new PendingEntryInfo(path, directory, added, copyFromPath, copyFromRevision);
		pending.put(path, entryInfo);
	}

	public void addPending(String path, boolean directory, boolean added) {
		// A null copy-from path and revision -1 mean there is no copy source.
		addPending(path, directory, added, null, -1);
	}

	public void putEntry(PendingEntry entry) {
		pending.put(entry.getPath(), entry);
	}

	/**
	 * Flushes entries under current directory. Maintains invariant on exit that pathname of current entry is always unchanged.
	 */
	private void flushPending() throws CoreException, IOException, SVNException {
		// The TreeSet orders entries by PendingEntry's own ordering, which sets the order of
		// emission; entries that compare equal collapse into one.
		final SortedSet sorted = new TreeSet();
		int lastDepth = PathUtils.depth(currentPath);
		final String startPath = currentPath;
		final int startDepth = lastDepth;

		// Only entries under currentPath, as PathUtils.isUnder reports with its true flag, are
		// taken.
		for (final Iterator iter = pending.keySet().iterator(); iter.hasNext();) {
			final String path = (String)iter.next();
			final PendingEntry entry = (PendingEntry)pending.get(path);
			if (PathUtils.isUnder(path, currentPath, true)) {
				sorted.add(entry);
			}
		}

		PendingEntry lastEntry = null;
		for (Iterator iter = sorted.iterator(); iter.hasNext();) {
			final PendingEntry entry = (PendingEntry)iter.next();
			final String path = entry.getPath();

			// When the next entry is not under the last emitted path, directories are closed back
			// to the depth the two paths share before going on.
			if (!PathUtils.isUnder(path, currentPath, true) && lastEntry != null) {
				final int newDepth = PathUtils.commonDepth(path, currentPath);

				closeDirsTo(lastEntry, lastDepth, newDepth);
				lastDepth = newDepth;
			}

			// The directories between the deepest open level and the entry are opened with
			// revision -1, each raising lastDepth by one.
			final Iterable ensureDepths = PathUtils.childrenOf(path, lastDepth + 1, false);
			for (final Iterator j = ensureDepths.iterator(); j.hasNext();) {
				final String ensurePath = (String)j.next();
				delegate.openDir(ensurePath, -1);
				Assertions.logger().log("(force visit): openDir " + ensurePath);
				lastDepth++;
			}

			// Once applied, the entry counts as one more open level and becomes currentPath.
			// Removing it from pending is allowed here because the loop iterates the sorted copy.
			entry.apply(delegate, -1);
			entry.apply(delegate);
			lastDepth++;
			lastEntry = entry;
			currentPath = path;

			pending.remove(path);
		}

		if (lastEntry != null) {
			// Closing back to the starting depth leaves the caller at the path it started from, as
			// the check below asserts.
			closeDirsTo(lastEntry, lastDepth, startDepth);
		}

		Assertions.check(currentPath.equals(startPath));
	}

	private void closeDirsTo(PendingEntry entry, int oldDepth, int newDepth) throws CoreException, IOException, SVNException {
		// closeDepth counts the entry itself as one level, handled by entry.apply(delegate, null),
		// and closeDir covers the rest. Example: from depth 4 to depth 2, closeDepth is 2, so
		// closeDir is called once.
		int closeDepth = oldDepth - newDepth;
		entry.apply(delegate, null);
		for (int k = 0; k < closeDepth - 1; k++) {
			delegate.closeDir();
		}
		currentPath = PathUtils.parent(currentPath, newDepth);
	}
}
