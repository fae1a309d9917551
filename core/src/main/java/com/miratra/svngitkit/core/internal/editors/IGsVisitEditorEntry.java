/*
 * A path entry, either a file or a directory, with an optional copy source; it can drive an editor
 * itself through open, visit and close, and IGsVisitEditorPolitics.PREFER_ENTRY delegates to its
 * open and close.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

public interface IGsVisitEditorEntry extends Comparable<IGsVisitEditorEntry> {
	String getPath();

	boolean isFile();

	boolean isDirectory();

	String getCopyFromPath();

	long getCopyFromRevision();

	void open(IGsEditor editor, long targetRevision) throws IOException, SVNException, GsException;

	void visit(IGsEditor editor) throws IOException, SVNException, GsException;

	void close(IGsEditor editor, String textChecksum) throws IOException, SVNException, GsException;

	void setFile(boolean file);
}
