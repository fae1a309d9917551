package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes a signature line "<prefix>: <value>" in a commit message. The line is kept as
 * a paragraph of its own after the message: "message\n\n<prefix>: <value>\n". When a message has
 * several such lines, the last one counts.
 */
public class GsCommitSignatureProcessor {
	@NotNull
	private final String linePrefix;

	public GsCommitSignatureProcessor(@NotNull String signaturePrefix) {
		this.linePrefix = signaturePrefix + ": ";
	}

	/**
	 * The value of the signature line, or null when the message has none.
	 */
	@Nullable
	public String getLineWithSignature(@Nullable String message) {
		if (message == null) {
			return null;
		}
		final int start = findSignatureLine(message);
		if (start < 0) {
			return null;
		}
		return message.substring(start + linePrefix.length(), lineEnd(message, start)).trim();
	}

	/**
	 * The message without its signature line and the blank lines around it.
	 */
	@NotNull
	public String removeLineWithSignature(@NotNull String message) {
		final int start = findSignatureLine(message);
		if (start < 0) {
			return message;
		}
		final String before = trimTrailingNewlines(message.substring(0, start));
		final int end = lineEnd(message, start);
		String after = message.substring(end);
		int afterStart = 0;
		while (afterStart < after.length() && (after.charAt(afterStart) == '\n' || after.charAt(afterStart) == '\r')) {
			afterStart++;
		}
		after = after.substring(afterStart);
		if (before.length() == 0 || after.length() == 0) {
			return before + after;
		}
		return before + "\n\n" + after;
	}

	/**
	 * Replaces the signature line of the message by one with the given value, placed at the end;
	 * a null value only removes it.
	 */
	@NotNull
	public String setLineWithSignature(@Nullable String message, @Nullable String value) {
		final String text = trimTrailingNewlines(removeLineWithSignature(message == null ? "" : message));
		if (value == null) {
			return text;
		}
		return (text.length() == 0 ? "" : text + "\n\n") + linePrefix + value + "\n";
	}

	private int findSignatureLine(@NotNull String message) {
		int start = message.lastIndexOf(linePrefix);
		while (start > 0 && message.charAt(start - 1) != '\n') {
			start = message.lastIndexOf(linePrefix, start - 1);
		}
		return start;
	}

	private static int lineEnd(@NotNull String message, int start) {
		final int end = message.indexOf('\n', start);
		return end < 0 ? message.length() : end;
	}

	@NotNull
	private static String trimTrailingNewlines(@NotNull String s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
			end--;
		}
		return s.substring(0, end);
	}
}
