/*
 * Counts distinct authors across Subversion log entries and Git commits by collecting them into
 * one set whose size getAuthorsCount reports. Subversion authors are added as given, while a Git
 * commit contributes its committer, or its author when it has no committer, reduced to a lowercase
 * "name <email>" key.
 */
package org.tmatesoft.translator.repository;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

public class TsCommitterCounter implements ISVNLogEntryHandler, ITsCommitLogHandler {

    private final Set<String> authors = new HashSet<String>();

    @Override
    public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
        if (logEntry == null) {
            return;
        }

        add(logEntry.getAuthor());
    }

    @Override
    public void handleCommit(RevCommit commit) {
        if (commit == null) {
            return;
        }

        PersonIdent ident = commit.getCommitterIdent();

        if (ident == null) {
            ident = commit.getAuthorIdent();
        }

        String author = toCanonicalNam(ident);

        add(author);
    }

    /**
     * Builds the key, e.g. a name of Dev and an email of Dev@Host become "dev <dev@host>"; a null
     * identity gives the empty string, and a missing name or email leaves its part of the key
     * empty.
     */
    @NotNull
    private String toCanonicalNam(@Nullable PersonIdent ident) {
        if (ident == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();

        if (ident.getName() != null) {
            buffer.append(ident.getName().toLowerCase());
        }

        buffer.append(" <");

        if (ident.getEmailAddress() != null) {
            buffer.append(ident.getEmailAddress().toLowerCase());
        }

        buffer.append(">");

        return buffer.toString();
    }

    /**
     * A HashSet keeps one null element, so all log entries with no author count together as one
     * author, distinct from the empty-string key.
     */
    private void add(@Nullable String author) {
        authors.add(author);
    }

    public int getAuthorsCount() {
        return authors.size();
    }

}
