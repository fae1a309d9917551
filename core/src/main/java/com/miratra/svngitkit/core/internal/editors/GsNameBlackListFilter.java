/*
 * Rejects a path whose last name element is in a set of names, in any directory. addName returns
 * false when the name is already present.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.HashSet;
import java.util.Set;

public class GsNameBlackListFilter extends GsPathFilter {

	private final Set<String> blackList = new HashSet<>();

	@Override
	public boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
		return blackList.contains(GsPathUtil.getName(path));
	}

	public boolean addName(String name) {
		return blackList.add(name);
	}

	public void clear() {
		blackList.clear();
	}
}
