/*
 * Base for daemon commands driven by Git hooks. The arguments hold the command name and exactly
 * two paths, the SVN repository root and the Git repository root, and the repository area is
 * detected from the SVN root. Ref deltas are parsed from the command line's input only on first
 * request.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;

/**
 * The TsGitDaemonCommand class is a base for daemon commands
 * processing Git hooks.
 *
 * @see org.tmatesoft.translator.daemon.TsDaemonCommand
 */
public abstract class TsGitDaemonCommand extends TsDaemonCommand<TsGitDaemonCommand.Arguments> {

  protected TsGitDaemonCommand(@NotNull TsDaemonEnvironment environment, @NotNull Arguments arguments) {
    super(environment, arguments);
  }

  @NotNull
  @Override
  protected ITsRepositoryArea detectRepositoryArea() throws TsException {
    return TsRepositoryAreaFactory.detect(getArguments().getSvnRepositoryRoot());
  }

  public static class Arguments implements ITsArguments {

    private final String commandName;
    private final File svnRepositoryRoot;
    private final File gitRepositoryRoot;
    private final ITsCommandLine commandLine;

    private List<TsRefDelta> refDeltas;

    public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
      this.commandLine = commandLine;

      commandName = commandLine.getCommandName();
      final List<String> arguments = commandLine.getArguments();
      // The first argument is taken as the SVN root and the second as the Git root; any other
      // count throws with the argument list.
      if (arguments.size() != 2) {
        throw TsException.create("Invalid arguments for pre-commit hook %s.", arguments);
      }
      svnRepositoryRoot = new File(arguments.get(0));
      gitRepositoryRoot = new File(arguments.get(1));
    }

    @Nullable
    public String getCommandName() {
      return commandName;
    }

    @NotNull
    protected File getSvnRepositoryRoot() {
      return svnRepositoryRoot;
    }

    @NotNull
    protected File getGitRepositoryRoot() {
      return gitRepositoryRoot;
    }

    @NotNull
    public List<TsRefDelta> getRefDeltas() {
      // The input is parsed once, and later calls return the same cached list without reading the
      // input again.
      if (refDeltas == null) {
        refDeltas = TsRefDelta.parseRefDeltas(getCommandLine().getInput());
      }
      return refDeltas;
    }

    @NotNull
    public ITsCommandLine getCommandLine() {
      return commandLine;
    }
  }
}
