/*
 * Decides whether a path is rejected, using lists of include and exclude globs. Each glob is
 * parsed once into a Pattern. A leading or inner '/' anchors the pattern to the root. Without one,
 * the pattern tests every single path element. When includes exist, a path must match one of them,
 * and ancestors and descendants of an include count as matches. It must then match no exclude,
 * where only the pattern itself and its descendants count. Each Pattern caches one compiled name
 * matcher per glob text.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesFileNameMatcher;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsIncludeExcludePathFilter extends GsPathFilter {

	/**
	 * A null list adds nothing, so with both lists null the filter rejects nothing. The first
	 * invalid glob throws, and the partly built filter is dropped.
	 */
	@NotNull
	public static GsIncludeExcludePathFilter createPathFilter(@Nullable List<String> includePaths, @Nullable List<String> excludePaths) throws GsFormatException {
		final GsIncludeExcludePathFilter includeExcludePathFilter = new GsIncludeExcludePathFilter();
		if (includePaths != null) {
			for (final String includePath : includePaths) {
				includeExcludePathFilter.addIncludeGlob(includePath);
			}
		}

		if (excludePaths != null) {
			for (final String excludePath : excludePaths) {
				includeExcludePathFilter.addExcludeGlob(excludePath);
			}
		}
		return includeExcludePathFilter;
	}

	/**
	 * Holds only anchored patterns. An empty list means there is no include restriction at all.
	 */
	private final List<Pattern> includePatterns;
	/**
	 * May hold both anchored and recursive patterns.
	 */
	private final List<Pattern> excludePatterns;

	public GsIncludeExcludePathFilter() {
		this.includePatterns = new ArrayList<>();
		this.excludePatterns = new ArrayList<>();
	}

	/**
	 * Include patterns must be anchored. 'src' throws here, while '/src' and 'a/b' are accepted
	 * because both contain a '/'.
	 */
	public void addIncludeGlob(@NotNull String glob) throws GsFormatException {
		final Pattern pattern = createPattern(glob);
		if (pattern.recursive) {
			throw new GsFormatException("Specified path include pattern ('" + glob + "') is recursive (does not start with '/'). Only non-recursive patterns are supported.");
		}
		includePatterns.add(pattern);
	}

	/**
	 * Exclude patterns may be recursive. For example, 'target' rejects 'a/target/x' because one of
	 * its elements matches.
	 */
	public void addExcludeGlob(@NotNull String glob) throws GsFormatException {
		final Pattern pattern = createPattern(glob);
		excludePatterns.add(pattern);
	}

	@Override
	protected boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
		// With includes present, a path is kept only if it lies on the way to or inside an
		// include. Example with include '/a/b': path 'a' matches because the path runs out first.
		// 'a/b/c' matches because the glob runs out first. 'c' fails on the first element.
		if (includePatterns.size() != 0) {
			boolean include = false;
			for (final Pattern includePattern : includePatterns) {
				if (includePattern.matches(path, file, true, true)) {
					include = true;
					break;
				}
			}
			if (!include) {
				return true;
			}
		}

		// Excludes are checked even for included paths, so they take precedence. Ancestors of an
		// excluded path are not rejected, because parentsMatchedImplicitly is false here.
		for (final Pattern excludePattern : excludePatterns) {
			if (excludePattern.matches(path, file, false, true)) {
				return true;
			}
		}

		return false;
	}

	@NotNull
	private Pattern createPattern(@NotNull String glob) throws GsFormatException {
		boolean recursive = true;
		boolean dirOnly = false;
		if (glob.startsWith("/")) {
			recursive = false;
			glob = glob.substring("/".length());
		}
		if (glob.endsWith("/")) {
			dirOnly = true;
			throw new GsFormatException("Pattern \"" + glob + "\" ends with '/' but this is not allowed");
		}
		// A '/' anywhere inside the glob also anchors it to the root.
		if (glob.contains("/")) {
			recursive = false;
		}

		final String[] globElements = glob.split("/");
		for (final String globElement : globElements) {
			if (globElement.equals("**")) {
				throw new GsFormatException("Pattern \"" + glob + "\" contains '**' but this is not supported");
			}
		}

		return new Pattern(glob, dirOnly, recursive);
	}

	/**
	 * A parsed glob with its flags. The stored glob never starts with '/'.
	 */
	private static class Pattern {
		private final String glob;
		private final boolean dirOnly;
		private final boolean recursive;
		/**
		 * Compiled matchers keyed by glob text, built on first use and reused for every later
		 * path.
		 */
		private final Map<String, GsAttributesFileNameMatcher> globToMatcher;

		private Pattern(final String glob, final boolean dirOnly, final boolean recursive) {
			this.glob = glob;
			this.dirOnly = dirOnly;
			this.recursive = recursive;
			globToMatcher = new LinkedHashMap<>();
		}

		/**
		 * Anchored patterns are compared element by element. Recursive ones test each path element
		 * against the whole glob, which holds no '/'. The two flags decide whether a path that is
		 * a proper prefix or a proper extension of the glob still counts as a match.
		 */
		public boolean matches(final String path, final boolean file, final boolean parentsMatchedImplicitly, final boolean childrenMatchedImplicitly) {
			if (dirOnly && file) {
				return false;
			}

			if (!recursive) {
				return matchesPath(glob, path, parentsMatchedImplicitly, childrenMatchedImplicitly);
			} else {
				// Recursive patterns are only ever matched in exclude mode.
				GsAssert.assertTrue(!parentsMatchedImplicitly);
				GsAssert.assertTrue(childrenMatchedImplicitly);
				final Iterable<String> pathElements = GsPathUtil.walkPathElements(path);
				for (final String pathElement : pathElements) {
					if (matchesGlob(glob, pathElement)) {
						return true;
					}
				}
			}

			return false;
		}

		private boolean matchesPath(final String glob, final String path, final boolean parentsMatchedImplicitly, final boolean childrenMatchedImplicitly) {
			final Iterable<String> globElements = GsPathUtil.walkPathElements(glob);
			final Iterable<String> pathElements = GsPathUtil.walkPathElements(path);
			final Iterator<String> globIterator = globElements.iterator();
			final Iterator<String> pathIterator = pathElements.iterator();

			while (true) {
				final boolean globNext = globIterator.hasNext();
				final boolean pathNext = pathIterator.hasNext();

				if (!globNext && !pathNext) {
					return true;
				} else if (!globNext) {
					return childrenMatchedImplicitly;
				} else if (!pathNext) {
					return parentsMatchedImplicitly;
				}

				final String globElement = globIterator.next();
				final String pathElement = pathIterator.next();

				if (!matchesGlob(globElement, pathElement)) {
					return false;
				}
			}
		}

		private boolean matchesGlob(final String glob, final String path) {
			final GsAttributesFileNameMatcher fileNameMatcher = getOrCreateMatcher(glob);
			return fileNameMatcher.matches(path);
		}

		private GsAttributesFileNameMatcher getOrCreateMatcher(final String glob) {
			GsAttributesFileNameMatcher fileNameMatcher = globToMatcher.get(glob);

			if (fileNameMatcher != null) {
				return fileNameMatcher;
			}

			fileNameMatcher = GsAttributesFileNameMatcher.createInstance(glob);
			globToMatcher.put(glob, fileNameMatcher);
			return fileNameMatcher;
		}

		@Override
		public String toString() {
			return "Pattern{" +
				"glob='" + glob + '\'' +
				", dirOnly=" + dirOnly +
				", recursive=" + recursive +
				'}';
		}
	}
}
