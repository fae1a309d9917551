/*
 * Rejects a path when any of the given regular expressions finds a match anywhere in it. The
 * expressions are compiled once in the constructor, and a null list rejects nothing.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsRegExPathFilter extends GsPathFilter {

	@NotNull
	private final List<Pattern> skipPatterns;

	/**
	 * An invalid expression makes Pattern.compile throw during construction.
	 */
	public GsRegExPathFilter(@Nullable final List<String> skipPatterns) {
		if (skipPatterns == null) {
			this.skipPatterns = Collections.emptyList();
		} else {
			this.skipPatterns = new ArrayList<>(skipPatterns.size());
			for (final String skipPattern : skipPatterns) {
				this.skipPatterns.add(Pattern.compile(skipPattern));
			}
		}
	}

	@Override
	public boolean rejectInternal(@Nullable final GsBranchBinding branchBinding, @NotNull final String path, final boolean file) {
		for (final Pattern skipPattern : skipPatterns) {
			if (reject(skipPattern, path)) {
				return true;
			}
		}

		return false;
	}

	private boolean reject(@NotNull final Pattern skipPattern, @NotNull final String path) {
		// Uses find() rather than matches(), so an unanchored 'tmp' also hits 'src/tmpdir/a'.
		// Matching the whole path needs ^ and $ in the expression.
		final Matcher matcher = skipPattern.matcher(path);
		return matcher.find();
	}
}
