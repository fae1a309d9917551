/*
 * Adapts translator ref deltas into Stash RefChange objects: the ref name and old/new object ids
 * become the ref id and from/to hashes. The change type comes from comparing those ids with the
 * zero object id.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.RefChangeType;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.tmatesoft.translator.hook.TsRefDelta;

public class SgRefChange implements RefChange {

    private final String refId;
    private final String fromHash;
    private final String toHash;
    private final RefChangeType type;

    /**
     * Keeps input order; the list is presized to the delta count, and an empty input gives an
     * empty result.
     */
    public static Collection<RefChange> toRefChanges(List<TsRefDelta> commandDeltas){
        List<RefChange> refChanges = new ArrayList<RefChange>(commandDeltas.size());
        for (TsRefDelta commandDelta : commandDeltas) {
            refChanges.add(toRefChange(commandDelta));
        }
        return refChanges;
    }

    public static RefChange toRefChange(TsRefDelta commandDelta){
        // Object ids become hash strings through toString.
        return new SgRefChange(commandDelta.getRef().getName(), commandDelta.getOldObjectId().toString(), commandDelta.getNewObjectId().toString(), getRefChangeType(commandDelta));
    }

    public static RefChangeType getRefChangeType(TsRefDelta commandDelta){
        // The new id is tested first, so a delta whose old and new ids are both zero counts as
        // DELETE; only a zero old id with a non-zero new id counts as ADD, and anything else is
        // UPDATE.
        if (GsObjectId.zeroId().equals(commandDelta.getNewObjectId())) {
            return RefChangeType.DELETE;
        }
        if (GsObjectId.zeroId().equals(commandDelta.getOldObjectId())) {
            return RefChangeType.ADD;
        }
        return RefChangeType.UPDATE;
    }

    public SgRefChange(String refId, String fromHash, String toHash, RefChangeType type){
        this.refId = refId;
        this.fromHash = fromHash;
        this.toHash = toHash;
        this.type = type;
    }

    @Nonnull
    @Override
    public String getRefId() {
        return refId;
    }

    @Nonnull
    @Override
    public String getFromHash() {
        return fromHash;
    }

    @Nonnull
    @Override
    public String getToHash() {
        return toHash;
    }

    @Nonnull
    public RefChangeType getType() {
        return type;
    }
}
