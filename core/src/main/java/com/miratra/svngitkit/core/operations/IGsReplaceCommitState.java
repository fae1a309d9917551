/*
 * Holds the state for rewriting commits: mappings from old commit ids to replacement and onto
 * commits, forbidden merge parents, visited marks, a commit stack, a merge flag and the head ref.
 * getReplaceCommit and getOntoCommit may return null. persist, abort and isVisited may throw
 * GsException.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRefData;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public interface IGsReplaceCommitState {

    @Nullable
    GsObjectId getReplaceCommit(GsObjectId oldCommit);

    @Nullable
    GsObjectId getOntoCommit(GsObjectId parent);

    boolean isForbiddenMergeParent(GsObjectId oldCommit, GsObjectId parent);

    void putReplaceCommit(GsObjectId oldCommitId, GsObjectId result);

    void putOntoCommit(GsObjectId oldCommitId, GsObjectId newCommitId);

    void putForbiddenMergeParent(GsObjectId oldParentId, GsObjectId newParentId);

    boolean isVisited(GsObjectId oldCommitId) throws GsException;

    void markVisited(GsObjectId oldCommitId);

    /**
     * popCommit returns nothing, so read the top of the stack with peekCommit before popping.
     */
    void popCommit();

    GsObjectId peekCommit();

    void pushCommit(GsObjectId parent);

    void persist() throws GsException;

    void setMergeState(boolean merge);

    void abort() throws GsException;

    boolean hasMoreCommits();

    boolean isMergeState();

    GsRefData getHead();

    void setHead(GsRefData headData);

    Collection<GsObjectId> getOldCommits();

}
