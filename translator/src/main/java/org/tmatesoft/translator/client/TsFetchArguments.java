/*
 * Holds and checks the fetch command's arguments: exactly one value, the repository path, plus an
 * optional asynchronous flag, with options looked up in TsFetch.DESCRIPTION.
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsFetchArguments extends TsCommandLineArguments implements ITsRepositoryArguments {

    public TsFetchArguments(@NotNull ITsCommandLine commandLine) throws TsException {
        super(commandLine);
    }

    @Override
    @NotNull
    protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
        return findOption(name, fullName, TsFetch.DESCRIPTION.getOptions());
    }

    @Override
    protected void validate() throws TsException {
        if (getValues().isEmpty()) {
            throw TsCommandLineException.create("Subversion repository path is not specified.");
        }

        if (getValues().size() != 1) {
            throw TsCommandLineException.create("More than one path specified.");
        }
    }

    /**
     * Reads the first value as a path; validate rejects zero or several values, and get(0) would
     * throw on an empty list.
     */
    public File getPath() {
        return getValuesAsPaths().get(0);
    }

    /**
     * True when the asynchronous option was given on the command line.
     */
    public boolean isAsynchronously() {
        return hasOption(TsCommandLineOption.ASYNCHRONOUSLY);
    }
}
