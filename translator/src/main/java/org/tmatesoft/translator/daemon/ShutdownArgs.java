/*
 * Carries no options for the shutdown command and only reports its command name.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandLine;

public class ShutdownArgs implements CommandArguments {

    public ShutdownArgs( CommandLine args ) {}

    @Override
    public String getCommandName() {
        return ShutdownCommand.COMMAND_NAME;
    }

}
