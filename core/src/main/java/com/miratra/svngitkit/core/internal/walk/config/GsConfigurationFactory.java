/*
 * Builds ignore or attributes configs from raw file bytes. The bytes are split into lines with the
 * given encoder, and each line is trimmed, parsed into the line class that matches the config
 * type, and appended in file order. The public loaders cast the result to the concrete config
 * class and wrap IOException in GsException.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;
import com.miratra.svngitkit.core.internal.eol.GsEolUtil;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Load & interpret content from .gitattributes or .gitignore file(s)
 */
public class GsConfigurationFactory {

    public static GsGitIgnore loadGitIgnore(final String path, final byte[] contents, final IGsPathEncoder encoder) throws GsException {
        try {
            // The cast holds because createConfig returns a GsGitIgnore for GIT_IGNORE.
            return (GsGitIgnore)loadConfig(path, contents, GsConfigurationType.GIT_IGNORE, encoder);
        } catch (IOException e) {
            throw GsException.wrap(e);
        }
    }

    public static GsGitAttributes loadGitAttributes(final String path, final byte[] contents, final IGsPathEncoder encoder) throws GsException {
        try {
            return (GsGitAttributes)loadConfig(path, contents, GsConfigurationType.GIT_ATTRIBUTES, encoder);
        } catch (IOException e) {
            throw GsException.wrap(e);
        }
    }

    @Nullable
    private static GsConfigAbstract loadConfig(final String path, final byte[] contents, final GsConfigurationType type, final IGsPathEncoder encoder) throws GsException, IOException {
        final GsConfigAbstract config = createConfig(path, type);
        final List<String> lines = GsEolUtil.splitIntoLines(contents, encoder);
        loadConfigContents(config, lines, type);
        return config;
    }


    /**
     * Also works on an existing config: new lines are added after any lines it already has.
     */
    public static GsConfigAbstract loadConfigContents(GsConfigAbstract config, List<String> lines, GsConfigurationType type) throws IOException, GsException {
        for (String line : lines) {
            // trim strips leading and trailing whitespace, such as a trailing '\r', before
            // parsing. Blank lines are still added, so toString writes one line for each line the
            // split produced.
            line = line.trim();
            final GsLineAbstract configLine = createLine(type);
            configLine.setLine(line);
            config.addLine(configLine);
        }

        return config;
    }

    public static GsConfigAbstract createConfig(final String path, final GsConfigurationType type) {
        switch (type) {
            case GIT_IGNORE:
                return new GsGitIgnore(path);
            case GIT_ATTRIBUTES:
                return new GsGitAttributes(path);
        }
        // Reached only for a constant not handled above; a null type already fails at the switch
        // with NullPointerException.
        throw new UnsupportedOperationException();
    }

    private static GsLineAbstract createLine(final GsConfigurationType type) {
        switch (type) {
            case GIT_IGNORE:
                return new GsGitIgnoreLine();
            case GIT_ATTRIBUTES:
                return new GsAttributesLine();
        }
        throw new UnsupportedOperationException();
    }

    public static enum GsConfigurationType {
        GIT_IGNORE,
        GIT_ATTRIBUTES
    }
}
