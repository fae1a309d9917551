package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;

import java.util.Date;

import org.tmatesoft.translator.push.performer.IGsSvnCommitInfo;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

/**
 * Commit data already worked out by the scheduler: the message and the mapped Subversion author
 * are returned as given, whatever the layout or mapping.
 */
public class GsSvnCommitInfo implements IGsSvnCommitInfo {

    private final String message;
    private final String author;
    private final Date date;

    public GsSvnCommitInfo(String message, String author, Date date) {
        this.message = message;
        this.author = author;
        this.date = date;
    }

    public String getCommitMessage(TsRepositoryLayout repositoryLayout) {
        return message;
    }

    public String getCommitAuthor(IGsAuthorMapping authorMapping) {
        return author;
    }

    public Date getCommitDate() {
        return date;
    }

    @Override
    public String toString() {
        return "SvnCommitInfo[" + author + ", " + date + "]";
    }
}
