/*
 * A daemon command named "test" that does no work. Its execute method is empty, it reports no
 * background upgrade, and it refuses to resolve a repository area by throwing TsException.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.util.TsException;

public class TsTestDaemonCommand extends TsDaemonCommand<TsTestDaemonCommand.Arguments> {

    private static final String COMMAND = "test";

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName(COMMAND)
            .build();

    /**
     * Factory pairing this command's description with its Arguments and command classes.
     */
    @NotNull
    public static ITsCommandFactory<Arguments, TsDaemonEnvironment, TsTestDaemonCommand> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsTestDaemonCommand.class);
    }

    public TsTestDaemonCommand(@NotNull TsDaemonEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @Override
    public void execute() throws TsException {
    }

    @Nullable
    @Override
    public TsUpgradeVersion getBackgroundUpgrade() {
        return null;
    }

    /**
     * Always throws, so any path that needs the repository area fails with this message.
     */
    @Override
    @NotNull
    protected TsMirrorRepositoryArea detectRepositoryArea() throws TsException {
        throw TsException.create("Repository is not available for daemon test");
    }

    /**
     * Accepts any command line and ignores it; only the command name is reported.
     */
    public static class Arguments implements ITsArguments {

        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
        }

        @Override
        public String getCommandName() {
            return COMMAND;
        }
    }
}
