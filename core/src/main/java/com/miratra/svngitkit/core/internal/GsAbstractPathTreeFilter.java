package com.miratra.svngitkit.core.internal;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * Base for path filters on a non-recursive walk. Subclasses choose which entries to accept, and
 * which accepted directories should still be descended into instead of accepted whole.
 */
public abstract class GsAbstractPathTreeFilter extends TreeFilter {
  protected abstract boolean shouldInclude(TreeWalk walk);

  protected abstract boolean shouldVisitIncluded(TreeWalk walk);

  /**
   * Accepts included entries that need no further visiting; for all other
   * entries, trees are entered manually and the entry itself is rejected.
   */
  @Override
  public boolean include(TreeWalk walk) throws IOException {
    if (this.shouldInclude(walk)) {
      if (!this.shouldVisitIncluded(walk)) {
        return true;
      }
    }

    // Directories not accepted whole are entered here, so their children are still offered to this
    // filter. The directory entry itself is dropped.
    if (walk.getFileMode(0).equals(FileMode.TREE)) {
      walk.enterSubtree();
    }

    return false;
  }

  @Override
  public boolean shouldBeRecursive() {
    return false;
  }

  /**
   * Returns the same instance instead of a copy. This class keeps no per-walk state of its own.
   */
  @Override
  public TreeFilter clone() {
    return this;
  }
}
