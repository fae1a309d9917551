/*
 * Accepts every child except one named exactly ".gitsvnextmodules"; the binding and the http flag
 * play no part.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.remote.BranchBinding;

/**
 * Ignores .gitsvnextmodules entries.
 */
public class GitSvnModulesFilter extends IgnoreMatcher {

  @Override
  public boolean matches(BranchBinding binding, String child, boolean http) {
    return !".gitsvnextmodules".equals(child);
  }

}
