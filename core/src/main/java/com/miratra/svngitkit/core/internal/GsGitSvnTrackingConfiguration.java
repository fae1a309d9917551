/*
 * Reads and changes which SVN remote branch a local Git branch tracks, keeping the setting in the
 * repository's additional config. Getters return null for non-local refs, while changes go through
 * checkIsLocal and throw for them. Both setTrackedBranch variants end in the one taking a
 * GsBranchBinding, which stores the binding's Git ref with the remote id. deriveBestTrackingBranch
 * takes the binding and remote from the nearest fetched commit in the branch history.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsGitSvnTrackingConfiguration implements IGsTrackingConfiguration {
    private final GsRepository repository;

    public GsGitSvnTrackingConfiguration(GsRepository repository) {
        this.repository = repository;
    }

    @Override
    public GsRef getTrackedBranch(GsRef local) throws GsException {
        // A non-local ref tracks nothing, so null is returned instead of failing.
        if (!local.isLocal()) {
            return null;
        }
        return getAdditionalConfig().getTrackingBranch(local);
    }

    @Override
    public GsSvnRemoteId getTrackedRemote(GsRef local) throws GsException {
        if (!local.isLocal()) {
            return null;
        }
        return getAdditionalConfig().getTrackingRemote(local);
    }

    @Override
    public void deriveBestTrackingBranch(GsRef local) throws GsException {
        checkIsLocal(local, null);

        GsUncommittedWalk uncommittedWalk = repository.getUncommittedWalk(local);
        // Skips the local commits not yet in SVN to reach the latest fetched commit, whose binding
        // and remote become the tracked branch.
        uncommittedWalk.skipUncommitted();

        if (uncommittedWalk.hasNoFetchedCommits()) {
            throw new GsException("Local branch " + local + " has no fetched commits in the history");
        }

        GsBranchBinding branchBinding = uncommittedWalk.getBranchBinding();
        GsSvnRemoteConfig remoteConfig = uncommittedWalk.getRemoteConfig();

        // Both must be found to set tracking; the message covers a config or commit signature that
        // does not match.
        if (branchBinding == null || remoteConfig == null) {
            throw new GsException("Bad configuration or latest fetched commit signature");
        }

        GsSvnRemoteId remoteId = remoteConfig.getRemoteId();
        setTrackedBranch(local, remoteId, branchBinding);
    }

    @Override
    public void setTrackedBranch(@NotNull GsRef local, @NotNull GsSvnRemoteId remoteId, @NotNull GsRef remoteRef) throws GsException {
        GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId);
        GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();

        // The remote ref must match a branch binding in that remote's layout, or a GsException
        // naming the ref and remote is thrown.
        GsBranchBinding branchBinding = layout.bindingByGitBranch(remoteRef);

        if (branchBinding == null) {
            throw new GsException("Ref " + remoteRef + " doesn't match any binding for remote " + remoteId);
        }

        setTrackedBranch(local, remoteId, branchBinding);
    }

    @Override
    public void setTrackedBranch(@NotNull GsRef local, @NotNull GsSvnRemoteId remoteId, @NotNull GsBranchBinding branchBinding) throws GsException {
        checkIsLocal(local, branchBinding);
        // Only the binding's Git ref is stored, together with the remote id.
        getAdditionalConfig().setTrackingBranch(local, remoteId, branchBinding.getGitRef());
    }

    @Override
    public void resetAllTrackingBranches(@NotNull GsRef remoteBranch) throws GsException {
        // No locality check here, since the argument is a remote branch rather than a local one.
        getAdditionalConfig().resetAllTrackingBranches(remoteBranch);
    }

    @Override
    public void resetTrackedBranch(@NotNull GsRef local) throws GsException {
        checkIsLocal(local, null);
        getAdditionalConfig().resetTrackingBranch(local);
    }

    /**
     * When a binding is given, the message names its target, e.g. "Branch X cannot be set to track
     * Y because it is not local"; otherwise it says the tracking configuration cannot be changed.
     */
    private void checkIsLocal(@NotNull GsRef local, @Nullable GsBranchBinding branchBinding) throws GsException {
        if (!local.isLocal()) {
            String additionalMessage = " because it is not local";
            if (branchBinding != null) {
                throw new GsException("Branch " + local + " cannot be set to track " + branchBinding.getGitRef() + additionalMessage);
            }
            String message = "Branch " + local + " tracking configuration cannot be changed";
            throw new GsException(message + additionalMessage);
        }
    }

    private GsAdditionalConfig getAdditionalConfig() throws GsException {
        return repository.getAdditionalConfig();
    }
}
