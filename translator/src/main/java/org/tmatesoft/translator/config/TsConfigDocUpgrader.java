package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsResourceBundle;

public class TsConfigDocUpgrader {

	@NotNull
	private final File configFile;

	@NotNull
	private final TsResourceBundle oldBundle;

	@NotNull
	private final TsResourceBundle newBundle;

	@NotNull
	private String encoding;

	@NotNull
	private String bundleKey;

	/**
	 * Create new configuration upgrader for specified parameters. Will replace
	 * old configuration file documentation with new from specified bundle.
	 * 
	 * @param configFile
	 *            configuration file to upgrade.
	 * @param bundleKey
	 *            bundle key.
	 * @param oldBundle
	 *            old resource bundle to replace in configuration file.
	 * @param newBundle
	 *            new bundle to replace with.
	 * @param encoding
	 *            configuration file encoding or null for UTF-8.
	 */
	public TsConfigDocUpgrader(File configFile, String bundleKey, TsResourceBundle oldBundle, TsResourceBundle newBundle, String encoding) {

		// The path is made absolute so that getParentFile() below is non-null even for a bare file
		// name.
		this.configFile = configFile == null ? null : configFile.getAbsoluteFile();
		this.oldBundle = oldBundle;
		this.bundleKey = bundleKey == null ? "confing" : bundleKey;
		this.newBundle = newBundle;
		this.encoding = encoding == null ? "UTF-8" : encoding;
	}

	/**
	 * Replace documentation in configuration file with specified parameters.
	 */
	public void upgrade() {
		// With any of these missing, the upgrade does nothing.
		if (configFile == null || oldBundle == null || newBundle == null) {
			return;
		}

		/*
		 * Prepare doc strings to replace.
		 */
		Map<Pattern, String> replaces = new LinkedHashMap<Pattern, String>();

		// Insertion order is kept: header first, then each section followed by its options in file
		// order.
		recordHeaderReplace(bundleKey, replaces);

		final TsConfigFile oldConfig = TsConfigFile.create(configFile, configFile.getParentFile());

		/*
		 * Validate currently existing configuration file for saving upgraded
		 * contents later.
		 */
		boolean isValidConfigurationFile = false;
		// If the load fails, the header replacement still runs and the file is rewritten below as
		// raw text.
		try {
			oldConfig.load();
			isValidConfigurationFile = true;

			for (String sectionName : oldConfig.getSections()) {

				final TsConfigSection section = TsConfigSection.create(sectionName);
				recordSectionReplace(section, replaces);

				final Set<String> subsections = new LinkedHashSet<String>();
				// Null stands for the options outside any subsection.
				subsections.add(null);
				subsections.addAll(oldConfig.getSubsections(section));

				for (String subsection : subsections) {
					for (TsConfigOption option : oldConfig.getAvailableOptions(section, subsection)) {
						recordOptionReplace(option, replaces);
					}
				}
			}
		} catch (TsException e) {
			TsLogger.getLogger().info(e);
		}

		/*
		 * Read current file contents.
		 */
		byte[] configContents;
		try {
			configContents = SVNFileUtil.readFully(configFile);
		} catch (SVNException e) {
			TsLogger.getLogger().info(e);
			return;
		}

		/*
		 * Decode file contents.
		 */
		String configContentsStr;
		try {
			configContentsStr = new String(configContents, encoding);
		} catch (UnsupportedEncodingException e) {
			TsLogger.getLogger().info(e);
			return;
		}

		/*
		 * Nomalize EOLs to \n to simplify and unify patterns.
		 */
		configContentsStr = configContentsStr.replace("\r\n", "\n");
		configContentsStr = configContentsStr.replace("\r", "\n");

		/*
		 * Replace patterns - change specified documentation bits with new text.
		 */
		for (Pattern pattern : replaces.keySet()) {
			final String replaceString = replaces.get(pattern);
			// Only the first match is replaced. The replacement is quoted, so '$' and '\' in the
			// text are literal.
			configContentsStr = pattern.matcher(configContentsStr).replaceFirst(replaceString);
		}

		if (isValidConfigurationFile) {
			/*
			 * Pass replaced text to configuration file, it'll take care of
			 * preserving original values and structure.
			 */
			try {
				oldConfig.fromText(configContentsStr);
				oldConfig.save();
			} catch (TsException e) {
				TsLogger.getLogger().info(e);
			}
		} else {
			/*
			 * Configuration file is broken, so we cannot use it, save new
			 * contents to temporary file and replace original file with it.
			 */
			File tempFile = null;
			try {
				// The text is written to a temp file and renamed over the config. The finally
				// block removes the temp file in every case.
				tempFile = GsFileUtil.createTempFile();
				GsFileUtil.writeFileContents(tempFile, configContentsStr.getBytes(encoding));
				SVNFileUtil.rename(tempFile, configFile);
			} catch (GsException e) {
				TsLogger.getLogger().info(e);
				return;
			} catch (SVNException e) {
				TsLogger.getLogger().info(e);
				return;
			} catch (UnsupportedEncodingException e) {
				TsLogger.getLogger().info(e);
				return;
			} finally {
				if (tempFile != null) {
					GsFileUtil.deleteAll(tempFile);
				}
			}
		}
	}

