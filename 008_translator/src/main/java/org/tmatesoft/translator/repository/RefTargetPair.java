package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.model.GitObjectId;

/**
 * refTarget may be an annotated tag; peeledTarget is the object reached after peeling.
 */
class RefTargetPair {
    final GitObjectId refTarget;
    final GitObjectId peeledTarget;

    public RefTargetPair(GitObjectId refTarget, GitObjectId peeledTarget) {
        this.refTarget = refTarget;
        this.peeledTarget = peeledTarget;
    }
}
