/*
 * Base class for path filters. A subclass answers for one path, and reject() applies that test to
 * the path and then to each ancestor, so a rejected directory rejects everything beneath it.
 * Static instances cover fixed names, and createTranslationPathFilter chains several of them with
 * regex and include/exclude filters. Each filter also keeps a skip-depth counter, and shouldSkip
 * reports true while that counter is positive.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public abstract class GsPathFilter {

	/**
	 * Chains the .git, admin-directory and .gitmodules filters with a regex filter and an
	 * include/exclude filter. Null lists add no patterns, and an invalid glob throws
	 * GsFormatException.
	 */
	public static GsPathFilter createTranslationPathFilter(@Nullable List<String> skipPatterns, @Nullable List<String> includePaths, @Nullable List<String> excludePaths) throws GsFormatException {
		final GsChainFilter chainFilter = new GsChainFilter();
		chainFilter.add(SKIP_DOT_GIT);
		chainFilter.add(SKIP_DOT_SVN);
		chainFilter.add(SKIP_GIT_MODULES);
		chainFilter.add(new GsRegExPathFilter(skipPatterns));
		chainFilter.add(GsIncludeExcludePathFilter.createPathFilter(includePaths, excludePaths));
		return chainFilter;
	}

	//region Internal

	protected abstract boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file);

	//endregion

	public boolean reject(GsBranchBinding branchBinding, String path, boolean file) {
		// Example: for 'a/.git/x' the test fails on 'a/.git/x' and succeeds on 'a/.git', so the
		// path is rejected. The path is kept only after the empty root path '' also passes.
		while (!rejectInternal(branchBinding, path, file)) {
			// Ancestors are always tested as directories.
			file = false;
			if (path.length() == 0) {
				return false;
			}

			path = GsPathUtil.getParent(path);
		}
		return true;
	}

	protected GsPathFilter() {
	}

	//region Implementation

	public static final GsPathFilter SKIP_DOT_SVN = new GsPathFilter() {
		@Override
		public boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
			final String dotSvn = SVNFileUtil.getAdminDirectoryName();
			return dotSvn.equals(GsPathUtil.getName(path));
		}
	};

	public static final GsPathFilter SKIP_DOT_GIT = new GsPathFilter() {
		@Override
		public boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
			return ".git".equals(GsPathUtil.getName(path));
		}
	};

	public static final GsPathFilter SKIP_GIT_ATTRIBUTES = new GsPathFilter() {
		@Override
		public boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
			return ".gitattributes".equals(GsPathUtil.getName(path));
		}
	};

	public static final GsPathFilter ALL = new GsPathFilter() {
		@Override
		public boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
			return false;
		}
	};

	public static final GsPathFilter SKIP_GIT_IGNORES = new GsPathFilter() {
		@Override
		public boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
			return ".gitignore".equals(GsPathUtil.getName(path));
		}
	};

	public static final GsPathFilter SKIP_GIT_SVN_EXT_SUBMODULES = new GsPathFilter() {
		@Override
		public boolean rejectInternal(final GsBranchBinding branchBinding, final String path, final boolean file) {
			// Compares the whole path, so only the file at the branch root matches, unlike the
			// name-based filters above.
			return ".gitsvnextmodules".equals(path);
		}
	};

	public static final GsPathFilter SKIP_GIT_MODULES = new GsPathFilter() {
		@Override
		public boolean rejectInternal(final GsBranchBinding branchBinding, final String path, final boolean file) {
			// Whole-path comparison as well, so a nested '.gitmodules' is not matched.
			return ".gitmodules".equals(path);
		}
	};

	public static final GsPathFilter SKIP_GIT_SVN_ATTRIBUTES = new GsPathFilter() {
		@Override
		public boolean rejectInternal(final GsBranchBinding branchBinding, final String path, final boolean file) {
			// Prefix test on the whole path. '.gitsvnattributes' itself and, for example,
			// '.gitsvnattributes.bak' at the root both match.
			return path.startsWith(".gitsvnattributes");
		}
	};

	//endregion

	//region Skip depth

	private int skipDepth = 0;

	public void increaseSkipDepth() {
		skipDepth++;
	}

	public void decreaseSkipDepth() {
		skipDepth--;
	}

	/**
	 * True while increaseSkipDepth has been called more often than decreaseSkipDepth.
	 */
	public boolean shouldSkip() {
		return skipDepth > 0;
	}

	//endregion
}
