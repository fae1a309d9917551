/*
 * Matches nothing, so every path passes this filter.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.remote.BranchBinding;

final class NeverMatcher extends IgnoreMatcher
{
	@Override
	public boolean matches(BranchBinding binding, String path, boolean isDir)
	{
		return false;
	}
}
