/*
 * Base for path filters: subclasses supply matches, and this class adds an ancestor walk, an exact
 * check and a nesting counter. enter and exit move that counter, and isActive reports whether it
 * is positive.
 */
package com.miratra.svngitkit.core.internal.delta;

import java.util.List;

import com.miratra.svngitkit.core.remote.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtil;

/**
 * Matches paths against their *ignore rules.
 */
public abstract class IgnoreMatcher
{
	/**
	 * These are shared single instances, and the depth counter lives on the instance, so enter and
	 * exit on any of them affect every user of that constant.
	 */
	public final static IgnoreMatcher svnAdminDir = new AdminDirMatcher();
	public final static IgnoreMatcher gitDir = new GitDirMatcher();
	public final static IgnoreMatcher gitAttributes = new GitAttributesMatcher();
	public final static IgnoreMatcher never = new NeverMatcher();
	public final static IgnoreMatcher gitIgnore = new GitIgnoreMatcher();
	public final static IgnoreMatcher gitSvnExternals = new GitSvnExternalsMatcher();
	public final static IgnoreMatcher gitModules = new GitModulesMatcher();
	public final static IgnoreMatcher gitSvnAttributes = new GitSvnAttributesMatcher();

	private int depth = 0;

	protected IgnoreMatcher()
	{
	}

	/**
	 * Filters are added in this order. A null ignores list yields a pattern filter that matches
	 * nothing.
	 */
	public static IgnoreMatcher create(List ignores, List paths, List excludedPaths)
	{
		CompositeMatcher matcher = new CompositeMatcher();
		matcher.add(gitDir);
		matcher.add(svnAdminDir);
		matcher.add(gitModules);
		matcher.add(new PatternIgnoreMatcher(ignores));
		matcher.add(PathSetMatcher.create(paths, excludedPaths));
		return matcher;
	}

	protected abstract boolean matches(BranchBinding binding, String path, boolean isDir);

	public void enter()
	{
		depth += 1;
	}

	protected boolean matchesEntry(BranchBinding binding, String path, boolean isDir)
	{
		return matches(binding, path, isDir);
	}

	/**
	 * Tests the path and then each parent in turn, returning true at the first match. The empty
	 * path is the last one tried, so the loop relies on getParent eventually returning it.
	 */
	public boolean matchesAncestor(BranchBinding binding, String path, boolean isDir)
	{
		while (true)
		{
			if (matchesEntry(binding, path, isDir))
			{
				return true;
			}

			if (path.length() == 0)
			{
				return false;
			}

			path = PathUtil.getParent(path);
			// Parents are always tested as non-directories, whatever flag the caller passed.
			isDir = false;
		}
	}

	public boolean isActive()
	{
		return depth > 0;
	}

	public void exit()
	{
		depth -= 1;
	}

	public boolean matchesExact(BranchBinding binding, String path, boolean isDir)
	{
		return matches(binding, path, isDir);
	}

	public static boolean isSvnIgnoreProperty(String propertyName)
	{
		return "svn:ignore".equals(propertyName);
	}
}
