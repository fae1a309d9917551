/*
 * Wraps another IGsEditor and makes sure a set of registered paths is opened and closed on it even
 * when the driving edit never reaches them. Registered entries sit in a map keyed by path;
 * add/open calls that hit one ask the current politics whether to emit the entry now. On closeDir
 * and closeEdit, forceVisit emits every pending entry under the current directory, opening any
 * missing parent directories and closing them again afterwards. currentPath follows the opens and
 * closes, so calls must arrive in proper nesting order. Branch-level calls are rejected.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsForceVisitEditor implements IGsEditor {
	/**
	 * Pending entries keyed by their path; an entry leaves the map once it has been emitted or its
	 * close was routed through the politics, and closeEdit requires the map to be empty.
	 */
	private final Map<String, IGsVisitEditorEntry> pathEntriesToVisit;
	private final IGsEditor editor;
	/**
	 * Decides, for a pending entry met by the driving edit, whether it is emitted now and how its
	 * open and close reach the wrapped editor; PREFER_ENTRY is the default.
	 */
	private IGsVisitEditorPolitics politics;
	/**
	 * Path of the most recently opened item, "" for the root; add/open calls set it and close
	 * calls move it to the parent.
	 */
	private String currentPath;

	public GsForceVisitEditor(IGsEditor editor) {
		this.editor = editor;
		pathEntriesToVisit = new HashMap<String, IGsVisitEditorEntry>();
		currentPath = "";
		politics = IGsVisitEditorPolitics.PREFER_ENTRY;
	}

	@Override
	public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		// Branch-level calls are not forwarded; only the path events inside a single edit are
		// handled.
		throw new UnsupportedOperationException();
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding branchBinding, long revision) throws SVNException, GsException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void targetRevision(long revision) throws SVNException, GsException, IOException {
		editor.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) throws SVNException, GsException, IOException {
		currentPath = "";

		editor.openRoot(revision);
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
		currentPath = path;

		IGsVisitEditorEntry entry = pathEntriesToVisit.get(path);
		if (entry != null) {
			// When the politics returns true the entry is removed before visit, so the matching
			// closeDir finds no entry and goes straight to the wrapped editor; when false the
			// entry stays and its close is routed through the politics.
			if (politics.addDir(editor, entry, copyFromPath, copyFromRevision)) {
				pathEntriesToVisit.remove(path);
				entry.visit(editor);
			}
		} else {
			editor.addDir(path, copyFromPath, copyFromRevision);
		}
	}

	@Override
	public void openDir(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		currentPath = path;

		IGsVisitEditorEntry entry = pathEntriesToVisit.get(path);
		if (entry != null) {
			if (politics.openDir(editor, entry, revision)) {
				pathEntriesToVisit.remove(path);
				entry.visit(editor);
			}
		} else {
			editor.openDir(path, revision);
		}
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
		editor.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException {
		// Pending entries below this directory must be emitted while it is still open on the
		// wrapped editor, so this runs before the directory itself is closed.
		forceVisit();

		IGsVisitEditorEntry entry = pathEntriesToVisit.get(currentPath);

		// An entry still present here is one whose open was left to the politics, so the politics
		// also handles the close.
		if (entry != null) {
			politics.closeDir(editor, entry);
			pathEntriesToVisit.remove(currentPath);
		} else {
			editor.closeDir();
		}

		// Moves back up so the next sibling or the parent's close sees the right current path.
		currentPath = GsPathUtil.getParent(currentPath);
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		currentPath = path;

		IGsVisitEditorEntry entry = pathEntriesToVisit.get(path);
		if (entry != null) {
			if (politics.addFile(editor, entry, copyFromPath, copyFromRevision)) {
				pathEntriesToVisit.remove(path);
				entry.visit(editor);
			}
		} else {
			editor.addFile(path, copyFromPath, copyFromRevision);
		}
	}

	@Override
	public void openFile(@NotNull String path, long revision) throws SVNException, GsException, IOException {
		currentPath = path;

		IGsVisitEditorEntry entry = pathEntriesToVisit.get(path);
		if (entry != null) {
			if (politics.openFile(editor, entry, revision)) {
				pathEntriesToVisit.remove(path);
				entry.visit(editor);
			}
		} else {
			editor.openFile(path, revision);
		}
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue) throws SVNException, GsException, IOException {
		editor.changeFileProperty(path, propertyName, propertyValue);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException {
		// Files are opened and closed one at a time, so the file being closed must be the one
		// opened last.
		GsAssert.assertTrue(path.equals(currentPath));

		IGsVisitEditorEntry entry = pathEntriesToVisit.get(currentPath);
		if (entry != null) {
			politics.closeFile(editor, entry, textChecksum);
			pathEntriesToVisit.remove(currentPath);
		} else {
			editor.closeFile(path, textChecksum);
		}

		currentPath = GsPathUtil.getParent(currentPath);
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException {
		// All directories must be closed before the edit ends.
		GsAssert.assertTrue("".equals(currentPath));

		// At the root this emits every entry that the driving edit never reached.
		forceVisit();

		currentPath = "";
		// Anything left now could not be emitted at all.
		GsAssert.assertTrue(pathEntriesToVisit.size() == 0);

		return editor.closeEdit();
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException {
		editor.abortEdit();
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

	public void setPolitics(IGsVisitEditorPolitics politics) {
		this.politics = politics;
	}

	/**
	 * Drops all pending entries and resets the position so the instance can serve another edit.
	 */
	public void clear() {
		pathEntriesToVisit.clear();
		currentPath = "";
	}

	/**
	 * Registering the same path again replaces the earlier entry, since the map is keyed by path.
	 */
	public void addPath(String path, boolean isFile, boolean added, String copyFromPath, long copyFromRevision) {
		Entry entry = new Entry(path, isFile, added, copyFromPath, copyFromRevision);
		pathEntriesToVisit.put(path, entry);
	}

	public void addPath(String path, boolean isFile, boolean added) {
		// A copy revision of -1 goes with a null copy source, meaning no copy.
		addPath(path, isFile, added, null, -1);
	}

	public void addPathEntry(IGsVisitEditorEntry entry) {
		pathEntriesToVisit.put(entry.getPath(), entry);
	}

	/**
	 * Emits pending entries under currentPath in sorted order, opening intermediate directories
	 * with revision -1, and afterwards closes back to the starting depth so currentPath ends where
	 * it began.
	 */
	private void forceVisit() throws IOException, SVNException, GsException {
		// The TreeSet orders entries by Entry.compareTo, so a directory's descendants follow it
		// contiguously and can be emitted without reopening parents.
		SortedSet<IGsVisitEditorEntry> entriesToVisitRightNow = new TreeSet<IGsVisitEditorEntry>();
		int currentDepth = GsPathUtil.getDepth(currentPath);
		String rememberCurrentPath = currentPath;
		int rememberCurrentDepth = currentDepth;

		for (String path : pathEntriesToVisit.keySet()) {
			IGsVisitEditorEntry entry = pathEntriesToVisit.get(path);
			// Only entries that GsPathUtil.isAncestor relates to the current directory are taken
			// now; the rest wait for a closeDir higher up or for closeEdit.
			if (GsPathUtil.isAncestor(path, currentPath, true)) {
				entriesToVisitRightNow.add(entry);
			}
		}

		IGsVisitEditorEntry oldEntry = null;
		for (IGsVisitEditorEntry entry : entriesToVisitRightNow) {
			String path = entry.getPath();
			// The next entry is not under the previously emitted one, so the walk closes back to
			// their common depth before going down again.
			if (!GsPathUtil.isAncestor(path, currentPath, true)) {
				if (oldEntry != null) {
					int commonDepth = GsPathUtil.getCommonDepth(path, currentPath);
					closeToDepth(oldEntry, currentDepth, commonDepth);
					currentDepth = commonDepth;
				}
			}

			// Opens the parent directories between the current depth and the entry, counting each
			// one in currentDepth.
			Iterable<String> subPaths = GsPathUtil.walkParentPaths(path, currentDepth+1, false);
			for (String subPath : subPaths) {
				editor.openDir(subPath, -1);
				GsAssert.getLogger().debug("(force visit): openDir " + subPath);
				currentDepth++;
			}

			// revision -1 is passed because the entry is opened without a known base revision.
			entry.open(editor, -1);

			entry.visit(editor);

			// The entry itself is one level deeper, and it stays open until the next entry or the
			// final close decides how far to go back.
			currentDepth++;
			oldEntry = entry;
			currentPath = path;

			// Removing the entry keeps closeDir and closeEdit from handling it a second time.
			pathEntriesToVisit.remove(path);
		}

		if (oldEntry != null) {
			closeToDepth(oldEntry, currentDepth, rememberCurrentDepth);
		}

		GsAssert.assertTrue(currentPath.equals(rememberCurrentPath));
	}

	/**
	 * Closes the last emitted entry and then enough directories to reach targetDepth; for example,
	 * after two parent directories and the entry were opened from depth 0, currentDepth is 3, so
	 * closing to 0 closes the entry and then calls closeDir twice.
	 */
	private void closeToDepth(IGsVisitEditorEntry entry, int currentDepth, int targetDepth) throws SVNException, GsException, IOException {
		int dirsToClose = currentDepth - targetDepth;
		// The entry counts as one of the dirsToClose levels, so the loop closes one directory
		// fewer.
		entry.close(editor, null);
		for (int i=0; i<dirsToClose-1; i++) {
			editor.closeDir();
		}
		currentPath = GsPathUtil.truncateToDepth(currentPath, targetDepth);
	}

	/**
	 * Plain pending entry that only produces an open and a close for its path, as an add (with
	 * optional copy source) or an open.
	 */
	private static class Entry implements IGsVisitEditorEntry {
		private final String path;
		private boolean file;
		private final boolean added;
		private final String copyFromPath;
		private final long copyFromRevision;

		private Entry(String path, boolean file, boolean added) {
			this.path = path;
			this.file = file;
			this.added = added;
			this.copyFromPath = null;
			this.copyFromRevision = -1;
		}

		private Entry(String path, boolean file, boolean added, String copyFromPath, long copyFromRevision) {
			this.path = path;
			this.file = file;
			this.added = added;
			this.copyFromPath = copyFromPath;
			this.copyFromRevision = copyFromRevision;
		}

		public String getPath() {
			return path;
		}

		@Override
		public boolean isFile() {
			return file;
		}

		@Override
		public boolean isDirectory() {
			return !file;
		}

		public String getCopyFromPath() {
			return copyFromPath;
		}

		public long getCopyFromRevision() {
			return copyFromRevision;
		}

		/**
		 * Equality and hash depend on the path only, matching the map key.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Entry otherEntry = (Entry) o;

			if (!path.equals(otherEntry.path)) return false;
			return true;
		}

		@Override
		public String toString() {
			return (added ? "add" : "open") + (file ? " file " : " dir ") + path;
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}

		@Override
		public void open(IGsEditor editor, long revision) throws IOException, SVNException, GsException {
			// Added items use the stored copy source; existing items are opened at the given
			// revision.
			if (file) {
				if (added) {
					editor.addFile(path, copyFromPath, copyFromRevision);
				} else {
					editor.openFile(path, revision);
				}
			} else {
				if (added) {
					editor.addDir(path, copyFromPath, copyFromRevision);
				} else {
					editor.openDir(path, revision);
				}
			}
		}

		@Override
		public void visit(IGsEditor editor) {
		}

		@Override
		public void close(IGsEditor editor, String checkSum) throws IOException, SVNException, GsException {
			if (file) {
				editor.closeFile(path, checkSum);
			} else {
				editor.closeDir();
			}
		}

		public void setFile(boolean file) {
			this.file = file;
		}

		/**
		 * Replacing '/' with '\0' makes a path separator sort before any other character; for
		 * example "a/b" becomes "a\0b" and sorts before "a.c", so all of "a"'s children come
		 * before its siblings.
		 */
		@Override
		public int compareTo(IGsVisitEditorEntry entry) {
			if (entry == null)
				return 1;
			return path.replace('/', '\0').compareTo(entry.getPath().replace('/', '\0'));
		}
	}

}
