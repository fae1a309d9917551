/*
 * Immutable bundle of fetch settings: the provider of fetched commits, an optional reference
 * updater, a glue-fetch flag and a retry count. Values are stored as given, with no checks.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.IGsFetchedCommitsProvider;
import com.miratra.svngitkit.core.internal.editors.IGsReferenceUpdater;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsFetchOptions {

    @NotNull
    private final IGsFetchedCommitsProvider fetchedCommitsProvider;
    /**
     * May be null; the constructor does not check it, so callers of the getter must handle null.
     */
    @Nullable
    private final IGsReferenceUpdater referenceUpdater;
    private final boolean isGlueFetch;
    /**
     * Stored without any range check; zero or a negative value is kept as is.
     */
    private final int retriesCount;

    public TsFetchOptions(
        @NotNull IGsFetchedCommitsProvider fetchedCommitsProvider,
        final IGsReferenceUpdater referenceUpdater,
        boolean glueFetch,
        int retriesCount
    ) {
        this.fetchedCommitsProvider = fetchedCommitsProvider;
        this.referenceUpdater = referenceUpdater;
        this.isGlueFetch = glueFetch;
        this.retriesCount = retriesCount;
    }

    @NotNull
    public IGsFetchedCommitsProvider getFetchedCommitsProvider() {
        return fetchedCommitsProvider;
    }

    @Nullable
    public IGsReferenceUpdater getReferenceUpdater() {
        return referenceUpdater;
    }

    public boolean isGlueFetch() {
        return isGlueFetch;
    }

    public int getRetriesCount() {
        return retriesCount;
    }

}
