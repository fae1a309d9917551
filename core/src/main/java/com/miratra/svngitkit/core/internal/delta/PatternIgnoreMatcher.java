/*
 * Ignores a path when any of the compiled regular expressions occurs anywhere in it. The binding
 * and the directory flag are not consulted.
 */
package com.miratra.svngitkit.core.internal.delta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.miratra.svngitkit.core.remote.BranchBinding;

/**
 * Matches paths against regular expression patterns.
 */
public class PatternIgnoreMatcher extends IgnoreMatcher
{
	private final List<Pattern> patterns;

	public PatternIgnoreMatcher(List<String> list)
	{
		if (list == null)
		{
			patterns = Collections.emptyList();
		}
		else
		{
			patterns = new ArrayList<Pattern>(list.size());
			for (String s : list)
			{
				// Each pattern is compiled once, here; an invalid expression makes the constructor
				// throw PatternSyntaxException.
				patterns.add(Pattern.compile(s));
			}
		}
	}

	@Override
	public boolean matches(BranchBinding binding, String path, boolean isDir)
	{
		for (Pattern pattern : patterns)
		{
			if (matchesPattern(pattern, path))
			{
				return true;
			}
		}

		return false;
	}

	private boolean matchesPattern(Pattern pattern, String path)
	{
		// find() looks for the pattern anywhere in the path, so "tmp" matches "src/tmp/x" unless
		// the pattern is anchored with ^ and $.
		return pattern.matcher(path).find();
	}
}
