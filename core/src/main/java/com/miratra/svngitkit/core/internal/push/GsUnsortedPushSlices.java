/*
 * Holds push slices in no particular order and answers per-ref lookups by skip value. One lookup
 * returns the slice with the largest skip not above a given skip; the other returns the slice with
 * the smallest skip strictly above a given slice's skip. Both scan every stored slice.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.operations.GsPushSlice;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsUnsortedPushSlices {
  /**
   * Duplicates are merged by GsPushSlice's equals and hashCode.
   */
  private final Set<GsPushSlice> pushSlices = new HashSet<>();

  public void add(@NotNull GsPushSlice gsPushSlice) {
    pushSlices.add(gsPushSlice);
  }

  @Nullable
  public GsPushSlice getSliceForSkip(@NotNull GsRef ref, int skip) {
    GsPushSlice bestPushSlice = null;
    for(GsPushSlice pushSlice : pushSlices) {
      if (!isPushSliceEligible(pushSlice, ref, skip)) {
        continue;
      }
      // Example: slices for the ref with skips 0, 2 and 5 and a requested skip of 3 give the slice
      // with skip 2. A requested skip below every slice's skip gives null.
      if (bestPushSlice==null || bestPushSlice.getSkip()<pushSlice.getSkip()) {
        bestPushSlice=pushSlice;
      }
    }
    return bestPushSlice;
  }

  private boolean isPushSliceEligible(@NotNull GsPushSlice pushSlice, @NotNull GsRef ref, int skip) {
    return pushSlice.getRef().equals(ref) && pushSlice.getSkip() <= skip;
  }

  @NotNull
  public Collection<GsPushSlice> asCollection() {
    // A read-only view backed by the live set, so later add calls show through it.
    return Collections.unmodifiableCollection(pushSlices);
  }

  @Nullable
  public GsPushSlice getPushSliceAfter(@NotNull GsPushSlice interestingSlice) {
    GsRef ref = interestingSlice.getRef();
    GsPushSlice foundPushSlice = null;
    for(GsPushSlice pushSlice : pushSlices) {
      if (!pushSlice.getRef().equals(ref)) {
        continue;
      }
      if (pushSlice.getSkip() <= interestingSlice.getSkip()) {
        continue;
      }
      // Example: for slices with skips 0, 2 and 5, the slice after skip 2 is the one with skip 5.
      // The slice with the largest skip has nothing after it and gets null.
      if (foundPushSlice==null || foundPushSlice.getSkip() > pushSlice.getSkip()) {
        foundPushSlice = pushSlice;
      }
    }
    return foundPushSlice;
  }
}
