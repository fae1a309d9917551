/*
 * rejectInternal answers true for every path except exactly ".gitsvnextmodules", ignoring the
 * branch and the file flag.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

public class GsSvnSubModulesFilter extends GsPathFilter {

	@Override
	public boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
		return !".gitsvnextmodules".equals(path);
	}
}
