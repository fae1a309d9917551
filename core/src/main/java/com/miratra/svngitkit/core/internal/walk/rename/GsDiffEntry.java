/*
 * Turns the two sides of one tree-walk path into a JGit diff entry, so that JGit's rename detector
 * can compare them. The change type depends on which side is missing. Ids become abbreviated JGit
 * ids, and a null id becomes the zero id. File modes come from the element type and the executable
 * flag. The old path and the new path are both the walked path.
 */
package com.miratra.svngitkit.core.internal.walk.rename;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;

public class GsDiffEntry extends DiffEntry
{
	public GsDiffEntry(String path, IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement) throws GsException
	{
		// If both sides are missing, no branch matches and the change type keeps whatever value
		// the superclass gave it.
		if (!oldElement.isMissing() && newElement.isMissing())
		{
			setChangeType(ChangeType.DELETE);
		}
		else if (oldElement.isMissing() && !newElement.isMissing())
		{
			setChangeType(ChangeType.ADD);
		}
		else if (!oldElement.isMissing() && !newElement.isMissing())
		{
			setChangeType(ChangeType.MODIFY);
		}

		setOldId(oldElement.getId());
		setNewId(newElement.getId());
		// A tree-like element maps to TREE even when its executable flag is set. A non-tree
		// element with isExecutable true gives EXECUTABLE_FILE, and any other element gives
		// REGULAR_FILE.
		oldMode = oldElement.getType().isTreeLike() ? FileMode.TREE : (oldElement.isExecutable() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE);
		newMode = newElement.getType().isTreeLike() ? FileMode.TREE : (newElement.isExecutable() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE);

		oldPath = path;
		newPath = path;
	}

	public void setChangeType(ChangeType changeType)
	{
		this.changeType = changeType;
	}

	public void setOldId(GsObjectId objectId)
	{
		// An element with no id, such as a missing side, is stored as ObjectId.zeroId() rather
		// than null.
		setOldId(objectId == null ? ObjectId.zeroId() : objectId.toObjectId());
	}

	public void setNewId(GsObjectId objectId)
	{
		setNewId(objectId == null ? ObjectId.zeroId() : objectId.toObjectId());
	}

	private void setNewId(ObjectId objectId)
	{
		newId = AbbreviatedObjectId.fromObjectId(objectId);
	}

	private void setOldId(ObjectId objectId)
	{
		oldId = AbbreviatedObjectId.fromObjectId(objectId);
	}
}
