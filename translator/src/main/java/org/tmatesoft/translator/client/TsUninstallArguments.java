/*
 * Parses the uninstall command line: exactly one positional Subversion repository path and an
 * optional "purge" flag, with option lookup and the command name taken from
 * TsUninstall.DESCRIPTION.
 */
package org.tmatesoft.translator.client;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsUninstallArguments extends TsCommandLineArguments implements ITsRepositoryArguments {

    static final TsCommandLineOption PURGE = TsCommandLineOption.create("purge", null, false, true);


    public TsUninstallArguments(@NotNull ITsCommandLine commandLine) throws TsException {
        super(commandLine);
    }

    @NotNull
    protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
        return findOption(name, fullName, TsUninstall.DESCRIPTION.getOptions());
    }

    /**
     * Rejects zero paths with "Subversion repository path is not specified." and two or more, e.g.
     * "uninstall /a /b", with "Too many paths specified.". This keeps the single-value assertion
     * in getPath true.
     */
    protected void validate() throws TsException {
        if (getValues().isEmpty()) {
            throw TsCommandLineException.create("Subversion repository path is not specified.");
        } else if (getValues().size() != 1) {
            throw TsCommandLineException.create("Too many paths specified.");
        }
    }

    @Nullable
    public String getCommandName() {
        return TsUninstall.DESCRIPTION.getCommandName();
    }

    @NotNull
    public File getPath() {
        // Returns the only value as a File; the path is not resolved or checked for existence
        // here.
        final List<String> values = getValues();
        GsAssert.assertTrue(values.size() == 1);
        String path = values.get(0);
        return new File(path);
    }

    /**
     * True when "purge" appears on the command line; it is passed to repository.uninstall and also
     * picks the wording of the listener's messages.
     */
    public boolean isPurge() {
        return hasOption(PURGE);
    }
}
