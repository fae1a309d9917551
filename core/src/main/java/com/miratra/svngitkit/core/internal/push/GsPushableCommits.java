/*
 * Stores, per ref, its pushable commit list and its initial skip count. The loader fills it
 * through putPushableCommits, and the push driver and the dependency calculation read it. The keys
 * of the commit map define which refs are present.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.operations.GsRef;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsPushableCommits {

  /**
   * Commit lists keyed by ref; they are stored as passed to putPushableCommits.
   */
  private final Map<GsRef, List<GsHistoryData>> pushableCommits = new HashMap<>();
  /**
   * Initial skip per ref, always written together with the commit list.
   */
  private final Map<GsRef, Integer> skips = new HashMap<>();

  @NotNull
  public Set<GsRef> getRefs() {
    // Returns the live key set, so it reflects later puts.
    return pushableCommits.keySet();
  }

  @NotNull
  public List<GsHistoryData> getPushableCommits(@NotNull GsRef ref) {
    // Unknown refs give an empty list, and known refs a read-only view.
    List<GsHistoryData> modifiablePushableCommits = getModifiablePushableCommits(ref);
    if (modifiablePushableCommits == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(modifiablePushableCommits);
  }

  @Nullable
  public List<GsHistoryData> getModifiablePushableCommits(@NotNull GsRef ref) {
    List<GsHistoryData> commits = pushableCommits.get(ref);
    if (commits == null) {
      return null;
    }
    return commits;
  }

  /**
   * Replaces both the list and the skip for the ref.
   */
  public void putPushableCommits(@NotNull GsRef ref, @NotNull List<GsHistoryData> commits, int skip) {
    this.pushableCommits.put(ref, commits);
    this.skips.put(ref, skip);
  }

  public int getInitialSkip(@NotNull GsRef ref) {
    // Refs that were never put report a skip of 0.
    Integer skip = skips.get(ref);
    return skip == null ? 0 : skip;
  }

}
