package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Base implementation of tree element properties provider which is based on Git versioned configuration files stored in a tree.
 */
public abstract class GsConfigPropertiesProvider extends GsPropertiesProviderAbstract {

	/**
	 * Provider will be considered to appear first time. E.g. if provider could ignore specified files on subsequent calls,
	 * on first fetch it must process even explicitly specified ones.
	 */
	@SuppressWarnings("UnusedDeclaration")
	@Override
	public final void setFirstFetch(boolean firstFetch) {
		// Not used
	}

	/**
	 * prepareTree runs before any directory is selected. Each possibly empty directory missing
	 * from the tree is created as a tree entry, except entries named .gitignore or .gitattributes.
	 * An empty set returns right after prepareTree, without the restart below.
	 */
	@Override
	public final void initializeTree(@NotNull IGsTreeWalkIterator iterator, String path, boolean supportEmptyDirectories) throws GsException {
		prepareTree(iterator, path);

		if (supportEmptyDirectories) {
			Set<String> directories = getPossiblyEmptyDirectories(path);
			if (directories.size() <= 0) {
				return;
			}
			for (String directory : directories) {
				String name = GsPathUtil.getName(directory);
				if (".gitignore".equals(name) || ".gitattributes".equals(name)) {
					continue;
				}

				iterator.select(directory);
				IGsTreeWalkElement element = iterator.get();
				if (element.isMissing()) {
					iterator.create();
					iterator.get().setType(GsTreeWalkElementType.TREE);
				}
			}
		}

		// Leaves the iterator back at its start after the selections above.
		iterator.restart();
	}

	/**
	 * Prepares the tree at the given path before possibly empty directories are selected.
	 *
	 * @param iterator Tree iterator to work with.
	 */
	protected abstract void prepareTree(@NotNull IGsTreeWalkIterator iterator, String path) throws GsException;

	/**
	 * Gives a collection of paths which may be explicitly controlled via configuration.
	 *
	 * @return Collection of paths which allows to force select directory which matches one of the returned paths.
	 * Empty value means that provider doesn't want to get notifications on any empty directory
	 */
	protected abstract Set<String> getPossiblyEmptyDirectories(String path) throws GsException;
}
