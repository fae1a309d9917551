/*
 * Parses start command arguments. Exactly one positional parameter is required, and it becomes the
 * target File as given, without resolving it.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.TranslatorException;

public class StartDaemonArgs implements CommandArguments {

    final private File target;

    public StartDaemonArgs( @NotNull CommandLine arguments ) throws TranslatorException {
        final List<String> daemonArgs = arguments.getParameters();
        // Any other count fails: no parameters, or two such as a and b, throws a
        // TranslatorException that lists them.
        if (daemonArgs.size() == 1) {
            target = new File( daemonArgs.get( 0 ) );
        } else {
            throw TranslatorException.create("Invalid arguments for start daemon command %s.", daemonArgs);
        }
    }

    @Override
    @Nullable
    public String getCommandName() {
        return StartCommand.DESCRIPTOR.getName();
    }

    public @NotNull File getTarget() {
        return target;
    }

}
