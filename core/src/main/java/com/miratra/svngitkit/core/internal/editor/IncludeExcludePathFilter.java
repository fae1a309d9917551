/*
 * Decides for PathFilter whether a path passes, using parsed patterns that select paths and
 * includes that let selected paths through again. create feeds both string lists through
 * addPattern and addInclude, which parse each string and file it into a list by its exclude and
 * recursive flags. matchesPath and evaluate apply the same scheme to those lists: a path no
 * pattern selects passes, and a selected path passes only when an include also matches it.
 * parsePattern turns each string into a PathPattern with an anchoring flag, a "**" flag and, for
 * recursive patterns, the path part before the first "**".
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exception.PatternException;
import com.miratra.svngitkit.core.model.Mode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Path filter built from patterns and include patterns.
 */
public class IncludeExcludePathFilter extends PathFilter {
	/**
	 * Null lists are allowed and add nothing.
	 */
	public static IncludeExcludePathFilter create(List patterns, List includes) throws PatternException {
		final IncludeExcludePathFilter filter = new IncludeExcludePathFilter();
		if (patterns != null) {
			// Elements are cast to String, so a list holding other types fails with
			// ClassCastException, and a PatternException from any element ends creation with no
			// filter returned.
			for (final Iterator i = patterns.iterator(); i.hasNext();) {
				filter.addPattern((String)i.next());
			}
		}

		if (includes != null) {
			for (final Iterator i = includes.iterator(); i.hasNext();) {
				filter.addInclude((String)i.next());
			}
		}

		return filter;
	}

	/**
	 * Patterns without a "**" segment, tested against the full path with matches in both
	 * matchesPath and evaluate.
	 */
	private final List patterns = new ArrayList();
	/**
	 * Filled only when a parsed pattern has exclude set.
	 */
	private final List excludes = new ArrayList();
	/**
	 * Patterns with a "**" segment; matchesPath tests them through their prefix with
	 * matchesAncestor, and evaluate tests them with matches.
	 */
	private final List directoryPatterns = new ArrayList();
	/**
	 * Consulted only when one of the other lists selected the path or when all of them are empty.
	 */
	private final List includes = new ArrayList();

	/**
	 * parsePattern never sets exclude. A pattern with a "**" segment goes to directoryPatterns,
	 * and any other goes to patterns.
	 */
	public void addPattern(String pattern) throws PatternException {
		PathPattern parsedPattern = parsePattern(pattern);
		if (parsedPattern.exclude) {
			excludes.add(parsedPattern);
		} else if (parsedPattern.recursive) {
			directoryPatterns.add(parsedPattern);
		} else {
			patterns.add(parsedPattern);
		}
	}

	public void addInclude(String pattern) throws PatternException {
		PathPattern parsedPattern = parsePattern(pattern);
		includes.add(parsedPattern);
	}

