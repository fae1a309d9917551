package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.internal.walk.config.GsGitIgnoreLine;

import java.util.List;

/**
 * Translates subversion autoprops definitions to .gitignore files.
 */
public interface IGsGitIgnoreTranslator {

	/**
	 * Returns .gitignore lines derived from the given auto props.
	 */
	List<GsGitIgnoreLine> getDefaultGitIgnoreLines(GsAutoProps autoProps);
}
