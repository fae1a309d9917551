/*
 * Callback that takes a JGit RevCommit reported by a commit-log traversal.
 */
package org.tmatesoft.translator.repository;

import org.eclipse.jgit.revwalk.RevCommit;

public interface ITsCommitLogHandler {
  void handleCommit(RevCommit revCommit);
}
