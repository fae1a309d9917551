/*
 * Returns the pushed-commit information for a commit id and may fail with GsException.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

public interface IGsPushedCommitDetector {
  GsPushedCommitInfo getPushedCommitInfo(GsObjectId objectId) throws GsException;
}
