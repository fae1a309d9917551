// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import java.util.Date;

/**
 * Unlike SVNKit's class, holds no error message and has no getErrorMessage() for commit warnings.
 */
public class SVNCommitInfo  {
    private final long newRevision;
    private final String author;
    private final Date date;

    public SVNCommitInfo() { this(-1, null, null); }

    public SVNCommitInfo(long newRevision, String author, Date date) {
        this.newRevision = newRevision;
        this.author = author;
        this.date = date;
    }

    public long getNewRevision() { return newRevision; }
    public String getAuthor() { return author; }
    public Date getDate() { return date; }

    @Override
    public String toString() { return "r" + newRevision + " by " + author + " at " + date; }
}
