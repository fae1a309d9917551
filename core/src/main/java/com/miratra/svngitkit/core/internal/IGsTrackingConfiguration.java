/*
 * Records which branch and Subversion remote a local reference tracks, read back through
 * getTrackedBranch and getTrackedRemote. A tracking branch can be set either as a reference or as
 * a branch binding, or derived by deriveBestTrackingBranch. The two reset methods clear these
 * settings.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import org.jetbrains.annotations.NotNull;

public interface IGsTrackingConfiguration {

	GsRef getTrackedBranch(GsRef sourceRef) throws GsException;

	GsSvnRemoteId getTrackedRemote(GsRef localRef) throws GsException;

	void deriveBestTrackingBranch(GsRef localRef) throws GsException;

	void setTrackedBranch(@NotNull GsRef localRef, @NotNull GsSvnRemoteId remoteId, @NotNull GsRef trackingBranch) throws GsException;

	void setTrackedBranch(@NotNull GsRef localRef, @NotNull GsSvnRemoteId remoteId, @NotNull GsBranchBinding trackingBranchBinding) throws GsException;

	void resetAllTrackingBranches(@NotNull GsRef localRef) throws GsException;

	void resetTrackedBranch(@NotNull GsRef localRef) throws GsException;

}
