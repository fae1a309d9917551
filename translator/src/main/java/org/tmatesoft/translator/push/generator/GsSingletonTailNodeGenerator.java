/*
 * Wraps one tail node that has already been built as a generator with exactly one state; reset
 * rewinds it so the same node can be handed out again.
 */
package org.tmatesoft.translator.push.generator;

import com.miratra.svngitkit.core.exceptions.GsAssertException;

import java.util.Collections;
import java.util.Iterator;

class GsSingletonTailNodeGenerator implements IGsTailNodeGenerator {

  private final GsCommitGraphTailNode node;

  private Iterator<GsCommitGraphTailNode> iterator;

  GsSingletonTailNodeGenerator(GsCommitGraphTailNode node) {
    this.node = node;
    reset();
  }

  public void reset() {
    // After next() has been called once, hasNext stays false until reset replaces the iterator.
    iterator = Collections.singleton(node).iterator();
  }

  public int getStatesCount() {
    return 1;
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public GsCommitGraphTailNode next() {
    return iterator.next();
  }

  public void remove() {
    throw new GsAssertException("Unsupported operation");
  }

}
