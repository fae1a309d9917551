/*
 * Passes every edit call to a wrapped IGsEditor and changes only the base revision given to
 * openRoot and openDir. That revision is kept when the directory is under the no-correction path,
 * as GsPathUtil.isAncestor decides. It is also kept when the directory is the parent of a path
 * registered through addAddedPath or addDeletedPath. In every other case it is replaced by -1.
 * Callers register changed paths and set the URL prefix, path mode and no-correction path before
 * driving the edit, since getOpenDirRevision reads all of them on each open call. Nothing removes
 * entries from the change set, so it only grows for the life of an instance.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsRevisionCorrectionEditor implements IGsEditor
{

	private final IGsEditor editor;

	/**
	 * Parents of added and deleted paths; a directory found here keeps its real revision when
	 * opened. Registering two children of one directory leaves a single entry in the set.
	 */
	private final Set<String> changedPaths;

	/**
	 * Joined in front of relative editor paths so they can be compared with changedPaths; null is
	 * treated as an empty prefix.
	 */
	private String urlPrefix;
	/**
	 * When true, editor paths are compared exactly as given and urlPrefix is ignored; it starts
	 * false.
	 */
	private boolean pathsAbsolute;
	/**
	 * Null turns the exemption off, leaving changedPaths as the only test.
	 */
	private String noCorrectionAbsolutePath;

	public GsRevisionCorrectionEditor( IGsEditor editor )
	{
		this.editor = editor;
		changedPaths = new HashSet<String>();
	}

	/**
	 * Records the parent rather than the path itself, because it is the containing directory whose
	 * contents change; openDir on that parent later keeps its revision.
	 */
	public void addAddedPath( String path )
	{
		changedPaths.add( GsPathUtil.getParent( path ) );
	}

	/**
	 * A deletion changes its parent just as an addition does, so both register the same key and
	 * cannot be told apart later.
	 */
	public void addDeletedPath( String path )
	{
		changedPaths.add( GsPathUtil.getParent( path ) );
	}

	@Override
	public void addBranch( @NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision ) throws SVNException, GsException, IOException
	{
		editor.addBranch( branchBinding, copyFromPath, copyFromRevision );
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException
	{
		editor.closeDir();
	}

	@Override
	public OutputStream textDeltaChunk( @NotNull String path, @NotNull SVNDiffWindow diffWindow ) throws SVNException, GsException, IOException
	{
		return editor.textDeltaChunk( path, diffWindow );
	}

	@Override
	public void closeFile( @NotNull String path, @Nullable String textChecksum ) throws SVNException, GsException, IOException
	{
		editor.closeFile( path, textChecksum );
	}

	@Override
	public void deleteEntry( @NotNull String path, long revision ) throws SVNException, GsException, IOException
	{
		editor.deleteEntry( path, revision );
	}

	@Override
	public void absentFile( @NotNull String path ) throws SVNException, GsException, IOException
	{
		editor.absentFile( path );
	}

	@Override
	public void changeFileProperty( @NotNull String path, @NotNull String propertyName, @Nullable SVNPropertyValue propertyValue ) throws SVNException, GsException, IOException
	{
		editor.changeFileProperty( path, propertyName, propertyValue );
	}

	@Override
	public void openDir( @NotNull String editorPath, long revision ) throws SVNException, GsException, IOException
	{
		// Only the revision is corrected; the directory path is forwarded as received.
		editor.openDir( editorPath, getOpenDirRevision( editorPath, revision ) );
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException
	{
		return editor.closeEdit();
	}

	@Override
	public void openFile( @NotNull String path, long revision ) throws SVNException, GsException, IOException
	{
		editor.openFile( path, revision );
	}

	@Override
	public void targetRevision( long revision ) throws SVNException, GsException, IOException
	{
		editor.targetRevision( revision );
	}

	@Override
	public void deleteBranch( @NotNull GsBranchBinding branchBinding ) throws SVNException, GsException, IOException
	{
		editor.deleteBranch( branchBinding );
	}

	@Override
	public void textDeltaEnd( @NotNull String path ) throws SVNException, GsException, IOException
	{
		editor.textDeltaEnd( path );
	}

	@Override
	public void openBranch( @NotNull GsBranchBinding branchBinding, long revision ) throws SVNException, GsException, IOException
	{
		editor.openBranch( branchBinding, revision );
	}

	@Override
	public void openRoot( long revision ) throws SVNException, GsException, IOException
	{
		// The root is looked up as the empty editor path, which in relative mode means the URL
		// prefix itself must be in changedPaths for the root revision to survive.
		editor.openRoot( getOpenDirRevision( "", revision ) );
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException
	{
		editor.closeBranch();
	}

	@Override
	public void addFile( @NotNull String path, @Nullable String copyFromPath, long copyFromRevision ) throws SVNException, GsException, IOException
	{
		editor.addFile( path, copyFromPath, copyFromRevision );
	}

	@Override
	public void changeDirProperty( @NotNull String name, @Nullable SVNPropertyValue value ) throws SVNException, GsException, IOException
	{
		editor.changeDirProperty( name, value );
	}

	@Override
	public void dispose() throws GsException
	{
		editor.dispose();
	}

	@Override
	public void applyTextDelta( @NotNull String path, @Nullable String baseChecksum ) throws SVNException, GsException, IOException
	{
		editor.applyTextDelta( path, baseChecksum );
	}

	@Override
	public void absentDir( @NotNull String path ) throws SVNException, GsException, IOException
	{
		editor.absentDir( path );
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException
	{
		editor.abortEdit();
	}

	@Override
	public void addDir( @NotNull String path, @Nullable String copyFromPath, long copyFromRevision ) throws SVNException, GsException, IOException
	{
		editor.addDir( path, copyFromPath, copyFromRevision );
	}

	// Keeps the revision only for directories with changed children (or below the no-correction path), otherwise -1.
	private long getOpenDirRevision( String editorPath, long revision )
	{
		// In relative mode the editor path is joined to the prefix, so registered paths must be in
		// that same joined form or they never match.
		final String absolutePath = pathsAbsolute
				? editorPath
				: GsPathUtil.concat( urlPrefix == null ? "" : urlPrefix, editorPath );
		// The exemption is tested first, so directories under that path bypass changedPaths and
		// keep whatever revision arrived, even -1.
		if( noCorrectionAbsolutePath != null && GsPathUtil.isAncestor( absolutePath, noCorrectionAbsolutePath, false ) )
		{
			return revision;
		}
		// Worked case: revision 7 with the path in changedPaths gives 7, revision 7 with the path
		// absent gives -1, and an incoming -1 stays -1 either way.
		return revision != -1 && changedPaths.contains( absolutePath ) ? revision : -1;
	}

	public void setUrlPrefix( String urlPrefix )
	{
		this.urlPrefix = urlPrefix;
	}

	public void setPathsAbsolute( boolean pathsAbsolute )
	{
		this.pathsAbsolute = pathsAbsolute;
	}

	public void setNoCorrectionAbsolutePath( String noCorrectionAbsolutePath )
	{
		this.noCorrectionAbsolutePath = noCorrectionAbsolutePath;
	}

}
