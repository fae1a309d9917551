/*
 * Serves commit graph node info from a snapshot of the current mutable tail nodes, and falls back
 * to the wrapped loader for any other commit id. updateCache fills the snapshot; until it is first
 * called, every lookup goes to the delegate. Results fetched from the delegate are not stored, so
 * only tail nodes are served from memory. Each updateCache call replaces the previous snapshot
 * entirely.
 */
package org.tmatesoft.translator.push.scheduler;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfoLoader;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphNodeInfoLoader;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;

public class GsCachedTailNodeInfoLoader implements IGsCommitGraphNodeInfoLoader {
    private final GsCommitGraphNodeInfoLoader delegate;
    private final InfoCache cache;

    public GsCachedTailNodeInfoLoader(@NotNull GsCommitGraphNodeInfoLoader delegate) {
        this.delegate = delegate;
        this.cache = new InfoCache();
    }

    @NotNull
    public GsCommitGraphNodeInfo loadNodeInfoForNode(IGsCommitGraphNode node) throws GsException {
        // The lookup is keyed by commit id alone, so on a hit the cached info is returned without
        // consulting the node itself.
        GsCommitGraphNodeInfo nodeInfo = cache.getNodeInfo(node.getCommitId());
        if (nodeInfo == null) {
            nodeInfo = delegate.loadNodeInfoForNode(node);
        }
        return nodeInfo;
    }

    @NotNull
    public GsCommitGraphNodeInfo loadNodeInfo(GsObjectId commitId) throws GsException {
        GsCommitGraphNodeInfo nodeInfo = cache.getNodeInfo(commitId);
        if (nodeInfo == null) {
            nodeInfo = delegate.loadNodeInfo(commitId);
        }
        return nodeInfo;
    }

    public void updateCache(Set<GsMutableTailNode> mutableTailNodes) {
        cache.update(mutableTailNodes);
    }

    private static class InfoCache {
        @NotNull
        private Map<GsObjectId, GsCommitGraphNodeInfo> cache = Collections.emptyMap();

        public InfoCache() {
        }

        public void update(@NotNull Set<GsMutableTailNode> mutableTailNodes) {
            // Builds a fresh map and only then assigns it, so nodes missing from the new set drop
            // out. If two tail nodes share a commit id, only one entry survives.
            Map<GsObjectId, GsCommitGraphNodeInfo> newCache = new HashMap<GsObjectId, GsCommitGraphNodeInfo>(mutableTailNodes.size());
            for (GsMutableTailNode mutableTailNode : mutableTailNodes) {
                newCache.put(mutableTailNode.getCommitId(), mutableTailNode.getNodeInfo());
            }
            cache = newCache;
        }

        @Nullable
        public GsCommitGraphNodeInfo getNodeInfo(GsObjectId commitId) {
            // Returns null for any id outside the current snapshot, which tells the loader to ask
            // the delegate.
            return cache.get(commitId);
        }
    }
}
