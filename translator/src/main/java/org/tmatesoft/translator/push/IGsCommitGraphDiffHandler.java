/*
 * Callback that receives one commit id together with the pushed-commit information found for it;
 * it may fail with GsException.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

public interface IGsCommitGraphDiffHandler {
    void handleCommit(GsObjectId commitId, GsPushedCommitInfo pushedCommitInfo) throws GsException;
}
