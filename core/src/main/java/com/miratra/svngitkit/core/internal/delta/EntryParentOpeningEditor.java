/*
 * Adapts entry visits to a wrapped SVNKit ISVNEditor. Every standard editor call is forwarded
 * unchanged. visitDir turns one directory visit into an openDir for each ancestor path and then
 * for the directory itself. visitFile, visitRoot, finishEdit and flush do nothing. visitDir closes
 * none of the directories it opens; they stay open on the delegate until matching closeDir calls
 * arrive through this editor.
 */
package com.miratra.svngitkit.core.internal.delta;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import com.miratra.svngitkit.core.remote.BranchBinding;

/**
 * Passes svn editor calls on to an {@link ISVNEditor}; visitDir() opens the entry's directory and all its parents.
 */
public class EntryParentOpeningEditor implements DeltaEditor, ISVNEditor
{
	/**
	 * Receives every forwarded call; getDelegate exposes it to callers that need the underlying
	 * editor.
	 */
	private final ISVNEditor delegate;

	public EntryParentOpeningEditor(ISVNEditor delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * File visits produce no editor calls here; files reach the delegate only through addFile,
	 * openFile and the other forwarded methods.
	 */
	@Override
	public void visitFile(BranchBinding branchBinding, String copyFromPath, long copyFromRev)
	{
	}

	@Override
	public void visitDir(BranchBinding branchBinding, long copyFromRev) throws SVNException
	{
		final String path = branchBinding.getPath();

		// Starting at index 1 means a leading slash never opens an empty path. Each later slash
		// ends an ancestor, so "a/b/c" opens "a" and then "a/b", and the final call opens "a/b/c".
		for (int i = 1; i < path.length(); i++)
		{
			if (path.charAt(i) == '/')
			{
				// Every level, ancestors included, is opened with copyFromRev as its revision, and
				// through this class's own openDir, so an override in a subclass sees these calls
				// too.
				openDir(path.substring(0, i), copyFromRev);
			}
		}

		openDir(path, copyFromRev);
	}

	/**
	 * Does nothing; the delegate's edit ends only through closeEdit or abortEdit.
	 */
	@Override
	public void finishEdit()
	{
	}

	@Override
	public void visitRoot(BranchBinding branchBinding)
	{
	}

	@Override
	public void targetRevision(long rev) throws SVNException
	{
		delegate.targetRevision(rev);
	}

	@Override
	public void openRoot(long revision) throws SVNException
	{
		delegate.openRoot(revision);
	}

	@Override
	public void deleteEntry(String path, long revision) throws SVNException
	{
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(String path) throws SVNException
	{
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(String path) throws SVNException
	{
		delegate.absentFile(path);
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException
	{
		delegate.addDir(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openDir(String path, long revision) throws SVNException
	{
		delegate.openDir(path, revision);
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException
	{
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() throws SVNException
	{
		delegate.closeDir();
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException
	{
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(String path, long revision) throws SVNException
	{
		delegate.openFile(path, revision);
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException
	{
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(String path, String textChecksum) throws SVNException
	{
		delegate.closeFile(path, textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException
	{
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() throws SVNException
	{
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(String path, String baseChecksum) throws SVNException
	{
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException
	{
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(String path) throws SVNException
	{
		delegate.textDeltaEnd(path);
	}

	/**
	 * Does nothing, because ISVNEditor has no flush to forward to.
	 */
	@Override
	public void flush()
	{
	}

	public ISVNEditor getDelegate()
	{
		return delegate;
	}
}
