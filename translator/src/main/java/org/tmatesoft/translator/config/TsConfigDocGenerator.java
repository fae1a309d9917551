/*
 * Renders a Git-style configuration as commented text. The output starts with a header from the
 * resource bundle, then each section gets a description block and bracketed section lines. Every
 * option is written as "name = value" lines, preceded by its indented bundle description. All
 * output builds up in one buffer that generate fills from header to footer; the buffer is never
 * cleared, so another generate call appends a second copy.
 */
package org.tmatesoft.translator.config;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsResourceBundle;

public class TsConfigDocGenerator {
	public static final String EOL = "\n";
	public static final String TAB = "\t";
		
	private final Config config;
	private final TsResourceBundle bundle;
	private final StringBuilder buffer;

	public TsConfigDocGenerator(Config config, TsResourceBundle bundle) {
		this.config = config;
		this.bundle = bundle;
		this.buffer = new StringBuilder();
	}

	public final String generate() {
		this.appendHeader();
		
		for (String section : config.getSections()) {
			this.appendSection(section);
		}
		
		this.appendFooter();
		
		return buffer.toString();
	}
	
	private void appendHeader() {
		buffer.append(comment(bundle.getConfigFileHeader("config")));
		newLine();
	}
	
	private void appendSection(@Nullable String section) {
		if (section == null) {
			return;
		}		
		// Padding the description with blank lines frames it as "# ", "# text", "# ". An empty
		// description leaves only whitespace, which comment turns into nothing.
		buffer.append(comment(" \n" + bundle.getConfigSectionDescription(section) + "\n" + " "));
		
		final Set<String> subsections = new LinkedHashSet<String>();
		// Adding null first puts options that belong to no subsection before the named
		// subsections, and the set drops any repeated name.
		subsections.add(null);
		subsections.addAll(config.getSubsections(section));
		
		for (String subsection : subsections) {
			final Set<String> options = config.getNames(section, subsection);
			// A subsection without options gets no bracketed section line.
			if (!options.isEmpty()) {
				
				this.appendSectionDefinition(section, subsection);
				newLine();

				boolean isOptionFirstInSection = true;
				for (String option : options) {
					this.appendOptions(section, subsection, option, isOptionFirstInSection);
					isOptionFirstInSection = false;
				}
			}
		}

		newLine();
	}
	
	private void appendOptions(String section, String subsection, String option, boolean isOptionFirstInSection) {
		final TsConfigOption configOption = TsConfigOption.create(section, subsection, option);
		
		final String configOptionDescription = bundle.getConfigOptionDescription(configOption);
		
		// A blank line separates a described option from the option before it. The first option of
		// each subsection follows its bracketed line directly.
		if (configOptionDescription.length() > 0 && !isOptionFirstInSection) {
			newLine();
		}
		buffer.append(comment(configOptionDescription, true));

		// A multi-valued option is written as one line per value, and an option with no values
		// still gets a bare "name =" line.
		final String[] values = config.getStringList(section, subsection, option);
		if (values == null || values.length == 0) {
			buffer.append(TAB);
			buffer.append(option);
			buffer.append(' ');
			buffer.append('=');
			newLine();
		} else {
			for (String value : values) {
				buffer.append(TAB);
				buffer.append(option);
				buffer.append(' ');
				buffer.append('=');
				if (value != null) {
					buffer.append(' ');
					buffer.append(escapeValue(value));
				}
				newLine();
			}
		}
	}
	
	private void appendSectionDefinition(@NotNull String section, @Nullable String subsection) {
		buffer.append('[');
		buffer.append(section);

		if (subsection != null) {
			buffer.append(' ');

			String escapedSubsection = escapeValue(subsection);
			// escapeValue already wraps some values in quotes, for example "a;b" comes back
			// quoted, so quotes are added here only when it did not.
			boolean quoted = escapedSubsection.startsWith("\"") && escapedSubsection.endsWith("\"");
			if (!quoted) {
				buffer.append('\"');
			}
			buffer.append(escapedSubsection);
			if (!quoted) {
				buffer.append('\"');
			}
		}
		
		buffer.append(']');
		
	}
	
	private void appendFooter(){
	
	}
	
	public static String comment(@Nullable String text) {
		return comment(text, false);
	}

	public static String comment(@Nullable String text, boolean indent) {
		if (text == null) {
			return "";
		}
		if ("".equals(text.trim())) {
			return "";
		}
		
		final StringBuilder buffer = new StringBuilder();

		final String[] lines = text.split("[\r\n]");
		for (String line : lines) {
			if (line != null) {
				buffer.append("#");
				// Each line becomes "#" plus a space unless the line is empty or already starts
				// with whitespace, so both " x" and "x" become "# x".
				if (line.length() > 0 && !Character.isWhitespace(line.charAt(0))) {
					buffer.append(' ');
				}
				buffer.append(line);
				buffer.append(EOL);
			}
		}
		
		return indent ? indent(TAB, buffer.toString()) : buffer.toString();
	}

	private static String indent(@Nullable String indentation, @Nullable String text) {
		if (text == null || text.trim().length() == 0) {
			return "";
		}
		
		final StringBuilder buffer = new StringBuilder();

		// Splitting on runs of line breaks drops empty lines, and each remaining line gets the
		// indentation and a "\n" ending.
		final String[] lines = text.split("[\r\n]+");
		for (String line : lines) {
			buffer.append(indentation);
			buffer.append(line);
			buffer.append(EOL);
		}
		
		return buffer.toString();
	}
	
	private void newLine() {
		buffer.append(EOL);
	}
	
	// Escapes a value the way a Git config file expects it
	private static String escapeValue(String x) {
		// An opening quote is inserted at lineStart, the start of the current output line, so
		// everything written on that line so far falls inside it. A newline closes any open quote,
		// writes an escaped newline plus a backslash line continuation, and moves lineStart past
		// them.
		boolean inquote = false;
		int lineStart = 0;
		StringBuilder r = new StringBuilder(x.length());
		for (int k = 0; k < x.length(); k++) {
			final char c = x.charAt(k);
			switch (c) {
			case '\\':
				r.append("\\\\");
				continue;
			case '\n':
				if (inquote) {
					r.append('"');
					inquote = false;
				}
				r.append("\\n\\\n");
				lineStart = r.length();
				continue;
			case '\t':
				r.append("\\t");
				continue;
			case '\b':
				r.append("\\b");
				continue;
			case '"':
				r.append("\\\"");
				continue;
			case ' ':
				// A second consecutive space opens quoting, so "a  b" comes back quoted as a
				// whole; a single space stays unquoted.
				if (!inquote && r.length() > 0
						&& r.charAt(r.length() - 1) == ' ') {
					r.insert(lineStart, '"');
					inquote = true;
				}
				r.append(' ');
				continue;
			case ';':
			case '#':
				// A semicolon or hash would otherwise start a comment in a Git config file, so
				// either one always forces quoting.
				if (!inquote) {
					r.insert(lineStart, '"');
					inquote = true;
				}
				r.append(c);
				continue;
			default:
				r.append(c);
				continue;
			}
		}
		if (inquote) {
			r.append('"');
		}
		return r.toString();
	}
	
}
