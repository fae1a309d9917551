/*
 * Models one commit as a history-graph node whose parent list is filled at construction or on
 * first request. A node built from a parsed RevCommit wraps its parent ids at once; one built from
 * an id alone asks the shared GsHistoryDataLoader on the first getParents call and keeps the
 * answer. Equality and hashing use only the commit id, so separate nodes for one commit match in
 * sets and as map keys.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class GsHistoryData {

    private final GsObjectId commitId;
    private List<GsHistoryData> parents;

    private GsHistoryDataLoader loader;

    /**
     * Parents stay null so that the first getParents call loads them through the loader.
     */
    GsHistoryData(GsHistoryDataLoader loader, GsObjectId commitId) {
        this.loader = loader;
        this.commitId = commitId;
        parents = null;
    }

    GsHistoryData(GsHistoryDataLoader loader, RevCommit revCommit) {
        this.loader = loader;
        this.commitId = GsObjectId.fromObjectIdNotNull(revCommit.copy());
        // Parent nodes are built here directly rather than through the loader's cache.
        parents = convertParents(revCommit);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GsHistoryData that = (GsHistoryData) o;
        return !(commitId != null ? !commitId.equals(that.commitId) : that.commitId != null);
    }

    @Override
    public int hashCode() {
        return commitId != null ? commitId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return commitId.toString();
    }

    public GsObjectId getCommitId() {
        return commitId;
    }

    public List<GsHistoryData> getParents() throws GsException {
        // Null means not yet loaded; an empty list marks a root commit and is not reloaded.
        if (parents == null) {
            parents = loadParents();
        }
        return parents;
    }

    public int getParentCount() throws GsException {
        return getParents().size();
    }

    public GsHistoryData getParent(int i) throws GsException {
        // Indexes at or past the parent count give null instead of an exception, e.g. getParent(1)
        // on a single-parent commit.
        if (i >= getParentCount()) {
            return null;
        }
        return getParents().get(i);
    }

    public List<GsHistoryData> convertParents(RevCommit revCommit) {
        List<GsHistoryData> parents = new ArrayList<GsHistoryData>(revCommit.getParentCount());
        if (revCommit.getParentCount() > 0) {
            for (RevCommit commit : revCommit.getParents()) {
                parents.add(new GsHistoryData(loader, GsObjectId.fromObjectId(commit.copy())));
            }
        }
        return parents;
    }

    public boolean isMergeCommit() throws GsException {
        return getParentCount() > 1;
    }

    private List<GsHistoryData> loadParents() throws GsException {
        return loader.loadHistoryParents(getCommitId());
    }
}