	@Override
	protected boolean matchesPath(Mode kind, String path, boolean leaf) {
		// Returns true when patterns exist but none matches the path; otherwise only an include
		// match returns true. With no patterns, includes alone decide.
		boolean matched = false;

		// A non-empty excludes list counts as a match without testing the path, so the directory
		// patterns are then skipped.
		if (excludes.size() > 0) {
			matched = true;
		} else {
			if (!matched) {
				if (directoryPatterns.size() > 0) {
					for (final Iterator iterator = directoryPatterns.iterator(); iterator.hasNext();) {
						PathPattern pattern = (PathPattern)iterator.next();
						if (pattern.matchesAncestor(pattern.prefix, path, true, true)) {
							matched = true;
							break;
						}
					}
				}
			}
		}

		boolean patternMatched = false;

		if (patterns.size() != 0) {
			// Plain patterns are tried only when nothing above matched; otherwise patternMatched
			// stays false and matched alone carries the result.
			if (!matched) {
				for (final Iterator iterator = patterns.iterator(); iterator.hasNext();) {
					PathPattern pattern = (PathPattern)iterator.next();
					if (pattern.matches(path, leaf, true, true)) {
						patternMatched = true;
						break;
					}
				}
			}
		}

		// Example: with only the plain pattern "x.txt", a path it does not match is accepted here,
		// while a path it matches falls through to the includes.
		if (patterns.size() > 0 || directoryPatterns.size() > 0) {
			if (!patternMatched && !matched) {
				return true;
			}
		}

		// Includes pass false as the third argument to matches, unlike the plain patterns.
		for (final Iterator iterator = includes.iterator(); iterator.hasNext();) {
			PathPattern pattern = (PathPattern)iterator.next();
			if (pattern.matches(path, leaf, false, true)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean evaluate(Mode kind, String path, boolean leaf) {
		// Same scheme as matchesPath, but directory patterns are tested with matches instead of
		// matchesAncestor, and excludes also count as patterns.
		boolean matched = false;

		if (excludes.size() > 0) {
			// Unlike matchesPath, each exclude is tested against the path itself.
			for (final Iterator iterator = excludes.iterator(); iterator.hasNext();) {
				PathPattern pattern = (PathPattern)iterator.next();
				if (pattern.matches(path, leaf, false, true)) {
					matched = true;
					break;
				}
			}
		}

		// Directory patterns are tested against the full path with matches, not through their
		// prefix.
		if (directoryPatterns.size() > 0 && !matched) {
			for (final Iterator iterator = directoryPatterns.iterator(); iterator.hasNext();) {
				PathPattern pattern = (PathPattern)iterator.next();
				if (pattern.matches(path, leaf, false, true)) {
					matched = true;
					break;
				}
			}
		}

		boolean patternMatched = false;

		if (patterns.size() != 0) {
			if (!matched) {
				for (final Iterator iterator = patterns.iterator(); iterator.hasNext();) {
					PathPattern pattern = (PathPattern)iterator.next();
					if (pattern.matches(path, leaf, true, true)) {
						patternMatched = true;
						break;
					}
				}
			}
		}

		// Any non-empty list, excludes included, makes an unmatched path pass.
		if (excludes.size() > 0 || directoryPatterns.size() > 0 || patterns.size() > 0) {
			if (!patternMatched && !matched) {
				return true;
			}
		}

		for (final Iterator iterator = includes.iterator(); iterator.hasNext();) {
			PathPattern pattern = (PathPattern)iterator.next();
			if (pattern.matches(path, leaf, false, true)) {
				return true;
			}
		}

		return false;
	}

	private PathPattern parsePattern(String pattern) throws PatternException {
		// Starts unanchored; a leading "/" or any inner "/" clears it below.
		boolean anyPath = true;
		final boolean exclude = false;
		boolean recursive = false;

		// A leading "/" anchors the pattern, and so does any inner "/". Only a bare name matches
		// at any depth.
		if (pattern.startsWith("/")) {
			anyPath = false;
			pattern = pattern.substring("/".length());
		}

		// Checked after the leading "/" is dropped, so "a/" fails here while "/" alone becomes ""
		// and passes.
		if (pattern.endsWith("/")) {
			throw new PatternException("Pattern \"" + pattern + "\" ends with '/' but this is not allowed");
		}

		if (pattern.contains("/")) {
			anyPath = false;
		}

		final StringBuilder parentPath = new StringBuilder();
		String currentPath = pattern;
		for (final String name : currentPath.split("/")) {
			if (name.equals("**")) {
				recursive = true;
			}

			if (!recursive) {
				parentPath.append(name).append('/');
			}
		}

		// Drops the trailing "/" left by the loop, so "a/b/" becomes "a/b"; a pattern starting
		// with "**" keeps an empty prefix.
		if (parentPath.length() > 0) {
			parentPath.deleteCharAt(parentPath.length() - 1);
		}

		// Non-recursive patterns carry a null prefix.
		return new PathPattern(pattern, exclude, anyPath, recursive, recursive ? parentPath.toString() : null);
	}
}
