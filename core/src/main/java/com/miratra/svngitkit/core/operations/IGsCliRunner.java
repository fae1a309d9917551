/*
 * Contract for running git operations on a repository given as a File path: rebase and its abort,
 * checkout, commit, merge-tree, reset, fetch and repack. It also reads boolean configuration
 * values and extends IGsRepositoryOptionsProvider.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IGsCliRunner extends IGsRepositoryOptionsProvider {

    /**
     * Redeclares the inherited getBooleanValue. returnIfNotSet is the fallback result, as the
     * DEFAULT provider shows by passing it to the config lookup.
     */
    boolean getBooleanValue(GsRepository repository, String section, String name, boolean returnIfNotSet)
        throws GsException;

    void abortRebase(File gitRoot)
        throws IOException, GsException;

    void rebase(File gitDir, GsRefData headData, GsObjectId onto, GsObjectId upstream)
        throws IOException, GsException;

    /**
     * refData is annotated non-null.
     */
    void checkout(File gitRoot, @NotNull GsRefData refData, boolean theirs)
        throws GsException, IOException;

    void checkForRebasePossibility(File gitRoot)
        throws GsException;

    void commit(File gitRoot, String message)
        throws IOException, GsException;

    void mergeTree(File gitRoot, List<GsObjectId> mergeBases)
        throws GsException, IOException;

    void reset(File gitRoot, GsRefData headData, boolean hard) throws GsException;

    void fetch(File repository, File srcRepository, Collection<GsRef> wants)
        throws GsException;

    void repack(File gitRoot, boolean prune, boolean pruneBitmaps) throws GsException;
}
