/*
 * Queues directory and file opens, and directory adds that may turn out empty, instead of passing
 * them to the delegate DeltaEditor, so that a directory with no real change never reaches it. Any
 * call carrying content (a delete, an absent entry, a file add, a file property, text delta calls
 * or an abort) first replays the whole queue in order and then forwards itself. A close while the
 * queue is non-empty discards queued entries back to the latest open or add instead of forwarding.
 * Root, target revision, closeEdit and finishEdits go straight to the delegate.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.exception.EditException;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefName;
import com.miratra.svngitkit.core.internal.property.PropertyFilter;
import com.miratra.svngitkit.core.model.Mode;
import com.miratra.svngitkit.core.model.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class BufferingEditor implements DeltaEditor {

	private final DeltaEditor delegate;
	/**
	 * Queued PendingEdit entries, oldest first: open/add frames, each possibly followed by
	 * buffered property changes for that directory; emptied by flushPending and trimmed by
	 * popToOpenOrAdd.
	 */
	private final LinkedList pending;
	/**
	 * When true, every addDir is forwarded at once and no directory property is buffered; opens
	 * are still queued.
	 */
	private final boolean active;
	/**
	 * Every path given to deleteEntry over this editor's life; never cleared, so later property
	 * decisions see all earlier deletes.
	 */
	private final Set deletedPaths;
	/**
	 * While null, no path counts as existing, so a copy-less addDir is queued unless active.
	 */
	private RefName lookup;
	private Settings sourceInfo;

	public BufferingEditor(DeltaEditor delegate, boolean active) {
		this.delegate = delegate;
		pending = new LinkedList();
		this.active = active;
		deletedPaths = new HashSet();
	}

	public void setLookup(RefName lookup) {
		this.lookup = lookup;
	}

	public void setSourceInfo(Settings sourceInfo) {
		this.sourceInfo = sourceInfo;
	}

	@Override
	public void startEntry(Mode mode, String copyFromPath, long copyFromRevisionNumber) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void openEntry(Mode mode, long revisionNumber) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetEdit() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void skipEntry(Mode mode) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void targetRevision(long revisionNumber) throws EditException, SVNException {
		delegate.targetRevision(revisionNumber);
	}

	@Override
	public void openRoot(long revisionNumber) throws CoreException, IOException, SVNException {
		delegate.openRoot(revisionNumber);
	}

	@Override
	public void deleteEntry(String path, long revisionNumber) throws CoreException, IOException, SVNException {
		flushPending();
		deletedPaths.add(path);
		delegate.deleteEntry(path, revisionNumber);
	}

	@Override
	public void absentDir(String path) throws CoreException, IOException, SVNException {
		flushPending();
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(String path) throws CoreException, IOException, SVNException {
		flushPending();
		delegate.absentFile(path);
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevisionNumber) throws CoreException, IOException, SVNException {
		// Forwarded at once when buffering is off, when the directory is a copy, or when lookup
		// already knows the path; a plain new directory is queued as ADD and leaves no trace if
		// closed with nothing inside.
		if (active || copyFromPath != null || hasExistingNode(path)) {
			flushPending();
			delegate.addDir(path, copyFromPath, copyFromRevisionNumber);
		} else {
			PendingEdit edit = new PendingEdit(false, path, copyFromRevisionNumber, EditKind.ADD, copyFromPath, null, null);
			pending.add(edit);
		}
	}

	@Override
	public void openDir(String path, long revisionNumber) {
		PendingEdit edit = new PendingEdit(false, path, revisionNumber, EditKind.OPEN, null, null, null);
		pending.add(edit);
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) throws CoreException, IOException, SVNException {
		// Buffered only when not active, the nearest open/add frame is an ADD, sourceInfo is set,
		// and either the directory lies within a deleted path or PropertyFilter does not filter
		// the property under the copied settings; a buffered property is then discarded along with
		// its directory if nothing else happens inside it.
		if (!active && insideAddedDir() && sourceInfo != null &&
			(
				matchesDeletedPath(((PendingEdit) pending.getLast()).path)
					|| !PropertyFilter.isFiltered(name, copyWithoutFlag(sourceInfo))
			)
			) {

			// Entries after the ADD frame are property edits on the same directory, so the last
			// entry's path is that directory either way.
			String dirPath = ((PendingEdit) pending.getLast()).path;
			PendingEdit edit = new PendingEdit(false, dirPath, -1, EditKind.CHANGE_PROPERTY, null, name, value);
			pending.add(edit);
		} else {
			flushPending();
			delegate.changeDirProperty(name, value);
		}
	}

	private boolean matchesDeletedPath(String path) {
		for (Iterator deletedPathIterator = deletedPaths.iterator(); deletedPathIterator.hasNext();) {
			String deletedPath = (String) deletedPathIterator.next();
			if (PathUtils.isWithin(path, deletedPath, false)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void closeDir() throws CoreException, IOException, SVNException {
		// A non-empty queue means the frame being closed is still queued, so it and anything
		// buffered after it are dropped rather than sent.
		if (pending.size() > 0) {
			popToOpenOrAdd();
		} else {
			delegate.closeDir();
		}
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevisionNumber) throws CoreException, IOException, SVNException {
		flushPending();
		delegate.addFile(path, copyFromPath, copyFromRevisionNumber);
	}

	@Override
	public void openFile(String path, long revisionNumber) {
		PendingEdit edit = new PendingEdit(true, path, revisionNumber, EditKind.OPEN, null, null, null);
		pending.add(edit);
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) throws CoreException, IOException, SVNException {
		flushPending();
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(String path, String textChecksum) throws CoreException, IOException, SVNException {
		if (pending.size() > 0) {
			popToOpenOrAdd();
		} else {
			delegate.closeFile(path, textChecksum);
		}
	}

	@Override
	public SVNCommitInfo closeEdit() throws CoreException, IOException, SVNException {
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() throws CoreException, IOException, SVNException {
		flushPending();
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(String path, String baseChecksum) throws CoreException, IOException, SVNException {
		flushPending();
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws CoreException, IOException, SVNException {
		flushPending();
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(String path) throws CoreException, IOException, SVNException {
		flushPending();
		delegate.textDeltaEnd(path);
	}

	@Override
	public void finishEdits() throws CoreException {
		delegate.finishEdits();
	}

	private void flushPending() throws CoreException, IOException, SVNException {
		// Insertion order opens parents before children and puts each property after its
		// directory; the queue is cleared only after every apply succeeds, so a throw leaves it
		// intact.
		for (Iterator iterator = pending.iterator(); iterator.hasNext();) {
			PendingEdit edit = (PendingEdit) iterator.next();
			edit.apply(delegate);
		}
		pending.clear();
	}

	/**
	 * Removes from the tail up to and including the nearest OPEN or ADD, e.g. [OPEN a, ADD a/b,
	 * PROP a/b] becomes [OPEN a].
	 */
	private void popToOpenOrAdd() {
		while (true) {
			PendingEdit edit = (PendingEdit) pending.removeLast();
			if (edit.kind == EditKind.OPEN || edit.kind == EditKind.ADD) {
				break;
			}
		}
	}

	private boolean hasExistingNode(String path) {
		return lookup != null && lookup.find(path) != null;
	}

	private boolean insideAddedDir() {
		// The newest OPEN or ADD decides and property entries are passed over; an empty queue
		// gives false.
		for (int q = pending.size() - 1; q >= 0; q--) {
			PendingEdit edit = (PendingEdit) pending.get(q);
			if (edit.kind == EditKind.OPEN) {
				return false;
			} else if (edit.kind == EditKind.ADD) {
				return true;
			}
		}
		return false;
	}

	private Settings copyWithoutFlag(Settings settings) {
		// Keeps url, prefix, branch and flags but passes false as the last constructor argument,
		// so the filter check runs under that variant.
		return new Settings(settings.getUrl(), settings.getPrefix(), settings.getBranch(), settings.getFlags(), false);
	}
}
