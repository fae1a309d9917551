/*
 * Ignores any entry whose name, as PathUtil.getName extracts it, is .git, at any depth.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.remote.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtil;

final class GitDirMatcher extends IgnoreMatcher
{
	@Override
	public boolean matches(BranchBinding binding, String path, boolean isDir)
	{
		return ".git".equals(PathUtil.getName(path));
	}
}
