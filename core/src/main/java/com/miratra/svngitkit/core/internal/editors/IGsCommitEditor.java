/*
 * Extends IGsEditor with setters for the collaborators and options that a commit-producing editor
 * works with, and with getCommittedId for the id of the commit it produced.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.IGsAtticReferenceNamingStrategy;
import com.miratra.svngitkit.core.internal.IGsFetchedCommitsProvider;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsFetchedCommitHandler;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsCommitEditor extends IGsEditor {
	void setLogEntry(GsLogEntry logEntry) throws GsException;

	GsObjectId getCommittedId();

	/**
	 * Accepts any IGsParentsReporter, including DEFAULT_REPORTER and GIT_SVN_REPORTER, which order
	 * the parent candidates differently.
	 */
	void setParentsReporter(IGsParentsReporter parentsReporter);

	IGsParentsReporter getParentsReporter();

	void setFirstFetch(boolean firstFetch);

	void setSubstituteMergeParents(Collection<GsObjectId> substituteMergeParents);

	void setSubstituteRevision(long substituteRevision);

	/**
	 * The commit handler must be non-null, while setReferenceUpdater accepts null according to its
	 * annotation.
	 */
	void setCommitHandler(@NotNull IGsFetchedCommitHandler commitHandler);

	void setAtticReferenceNamingStrategy(IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy);

	void setReferenceUpdater(@Nullable IGsReferenceUpdater referenceUpdater);

	/**
	 * Accepts any strategy, for example SEPARATE, NO_SEPARATE_COPIED_ONLY or
	 * NO_SEPARATE_TAGS_COPIED_ONLY.
	 */
	void setCommitCreationStrategy(IGsCommitCreationStrategy commitCreationStrategy);

	void setFetchedCommitsProvider(IGsFetchedCommitsProvider fetchedCommitsProvider);
}
