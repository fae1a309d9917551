/*
 * Ignores only a path exactly equal to .gitsvnextmodules; nested copies of it do not match.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.remote.BranchBinding;

final class GitSvnExternalsMatcher extends IgnoreMatcher
{
	@Override
	public boolean matches(BranchBinding binding, String path, boolean isDir)
	{
		return ".gitsvnextmodules".equals(path);
	}
}
