/*
 * Combines any number of path filters into one that rejects a path as soon as any member filter
 * rejects it.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Composite of several filters
 */
public class GsChainFilter extends GsPathFilter {
  /**
   * Filters are consulted in the order they were added; the list starts empty and may hold
   * duplicates.
   */
  private final List<GsPathFilter> pathFilters;

  public GsChainFilter() {
    pathFilters = new ArrayList<GsPathFilter>();
  }

  @Override
  public boolean rejectInternal(GsBranchBinding branchBinding, String path, boolean file) {
    // Stops at the first rejecting filter, so later filters are not asked; an empty chain rejects
    // nothing.
    for (final GsPathFilter filter : pathFilters) {
      if (filter.rejectInternal(branchBinding, path, file)) {
        return true;
      }
    }

    return false;
  }

  public boolean add(final GsPathFilter pathFilter) {
    return pathFilters.add(pathFilter);
  }

  public void clear() {
    pathFilters.clear();
  }

  public int size() {
    return pathFilters.size();
  }

}
