/*
 * Forwards every DeltaEditor call to a wrapped editor and changes only the revision passed to
 * openDir and openRoot. A directory keeps its revision when its resolved path lies under the
 * configured prefix or is one of the parents registered through addPath and addDirPath. Otherwise
 * it is opened with revision -1. Paths are resolved against basePath unless absolute mode is set.
 * filterRevision reads these settings on every call, so a setter takes effect at the next open.
 */
package com.miratra.svngitkit.core.internal.delta;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import com.miratra.svngitkit.core.remote.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtil;

public class PathFilteringEditor implements DeltaEditor
{
	private final DeltaEditor delegate;
	/**
	 * Holds the parent directories of the registered paths, not the paths themselves; they are
	 * compared by string equality with the resolved path.
	 */
	private final Set allowedPaths;
	private String basePath;
	private boolean absolute;
	private String prefix;

	public PathFilteringEditor(DeltaEditor delegate)
	{
		this.delegate = delegate;
		allowedPaths = new HashSet();
	}

	/**
	 * Registers the parent of path, so adding a file path lets the directory that contains it keep
	 * its revision. addDirPath also stores the parent, not the directory itself.
	 */
	public void addPath(String path)
	{
		allowedPaths.add(PathUtil.getParent(path));
	}

	public void addDirPath(String path)
	{
		allowedPaths.add(PathUtil.getParent(path));
	}

	@Override
	public void visitFile(BranchBinding branchBinding, String copyFromPath, long copyFromRev)
	{
		delegate.visitFile(branchBinding, copyFromPath, copyFromRev);
	}

	@Override
	public void closeDir() throws SVNException
	{
		delegate.closeDir();
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException
	{
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void closeFile(String path, String textChecksum) throws SVNException
	{
		delegate.closeFile(path, textChecksum);
	}

	@Override
	public void deleteEntry(String path, long revision) throws SVNException
	{
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentFile(String path) throws SVNException
	{
		delegate.absentFile(path);
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException
	{
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void openDir(String path, long revision) throws SVNException
	{
		delegate.openDir(path, filterRevision(path, revision));
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException
	{
		return delegate.closeEdit();
	}

	@Override
	public void openFile(String path, long revision) throws SVNException
	{
		delegate.openFile(path, revision);
	}

	@Override
	public void targetRevision(long revision) throws SVNException
	{
		delegate.targetRevision(revision);
	}

	@Override
	public void visitRoot(BranchBinding branchBinding)
	{
		delegate.visitRoot(branchBinding);
	}

	@Override
	public void textDeltaEnd(String path) throws SVNException
	{
		delegate.textDeltaEnd(path);
	}

	@Override
	public void visitDir(BranchBinding branchBinding, long copyFromRev) throws SVNException
	{
		delegate.visitDir(branchBinding, copyFromRev);
	}

	@Override
	public void openRoot(long revision) throws SVNException
	{
		// The root is filtered as the empty relative path, which is resolved against basePath like
		// any other path.
		delegate.openRoot(filterRevision("", revision));
	}

	@Override
	public void finishEdit()
	{
		delegate.finishEdit();
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException
	{
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException
	{
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void flush()
	{
		delegate.flush();
	}

	@Override
	public void applyTextDelta(String path, String baseChecksum) throws SVNException
	{
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public void absentDir(String path) throws SVNException
	{
		delegate.absentDir(path);
	}

	@Override
	public void abortEdit() throws SVNException
	{
		delegate.abortEdit();
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException
	{
		delegate.addDir(path, copyFromPath, copyFromRevision);
	}

	// Keeps the revision for paths below the prefix or for known paths; otherwise the revision becomes invalid.
	private long filterRevision(String pathArg, long revision)
	{
		// Relative paths are joined to basePath, with a null basePath treated as empty; in
		// absolute mode the path is used as given.
		String path = absolute ? pathArg : PathUtil.append(basePath == null ? "" : basePath, pathArg);

		if (prefix != null)
		{
			// Below the prefix the revision passes through unchanged, even when it is already
			// invalid.
			if (PathUtil.isChildOf(path, prefix, false))
			{
				return revision;
			}
		}

		// A registered path keeps only a valid revision; an invalid one falls through and still
		// yields -1.
		if (revision != SVNRepository.INVALID_REVISION && allowedPaths.contains(path))
		{
			return revision;
		}
		else
		{
			// -1 is the value SVNKit uses for SVNRepository.INVALID_REVISION, so the delegate
			// receives an invalid revision.
			return -1;
		}
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public void setAbsolute(boolean absolute)
	{
		this.absolute = absolute;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}
}
