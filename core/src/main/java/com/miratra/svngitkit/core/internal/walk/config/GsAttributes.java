package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.InvalidPatternException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parsed contents of one .gitattributes file: "pattern attr1 -attr2 !attr3 attr4=value" lines.
 * Later lines take priority over earlier ones, as in git.
 */
public class GsAttributes {

    private final List<GsAttributesEntry> entries = new ArrayList<>();

    /**
     * Splits one line into its attributes (appended to the list) and returns the pattern, or null
     * for a blank line or a comment.
     */
    @Nullable
    public static String parse(@NotNull String line, @NotNull List<GsAttribute> attributes) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#")) {
            return null;
        }
        final String[] tokens = line.split("[ \t]+");
        for (int i = 1; i < tokens.length; i++) {
            final String token = tokens[i];
            if (token.startsWith("-")) {
                attributes.add(new GsAttribute(token.substring(1), GsAttributeValue.UNSET));
            } else if (token.startsWith("!")) {
                attributes.add(new GsAttribute(token.substring(1), null));
            } else {
                final int eq = token.indexOf('=');
                if (eq < 0) {
                    attributes.add(new GsAttribute(token, GsAttributeValue.SET));
                } else {
                    attributes.add(new GsAttribute(token.substring(0, eq), GsAttributeValue.createValue(token.substring(eq + 1))));
                }
            }
        }
        return tokens[0];
    }

    /**
     * Adds the lines read from the reader; lines with a pattern that cannot be compiled are
     * skipped.
     */
    public void parse(@NotNull Reader reader) throws IOException {
        final BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            final List<GsAttribute> attributes = new ArrayList<>();
            final String pattern = parse(line, attributes);
            if (pattern == null) {
                continue;
            }
            try {
                entries.add(new GsAttributesEntry(pattern, attributes.toArray(new GsAttribute[attributes.size()]), line));
            } catch (InvalidPatternException e) {
                // git ignores such lines as well
            }
        }
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Passes the attributes of every line matching the path (relative to the directory of this
     * file) to the collector, last line first. Keys already in keysToIgnore are skipped and every
     * key passed is added, so a key is reported once, with its highest-priority value.
     * Directory-only patterns ("dir/") never match, the path being that of a file.
     *
     * @return false when the collector asked to stop
     */
    public boolean collect(@NotNull String path, @NotNull GsAttributesCollector collector, @NotNull Set<String> keysToIgnore) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            final GsAttributesEntry entry = entries.get(i);
            if (entry.pattern.endsWith("/")) {
                continue;
            }
            // Patterns without '/' match the file name at any depth; others the whole path.
            final String subject = entry.pattern.indexOf('/') < 0 ? GsPathUtil.getName(path) : path;
            if (!entry.matcher.matches(subject)) {
                continue;
            }
            for (int j = entry.attributes.length - 1; j >= 0; j--) {
                final GsAttribute attribute = entry.attributes[j];
                if (!keysToIgnore.add(attribute.getKey())) {
                    continue;
                }
                if (!collector.collect(attribute)) {
                    return false;
                }
            }
        }
        return true;
    }
}
