/*
 * Maps between Git identities and short author names using a mapping loaded from a file, and
 * reloads that mapping when the file's modification time changes. Each lookup first gets the
 * current Snapshot, which pairs a loaded mapping with the modification time read just before
 * loading it. An outdated snapshot triggers a reload that replaces the shared reference. When
 * loading fails, the previous snapshot stays in use; at the start that is a snapshot holding only
 * the fallback.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMapping;
import com.miratra.svngitkit.core.internal.authormapping.GsSvnAuthorsFile;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;

/**
 * TsAuthorsFile is an extension over GsAuthorsFile
 * supporting reloading file if it's modified.
 * 
 */
public class TsAuthorsFile implements IGsAuthorMapping {
	@NotNull
	private final File authorsFile;
	@Nullable
	private final String encoding;
	@Nullable
	private final IGsAuthorMapping fallback;
	@NotNull
	private final AtomicReference<Snapshot> snapshot;
	
	/**
	 * Create new AuthorsFile for specified file, encoding and fallback mapping.
	 * 
	 * @param authorsFile file to monitor and load.
	 * @param encoding authors file encoding.
	 * @param fallback fallback mapping used if actual file doesn't specify it or not exist.
	 */
	public TsAuthorsFile(@NotNull File authorsFile, @Nullable String encoding, @Nullable IGsAuthorMapping fallback) {
		this.authorsFile = authorsFile;
		this.encoding = encoding;
		this.fallback = fallback;
		// The seed snapshot wraps the fallback with timestamp 0, so if the first load fails the
		// fallback answers lookups and the next lookup tries the file again.
		this.snapshot = new AtomicReference<Snapshot>(reloadAuthorsFile(new Snapshot(fallback, 0)));
	}
	
	@Nullable
	public String getShortName(@NotNull PersonIdent personIdent) {
		final Snapshot actualSnapshot = getActualSnapshot();

		TsLogger.getLogger().info("Fetching short name for '%s' from '%s'", personIdent, authorsFile);
		return actualSnapshot.mapping.getShortName(personIdent);
	}
	
	@Nullable
	public PersonIdent getPersonIdent(@Nullable String shortName, @NotNull String uuid, @NotNull Date date) {
		final Snapshot actualSnapshot = getActualSnapshot();
		
		return actualSnapshot.mapping.getPersonIdent(shortName, uuid, date);
	}
	
	private Snapshot getActualSnapshot() {
		final Snapshot actualSnapshot = snapshot.get();
		
		if (actualSnapshot.isOutdated()) {
			final Snapshot updatedSnapshot = reloadAuthorsFile(actualSnapshot);
			snapshot.set(updatedSnapshot);
			return updatedSnapshot;
		}
		
		return actualSnapshot;
	}
	
	private Snapshot reloadAuthorsFile(@NotNull Snapshot currentSnapshot) {
		try {
			// The timestamp is read before loading, so an edit made while the file is being loaded
			// leaves an older timestamp, and the next lookup reloads instead of missing the
			// change.
			final long timestamp = authorsFile.lastModified();
			final GsAuthorMapping mapping = GsSvnAuthorsFile.loadWithFallback(authorsFile, fallback, encoding);
			return new Snapshot(mapping, timestamp);
		} catch (GsException e) {
			// Ignore FileNotFound error
			if (!(e.getCause() instanceof FileNotFoundException)) {
				TsLogger.getLogger().info(e, "Failed to load authors file at '%s'", authorsFile);
			}
			// The old snapshot keeps its old timestamp, so as long as the file still differs in
			// time and fails to load, every lookup retries the load.
			return currentSnapshot;
		}
	}
	
	private class Snapshot {
		private final IGsAuthorMapping mapping;
		private final long timestamp;

		private Snapshot(IGsAuthorMapping mapping, long timestamp) {
			this.mapping = mapping;
			this.timestamp = timestamp;
		}

		private boolean isOutdated() {
			// A zero timestamp, as in the seed snapshot, always counts as outdated. Otherwise any
			// difference in the file's time, earlier or later, triggers a reload, and
			// File.lastModified reports 0 for a missing file.
			return timestamp == 0 || authorsFile.lastModified() != timestamp;
		}
	}
}
