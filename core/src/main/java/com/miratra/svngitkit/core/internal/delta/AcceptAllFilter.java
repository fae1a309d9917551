/*
 * Change filter that accepts every change by returning true whatever its arguments, including the
 * rename and branch-change flags that the other filters test.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.ChangeContext;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.remote.BranchBinding;

import java.util.List;

final class AcceptAllFilter implements ChangeFilter {
  @Override
  public boolean matches(RepositoryContext context, BranchMapping branchMapping, BranchBinding binding, ChangeContext change, List branchPaths, boolean branchChanged, boolean matchedRename) {
    return true;
  }
}
