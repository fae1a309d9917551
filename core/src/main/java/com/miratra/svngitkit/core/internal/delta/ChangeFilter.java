/*
 * Decides for each change whether it passes, given the repository, branch mapping, binding, the
 * change, branch paths and two flags; three shared stateless instances cover the fixed policies.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.ChangeContext;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.remote.BranchBinding;

import java.util.List;

public interface ChangeFilter {

  ChangeFilter ACCEPT_ALL = new AcceptAllFilter();
  ChangeFilter NEGATED = new NegatedFilter();
  ChangeFilter MIXED = new MixedFilter();

  boolean matches(RepositoryContext context, BranchMapping branchMapping, BranchBinding binding, ChangeContext change, List branchPaths, boolean branchChanged, boolean matchedRename);

}
