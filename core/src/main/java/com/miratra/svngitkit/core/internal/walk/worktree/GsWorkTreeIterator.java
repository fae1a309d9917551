/*
 * Walks one work-tree directory in sorted order. restart lists the entries (skipping .git at the
 * root), sorts them with the default element comparator and rewinds the cursor. next steps through
 * the children and yields MISSING once they run out. root makes get return the directory itself.
 * Each sub-iterator is a new iterator on a child path and lists that directory straight away.
 * Write operations do nothing, and finishAndWrite returns null.
 */
package com.miratra.svngitkit.core.internal.walk.worktree;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsWorkTreeIterator implements IGsTreeWalkIterator
{
	private final GsRepository repository;

	private final File workTree;
	/**
	 * Rebuilt from disk on every restart, so changes on disk show up only after a restart or in a
	 * new iterator.
	 */
	private List<IGsTreeWalkElement> children;
	private Iterator<IGsTreeWalkElement> iterator;
	/**
	 * The path is relative to the work tree, and "" means the root, which is the only level where
	 * .git is skipped.
	 */
	private String currentPath;
	private String selectedName;
	private IGsTreeWalkElement currentElement;
	/**
	 * root sets this flag, and restart, select and next clear it. While it is set, get and
	 * getSelectedName describe the directory itself.
	 */
	private boolean atRoot;

	public GsWorkTreeIterator(GsRepository repository)
	{
		this(repository, "");
	}

	public GsWorkTreeIterator(GsRepository repository, String relativePath)
	{
		this.repository = repository;
		this.workTree = repository.getRepositoryArea().getWorkTree();
		children = new ArrayList<IGsTreeWalkElement>();
		currentPath = relativePath;
		restart();
	}

	@Override
	public void restart()
	{
		File currentFile = new File(workTree, currentPath);

		children.clear();
		listFiles(currentFile);
		sort();

		iterator = children.iterator();
		selectedName = null;
		// Until the first next, get returns the directory being iterated rather than its first
		// child.
		currentElement = new GsWorkTreeElement(currentFile);
		atRoot = false;
	}

	public void alter(IGsTreeWalkElement element) throws GsException
	{
	}

	@Override
	public void create() throws GsException
	{
	}

	@Override
	public void changePropertyValue(String propertyName, SVNPropertyValue propertyValue) throws GsException
	{
	}

	@Override
	public GsObjectId finishAndWrite() throws GsException
	{
		return null;
	}

	public void select(String name) throws GsException
	{
		// Only records the name. It does not move the cursor or change what get returns.
		selectedName = name;
		atRoot = false;
	}

	public String getSelectedName()
	{
		if (atRoot)
		{
			return "";
		}

		return selectedName;
	}

	public void next() throws GsException
	{
		atRoot = false;
		// After the last child every call yields MISSING, so the walk can keep calling next once
		// this side is exhausted.
		currentElement = iterator.hasNext() ? iterator.next() : IGsTreeWalkElement.MISSING;
		selectedName = null;
	}

	public void root() throws GsException
	{
		atRoot = true;
		currentElement = new GsWorkTreeElement(new File(workTree, currentPath));
	}

	@Override
	public void fireContentsChanged()
	{
	}

	@NotNull
	public IGsTreeWalkIterator createSubIterator() throws GsException
	{
		// The child path joins currentPath with the name of whatever get returns. At the root
		// position that is the directory's own name.
		return new GsWorkTreeIterator(repository, GsPathUtil.concat(currentPath, get().getName()));
	}

	@NotNull
	@Override
	public IGsTreeWalkIterator createEmptySubIterator() throws GsException
	{
		return EMPTY_ITERATOR;
	}

	@NotNull
	public IGsTreeWalkElement get() throws GsException
	{
		if (atRoot)
		{
			return new GsWorkTreeElement(new File(workTree, currentPath));
		}

		return currentElement;
	}

	@Override
	public Comparator<IGsTreeWalkElement> getComparator()
	{
		return IGsTreeWalkElement.DEFAULT_COMPARATOR;
	}

	@Override
	public boolean hasEmptyTreesOnly() throws GsException
	{
		return false;
	}

	public void sort()
	{
		Collections.sort(children, getComparator());
	}

	@NotNull
	@Override
	public IGsTreeWalkIterator createClone() throws GsException
	{
		// The clone is this same iterator, so moving the clone moves this iterator's cursor and
		// selection too.
		return this;
	}

	public GsInputStreamInfo openInputStream() throws GsException
	{
		try
		{
			// Opens the current element's file under the work tree. If it is a directory or no
			// longer exists, the FileNotFoundException is rethrown as GsException.
			return GsInputStreamInfo.wrapInputStream(new BufferedInputStream(new FileInputStream(new File(workTree, GsPathUtil.concat(currentPath, get().getName())))));
		}
		catch (FileNotFoundException e)
		{
			throw GsException.wrap(e);
		}
	}

	private void listFiles(File currentFile)
	{
		File[] childrenFiles = GsFileUtil.listFiles(currentFile);
		for (File file : childrenFiles)
		{
			// The repository's own .git directory at the work tree root is not part of the tree
			if (currentPath.length() == 0 && ".git".equals(file.getName()))
			{
				continue;
			}

			// Every listed entry is kept. Whether it is a file or a directory is decided later, by
			// GsWorkTreeElement.getType.
			GsWorkTreeElement element = new GsWorkTreeElement(file);
			children.add(element);
		}
	}
}
