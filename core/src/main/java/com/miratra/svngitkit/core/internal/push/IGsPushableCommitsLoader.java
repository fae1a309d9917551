/*
 * Contract for building the commits each ref would push, given per-ref counts of newest commits to
 * leave out; GsPushableCommitsLoader implements it.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IGsPushableCommitsLoader {
  @NotNull
  GsPushableCommits loadPushableCommits(Collection<GsRef> refs, Map<GsRef, Integer> skippedCommits) throws GsException;
}
