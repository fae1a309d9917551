/*
 * Contract for turning a git identity into a short author name and a short name back into an
 * identity. It comes with two ready instances: one that derives both values from its input and one
 * that never maps anything.
 */
package com.miratra.svngitkit.core.internal.authormapping;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsAuthorMapping {

	IGsAuthorMapping DEFAULT = new IGsAuthorMapping() {
		@NotNull
		public String getShortName(@NotNull final PersonIdent personIdent) {
			return personIdent.getName();
		}

		@NotNull
		public PersonIdent getPersonIdent(@Nullable final String shortName, @NotNull final String uuid, @NotNull final Date date) {
			// With no short name the identity becomes '(no author)'; the email joins the short
			// name and the uuid with '@', and the time zone is UTC.
			final String notNullShortName = shortName == null ? "(no author)" : shortName;
			return new PersonIdent(notNullShortName, notNullShortName + "@" + uuid, date, TimeZone.getTimeZone("UTC"));
		}
	};

	IGsAuthorMapping EMPTY = new IGsAuthorMapping() {
		@Nullable
		public String getShortName(@NotNull final PersonIdent personIdent) {
			return null;
		}

		@Nullable
		public PersonIdent getPersonIdent(@Nullable final String shortName, @NotNull final String uuid, @NotNull final Date date) {
			return null;
		}
	};

	@Nullable
	String getShortName(@NotNull final PersonIdent personIdent);

	@Nullable
	PersonIdent getPersonIdent(@Nullable final String shortName, @NotNull final String uuid, @NotNull final Date date);

}
