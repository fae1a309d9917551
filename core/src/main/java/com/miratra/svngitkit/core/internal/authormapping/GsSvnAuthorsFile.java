/*
 * Reads and writes author mapping files in which each line has the form 'short = Full Name
 * <email>'. The static entry points wrap a file in an instance. Its load opens a stream, decodes
 * it with the given charset, and feeds each line through the parser into a GsAuthorMappingBuilder.
 * Save iterates the mapping's records and writes one composed line per record. File I/O failures
 * surface as GsException, but the stream-based load lets IOException through; lines that do not
 * fit the format are skipped, so malformed content never makes loading fail.
 */
package com.miratra.svngitkit.core.internal.authormapping;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnAuthorsFile {

	private final File file;

	@NotNull
	public static GsAuthorMapping load(@NotNull final File file) throws GsException {
		return load(file, null);
	}

	@NotNull
	public static GsAuthorMapping loadWithFallback(@NotNull final File file, @Nullable final IGsAuthorMapping fallbackMapping) throws GsException {
		return loadWithFallback(file, fallbackMapping, null);
	}

	public static void save(@NotNull final GsAuthorMapping authorMapping, @NotNull final File file) throws GsException {
		save(authorMapping, file, null);
	}

	@NotNull
	public static GsAuthorMapping load(@NotNull final File file, @Nullable final String encoding) throws GsException {
		return loadWithFallback(file, null, encoding);
	}

	@NotNull
	public static GsAuthorMapping loadWithFallback(@NotNull final File file,
												   @Nullable final IGsAuthorMapping fallbackMapping,
												   @Nullable final String encoding) throws GsException {
		final GsSvnAuthorsFile svnAuthorsFile = new GsSvnAuthorsFile(file);
		return svnAuthorsFile.load(fallbackMapping, encoding);
	}

	public static void save(@NotNull final GsAuthorMapping authorMapping,
	                        @NotNull final File file,
	                        @Nullable final String encoding) throws GsException {
		final GsSvnAuthorsFile svnAuthorsFile = new GsSvnAuthorsFile(file);
		svnAuthorsFile.save(authorMapping, encoding);
	}

	@NotNull
	public static GsAuthorMapping load(@NotNull final InputStream inputStream, @Nullable final IGsAuthorMapping fallbackMapping, @Nullable final String encoding) throws IOException {
		final Reader reader;

		// A null encoding means InputStreamReader uses the platform default charset.
		if (encoding == null) {
			reader = new InputStreamReader(inputStream);
		} else {
			reader = new InputStreamReader(inputStream, encoding);
		}

		final BufferedReader bufferedReader = new BufferedReader(reader);
		return loadFromReader(bufferedReader, fallbackMapping);
	}

	public GsSvnAuthorsFile(@NotNull final File file) {
		this.file = file;
	}

	@NotNull
	public GsAuthorMapping load(@Nullable final IGsAuthorMapping fallbackMapping, @Nullable final String encoding) throws GsException {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			return load(inputStream, fallbackMapping, encoding);
		} catch (IOException e) {
			throw GsException.wrap(e);
		} finally {
			GsFileUtil.close(inputStream);
		}
	}

	public void save(@NotNull final GsAuthorMapping authorMapping, @Nullable final String encoding) throws GsException {
		PrintWriter printWriter = null;
		try {
			// Opening a PrintWriter on the file truncates any existing content, so saving replaces
			// the file rather than appending to it.
			printWriter = encoding == null ? new PrintWriter(file) : new PrintWriter(file, encoding);
			saveToWriter(printWriter, authorMapping);
		} catch (FileNotFoundException e) {
			throw GsException.wrap(e);
		} catch (UnsupportedEncodingException e) {
			throw GsException.wrap(e);
		} finally {
			GsFileUtil.close(printWriter);
		}
	}

	@NotNull
	private static GsAuthorMapping loadFromReader(@NotNull final BufferedReader bufferedReader, @Nullable IGsAuthorMapping fallbackMapping) throws IOException {
		final GsAuthorMappingBuilder authorMappingBuilder = new GsAuthorMappingBuilder();
		authorMappingBuilder.setFallbackMapping(fallbackMapping);

		// Reads until readLine returns null at end of stream; every line, blank ones included,
		// goes to the parser, which decides what to keep.
		for (; ; ) {
			final String line = bufferedReader.readLine();
			if (line == null) {
				break;
			}

			parseRecordToBuilder(line, authorMappingBuilder);
		}

		return authorMappingBuilder.build();
	}

	private static void saveToWriter(@NotNull final PrintWriter printWriter, @NotNull final GsAuthorMapping authorMapping) {
		for (final GsAuthorMapping.Record record : authorMapping) {
			printRecord(printWriter, record);
		}
	}

	private static void parseRecordToBuilder(@NotNull final String line, @NotNull final GsAuthorMappingBuilder authorMappingBuilder) {
		parseLineToBuilder(line, authorMappingBuilder);
	}

	private static void printRecord(@NotNull final PrintWriter printWriter, @NotNull final GsAuthorMapping.Record record) {
		final String line = composeLine(record.getShortName(), record.getName(), record.getEmail());
		printWriter.println(line);
	}

	private static void parseLineToBuilder(@NotNull final String line, @NotNull final GsAuthorMappingBuilder authorMappingBuilder) {
		// Trimming first lets indented lines and trailing spaces through; a line that is empty
		// after trimming adds nothing.
		String work = line.trim();
		if (work.length() == 0) {
			return;
		}

		if (work.startsWith("#") || work.startsWith(";")) {
			// Comment line
			return;
		}

		// The first '=' splits the short name from the rest, so a short name cannot contain '='
		// while the name part may.
		int equalityPos = work.indexOf('=');
		if (equalityPos == -1) {
			return;
		}

		final String shortName = work.substring(0, equalityPos).trim();
		work = work.substring(equalityPos + "=".length()).trim();
		// The rest must end with '>' and contain a '<', and the name is what precedes the first
		// '<'. Example: 'jd = J D <m>' gives short name 'jd' and rest 'J D <m>', with lessPos 4,
		// so the name is 'J D' and the email, taken from index 5 up to the final '>', is 'm'.
		if (!work.endsWith(">")) {
			return;
		}

		final int lessPos = work.indexOf('<');
		if (lessPos == -1) {
			return;
		}

		final String name = work.substring(0, lessPos).trim();
		// The email is the trimmed text between the first '<' and the final '>'; empty angle
		// brackets give an empty email.
		work = work.substring(lessPos + "=".length(), work.length() - ">".length()).trim();
		final String email = work;
		authorMappingBuilder.addAuthorMappingRecord(shortName, name, email);
	}

	@NotNull
	private static String composeLine(@NotNull final String shortName, @NotNull final String name, @NotNull final String email) {
		// Writes the same shape the parser reads, with single spaces around '='; a short name
		// containing '=' or a name containing '<' would not read back the same way.
		return shortName + " = " + name + " <" + email + ">";
	}
}
