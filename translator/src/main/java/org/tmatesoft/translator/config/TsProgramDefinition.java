/*
 * Holds an external program parsed from a configured command line: an executable path plus the
 * arguments that follow it. TsLocationConfig.getAuthorsFiles returns lists of these.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.util.TsFileUtil;

public class TsProgramDefinition {
    @NotNull
    private final File path;

    @NotNull
    private final List<String> defaultArguments;

    /**
     * Tokenizes the line with TsCommandLine and returns null for a null line or one with no
     * tokens. The first token is the program and any later tokens become the arguments. A relative
     * program is resolved against basePath, so "bin/map -x" with basePath /cfg gives path
     * /cfg/bin/map and arguments [-x].
     */
    public static TsProgramDefinition fromCommandLine(@Nullable String commandLine, @NotNull File basePath) {
        if (commandLine == null) {
            return null;
        }

        List<String> tokens = TsCommandLine.tokenizeCommandLine(commandLine);
        if (tokens == null || tokens.size() == 0) {
            return null;
        }

        String programPath = tokens.get(0);
        File path = new File(programPath);

        List<String> arguments;

        if (tokens.size() > 1) {
            // subList returns a view backed by the tokens list rather than a separate copy.
            arguments = tokens.subList(1, tokens.size());
        } else {
            arguments = Collections.emptyList();
        }

        if (path.isAbsolute()) {
            return new TsProgramDefinition(path, arguments);
        } else {
            return new TsProgramDefinition(new File(basePath, programPath), arguments);
        }
    }

    private TsProgramDefinition(File programPath, List<String> defaultArguments) {
        this.path = programPath;
        this.defaultArguments = defaultArguments;
    }

    public File getProgramPath() {
        return path;
    }

    public List<String> getProgramArguments() {
        return defaultArguments;
    }

    public boolean isProgramExecutable() {
        return TsFileUtil.isExecutableFile(getProgramPath());
    }

    @Override
    public String toString() {
        return String.format("[path: %s; arguments: %s]", path, defaultArguments);
    }
}
