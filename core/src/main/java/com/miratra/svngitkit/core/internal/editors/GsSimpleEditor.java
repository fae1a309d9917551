/*
 * Adapts an SVNKit ISVNEditor to the IGsEditor interface by forwarding each standard edit call to
 * it. It also implements ISVNEditor itself, so the same object can be handed to SVNKit code.
 * Branch calls have no SVN counterpart: addBranch, closeBranch and deleteBranch do nothing.
 * openBranch turns a branch into a chain of openDir calls down its SVN branch path. dispose does
 * nothing either, and the wrapped editor stays reachable through getSvnEditor.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsSimpleEditor implements IGsEditor, ISVNEditor
{

	/**
	 * Target of every forwarded call and the only state this adapter holds.
	 */
	private final ISVNEditor svnEditor;

	public GsSimpleEditor( ISVNEditor editor )
	{
		svnEditor = editor;
	}

	/**
	 * Adding, closing or deleting a branch sends nothing to the SVN editor, so these calls leave
	 * the SVN edit unchanged.
	 */
	@Override
	public void addBranch( @NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision ) throws SVNException, GsException
	{
	}

	@Override
	public void openBranch( @NotNull GsBranchBinding branchBinding, long revision ) throws SVNException, GsException
	{
		// The branch path comes from the binding's SVN side, and every directory along it is
		// opened with the same revision.
		final String path = branchBinding.getSvnBranch();
		// open every parent directory of the branch path, then the branch directory itself
		for( int i = 1; i < path.length(); i++ )
		{
			// Starting the scan at index 1 skips a leading slash, so no empty path is opened; for
			// "branches/feature/x" this opens "branches", then "branches/feature", and below that
			// the full path.
			if( path.charAt( i ) == '/' )
			{
				openDir( path.substring( 0, i ), revision );
			}
		}
		// closeBranch is empty, so each directory opened by this method (one per slash after the
		// first character, plus the branch itself) stays open until the caller sends a matching
		// closeDir.
		openDir( path, revision );
	}

	@Override
	public void closeBranch() throws SVNException, GsException
	{
	}

	@Override
	public void deleteBranch( @NotNull GsBranchBinding branchBinding ) throws SVNException, GsException
	{
	}

	/**
	 * These forwarding methods declare only SVNException, since the wrapped SVNKit editor is the
	 * only thing they call.
	 */
	@Override
	public void targetRevision( long revision ) throws SVNException
	{
		svnEditor.targetRevision( revision );
	}

	@Override
	public void openRoot( long revision ) throws SVNException
	{
		svnEditor.openRoot( revision );
	}

	@Override
	public void deleteEntry( @NotNull String path, long revision ) throws SVNException
	{
		svnEditor.deleteEntry( path, revision );
	}

	@Override
	public void absentDir( @NotNull String path ) throws SVNException
	{
		svnEditor.absentDir( path );
	}

	@Override
	public void absentFile( @NotNull String path ) throws SVNException
	{
		svnEditor.absentFile( path );
	}

	@Override
	public void addDir( @NotNull String path, @Nullable String copyFromPath, long copyFromRevision ) throws SVNException
	{
		svnEditor.addDir( path, copyFromPath, copyFromRevision );
	}

	@Override
	public void openDir( @NotNull String path, long revision ) throws SVNException
	{
		svnEditor.openDir( path, revision );
	}

	@Override
	public void changeDirProperty( @NotNull String name, SVNPropertyValue value ) throws SVNException
	{
		svnEditor.changeDirProperty( name, value );
	}

	@Override
	public void closeDir() throws SVNException
	{
		svnEditor.closeDir();
	}

	@Override
	public void addFile( @NotNull String path, @Nullable String copyFromPath, long copyFromRevision ) throws SVNException
	{
		svnEditor.addFile( path, copyFromPath, copyFromRevision );
	}

	@Override
	public void openFile( @NotNull String path, long revision ) throws SVNException
	{
		svnEditor.openFile( path, revision );
	}

	@Override
	public void changeFileProperty( @NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue ) throws SVNException
	{
		svnEditor.changeFileProperty( path, propertyName, propertyValue );
	}

	@Override
	public void closeFile( @NotNull String path, @Nullable String textChecksum ) throws SVNException
	{
		svnEditor.closeFile( path, textChecksum );
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException
	{
		return svnEditor.closeEdit();
	}

	@Override
	public void abortEdit() throws SVNException
	{
		svnEditor.abortEdit();
	}

	@Override
	public void applyTextDelta( @NotNull String path, String baseChecksum ) throws SVNException
	{
		svnEditor.applyTextDelta( path, baseChecksum );
	}

	@Override
	public OutputStream textDeltaChunk( @NotNull String path, @NotNull SVNDiffWindow diffWindow ) throws SVNException
	{
		return svnEditor.textDeltaChunk( path, diffWindow );
	}

	@Override
	public void textDeltaEnd( @NotNull String path ) throws SVNException
	{
		svnEditor.textDeltaEnd( path );
	}

	/**
	 * Nothing is released here; the SVN editor stays usable through getSvnEditor after dispose.
	 */
	@Override
	public void dispose() throws GsException
	{
	}

	/**
	 * Gives back the very editor passed to the constructor, for callers that need to drive SVNKit
	 * directly.
	 */
	public ISVNEditor getSvnEditor()
	{
		return svnEditor;
	}
}
