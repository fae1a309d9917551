/*
 * Parses start-shared-daemon arguments, which must be exactly one positional parameter taken as
 * the target directory. Any other count throws a TranslatorException listing the parameters.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.TranslatorException;

public class StartSharedDaemonArgs implements CommandArguments {

    final private File target;

    public StartSharedDaemonArgs( @NotNull CommandLine arguments ) throws TranslatorException {
        final List<String> args = arguments.getParameters();
        if (args.size() == 1) {
            target = new File( args.get( 0 ) );
        } else {
            throw TranslatorException.create("Invalid arguments for start scheduler command %s.", args);
        }
    }

    @Override
    @Nullable
    public String getCommandName() {
        return StartSharedDaemonCommand.DESCRIPTOR.getName();
    }

    /**
     * Package-private and final, so only classes in this package, such as
     * StartSharedDaemonCommand, read the target.
     */
    final @NotNull File getTarget() {
        return target;
    }
}
