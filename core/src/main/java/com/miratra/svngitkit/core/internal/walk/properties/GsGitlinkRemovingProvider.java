/*
 * Takes gitlink entries out of a tree when it is initialized and puts them back when the same area
 * is persisted. initializeTree scans the iterator, records each gitlink in the map under its full
 * path, then replaces it with MISSING. persist later restores each recorded gitlink that is a
 * direct child of svnPath, if the committed tree has nothing at that name, and then forgets it.
 * The map is the only state, so persist can restore something only after initializeTree has
 * recorded it.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Provider which removes gitlinks from trees and restores them when persisting.
 */
public class GsGitlinkRemovingProvider extends GsTreeElementPropertiesProvider {

	/**
	 * path - > element
	 */
	private final Map<String, IGsTreeWalkElement> gitlinks;

	public GsGitlinkRemovingProvider() {
		this.gitlinks = new HashMap<String, IGsTreeWalkElement>();
	}

	@Override
	public boolean handles(String propertyName) {
		// Claims no property, so it never receives property changes.
		return false;
	}

	@Override
	public void persist(@NotNull IGsTreeWalkIterator currentTree, String svnPath) throws GsException {
		// Find gitlinks under current svnPath
		Iterator<Map.Entry<String, IGsTreeWalkElement>> it = gitlinks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, IGsTreeWalkElement> entry = it.next();
			String gitlinkPath = entry.getKey();
			IGsTreeWalkElement gitlink = entry.getValue();

			if (!GsPathUtil.isAncestor(gitlinkPath, svnPath, true)) {
				continue;
			}

			// For example, svnPath "/trunk" and gitlink "/trunk/lib" give "lib". A deeper
			// "/trunk/a/lib" gives "a/lib", is skipped below and stays in the map for the persist
			// of its own directory.
			String gitlinkNamePathToSvnPath = GsPathUtil.diffPath(svnPath, gitlinkPath);
			if (gitlinkNamePathToSvnPath == null || gitlinkNamePathToSvnPath.length() == 0) {
				continue;
			}

			// expecting single path element
			if (gitlinkNamePathToSvnPath.contains("/")) {
				continue;
			}

			currentTree.select(gitlinkNamePathToSvnPath);
			IGsTreeWalkElement committedElement = currentTree.get();
			// Restored only if the commit left that name empty, so a new entry at the same name is
			// not overwritten.
			if (committedElement.isMissing()) {
				// restore
				currentTree.alter(gitlink);
			}

			// Forgotten whether or not it was restored, so it is handled once.
			it.remove();
		}
		currentTree.select(null);
	}

	@Override
	@NotNull
	public Map<String, SVNPropertyValue> getQuickProperties(@NotNull IGsTreeWalkIterator iterator, String path) throws GsException {
		return IGsTreeWalkElement.NO_PROPERTIES;
	}

	@Override
	public IGsLazyProperties getLazyProperties(@NotNull IGsTreeWalkIterator iterator, @NotNull String path) {
		return null;
	}

	@Override
	public void initializeTree(@NotNull IGsTreeWalkIterator iterator, String path, boolean supportEmptyDirectories) throws GsException {
		List<String> gitlinksToDelete = new ArrayList<String>();

		iterator.restart();
		while (true) {
			// Iteration ends when the iterator yields a missing element.
			iterator.next();
			IGsTreeWalkElement element = iterator.get();
			if (element.isMissing()) {
				break;
			}

			if (element.getType() != GsTreeWalkElementType.GITLINK) {
				continue;
			}

			// remember relative path first
			gitlinksToDelete.add(element.getName());
			// The list keeps the relative name for selection below, while the map key is the full
			// path that persist compares with svnPath.
			gitlinks.put(GsPathUtil.concat(path, element.getName()), element);
		}

		// delete gitlinks
		for (String fullPath : gitlinksToDelete) {
			// Deletion runs after the scan, so the tree is not altered while being iterated.
			iterator.select(fullPath);
			iterator.alter(IGsTreeWalkElement.MISSING);
		}
		iterator.restart();
	}

	@Override
	public void changePropertyValue(@NotNull IGsTreeWalkIterator iterator, String path, String name, SVNPropertyValue value) throws GsException {
		// nothing
	}
}
