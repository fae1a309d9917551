package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.internal.walk.config.GsAttributesLine;

import java.util.List;

/**
 * Translates subversion autoprops definitions to .gitattributes files.
 */
public interface IGsGitAttributesTranslator {

	/**
	 * Returns .gitattributes lines derived from the given auto props.
	 */
	List<GsAttributesLine> getDefaultGitAttributesLines(GsAutoProps autoProps);
}
