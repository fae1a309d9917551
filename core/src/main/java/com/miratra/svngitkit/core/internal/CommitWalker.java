/*
 * Thin wrapper around one JGit RevWalk. Callers set a filter and sort, mark start and
 * uninteresting commits, then pull commits through next(), nextCommit() or the iterator, and all
 * of these consume the same walk state. reset() clears that state so the walk can be reused, and
 * dispose() releases its resources.
 */
package com.miratra.svngitkit.core.internal;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.errors.RevWalkException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class CommitWalker implements Iterable {

  final RevWalk walk;

  public CommitWalker(RevWalk revWalk) {
    walk = revWalk;
  }

  @Override
  public Iterator iterator() {
    return walk.iterator();
  }

  public void setRevFilter(RevFilter revFilter) {
    walk.setRevFilter(revFilter);
  }

  public void markStart(RevCommit revCommit) throws IOException {
    walk.markStart(revCommit);
  }

  public void markStarts(Collection revCommits) throws IOException {
    walk.markStart(revCommits);
  }

  public void markUninteresting(RevCommit revCommit) throws IOException {
    // The commit is parsed through this walk first, so the uninteresting flag lands on this walk's
    // own RevCommit instance even when the argument came from another walk.
    walk.markUninteresting(walk.parseCommit(revCommit));
  }

  public RevCommit next() throws IOException {
    return walk.next();
  }

  public void setSort(RevSort revSort) {
    walk.sort(revSort);
  }

  public void setSortWithOptions(RevSort revSort, boolean extraSort) {
    walk.sort(revSort, extraSort);
  }

  public void reset() {
    walk.reset();
  }

  public void dispose() {
    walk.dispose();
  }

  /**
   * Reads the next commit from the walk and returns null once the walk is exhausted.
   */
  public RevCommit nextCommit() {
    try {
      return walk.next();
    } catch (IOException e) {
      // Rewrapping as the unchecked RevWalkException matches how the walk's iterator reports read
      // failures.
      throw new RevWalkException(e);
    }
  }
}
