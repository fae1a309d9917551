/*
 * Wraps another IGsEditor and passes every edit call through to it unchanged, with one exception
 * in addBranch, addDir and addFile. There, a non-null copy-from path is first checked against the
 * configured prefix and then replaced by the result of GsPathUtil.diffPath(prefix, copyFromPath).
 * Target paths, revisions and all other arguments are never rewritten, so the wrapped editor sees
 * the same tree paths the caller sent. Results and exceptions of the wrapped editor reach the
 * caller directly, because no call here catches anything.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsRemovePrefixEditor implements IGsEditor
{

	/**
	 * Prefix that non-null copy-from paths are checked and cut against; it is only read when a
	 * copy-from path is present, so edits without history never touch it.
	 */
	private final String prefix;
	/**
	 * Delegate that receives every call; this class keeps no other state, so call order and
	 * nesting are exactly what the caller drives into it.
	 */
	private final IGsEditor editor;

	/**
	 * Neither argument is checked here; a prefix that does not fit the copy sources only shows up
	 * at the first add that carries a copy-from path.
	 */
	public GsRemovePrefixEditor( IGsEditor editor, String prefix )
	{
		this.prefix = prefix;
		this.editor = editor;
	}

	@Override
	public void addBranch( @NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision )
			throws SVNException, GsException, IOException
	{
		// A null copy-from path means the branch is added without history and is forwarded as
		// null, skipping both the check and the rewrite.
		if( copyFromPath != null )
		{
			// The guard runs before the rewrite so diffPath is only reached for paths that
			// GsPathUtil.isAncestor accepts against the prefix; the message names both paths so a
			// copy from outside the prefix can be traced.
			GsAssert.assertTrue( GsPathUtil.isAncestor( copyFromPath, prefix, false ), "Copy-from path " + copyFromPath + " is not a child of an url prefix " + prefix );
			// Only the path is replaced; copyFromRevision goes through as given.
			copyFromPath = GsPathUtil.diffPath( prefix, copyFromPath );
		}
		editor.addBranch( branchBinding, copyFromPath, copyFromRevision );
	}

	@Override
	public void openBranch( @NotNull GsBranchBinding branchBinding, long revision ) throws SVNException, GsException, IOException
	{
		editor.openBranch( branchBinding, revision );
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException
	{
		editor.closeBranch();
	}

	@Override
	public void deleteBranch( @NotNull GsBranchBinding branchBinding ) throws SVNException, GsException, IOException
	{
		editor.deleteBranch( branchBinding );
	}

	@Override
	public void targetRevision( long revision ) throws SVNException, GsException, IOException
	{
		editor.targetRevision( revision );
	}

	@Override
	public void openRoot( long revision ) throws SVNException, GsException, IOException
	{
		editor.openRoot( revision );
	}

	@Override
	public void deleteEntry( @NotNull String path, long revision ) throws SVNException, GsException, IOException
	{
		editor.deleteEntry( path, revision );
	}

	@Override
	public void absentDir( @NotNull String path ) throws SVNException, GsException, IOException
	{
		editor.absentDir( path );
	}

	@Override
	public void absentFile( @NotNull String path ) throws SVNException, GsException, IOException
	{
		editor.absentFile( path );
	}

	@Override
	public void addDir( @NotNull String path, @Nullable String copyFromPath, long copyFromRevision ) throws SVNException, GsException, IOException
	{
		// Same rule as addBranch for directory copies: a null copy-from means a plain add and is
		// passed on untouched.
		if( copyFromPath != null )
		{
			// The target path argument is not checked or rewritten; only the copy source must lie
			// under the prefix.
			GsAssert.assertTrue( GsPathUtil.isAncestor( copyFromPath, prefix, false ), "Copy-from path " + copyFromPath + " is not a child of an url prefix " + prefix );
			copyFromPath = GsPathUtil.diffPath( prefix, copyFromPath );
		}
		editor.addDir( path, copyFromPath, copyFromRevision );
	}

	@Override
	public void openDir( @NotNull String path, long revision ) throws SVNException, GsException, IOException
	{
		editor.openDir( path, revision );
	}

	@Override
	public void changeDirProperty( @NotNull String name, SVNPropertyValue value ) throws SVNException, GsException, IOException
	{
		editor.changeDirProperty( name, value );
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException
	{
		editor.closeDir();
	}

	@Override
	public void addFile( @NotNull String path, @Nullable String copyFromPath, long copyFromRevision ) throws SVNException, GsException, IOException
	{
		// Same check and rewrite for file copies, so copied files and directories see their
		// sources in the same prefix-stripped form.
		if( copyFromPath != null )
		{
			GsAssert.assertTrue( GsPathUtil.isAncestor( copyFromPath, prefix, false ), "Copy-from path " + copyFromPath + " is not a child of an url prefix " + prefix );
			copyFromPath = GsPathUtil.diffPath( prefix, copyFromPath );
		}
		editor.addFile( path, copyFromPath, copyFromRevision );
	}

	@Override
	public void openFile( @NotNull String path, long revision ) throws SVNException, GsException, IOException
	{
		editor.openFile( path, revision );
	}

	@Override
	public void changeFileProperty( @NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue ) throws SVNException, GsException, IOException
	{
		editor.changeFileProperty( path, propertyName, propertyValue );
	}

	@Override
	public void closeFile( @NotNull String path, @Nullable String textChecksum ) throws SVNException, GsException, IOException
	{
		editor.closeFile( path, textChecksum );
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException
	{
		// The commit info returned is the wrapped editor's own; nothing here alters it.
		return editor.closeEdit();
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException
	{
		editor.abortEdit();
	}

	@Override
	public void applyTextDelta( @NotNull String path, String baseChecksum ) throws SVNException, GsException, IOException
	{
		editor.applyTextDelta( path, baseChecksum );
	}

	@Override
	public OutputStream textDeltaChunk( @NotNull String path, @NotNull SVNDiffWindow diffWindow ) throws SVNException, GsException, IOException
	{
		return editor.textDeltaChunk( path, diffWindow );
	}

	@Override
	public void textDeltaEnd( @NotNull String path ) throws SVNException, GsException, IOException
	{
		editor.textDeltaEnd( path );
	}

	@Override
	public void dispose() throws GsException
	{
		// Disposing this wrapper also disposes the wrapped editor, so the wrapper is the one to
		// dispose.
		editor.dispose();
	}

}
