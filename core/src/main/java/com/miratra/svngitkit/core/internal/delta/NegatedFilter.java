/*
 * Change filter that rejects every change that matched a rename and accepts all others, whether or
 * not the branch changed and whatever the remaining arguments.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.ChangeContext;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.remote.BranchBinding;

import java.util.List;

final class NegatedFilter implements ChangeFilter {
  @Override
  public boolean matches(RepositoryContext context, BranchMapping branchMapping, BranchBinding binding, ChangeContext change, List branchPaths, boolean branchChanged, boolean matchedRename) {
    return !matchedRename;
  }
}
