/*
 * Merges a repository's tree against a list of merge bases. FAIL is a default whose mergeTree
 * throws GsMergeException on every call, so any merge routed through it fails.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsMergeException;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.io.IOException;
import java.util.List;

public interface IGsMergeToolKit {

    IGsMergeToolKit FAIL = new IGsMergeToolKit() {
        @Override
        public void mergeTree(GsRepository gitRoot, List<GsObjectId> mergeBases) throws GsMergeException {
            throw new GsMergeException("Default merger: always fails");
        }
    };

    void mergeTree(GsRepository gitRoot, List<GsObjectId> mergeBases)
        throws GsException, IOException;

}
