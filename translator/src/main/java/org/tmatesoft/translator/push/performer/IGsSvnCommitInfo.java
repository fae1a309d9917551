/*
 * Supplies the message, author and date for a commit; the message and author are resolved against
 * a layout and an author mapping that the caller passes in.
 */
package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;

import java.util.Date;

import org.tmatesoft.translator.repository.TsRepositoryLayout;

public interface IGsSvnCommitInfo {

    public String getCommitMessage(TsRepositoryLayout repositoryLayout);

    public String getCommitAuthor(IGsAuthorMapping authorMapping);

    public Date getCommitDate();
}
