/*
 * Ignores any path starting with .gitsvnattributes, so ".gitsvnattributes.bak" matches too.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.remote.BranchBinding;

final class GitSvnAttributesMatcher extends IgnoreMatcher
{
	@Override
	public boolean matches(BranchBinding binding, String path, boolean isDir)
	{
		return path.startsWith(".gitsvnattributes");
	}
}
