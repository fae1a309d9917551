/*
 * Holds a ref's direct target next to its peeled target, as built by RefMap.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.operations.GsObjectId;

class RefTargetPair {
    final GsObjectId refTarget;
    final GsObjectId peeledTarget;

    public RefTargetPair(GsObjectId refTarget, GsObjectId peeledTarget) {
        this.refTarget = refTarget;
        this.peeledTarget = peeledTarget;
    }
}
