/*
 * Works out tracking information purely from the repository layout: which git ref a local ref
 * tracks, and from that whether it has a remote. Nothing is stored, so the setters and resets do
 * nothing. Every answer is recomputed from the layout on each call.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import org.jetbrains.annotations.NotNull;

public class GsStandardTrackingConfiguration implements IGsTrackingConfiguration {
  private final GsRepositoryLayout layout;

  public GsStandardTrackingConfiguration(GsRepositoryLayout layout) {
    this.layout = layout;
  }

  @Override
  public GsRef getTrackedBranch(GsRef local) throws GsException {
    // This check runs first, so master maps to the fetch binding whenever one exists, ahead of any
    // branch lookup.
    if (layout.getFetchBinding() != null) {
      if (GsRef.MASTER.equals(local)) {
        return layout.getFetchBinding().getGitRef();
      }
    }
    // Remote refs and HEAD are resolved only when they are tags matched by the tags binding; any
    // other ref in this group has no tracked branch.
    if (!local.isLocal() || local == GsRef.HEAD) {
      if (layout.getTagsBinding() != null && local.isTag()) {
        final String tagName = local.getTagName();
        final GsBranchBinding tagBinding = layout.getTagsBinding().fromSvnBranchIfMatchesShort(tagName);
        if (tagBinding == null) {
          return null;
        }
        return tagBinding.getGitRef();
      }
      return null;
    }
    // Local branches are matched by short name against the layout's SVN branch bindings, and null
    // is returned when none matches.
    final String shortName = local.getShortName();
    final GsBranchBinding branchBinding = layout.bindingByShortSvnBranch(shortName);
    if (branchBinding == null) {
      return null;
    }
    return branchBinding.getGitRef();
  }

  @Override
  public GsSvnRemoteId getTrackedRemote(GsRef local) throws GsException {
    if (!isBranchConfigured(local)) {
      return null;
    }
    // Every configured branch maps to the single default remote.
    return GsSvnRemoteId.DEFAULT;
  }

  @Override
  public void deriveBestTrackingBranch(GsRef local) throws GsException {
    // nop
  }

  @Override
  public void setTrackedBranch(@NotNull GsRef local, @NotNull GsSvnRemoteId remoteId, @NotNull GsRef remoteRef) throws GsException {
    // nop
  }

  @Override
  public void setTrackedBranch(@NotNull GsRef local, @NotNull GsSvnRemoteId remoteId, @NotNull GsBranchBinding branchBinding) throws GsException {
    // nop
  }

  /**
   * A branch counts as configured exactly when getTrackedBranch resolves it, so the remote follows
   * the same rules as the tracked branch.
   */
  private boolean isBranchConfigured(@NotNull GsRef branch) throws GsException {
    return getTrackedBranch(branch) != null;
  }

  @Override
  public void resetAllTrackingBranches(@NotNull GsRef remoteBranch) throws GsException {
  }

  @Override
  public void resetTrackedBranch(@NotNull GsRef local) throws GsException {
  }
}
