/*
 * Presents a file or directory in the work tree as a read-only tree-walk element. Each call to
 * getType checks whether the path is a directory at that moment. The element never reports itself
 * missing, has no id, no executable bit and no properties, and every setter ignores its argument.
 */
package com.miratra.svngitkit.core.internal.walk.worktree;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.walk.properties.IGsLazyProperties;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsWorkTreeElement implements IGsTreeWalkElement
{
	/**
	 * This is the only state, and it is fixed at construction.
	 */
	private final File file;

	public GsWorkTreeElement(File file)
	{
		this.file = file;
	}

	public String getName()
	{
		return file.getName();
	}

	@Override
	public void setName(String name)
	{
	}

	public GsObjectId getId() throws GsException
	{
		// A work-tree element has no object id. GsDiffEntry stores this null as the zero id.
		return null;
	}

	public boolean isExecutable()
	{
		// Because this is always false, GsDiffEntry gives every non-directory work-tree element
		// REGULAR_FILE mode.
		return false;
	}

	@Override
	public void setExecutable(boolean executable)
	{
	}

	@NotNull
	public GsTreeWalkElementType getType()
	{
		// Anything that is not a directory counts as FILE, including a path that no longer exists
		// on disk.
		return file.isDirectory() ? GsTreeWalkElementType.TREE : GsTreeWalkElementType.FILE;
	}

	@Override
	public void setType(GsTreeWalkElementType type)
	{
	}

	@Override
	public void setId(@Nullable GsObjectId objectId) throws GsException
	{
	}

	public boolean isMissing()
	{
		return false;
	}

	@NotNull
	@Override
	public Map<String, SVNPropertyValue> getProperties() throws GsException
	{
		return NO_PROPERTIES;
	}

	@NotNull
	@Override
	public Map<String, SVNPropertyValue> getQuickProperties() throws GsException
	{
		return NO_PROPERTIES;
	}

	@Override
	public void setLazyProperties(@NotNull List<IGsLazyProperties> lazyProperties)
	{
	}

	@Override
	public void changePropertyValue(@NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) throws GsException
	{
	}

	public IGsTreeWalkElement createClone()
	{
		// The file is final and the setters change nothing, so the shared instance behaves the
		// same as a copy would.
		return this;
	}
}
