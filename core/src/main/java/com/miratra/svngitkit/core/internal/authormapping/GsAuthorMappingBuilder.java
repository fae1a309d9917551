/*
 * Collects author records in the order they are added, plus an optional fallback mapping, and
 * turns them into a GsAuthorMapping; each setter returns the builder so calls can be chained.
 */
package com.miratra.svngitkit.core.internal.authormapping;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsAuthorMappingBuilder {

	private final List<GsAuthorMapping.Record> records = new ArrayList<GsAuthorMapping.Record>();
	private IGsAuthorMapping fallbackMapping = null;

	@NotNull
	public GsAuthorMappingBuilder setFallbackMapping(@Nullable final IGsAuthorMapping fallbackMapping) {
		this.fallbackMapping = fallbackMapping;
		return this;
	}

	@NotNull
	public GsAuthorMappingBuilder addAuthorMappingRecord(@NotNull final String shortName,
														 @NotNull final String name,
														 @NotNull final String email) {
		final GsAuthorMapping.Record record = new GsAuthorMapping.Record(shortName, name, email);
		records.add(record);
		return this;
	}

	@NotNull
	public GsAuthorMapping build() {
		// Hands over this builder's own list, so records added after build also show up in the
		// built mapping.
		return new GsAuthorMapping(records, fallbackMapping);
	}
}