	private void recordHeaderReplace(String configName, Map<Pattern, String> replacements) {
		final String oldHeader = TsConfigDocGenerator.comment(oldBundle.getConfigFileHeader(configName));
		final String newHeader = TsConfigDocGenerator.comment(newBundle.getConfigFileHeader(configName));

		if (oldHeader.equals(newHeader)) {
			return;
		}

		Pattern findPattern;
		// With no old header, the new one is inserted at the start of the file.
		if ("".equals(oldHeader)) {
			findPattern = Pattern.compile("^");
		} else if ("".equals(newHeader)) {
			// The generator writes a blank line after the header, so removing the header also
			// removes that newline.
			findPattern = Pattern.compile(oldHeader + "\n", Pattern.LITERAL);
		} else {
			findPattern = Pattern.compile(oldHeader, Pattern.LITERAL);
		}
		replacements.put(findPattern, Matcher.quoteReplacement(newHeader));
	}

	private void recordSectionReplace(TsConfigSection section, Map<Pattern, String> replacements) {
		final String oldComment = TsConfigDocGenerator.comment(oldBundle.getConfigSectionDescription(section.getName()));
		final String newComment = TsConfigDocGenerator.comment(newBundle.getConfigSectionDescription(section.getName()));

		if (oldComment.equals(newComment)) {
			return;
		}

		Pattern findPattern;

		if ("".equals(oldComment)) {
			// With no old comment, the new one goes before the first literal "[name]" line,
			// followed by a blank line.
			findPattern = Pattern.compile("[" + section.getName() + "]", Pattern.LITERAL);
			replacements.put(findPattern, Matcher.quoteReplacement(newComment + "\n" + "[" + section.getName() + "]"));
		} else {
			if ("".equals(newComment)) {
				// An emptied description also removes the "# " framing lines the generator writes
				// around it.
				findPattern = Pattern.compile("# \n" + oldComment + "# ", Pattern.LITERAL);
			} else {
				findPattern = Pattern.compile(oldComment, Pattern.LITERAL);
			}
			replacements.put(findPattern, Matcher.quoteReplacement(newComment));
		}
	}

	private void recordOptionReplace(TsConfigOption option, Map<Pattern, String> replacements) {
		final String oldComment = TsConfigDocGenerator.comment(oldBundle.getConfigOptionDescription(option), true);
		final String newComment = TsConfigDocGenerator.comment(newBundle.getConfigOptionDescription(option), true);

		if (oldComment.equals(newComment)) {
			return;
		}

		Pattern findPattern;

		if ("".equals(oldComment)) {
			// With no old comment, the new one goes before the first "\tname =" line in the file
			// that does not already carry it.
			findPattern = Pattern.compile("(?<!" + Pattern.quote(newComment + "\n") + ")" + Pattern.quote("\t" + option.getOptionName() + " ="));
			replacements.put(findPattern, Matcher.quoteReplacement(newComment + "\n" + "\t" + option.getOptionName() + " ="));
		} else {
			findPattern = Pattern.compile(oldComment, Pattern.LITERAL);
			replacements.put(findPattern, Matcher.quoteReplacement(newComment));
		}
	}
}
