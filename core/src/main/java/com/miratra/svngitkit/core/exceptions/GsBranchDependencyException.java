/*
 * A GsException that keeps the collection of GsPushSlice values it was given and builds its
 * message from their refs. getDependencies returns that same collection.
 */
package com.miratra.svngitkit.core.exceptions;

import com.miratra.svngitkit.core.operations.GsPushSlice;

import java.util.Collection;

public class GsBranchDependencyException extends GsException {
  private final Collection<GsPushSlice> dependencies;

  public GsBranchDependencyException(final Collection<GsPushSlice> dependencies) {
    super(composeMessage(dependencies));
    this.dependencies = dependencies;
  }

  public Collection<GsPushSlice> getDependencies() {
    return dependencies;
  }

  /**
   * Each ref is followed by a space, so refs a and b give the fixed prefix, then "a b " with a
   * trailing space. An empty collection gives only the prefix, and a null one throws in the loop.
   */
  private static String composeMessage(final Collection<GsPushSlice> launchData) {
    final StringBuilder messageBuilder = new StringBuilder("Merge commit depends on other branches which have not been included for this dcommit: ");
    for (final GsPushSlice data : launchData) {
      messageBuilder.append(data.getRef());
      messageBuilder.append(' ');
    }

    return messageBuilder.toString();
  }
}
