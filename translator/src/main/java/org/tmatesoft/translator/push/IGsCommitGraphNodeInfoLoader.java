/*
 * Loads node information either from a graph node or from a bare commit id. Both methods must
 * return non-null and may fail with GsException.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import org.jetbrains.annotations.NotNull;

public interface IGsCommitGraphNodeInfoLoader {
  @NotNull
  GsCommitGraphNodeInfo loadNodeInfoForNode(IGsCommitGraphNode node) throws GsException;

  @NotNull
  GsCommitGraphNodeInfo loadNodeInfo(GsObjectId commitId) throws GsException;
}
