/*
 * Receives commits as a CommitListener and prints each commit's hex id to standard output.
 */
package org.tmatesoft.translator.history;

import org.eclipse.jgit.revwalk.RevCommit;

class CommitPrinter implements CommitListener {

    public void printCommit(RevCommit gitCommit) {
        System.out.println(gitCommit.name());
    }

}
