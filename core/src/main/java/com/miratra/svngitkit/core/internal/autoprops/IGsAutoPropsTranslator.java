/*
 * Joins the gitignore and gitattributes translators into one type, and its DEFAULT instance
 * produces no lines for either.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.internal.walk.config.GsAttributesLine;
import com.miratra.svngitkit.core.internal.walk.config.GsGitIgnoreLine;

import java.util.Collections;
import java.util.List;

/**
 * Translates subversion autoprops definitions to default git ignores and git attributes.
 */
public interface IGsAutoPropsTranslator extends IGsGitIgnoreTranslator, IGsGitAttributesTranslator {

	IGsAutoPropsTranslator DEFAULT = new IGsAutoPropsTranslator() {
		@Override
		public List<GsAttributesLine> getDefaultGitAttributesLines(GsAutoProps autoProps) {
			// Collections.emptyList is immutable, so callers of DEFAULT cannot append to the
			// result; the given autoProps is not read.
			return Collections.emptyList();
		}

		@Override
		public List<GsGitIgnoreLine> getDefaultGitIgnoreLines(GsAutoProps autoProps) {
			return Collections.emptyList();
		}
	};
}
