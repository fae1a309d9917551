/*
 * Defines git operations on GsRepository objects instead of File paths: rebase and its abort,
 * checkout, commit and repack, plus copyObjectDb between two repositories. It inherits option
 * lookups from IGsRepositoryOptionsProvider and mergeTree from IGsMergeToolKit.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsGitToolKit extends IGsRepositoryOptionsProvider, IGsMergeToolKit {

    void abortRebase(GsRepository gitRepository)
        throws IOException, GsException;

    /**
     * headData is annotated nullable, unlike the non-null refData of checkout.
     */
    void rebase(GsRepository gitRoot, @Nullable GsRefData headData, GsObjectId onto, GsObjectId upstream)
        throws IOException, GsException;

    void checkout(GsRepository gitRoot, @NotNull GsRefData rebaseHead, boolean inConflict)
        throws GsException, IOException;

    void checkForRebasePossibility(GsRepository gitRoot)
        throws GsException;

    void commit(GsRepository repo, String commitMessage)
        throws IOException, GsException;

    void copyObjectDb(GsRepository src, GsRepository dst)
        throws GsException;

    void repack(GsRepository repository, boolean aggressive, boolean prune)
        throws GsException;
}
