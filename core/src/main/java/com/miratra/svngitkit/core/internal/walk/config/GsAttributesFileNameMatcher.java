/*
 * Turns a gitignore-style glob into one java.util.regex Pattern when the matcher is created, then
 * answers matches by testing the whole path against it. The constructor walks the pattern once,
 * escaping literal characters and translating each wildcard, while classEnd decides whether a '['
 * opens a character class. decode uses the same wildcard test, so it rejects the patterns the
 * constructor marks as not simple.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Matches paths against a .gitignore/.gitattributes glob: '*' and '?' stay within one path
 * element, "[...]" is a character class ("[!...]" negated), "**" spans elements and '\' quotes
 * the next character. A leading '/' anchors the pattern, which is always matched against the whole
 * given string ("/a/*.c" matches "a/b.c" but not "a/b/c.c").
 */
public class GsAttributesFileNameMatcher {
    /**
     * True when the pattern has no '*', '?' or character class, so it names one literal path;
     * quoted characters keep it simple.
     */
    private final boolean simple;
    private final Pattern regex;

    @NotNull
    public static GsAttributesFileNameMatcher createInstance(@NotNull String pattern) {
        return new GsAttributesFileNameMatcher(pattern);
    }

    /**
     * Removes the quoting of a pattern without wildcards: "foo\[1\]" gives "foo[1]". A pattern
     * with a wildcard names no single path and fails.
     */
    @NotNull
    public static String decode(@NotNull String pattern) throws GsFormatException {
        final StringBuilder sb = new StringBuilder(pattern.length());
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (c == '\\') {
                // A lone trailing backslash has nothing to quote, so decoding cannot tell which
                // character was meant.
                if (i + 1 >= pattern.length()) {
                    throw new GsFormatException("Pattern '" + pattern + "' ends with an escape character");
                }
                sb.append(pattern.charAt(++i));
            } else if (c == '*' || c == '?' || (c == '[' && classEnd(pattern, i) > 0)) {
                throw new GsFormatException("Pattern '" + pattern + "' contains wildcards and cannot be decoded");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private GsAttributesFileNameMatcher(@NotNull String pattern) {
        // The regex must match the whole path anyway, so the leading '/' is dropped; matches drops
        // one from the path too.
        if (pattern.startsWith("/")) {
            pattern = pattern.substring(1);
        }
        final StringBuilder sb = new StringBuilder();
        boolean simple = true;
        final int length = pattern.length();
        for (int i = 0; i < length; i++) {
            final char c = pattern.charAt(i);
            // A backslash quotes the next character; a trailing backslash with nothing after it
            // falls through to appendLiteral and matches a literal backslash.
            if (c == '\\' && i + 1 < length) {
                appendLiteral(sb, pattern.charAt(++i));
            } else if (c == '*') {
                simple = false;
                if (i + 1 < length && pattern.charAt(i + 1) == '*') {
                    i++;
                    final boolean elementStart = i == 1 || pattern.charAt(i - 2) == '/';
                    if (elementStart && i + 1 < length && pattern.charAt(i + 1) == '/') {
                        // "**/" : zero or more leading directories
                        sb.append("(?:.*/)?");
                        i++;
                    } else {
                        sb.append(".*");
                    }
                } else {
                    // A single '*' stops at '/', so "*.c" matches "b.c" but not "a/b.c".
                    sb.append("[^/]*");
                }
            } else if (c == '?') {
                simple = false;
                sb.append("[^/]");
            } else if (c == '[' && classEnd(pattern, i) > 0) {
                simple = false;
                final int end = classEnd(pattern, i);
                int j = i + 1;
                sb.append('[');
                // A negated class also excludes '/', so "[!a]" cannot match across elements.
                if (pattern.charAt(j) == '!' || pattern.charAt(j) == '^') {
                    sb.append('^').append('/');
                    j++;
                }
                for (; j < end; j++) {
                    final char cc = pattern.charAt(j);
                    if (cc == '\\' && j + 1 < end) {
                        appendClassChar(sb, pattern.charAt(++j));
                    } else if (cc == '-') {
                        sb.append('-');
                    } else {
                        appendClassChar(sb, cc);
                    }
                }
                sb.append(']');
                // end indexes the closing ']', and the loop's i++ then moves past it.
                i = end;
            } else {
                // Covers ordinary characters and a '[' with no closing ']', which becomes a
                // literal bracket.
                appendLiteral(sb, c);
            }
        }
        this.simple = simple;
        // DOTALL lets ".*" also match line terminators inside a name.
        this.regex = Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    public boolean isSimple() {
        return simple;
    }

    public boolean matches(@NotNull String path) {
        // Paths are compared without their leading '/', the same way the pattern was stored.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return regex.matcher(path).matches();
    }

    /**
     * Index of the ']' closing the class that starts at start, or -1 when there is none.
     */
    private static int classEnd(String pattern, int start) {
        int j = start + 1;
        if (j < pattern.length() && (pattern.charAt(j) == '!' || pattern.charAt(j) == '^')) {
            j++;
        }
        // A ']' right after the opening bracket belongs to the class.
        if (j < pattern.length() && pattern.charAt(j) == ']') {
            j++;
        }
        for (; j < pattern.length(); j++) {
            final char c = pattern.charAt(j);
            // A backslash skips the next character, so "\]" never closes the class.
            if (c == '\\') {
                j++;
            } else if (c == ']') {
                return j;
            }
        }
        return -1;
    }

    private static void appendLiteral(StringBuilder sb, char c) {
        // Escapes characters that are special in a regex outside a class so they match themselves.
        if ("\\.[]{}()<>*+-=!?^$|".indexOf(c) >= 0) {
            sb.append('\\');
        }
        sb.append(c);
    }

    private static void appendClassChar(StringBuilder sb, char c) {
        // Inside a class '&' is escaped too, since Java reads "&&" as class intersection.
        if ("\\[]^&-".indexOf(c) >= 0) {
            sb.append('\\');
        }
        sb.append(c);
    }
}
