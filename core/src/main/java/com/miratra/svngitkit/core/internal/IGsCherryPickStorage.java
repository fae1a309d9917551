/*
 * Looks up cherry-pick data by commit id; implementations must return a non-null result or throw
 * GsException.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import org.jetbrains.annotations.NotNull;

public interface IGsCherryPickStorage {

	@NotNull
	GsCherryPickData getCherryPickData(@NotNull GsObjectId commitId) throws GsException;

}
