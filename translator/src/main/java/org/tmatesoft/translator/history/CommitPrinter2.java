/*
 * Prints the hex name of each visited commit to standard output, one per line.
 */
package org.tmatesoft.translator.history;

import org.eclipse.jgit.revwalk.RevCommit;

class CommitPrinter2 implements CommitListener {

  public void visit(RevCommit commitId) {
    System.out.println(commitId.name());
  }
}
