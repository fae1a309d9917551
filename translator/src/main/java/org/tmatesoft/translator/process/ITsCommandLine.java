/*
 * Exposes a parsed command line: an optional command name, its argument list and an input string.
 */
package org.tmatesoft.translator.process;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITsCommandLine {

    @Nullable
    public String getCommandName();

    @NotNull
    public List<String> getArguments();

    @NotNull
    public String getInput();

}
