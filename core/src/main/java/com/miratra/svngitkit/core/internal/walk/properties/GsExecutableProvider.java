package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Simple class to handle file attributes.
 */
public class GsExecutableProvider extends GsTreeElementPropertiesProvider {

	/**
	 * One immutable map is shared by every call. svn:executable carries "*" as its value.
	 */
	private static final Map<String, SVNPropertyValue> EXECUTABLE = Collections.singletonMap(
		"svn:executable",
		SVNPropertyValue.create("*")
	);

	/**
	 * Checks if the given property is svn:executable.
	 *
	 * @param propertyName Property name
	 * @return True when propertyName is svn:executable, false otherwise
	 */
	@Override
	public boolean handles(String propertyName) {
		return "svn:executable".equals(propertyName);
	}

	/**
	 * Persists is not supported.
	 */
	@Override
	public void persist(@NotNull IGsTreeWalkIterator currentTree, String svnPath) throws GsException {
		// nothing
	}

	/**
	 * Gets the svn:executable property if the current element is executable.
	 */
	@Override
	@NotNull
	public Map<String, SVNPropertyValue> getQuickProperties(@NotNull IGsTreeWalkIterator treeWalkIterator, String svnPath) throws GsException {
		IGsTreeWalkElement element = treeWalkIterator.get();
		return element.isExecutable() ? EXECUTABLE : IGsTreeWalkElement.NO_PROPERTIES;
	}

	/**
	 * Returns null.
	 */
	@Override
	public IGsLazyProperties getLazyProperties(@NotNull IGsTreeWalkIterator iterator, @NotNull String path) {
		return null;
	}

	@Override
	public void initializeTree(IGsTreeWalkIterator iterator, String path, boolean supportEmptyDirectories) throws GsException {
		// nothing
	}

	@Override
	public void changePropertyValue(@NotNull IGsTreeWalkIterator iterator, String path, String name, SVNPropertyValue value) throws GsException {
		IGsTreeWalkElement element = iterator.get();
		if (!element.getType().isFileLike()) {
			return;
		}

		// Any non-null value marks the element executable and null clears the flag; the value
		// itself is not read. Elements that are not file-like are left unchanged.
		element.setExecutable(value != null);
		iterator.alter(element);
	}
}
