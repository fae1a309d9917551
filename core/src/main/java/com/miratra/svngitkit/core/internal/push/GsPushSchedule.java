/*
 * Holds an ordered list of push slices together with the slice dependency map that produced it.
 * sortByDependencies performs a depth-first walk with an explicit stack, so each slice's
 * dependencies come before it. createOptimizedSchedule collapses adjacent slices of the same ref
 * and carries the same dependency map over, which runCommands consults when skipping failed work.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.operations.GsPushSlice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

public class GsPushSchedule {

  private final List<GsPushSlice> pushSlices;
  private final GsPushSlicesDependencies dependencies;

  @NotNull
  public static GsPushSchedule sortByDependencies(@NotNull GsUnsortedPushSlices unsortedPushSlices, @NotNull GsPushSlicesDependencies dependencies) {
    List<GsPushSlice> pushSlices = sortByDependencies(unsortedPushSlices.asCollection(), dependencies);
    return new GsPushSchedule(pushSlices, dependencies);
  }

  /**
   * The list is stored as given, and getPushSlices returns that same list.
   */
  public GsPushSchedule(@NotNull List<GsPushSlice> pushSlices, GsPushSlicesDependencies dependencies) {
    this.pushSlices = pushSlices;
    this.dependencies = dependencies;
  }

  public List<GsPushSlice> getPushSlices() {
    return pushSlices;
  }

  @NotNull
  public GsPushSchedule createOptimizedSchedule() {
    List<GsPushSlice> pushSlices = getPushSlices();
    List<GsPushSlice> optimizedPushSlices = optimize(pushSlices);
    return new GsPushSchedule(optimizedPushSlices, dependencies);
  }

  public Collection<GsPushSlice> getDependencies(GsPushSlice pushSlice) {
    return dependencies.getDependencies(pushSlice);
  }

  @NotNull
  private static List<GsPushSlice> sortByDependencies(@NotNull Collection<GsPushSlice> unsortedPushSlices, @NotNull GsPushSlicesDependencies dependencies) {
    List<GsPushSlice> result = new ArrayList<>();
    Stack<GsPushSlice> dataStack = new Stack<>();
    for (GsPushSlice pushSlice : unsortedPushSlices) {
      dataStack.push(pushSlice);
      while (dataStack.size() > 0) {
        GsPushSlice data = dataStack.peek();
        boolean pushed = false;
        Collection<GsPushSlice> dependenciesForPushSlice = dependencies.getDependencies(data);
        // Every dependency not yet covered by result is pushed, so one pass can stack several of
        // them at once.
        for (GsPushSlice dependency : dependenciesForPushSlice) {
          if (!containsDependency(result, dependency)) {
            pushed = true;
            dataStack.push(dependency);
          }
        }

        if (!pushed) {
          // The same slice can reach the stack through several dependents, so this check keeps it
          // from being added twice.
          if (!containsDependency(result, data)) {
            result.add(data);
          }
          dataStack.pop();
        }
      }
    }

    return result;
  }

  /**
   * A slice counts as present when result holds the same ref with a skip that is smaller or equal.
   * For example, with (A,2) in the result, (A,4) is covered but (A,1) is not.
   */
  private static boolean containsDependency(@NotNull List<GsPushSlice> result, @NotNull GsPushSlice dependency) {
    for (GsPushSlice data : result) {
      if (data.getRef().equals(dependency.getRef())) {
        if (data.getSkip() <= dependency.getSkip()) {
          return true;
        }
      }
    }

    return false;
  }

  @NotNull
  private static List<GsPushSlice> optimize(@NotNull List<GsPushSlice> launchData) {
    GsPushSlice previous = null;
    List<GsPushSlice> filtered = new ArrayList<>();
    for (GsPushSlice data : launchData) {
      if (previous != null && !previous.getRef().equals(data.getRef())) {
        filtered.add(previous);
      }
      previous = data;
    }
    if (previous != null) {
      filtered.add(previous);
    }
    return filtered;
  }

}
