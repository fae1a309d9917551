/*
 * A decorator that logs each editor call at debug level, naming the call and listing its
 * arguments, and then forwards the call unchanged to the wrapped editor, returning whatever it
 * returns. Forwarding happens after logging, so a call that throws is still logged. dispose is
 * forwarded without logging. deleteBranch and textDeltaChunk log fewer arguments than they pass
 * on.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsLogger;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsDebugEditor implements IGsEditor
{
	/**
	 * Every call, logged or not, is delegated to this editor.
	 */
	final IGsEditor editor;
	final GsLogger logger;

	public GsDebugEditor(IGsEditor editor, GsLogger logger)
	{
		this.logger = logger;
		this.editor = editor;
	}

	@Override
	public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException
	{
		debug("addBranch", branchBinding, copyFromPath, copyFromRevision);
		editor.addBranch(branchBinding, copyFromPath, copyFromRevision);
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding branchBinding, long revision) throws SVNException, GsException, IOException
	{
		debug("openBranch", branchBinding, revision);
		editor.openBranch(branchBinding, revision);
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException
	{
		debug("closeBranch");
		editor.closeBranch();
	}

	@Override
	public void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException
	{
		// Only the call name is logged; the branch binding is not.
		debug("deleteBranch");
		editor.deleteBranch(branchBinding);
	}

	@Override
	public void targetRevision(long revision) throws SVNException, GsException, IOException
	{
		debug("targetRevision", revision);
		editor.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) throws SVNException, GsException, IOException
	{
		debug("openRoot", revision);
		editor.openRoot(revision);
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) throws SVNException, GsException, IOException
	{
		debug("deleteEntry", path, revision);
		editor.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(@NotNull String path) throws SVNException, GsException, IOException
	{
		debug("absentDir", path);
		editor.absentDir(path);
	}

	@Override
	public void absentFile(@NotNull String path) throws SVNException, GsException, IOException
	{
		debug("absentFile", path);
		editor.absentFile(path);
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException
	{
		debug("addDir", path, copyFromPath, copyFromRevision);
		editor.addDir(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openDir(@NotNull String path, long revision) throws SVNException, GsException, IOException
	{
		debug("openDir", path, revision);
		editor.openDir(path, revision);
	}

	@Override
	public void changeDirProperty(@NotNull String name, @Nullable SVNPropertyValue value) throws SVNException, GsException, IOException
	{
		debug("changeDirProperty", name, value);
		editor.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException
	{
		debug("closeDir");
		editor.closeDir();
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException
	{
		debug("addFile", path, copyFromPath, copyFromRevision);
		editor.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(@NotNull String path, long revision) throws SVNException, GsException, IOException
	{
		debug("openFile", path, revision);
		editor.openFile(path, revision);
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) throws SVNException, GsException, IOException
	{
		debug("changeFileProperty", path, propertyName, propertyValue);
		editor.changeFileProperty(path, propertyName, propertyValue);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException
	{
		debug("closeFile", path, textChecksum);
		editor.closeFile(path, textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException
	{
		debug("closeEdit");
		return editor.closeEdit();
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException
	{
		debug("abortEdit");
		editor.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String path, @Nullable String baseChecksum) throws SVNException, GsException, IOException
	{
		debug("applyTextDelta", path, baseChecksum);
		editor.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws SVNException, GsException, IOException
	{
		// The diff window is not logged, only the path.
		debug("textDeltaChunk", path);
		return editor.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(@NotNull String path) throws SVNException, GsException, IOException
	{
		debug("textDeltaEnd", path);
		editor.textDeltaEnd(path);
	}

	/**
	 * dispose is the one call that is not logged.
	 */
	@Override
	public void dispose() throws GsException
	{
		editor.dispose();
	}

	/**
	 * The message is built on every call before the logger receives it.
	 */
	private void debug(Object... objects)
	{
		String debugMessage = createDebugMessage(objects);

		logger.debug(debugMessage);
	}

	@NotNull
	private static String createDebugMessage(Object[] objects)
	{
		// The early return also protects deleteCharAt below, which needs at least one appended
		// space.
		if (objects == null || objects.length == 0)
		{
			return "";
		}

		final StringBuilder stringBuilder = new StringBuilder();
		for (Object object : objects)
		{
			if (object == null)
			{
				stringBuilder.append("null");
			}
			else if (object instanceof String)
			{
				stringBuilder.append('"').append(object).append('"');
			}
			else
			{
				stringBuilder.append(object.toString());
			}

			stringBuilder.append(' ');
		}

		// This removes the trailing space added after the last item.
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.toString();
	}
}
