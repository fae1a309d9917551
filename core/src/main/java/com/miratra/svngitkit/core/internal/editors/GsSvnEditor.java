/*
 * Adapts an IGsEditor so that SVNKit can drive it as an ISVNEditor. Each method forwards its
 * arguments to the wrapped editor. A GsException or IOException is turned into an SVNException by
 * throwSvnException, while an SVNException from the wrapped editor propagates unchanged. addDir
 * and addFile also strip a leading slash from a non-null copy-source path. Cancellation becomes
 * SVNCancelException, and every other failure becomes an error with code UNKNOWN.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNLogType;

public class GsSvnEditor implements ISVNEditor {
	/**
	 * Receives every call; its GsException and IOException failures never leave this class in
	 * their own types.
	 */
	private final IGsEditor editor;

	public GsSvnEditor(IGsEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public void targetRevision(long revision) throws SVNException {
		try {
			editor.targetRevision(revision);
		}
		catch (GsException e) {
			// throwSvnException throws in both of its branches, so no call here continues past a
			// failure.
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void openRoot(long revision) throws SVNException {
		try {
			editor.openRoot(revision);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void deleteEntry(String path, long revision) throws SVNException {
		try {
			editor.deleteEntry(path, revision);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void absentDir(String path) throws SVNException {
		try {
			editor.absentDir(path);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void absentFile(String path) throws SVNException {
		try {
			editor.absentFile(path);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
		// The copy source reaches the wrapped editor without a leading slash, while path is
		// forwarded as given; a null copy source means no copy and is left as null.
		if (copyFromPath != null) {
			copyFromPath = GsPathUtil.removeLeadingSlash(copyFromPath);
		}
		try {
			editor.addDir(path, copyFromPath, copyFromRevision);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void openDir(String path, long revision) throws SVNException {
		try {
			editor.openDir(path, revision);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
		try {
			editor.changeDirProperty(name, value);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void closeDir() throws SVNException {
		try {
			editor.closeDir();
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
		if (copyFromPath != null) {
			// Same normalisation as addDir, so directory and file copies reach the wrapped editor
			// in one path form.
			copyFromPath = GsPathUtil.removeLeadingSlash(copyFromPath);
		}
		try {
			editor.addFile(path, copyFromPath, copyFromRevision);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void openFile(String path, long revision) throws SVNException {
		try {
			editor.openFile(path, revision);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue)
			throws SVNException {
		try {
			editor.changeFileProperty(path, propertyName, propertyValue);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void closeFile(String path, String textChecksum) throws SVNException {
		try {
			editor.closeFile(path, textChecksum);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException {
		try {
			// The wrapped editor's commit info is returned as is.
			return editor.closeEdit();
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
		// Reached only in theory, because throwSvnException always throws; Java cannot tell that,
		// so a return is still required.
		return null;
	}

	@Override
	public void abortEdit() throws SVNException {
		try {
			editor.abortEdit();
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public void applyTextDelta(String path, String baseChecksum) throws SVNException {
		try {
			editor.applyTextDelta(path, baseChecksum);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
		try {
			// The stream from the wrapped editor, which receives the window's data, is handed back
			// to SVNKit directly.
			return editor.textDeltaChunk(path, diffWindow);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
		// Like closeEdit, only present because Java cannot see that throwSvnException never
		// returns normally.
		return null;
	}

	@Override
	public void textDeltaEnd(String path) throws SVNException {
		try {
			editor.textDeltaEnd(path);
		}
		catch (GsException e) {
			throwSvnException(e);
		}
		catch (IOException e) {
			throwSvnException(e);
		}
	}

	/**
	 * Rethrows any non-SVN failure as an SVNException that keeps e as its cause.
	 */
	protected void throwSvnException(Exception e) throws SVNException
	{
		// Cancellation gets its own exception type and CANCELLED code, so SVNKit callers can tell
		// it apart from a real error.
		if (e instanceof GsCancelException) {
			throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
		}

		// Every other exception, including IOException, is reported with code UNKNOWN;
		// SVNErrorManager.error throws the resulting SVNException.
		SVNErrorMessage err = SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e);
		SVNErrorManager.error(err, e, SVNLogType.DEFAULT);
	}
}
