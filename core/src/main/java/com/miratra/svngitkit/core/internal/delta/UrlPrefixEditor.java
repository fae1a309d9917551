/*
 * Forwards every DeltaEditor call to a wrapped editor and rewrites only the copy-from path of
 * visitFile, addDir and addFile. Each non-null copy-from path is first asserted to lie below
 * urlPrefix. It is then replaced by its path relative to that prefix. Copy-from revisions, target
 * paths and all other calls pass through unchanged. A null copy-from path, meaning a plain add,
 * skips both the check and the rewrite.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.remote.BranchBinding;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Makes copy-from paths relative to the url prefix before passing them on.
 */
public class UrlPrefixEditor implements DeltaEditor
{
	/**
	 * The base against which copy-from paths are checked and made relative; it is set once, in the
	 * constructor.
	 */
	private final String urlPrefix;
	private final DeltaEditor delegate;

	public UrlPrefixEditor(DeltaEditor delegate, String urlPrefix)
	{
		this.urlPrefix = urlPrefix;
		this.delegate = delegate;
	}

	@Override
	public void visitFile(BranchBinding branchBinding, String copyFromPath, long copyFromRev)
	{
		// Applies the same check and rewrite as addDir and addFile, to the copy-from path of a
		// file visit.
		if (copyFromPath != null)
		{
			// The assertion message names both paths, so a copy source outside the prefix can be
			// traced.
			Assertions.assertTrue(PathUtil.isChildOf(copyFromPath, urlPrefix, false), "Copy-from path " + copyFromPath + " is not a child of an url prefix " + urlPrefix);
			// The delegate never sees the prefix part of a copy-from path, only its remainder
			// relative to urlPrefix as PathUtil.getRelativePath computes it.
			copyFromPath = PathUtil.getRelativePath(urlPrefix, copyFromPath);
		}
		delegate.visitFile(branchBinding, copyFromPath, copyFromRev);
	}

	@Override
	public void visitDir(BranchBinding branchBinding, long copyFromRev) throws SVNException
	{
		// Directory visits carry no copy-from path, so nothing is rewritten.
		delegate.visitDir(branchBinding, copyFromRev);
	}

	@Override
	public void finishEdit()
	{
		delegate.finishEdit();
	}

	@Override
	public void visitRoot(BranchBinding branchBinding)
	{
		delegate.visitRoot(branchBinding);
	}

	@Override
	public void targetRevision(long revision) throws SVNException
	{
		delegate.targetRevision(revision);
	}

	/**
	 * Root, open, delete, property and text-delta calls carry no copy source and are forwarded as
	 * they are.
	 */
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
		// Directory copies get the same treatment; the copy-from revision is forwarded untouched
		// even though the path changes.
		if (copyFromPath != null)
		{
			Assertions.assertTrue(PathUtil.isChildOf(copyFromPath, urlPrefix, false), "Copy-from path " + copyFromPath + " is not a child of an url prefix " + urlPrefix);
			copyFromPath = PathUtil.getRelativePath(urlPrefix, copyFromPath);
		}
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
		// File adds are rewritten like directory adds; a null copy-from path goes straight to the
		// delegate.
		if (copyFromPath != null)
		{
			Assertions.assertTrue(PathUtil.isChildOf(copyFromPath, urlPrefix, false), "Copy-from path " + copyFromPath + " is not a child of an url prefix " + urlPrefix);
			copyFromPath = PathUtil.getRelativePath(urlPrefix, copyFromPath);
		}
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

	@Override
	public void flush()
	{
		delegate.flush();
	}
}
