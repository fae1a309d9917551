/*
 * Callback told that fromPath at fromRevision was copied to toPath at toRevision. Both paths are
 * annotated non-null.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;

import org.jetbrains.annotations.NotNull;

public interface IGsLayoutChangeHandler {

    void handleBranchCopy(
            @NotNull String fromPath,
            long fromRevision,
            @NotNull String toPath,
            long toRevision)
        throws GsException;

}
