/*
 * Contract for computing the property map of a walked element at a path; the DEFAULT instance
 * ignores the repository and the path and returns the element's properties as they are.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Applies auto properties to individual elements.
 */
public interface IGsAutoPropsApplier {

	IGsAutoPropsApplier DEFAULT = new IGsAutoPropsApplier() {
		@Override
		public Map<String, SVNPropertyValue> applyAutoProps(@NotNull final GsRepository repository, @NotNull final String path, @NotNull final IGsTreeWalkElement element) throws GsException {
			return element.getProperties();
		}
	};

	/**
	 * Every implementation shown may return the element's own map when nothing changes, so callers
	 * should treat the result as read-only.
	 */
	Map<String, SVNPropertyValue> applyAutoProps(@NotNull GsRepository repository, @NotNull String path, @NotNull IGsTreeWalkElement element) throws GsException;
}
