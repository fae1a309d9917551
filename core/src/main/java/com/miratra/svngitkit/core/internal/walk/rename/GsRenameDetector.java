/*
 * Collects file-level changes from a two-tree walk, runs JGit's RenameDetector over them, and
 * reports the renames and copies in maps keyed by the new path. One map holds the source path, the
 * other the source's object id. The scan also records directories that exist only in the new tree.
 * Entries reach the detector through scan or add, and findRenames must come after them. The
 * getters return the live maps that findRenames clears and refills.
 */
package com.miratra.svngitkit.core.internal.walk.rename;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.walk.GsTreeWalk;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalk;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;
import com.miratra.svngitkit.core.operations.IGsTreeWalkHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RenameDetector;
import org.tmatesoft.svn.core.SVNException;

public class GsRenameDetector
{
	static
	{
		// Runs once when the class loads, and changes the default locale for the whole JVM.
		Locale.setDefault(Locale.ENGLISH);
	}

	private final HashMap<String, String> renames;
	private final HashMap<String, GsObjectId> originalFiles;
	/**
	 * Sorted paths of directories added in the new tree. Entries build up across scans, and
	 * findRenames does not clear them.
	 */
	private final SortedSet<String> addedDirs;

	private final RenameDetector renameDetector;

	public GsRenameDetector(GsRepository repository) throws GsException
	{
		try
		{
			renameDetector = new RenameDetector(repository.getGitRepository());
		}
		catch (RuntimeException e)
		{
			// Failures in the RenameDetector constructor arrive as RuntimeException and are
			// rethrown as GsException.
			throw new GsException(e.getMessage(), e);
		}
		renames = new HashMap<String, String>();
		originalFiles = new HashMap<String, GsObjectId>();
		addedDirs = new TreeSet<String>();
	}

	public HashMap<String, String> getRenames()
	{
		return renames;
	}

	public HashMap<String, GsObjectId> getOriginalFiles()
	{
		return originalFiles;
	}

	public SortedSet<String> getAddedDirs()
	{
		return addedDirs;
	}

	public void scan(final GsTreeWalk treeWalk) throws IOException, SVNException, GsException
	{
		GsAssert.assertEquals(2, treeWalk.getTreesCount());

		treeWalk.setHandler(new IGsTreeWalkHandler()
		{
			public void enter(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException
			{
				IGsTreeWalkElement oldElement = treeWalk.get(0);
				IGsTreeWalkElement newElement = treeWalk.get(1);

				// An added directory is recorded here, but it never enters the detector, because
				// shouldDetectRenameFor is false for tree-like types.
				if (oldElement.isMissing() && !newElement.isMissing() && newElement.getType().isTreeLike())
				{
					addedDirs.add(treeWalk.getPath());
				}

				if (shouldDetectRenameFor(oldElement) || shouldDetectRenameFor(newElement))
				{
					// A side that is not a plain file is passed as MISSING. For example, a
					// directory replaced by a file becomes an ADD of the file, and a file replaced
					// by a directory becomes a DELETE.
					GsDiffEntry diffEntry = new GsDiffEntry(treeWalk.getPath(), shouldDetectRenameFor(oldElement) ? oldElement : IGsTreeWalkElement.MISSING, shouldDetectRenameFor(newElement) ? newElement : IGsTreeWalkElement.MISSING);
					renameDetector.add(diffEntry);
				}
			}

			public void leave(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException
			{
			}
		});
		treeWalk.walk();
	}

	private boolean shouldDetectRenameFor(IGsTreeWalkElement element)
	{
		if (!element.isMissing())
		{
			GsTreeWalkElementType type = element.getType();
			// A null type and a gitlink (a submodule entry) both return false, even though a
			// gitlink may be file-like.
			return type != null && type.isFileLike() && type != GsTreeWalkElementType.GITLINK;
		}
		return false;
	}

	/**
	 * Entries added here go into the same detector as those from scan, so they take part in the
	 * same findRenames computation.
	 */
	public void add(GsDiffEntry entry)
	{
		renameDetector.add(entry);
	}

	public Map<String, String> findRenames() throws GsException
	{
		// Results come only from the latest compute. Repeated calls do not keep stale pairs.
		renames.clear();
		originalFiles.clear();

		List<DiffEntry> entries;
		try
		{
			entries = renameDetector.compute();
		}
		catch (IOException e)
		{
			throw GsException.wrap(e);
		}

		for (DiffEntry entry : entries)
		{
			// Other change types are ignored. If two entries share a new path, the later one in
			// the computed list overwrites the earlier in both maps.
			if (entry.getChangeType() == DiffEntry.ChangeType.RENAME || entry.getChangeType() == DiffEntry.ChangeType.COPY)
			{
				String newPath = entry.getNewPath();
				renames.put(newPath, entry.getOldPath());
				originalFiles.put(newPath, GsObjectId.fromObjectId(entry.getOldId().toObjectId()));
			}
		}
		return renames;
	}
}
