/*
 * Strategies for forwarding a visited entry's add, open and close steps, either straight to the
 * editor's matching method or to the entry's own open and close. Every method first asserts that
 * the entry has the expected kind, a directory for the dir methods and a file for the file
 * methods, and puts the path in the failure message. The three constants differ only in where each
 * call goes and in the boolean that add and open return; the close methods return nothing and
 * behave the same in the two editor-first constants.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

public interface IGsVisitEditorPolitics {
	/**
	 * Calls the editor with the entry's path and the given copy or revision arguments, and returns
	 * false from every add and open.
	 */
	IGsVisitEditorPolitics PREFER_EDITOR = new IGsVisitEditorPolitics() {
		@Override
		public boolean addDir(IGsEditor editor, IGsVisitEditorEntry entry, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			// The copy source comes from the caller's arguments, not from the entry's
			// getCopyFromPath.
			editor.addDir(entry.getPath(), copyFromPath, copyFromRevision);
			return false;
		}

		@Override
		public boolean openDir(IGsEditor editor, IGsVisitEditorEntry entry, long revision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			editor.openDir(entry.getPath(), revision);
			return false;
		}

		@Override
		public void closeDir(IGsEditor editor, IGsVisitEditorEntry entry) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			// The editor's closeDir takes no path, so the entry is used here only for the
			// assertion.
			editor.closeDir();
		}

		@Override
		public boolean addFile(IGsEditor editor, IGsVisitEditorEntry entry, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			editor.addFile(entry.getPath(), copyFromPath, copyFromRevision);
			return false;
		}

		@Override
		public boolean openFile(IGsEditor editor, IGsVisitEditorEntry entry, long revision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			editor.openFile(entry.getPath(), revision);
			return false;
		}

		@Override
		public void closeFile(IGsEditor editor, IGsVisitEditorEntry entry, String textChecksum) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			editor.closeFile(entry.getPath(), textChecksum);
		}
	};

	/**
	 * Makes the same editor calls as PREFER_EDITOR; the only difference is that every add and open
	 * returns true.
	 */
	IGsVisitEditorPolitics PREFER_EDITOR_VISIT_ONCE = new IGsVisitEditorPolitics() {
		@Override
		public boolean addDir(IGsEditor editor, IGsVisitEditorEntry entry, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			editor.addDir(entry.getPath(), copyFromPath, copyFromRevision);
			return true;
		}

		@Override
		public boolean openDir(IGsEditor editor, IGsVisitEditorEntry entry, long revision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			editor.openDir(entry.getPath(), revision);
			return true;
		}

		@Override
		public void closeDir(IGsEditor editor, IGsVisitEditorEntry entry) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			editor.closeDir();
		}

		@Override
		public boolean addFile(IGsEditor editor, IGsVisitEditorEntry entry, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			editor.addFile(entry.getPath(), copyFromPath, copyFromRevision);
			return true;
		}

		@Override
		public boolean openFile(IGsEditor editor, IGsVisitEditorEntry entry, long revision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			editor.openFile(entry.getPath(), revision);
			return true;
		}

		@Override
		public void closeFile(IGsEditor editor, IGsVisitEditorEntry entry, String textChecksum) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			editor.closeFile(entry.getPath(), textChecksum);
		}
	};

	/**
	 * Hands each step to the entry instead of the editor, and returns true from every add and
	 * open.
	 */
	IGsVisitEditorPolitics PREFER_ENTRY = new IGsVisitEditorPolitics() {
		@Override
		public boolean addDir(IGsEditor editor, IGsVisitEditorEntry entry, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			// The copy arguments are dropped; an add becomes the same entry.open call that an open
			// makes, with -1 in place of a real revision.
			entry.open(editor, -1);
			return true;
		}

		@Override
		public boolean openDir(IGsEditor editor, IGsVisitEditorEntry entry, long revision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			entry.open(editor, revision);
			return true;
		}

		@Override
		public void closeDir(IGsEditor editor, IGsVisitEditorEntry entry) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isDirectory(), entry.getPath() + " is not a directory");

			// The editor's closeDir takes no checksum, so null is passed where closeFile passes
			// the real value.
			entry.close(editor, null);
		}

		@Override
		public boolean addFile(IGsEditor editor, IGsVisitEditorEntry entry, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			// As in addDir, the copy arguments are dropped and -1 is passed as the revision.
			entry.open(editor, -1);
			return true;
		}

		@Override
		public boolean openFile(IGsEditor editor, IGsVisitEditorEntry entry, long revision) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			entry.open(editor, revision);
			return true;
		}

		@Override
		public void closeFile(IGsEditor editor, IGsVisitEditorEntry entry, String textChecksum) throws SVNException, GsException, IOException {
			GsAssert.assertTrue(entry.isFile(), entry.getPath() + " is not a file");

			entry.close(editor, textChecksum);
		}
	};

	/**
	 * Among the built-in strategies, only PREFER_EDITOR returns false here; the other two always
	 * return true.
	 */
	boolean addDir(IGsEditor editor, IGsVisitEditorEntry entry, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException;

	boolean openDir(IGsEditor editor, IGsVisitEditorEntry entry, long revision) throws SVNException, GsException, IOException;

	void closeDir(IGsEditor editor, IGsVisitEditorEntry entry) throws SVNException, GsException, IOException;

	boolean addFile(IGsEditor editor, IGsVisitEditorEntry entry, String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException;

	boolean openFile(IGsEditor editor, IGsVisitEditorEntry entry, long revision) throws SVNException, GsException, IOException;

	/**
	 * In every built-in strategy, textChecksum reaches the editor or the entry unchanged.
	 */
	void closeFile(IGsEditor editor, IGsVisitEditorEntry entry, String textChecksum) throws SVNException, GsException, IOException;
}
