/*
 * Prints the id of each visited commit to standard output, one per line, and ignores the
 * repository and date arguments.
 */
package org.tmatesoft.translator.convert;

import java.io.File;
import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;

final class CommitPrinter implements CommitVisitor {
    @Override
    public void visit(File repository, Date date, RevCommit revCommit) {
        System.out.println(revCommit.name());
    }
}
