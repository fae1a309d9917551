/*
 * Tree-walk filter over two trees, with the old tree at index 0 and the new one at index 1. It
 * applies the shared diff filter but always includes a modified .gitattributes or .gitignore file.
 * A hit remembers that path and turns on recursive mode, and later entries that
 * GsPathUtil.isAncestor relates to the remembered path are included without further checks.
 * Because path and recursive carry over between calls, each result depends on the entries seen
 * earlier in the same walk.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import org.eclipse.jgit.util.CompareUtils;

public class GsRecursiveDiffFilter implements IGsTreeWalkFilter {

	private String path = "";
	private boolean recursive = false;

	@Override
	public boolean include(IGsTreeWalk treeWalk) throws GsException {
		final IGsTreeWalkElement oldElement = treeWalk.get(0);
		final IGsTreeWalkElement newElement = treeWalk.get(1);

		final String currentPath = treeWalk.getPath();

		// check recursive
		if (recursive && GsPathUtil.isAncestor(currentPath, path, false)) {
			return true;
		}

		// found another path, reset
		if (!path.equals(currentPath)) {
			// Reached only when the recursive shortcut did not apply; any entry with a different
			// path ends recursive mode.
			recursive = false;
		}

		if (isConfigAndModified(oldElement, newElement, ".gitattributes")
			|| isConfigAndModified(oldElement, newElement, ".gitignore")) {
			path = currentPath;
			recursive = true;
			return true;
		}

		// Otherwise defers to the shared ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED filter, which also
		// decides subtree entry below.
		return IGsTreeWalkFilter.ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED.include(treeWalk);
	}

	@Override
	public boolean enterIntoSubTree(IGsTreeWalk treeWalk) {
		return IGsTreeWalkFilter.ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED.enterIntoSubTree(treeWalk);
	}

	private boolean isConfigAndModified(IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement, String name) throws GsException {
		// Both sides must be files, so an added or deleted config file, or one replaced by a
		// directory, never triggers this; equal ids mean the content is unchanged.
		if ((oldElement.getType() == GsTreeWalkElementType.FILE) && (newElement.getType() == GsTreeWalkElementType.FILE)) {
			if (CompareUtils.areEqual(oldElement.getId(), newElement.getId())) {
				return false;
			}
			if (name.equals(oldElement.getName()) && name.equals(newElement.getName())) {
				return true;
			}
		}

		return false;
	}
}
