/*
 * Walks commit history depth first from marked starts, using its own stack instead of RevWalk's
 * traversal, and stops each line of descent at the first commit the filter includes. A commit that
 * fails the filter is skipped, or returned when visitIntermediate is set, and its unseen parents
 * are pushed. A commit the filter includes is returned and its parents are not pushed. All
 * iterators share the one stack, so iterating uses it up.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.log.IGsIterable;
import com.miratra.svngitkit.core.internal.log.IGsIterator;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;

public class GsRevWalkUntilInclude implements IGsIterable<RevCommit> {
  private final RevWalk revWalk;
  private final Stack<RevCommit> commitsStack;
  private RevFilter revFilter;
  private boolean visitIntermediate;

  public GsRevWalkUntilInclude(GsRepository repository) {
    this.revWalk = new RevWalk(repository.getGitRepository());
    commitsStack = new Stack<>();
    // NONE includes no commit, so by default the walk follows every ancestor and returns nothing
    // unless intermediate commits are visited.
    revFilter = RevFilter.NONE;
    visitIntermediate = false;
  }

  @Override
  public IGsIterator<RevCommit> iterator() {
    return new IGsIterator<RevCommit>() {
      // Seeded with the starts present at this moment, so a start that is reached again as a
      // parent is not pushed a second time.
      private final Set<ObjectId> seen = new HashSet<>(commitsStack);

      public boolean hasNext() {
        // True only means commits remain to examine; next can still return null when every
        // remaining one is skipped.
        return commitsStack.size() > 0;
      }

      @Override
      public RevCommit next() throws GsException {
        RevCommit retCommit = null;
        while (true) {
          if (commitsStack.size() == 0) {
            return null;
          }
          try {
            RevCommit revCommit = commitsStack.pop();
            // Parents are marked when pushed, so none sits on the stack twice; this marks starts
            // added after the iterator was created.
            seen.add(revCommit);
            // Parsing fills in the parents and the message the filter may read; commits added
            // through lookupCommit arrive unparsed.
            revWalk.parseBody(revCommit);
            if (revFilter.include(revWalk, revCommit)) {
              return revCommit;
            } else {
              RevCommit[] parents = revCommit.getParents();
              for (RevCommit parent : parents) {
                if (seen.add(parent)) {
                  commitsStack.push(parent);
                }
              }
              if (!visitIntermediate) {
                continue;
              }
              return revCommit;
            }
          } catch (IOException e) {
            throw GsException.wrap(e);
          }

        }
      }
    };
  }

  public void setRevFilter(@NotNull RevFilter revFilter) {
    this.revFilter = revFilter;
  }

  public void setVisitIntermediate(boolean visitIntermediate) {
    this.visitIntermediate = visitIntermediate;
  }

  public void markStart(@NotNull GsObjectId commitId) {
    // lookupCommit gives an unparsed commit, which is parsed only when it is popped; starts go on
    // top of the stack, so the last start marked is examined first.
    commitsStack.add(revWalk.lookupCommit(commitId.toObjectId()));
  }

  public void markStart(@NotNull RevCommit revCommit) {
    commitsStack.add(revCommit);
  }

  public void dispose() {
    revWalk.dispose();
  }
}
