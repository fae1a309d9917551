/*
 * Maps between short author names and full identities (name plus email) in both directions. It
 * searches a list of records in order and, when nothing matches, asks an optional fallback
 * mapping. All comparisons ignore case and the first matching record in list order wins, so a
 * later duplicate is never returned for the same key. With no match and no fallback the result is
 * null. Iteration yields the records in their stored order, which is the order the authors-file
 * writer saves them in.
 */
package com.miratra.svngitkit.core.internal.authormapping;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsAuthorMapping implements IGsAuthorMapping, Iterable<GsAuthorMapping.Record> {

	public static class Record {
		private final String shortName;
		private final String name;
		private final String email;

		public Record(@NotNull final String shortName, @NotNull final String name, @NotNull final String email) {
			this.shortName = shortName;
			this.name = name;
			this.email = email;
		}

		public boolean correspondsToShortName(@NotNull final String shortName) {
			return this.shortName.equalsIgnoreCase(shortName);
		}

		public boolean correspondsToEmail(@NotNull final String email) {
			return this.email.equalsIgnoreCase(email);
		}

		public boolean correspondsToName(@NotNull final String name) {
			return this.name.equalsIgnoreCase(name);
		}

		@NotNull
		public String getShortName() {
			return shortName;
		}

		@NotNull
		public String getName() {
			return name;
		}

		@NotNull
		public String getEmail() {
			return email;
		}
	}

	private final List<Record> records;
	private final IGsAuthorMapping fallbackMapping;

	/**
	 * Keeps the given list itself, not a copy, so it shares the builder's list; only code in this
	 * package can construct it.
	 */
	GsAuthorMapping(@NotNull final List<Record> records, @Nullable final IGsAuthorMapping fallbackMapping) {
		this.records = records;
		this.fallbackMapping = fallbackMapping;
	}

	@Nullable
	public String getShortName(@NotNull final PersonIdent personIdent) {
		final String email = personIdent.getEmailAddress();
		final String name = personIdent.getName();

		// Tries the strictest key first: a record matching both name and email, then email alone,
		// then name alone. If the email matches record A and the name matches record B, A is
		// returned.
		Record record = findRecordByNameAndEMail(name, email);
		if (record == null) {
			record = findRecordByEMail(email);
		}
		if (record == null) {
			record = findRecordByName(name);
		}

		return record == null ? getFallbackShortName(personIdent) : record.getShortName();
	}

	@Nullable
	public PersonIdent getPersonIdent(@Nullable final String shortName, @NotNull final String uuid, @NotNull final Date date) {
		// A null short name is searched as the empty string, so only a record with an empty short
		// name can match it; the fallback still receives the original null.
		final Record record = findRecordByShortName(shortName == null ? "" : shortName);
		// The supplied date is kept but the time zone is always UTC.
		return record == null
				? getFallbackPersonIdent(shortName, uuid, date)
				: new PersonIdent(record.getName(), record.getEmail(), date, TimeZone.getTimeZone("UTC"));
	}

	public Iterator<Record> iterator() {
		return records.iterator();
	}

	@Nullable
	private IGsAuthorMapping getFallbackMapping() {
		return fallbackMapping;
	}

	private boolean hasFallbackMapping() {
		return getFallbackMapping() != null;
	}

	@Nullable
	private String getFallbackShortName(@NotNull final PersonIdent personIdent) {
		if (!hasFallbackMapping()) {
			return null;
		}

		return getFallbackMapping().getShortName(personIdent);
	}

	@Nullable
	private PersonIdent getFallbackPersonIdent(@Nullable final String shortName, @NotNull final String uuid, @NotNull final Date date) {
		if (!hasFallbackMapping()) {
			return null;
		}

		return getFallbackMapping().getPersonIdent(shortName, uuid, date);
	}

	@Nullable
	private Record findRecordByNameAndEMail(@NotNull final String name, @NotNull final String email) {
		for (final Record record : records) {
			if (record.correspondsToName(name)) {
				if (record.correspondsToEmail(email)) {
					return record;
				}
			}
		}
		return null;
	}

	@Nullable
	private Record findRecordByName(@NotNull final String name) {
		for (final Record record : records) {
			if (record.correspondsToName(name)) {
				return record;
			}
		}
		return null;
	}

	@Nullable
	private Record findRecordByEMail(@NotNull final String email) {
		for (final Record record : records) {
			if (record.correspondsToEmail(email)) {
				return record;
			}
		}
		return null;
	}

	@Nullable
	private Record findRecordByShortName(@NotNull final String shortName) {
		for (final Record record : records) {
			if (record.correspondsToShortName(shortName)) {
				return record;
			}
		}

		return null;
	}
}
