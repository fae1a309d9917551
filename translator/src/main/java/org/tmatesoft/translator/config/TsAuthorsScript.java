/*
 * Maps between Git identities and short author names by running an external program, writing a
 * query to its standard input and parsing its output. Both directions build the input as lines
 * ending in the system line separator. They run the program synchronously in the given working
 * directory with an empty extra environment map and read the first non-blank output lines. A null
 * identity or short name, a null output, or output lacking a required line is handed to the
 * fallback mapping, which yields null when no fallback was given.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsPlatform;

/**
 * TsAuthorsScript is an implementation of IGsAuthorMapping
 * which uses specified script to perform actual user mapping.
 * 
 */
public class TsAuthorsScript implements IGsAuthorMapping {
	
	@NotNull
	private final TsProgramDefinition authorsScript;
	@Nullable
	private final IGsAuthorMapping fallbackMapping;
	@NotNull
	private final String encoding;
	@NotNull
	private final File workingDirectory;
	
	/**
	 * Create new AuthorsScript.
	 * 
	 * @param workingDirectory working directory to run script in.
	 * @param authorsScript script file to run.
	 * @param encoding authors script encoding or null for UTF-8.
	 * @param fallback fallback mapping to use if script fails or returns empty input.
	 */
	public TsAuthorsScript(@NotNull File workingDirectory, @NotNull TsProgramDefinition authorsScript, @Nullable String encoding,
			@Nullable IGsAuthorMapping fallback) {
		this.workingDirectory = workingDirectory;
		this.authorsScript = authorsScript;
		// A null encoding becomes UTF-8, and this charset name is what runSyncProgram receives for
		// the program's text.
		this.encoding = encoding == null ? "UTF-8" : encoding;
		this.fallbackMapping = fallback;
	}

	public String getShortName(PersonIdent personIdent) {
		if (personIdent == null) {
			return getFallbackShortName(personIdent);
		}

		StringBuilder input = new StringBuilder();

		// The program gets two lines, name then email. Blank values are replaced with the
		// placeholders "anonymous" and "none" so neither line is empty, while non-blank values are
		// sent untrimmed.
		String name;
		if (personIdent.getName() != null && !"".equals(personIdent.getName().trim())) {
			name = personIdent.getName();
		} else {
			name = "anonymous";
		}
		input.append(name);
		input.append(TsFileUtil.getSystemEOL());
		
		String emailAddress;
		if (personIdent.getEmailAddress() != null && !"".equals(personIdent.getEmailAddress().trim())) {
			emailAddress = personIdent.getEmailAddress();
		} else {
			emailAddress = "none";
		}
		input.append(emailAddress);
		input.append(TsFileUtil.getSystemEOL());
		
		TsLogger.getLogger().info("Fetching short name by running '%s'", authorsScript.getProgramPath());
		TsLogger.getLogger().info("name='%s', email='%s'", name, emailAddress);
		
		final String output = TsPlatform.runSyncProgram(authorsScript.getProgramPath(), authorsScript.getProgramArguments(), input.toString(), encoding, Collections.<String,String>emptyMap(), workingDirectory);
		
		if (output == null) {
			TsLogger.getLogger().info("Output is null.");
			return getFallbackShortName(personIdent);
		}
		// Splitting on each CR or LF separately leaves empty strings inside CRLF pairs, which the
		// blank check skips. The first non-blank line, trimmed, is the short name, so output of
		// CRLF, "  jdoe ", CRLF yields "jdoe".
		final String[] lines = output.split("[\r\n]");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null && lines[i].trim().length() > 0) {
				TsLogger.getLogger().info("shortname='%s'", lines[i].trim());
				return lines[i].trim();
			}
		}
		// Output that exists but is all blank is answered by the fallback.
		TsLogger.getLogger().info("Output is empty.");
		return getFallbackShortName(personIdent);
	}
	
	public PersonIdent getPersonIdent(String shortName, String uuid, Date date) {
		if (shortName == null) {
			return getFallbackPersonIdent(shortName, uuid, date);
		}
		
		// The trimmed name, or "anonymous" when blank, is both the program's single input line and
		// the name any later fallback call receives.
		shortName = shortName.trim();
		if ("".equals(shortName)) {
			shortName = "anonymous";
		}

		StringBuilder input = new StringBuilder();
		input.append(shortName);
		input.append(TsFileUtil.getSystemEOL());
		
		TsLogger.getLogger().info("Fetching Git ident by running '%s'", authorsScript.getProgramPath());
		TsLogger.getLogger().info("name='%s'", shortName);
		
		final String result = TsPlatform.runSyncProgram(authorsScript.getProgramPath(), authorsScript.getProgramArguments(), input.toString(), encoding, Collections.<String,String>emptyMap(), workingDirectory);
		
		if (result == null) {
			TsLogger.getLogger().info("Output is null.");
			return getFallbackPersonIdent(shortName, uuid, date);
		}
		
		final String[] lines = result.split("[\r\n]");
		String fullName = null;
		String emailAddress = null;
		// The first non-blank line is the full name and the second is the email, with blank lines
		// between them skipped; lines after the email are ignored.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null && lines[i].trim().length() > 0) {
				if (fullName == null) {
					TsLogger.getLogger().info("name='%s'", lines[i].trim());
					fullName = lines[i].trim();
				} else if (emailAddress == null) {
					TsLogger.getLogger().info("email='%s'", lines[i].trim());
					emailAddress = lines[i].trim();
					break;
				}
			}
		}
		
		if (fullName == null || "".equals(fullName.trim())) {
			TsLogger.getLogger().info("Output is empty.");
			return getFallbackPersonIdent(shortName, uuid, date);
		}
		
		// A name without an email is not accepted: the whole output is logged and the fallback
		// answers instead.
		if (emailAddress == null || "".equals(emailAddress.trim())) {
			TsLogger.getLogger().info("Output has no email:");
			TsLogger.getLogger().info(result);
			return getFallbackPersonIdent(shortName, uuid, date);
		}

		// The identity carries the caller's date and is pinned to the UTC time zone whatever the
		// system default is.
		return new PersonIdent(fullName, emailAddress, date, TimeZone.getTimeZone("UTC"));
	}
	
	
	private PersonIdent getFallbackPersonIdent(String shortName, String uuid, Date date) {
		return fallbackMapping != null ? fallbackMapping.getPersonIdent(shortName, uuid, date) : null;
	}
	
	/**
	 * Returns null when no fallback mapping was given, which then becomes getShortName's final
	 * answer.
	 */
	public String getFallbackShortName(PersonIdent personIdent) {
		return fallbackMapping != null ? fallbackMapping.getShortName(personIdent) : null;
	}
}
