// Stand-in host value: one ref update, as the host hands it to events and hooks.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.RefChangeType;
import org.eclipse.jgit.lib.ObjectId;

public class HostRefChange implements RefChange {
    private final String refId;
    private final String fromHash;
    private final String toHash;

    public HostRefChange(String refId, ObjectId from, ObjectId to) {
        this.refId = refId;
        this.fromHash = ObjectId.toString(from == null ? ObjectId.zeroId() : from);
        this.toHash = ObjectId.toString(to == null ? ObjectId.zeroId() : to);
    }

    public String getRefId() {
        return refId;
    }

    public String getFromHash() {
        return fromHash;
    }

    public String getToHash() {
        return toHash;
    }

    public RefChangeType getType() {
        return ObjectId.zeroId().name().equals(fromHash) ? RefChangeType.ADD
                : ObjectId.zeroId().name().equals(toHash) ? RefChangeType.DELETE : RefChangeType.UPDATE;
    }
}
