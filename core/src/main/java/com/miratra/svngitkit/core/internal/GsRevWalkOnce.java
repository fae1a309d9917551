/*
 * Wraps a JGit RevWalk and forwards starts, uninteresting marks, filters, sorting and iteration to
 * it, so every method acts on the same walk state. A walk is set up by marking starts and choosing
 * a sort, then read with next, iterator or findFirstCommit. reset clears the starts so the walk
 * can be used again.
 */
package com.miratra.svngitkit.core.internal;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

/**
 * RevWalk wrapper for marking start points once.
 */
public class GsRevWalkOnce implements Iterable<RevCommit> {
  final RevWalk revWalk;

  public GsRevWalkOnce(RevWalk walk) {
    revWalk = walk;
  }

  @Override
  public Iterator<RevCommit> iterator() {
    return revWalk.iterator();
  }

  public void setRevFilter(RevFilter newFilter) {
    revWalk.setRevFilter(newFilter);
  }

  public void markStart(RevCommit c) throws IOException {
    revWalk.markStart(c);
  }

  public void markStart(Collection<RevCommit> list) throws IOException {
    revWalk.markStart(list);
  }

  public void markUninteresting(RevCommit c) throws IOException {
    // The commit is parsed through this walk first, so the mark lands on the walk's own instance
    // and its parents are known.
    revWalk.markUninteresting(revWalk.parseCommit(c));
  }

  public RevCommit next() throws IOException {
    return revWalk.next();
  }

  public void sort(RevSort s) {
    revWalk.sort(s);
  }

  public void sort(RevSort s, boolean use) {
    revWalk.sort(s, use);
  }

  /**
   * Clears out any marked start points.
   */
  public void reset() {
    revWalk.reset();
  }

  public void dispose() {
    revWalk.dispose();
  }

  public RevCommit findFirstCommit() {
    // Reads from the walk itself, so the returned commit is used up and a later next continues
    // after it; returns null when nothing is left.
    final Iterator<RevCommit> iterator = revWalk.iterator();
    if (iterator.hasNext()) {
      return iterator.next();
    }
    return null;
  }
}
