/*
 * Change filter that rejects a change only when matchedRename and branchChanged are both true; any
 * other combination, such as a rename on an unchanged branch, passes.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.ChangeContext;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.remote.BranchBinding;

import java.util.List;

final class MixedFilter implements ChangeFilter {
  @Override
  public boolean matches(RepositoryContext context, BranchMapping branchMapping, BranchBinding binding, ChangeContext change, List branchPaths, boolean branchChanged, boolean matchedRename) {
    return !matchedRename || !branchChanged;
  }
}
