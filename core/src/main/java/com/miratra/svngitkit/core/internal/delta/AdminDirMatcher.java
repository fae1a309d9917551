/*
 * Ignores any entry whose name, as PathUtil.getName extracts it from the path, equals the admin
 * directory name reported by SVNKit's SVNFileUtil.
 */
package com.miratra.svngitkit.core.internal.delta;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

import com.miratra.svngitkit.core.remote.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtil;

final class AdminDirMatcher extends IgnoreMatcher
{
	@Override
	public boolean matches(BranchBinding binding, String path, boolean isDir)
	{
		return SVNFileUtil.getAdminDirectoryName().equals(PathUtil.getName(path));
	}
}
