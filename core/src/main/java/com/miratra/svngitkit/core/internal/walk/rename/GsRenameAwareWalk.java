/*
 * Walks exactly two trees, and lets the old side (tree 0) follow a rename source. When the walk
 * descends into a path that is absent in the old tree but has an entry in the renames map (new
 * path to source path), the old-side sub-iterator is built by stepping from a clone of the stored
 * old iterator down to the source path. The new side (tree 1) always descends normally.
 */
package com.miratra.svngitkit.core.internal.walk.rename;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.walk.GsTreeWalk;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;

import java.io.IOException;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;

public class GsRenameAwareWalk extends GsTreeWalk
{
	/**
	 * Keys are paths in the new tree, and values are the source paths to read from the old tree.
	 */
	private final Map<String, String> renames;

	public GsRenameAwareWalk(Map<String, String> renames)
	{
		this.renames = renames;
	}

	@Override
	public void walk() throws GsException, IOException, SVNException
	{
		if (getTreesCount() != 2)
		{
			throw new GsException("Rename aware treewalk works for 2 trees only");
		}

		super.walk();
	}

	@Override
	protected IGsTreeWalkIterator createSubIterator(int index, boolean missing) throws GsException
	{
		if (index == 1)
		{
			return super.createSubIterator(1, missing);
		}

		String copyFromPath = renames.get(path);
		// The old side is redirected only when the old element at this path is missing and the map
		// has an entry for it. An existing old entry always wins over the rename.
		if (copyFromPath == null || !missing)
		{
			return super.createSubIterator(0, missing);
		}
		else
		{
			return createIteratorForPath(0, copyFromPath);
		}
	}

	private IGsTreeWalkIterator createIteratorForPath(int index, String path) throws GsException
	{
		// Navigation runs on the clone returned by createClone, not on the stored iterator itself.
		IGsTreeWalkIterator startIterator = iterators.get(index);
		return createIteratorForPath(startIterator.createClone(), path);
	}

	private IGsTreeWalkIterator createIteratorForPath(IGsTreeWalkIterator startIterator, String path) throws GsException
	{
		IGsTreeWalkIterator iterator = startIterator;
		// For "a/b" the segments are "a" and "b". The loop selects "a", takes its sub-iterator and
		// clears the selection. It then repeats with "b" inside that sub-iterator, so the result
		// is the iterator for the last segment.
		String[] pathSegments = path.split("/");
		for (String segment : pathSegments)
		{
			iterator.select(segment);
			IGsTreeWalkIterator subIterator = iterator.createSubIterator();
			iterator.select(null);

			iterator = subIterator;
		}

		return iterator;
	}
}
