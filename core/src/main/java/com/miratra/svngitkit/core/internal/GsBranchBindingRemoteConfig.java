/*
 * Pairs one SVN remote configuration with one branch binding, both set once at construction and
 * marked non-null, so the two can be passed around as a single value.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

import org.jetbrains.annotations.NotNull;

public class GsBranchBindingRemoteConfig {
  private final GsSvnRemoteConfig remoteConfig;
  private final GsBranchBinding branch;

  public GsBranchBindingRemoteConfig(@NotNull GsSvnRemoteConfig remoteConfig,
                                     @NotNull GsBranchBinding branch) {
    this.remoteConfig = remoteConfig;
    this.branch = branch;
  }

  @NotNull
  public GsSvnRemoteConfig getConfig() {
    return remoteConfig;
  }

  @NotNull
  public GsBranchBinding getBranch() {
    return branch;
  }
}
