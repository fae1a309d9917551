/*
 * Implements the Git post-receive hook by sending the daemon a "post-receive" command that carries
 * two portable paths. The first is the repository root and the second is the Git directory.
 */
package org.tmatesoft.translator.hook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.util.TsException;

public class TsPostReceiveHook extends TsGitHook {

    public static final String COMMAND = "post-receive";

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
        .setCommandName(COMMAND).build();

    /**
     * Builds the command from DESCRIPTION, the inherited Arguments class and this class through
     * the default factory.
     */
    @NotNull
    public static ITsCommandFactory<Arguments, TsProcessEnvironment, TsPostReceiveHook> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsPostReceiveHook.class);
    }

    public TsPostReceiveHook(@NotNull TsProcessEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @NotNull
    protected TsPacket buildCommandPacket() throws TsException {
        TsCommandLine.Builder builder = new TsCommandLine.Builder();

        builder.setCommandName(COMMAND);

        builder.addValue(TsDaemonClient.toPortablePath(getRepositoryRoot()));
        builder.addValue(TsDaemonClient.toPortablePath(getArguments().getGitRepositoryArea().getGitDirectory()));

        TsCommandLine commandLine = builder.build();
        return TsPacket.build(commandLine);
    }

}
