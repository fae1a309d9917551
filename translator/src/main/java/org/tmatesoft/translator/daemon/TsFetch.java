/*
 * Implements the daemon's fetch command. The factory ties the command name and its asynchronously
 * option to the argument and command classes. The arguments take exactly one repository path, and
 * execute() builds the repository from that path and runs a fetch through the sync queue. With the
 * option, fetchAsynchronously is called with no listener, so no progress reaches the client.
 * Otherwise the fetch gets a listener that relays each sync message over the daemon socket.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.TsSyncListenerWrapper;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;

/**
 * Daemon command that runs a fetch for a repository, either synchronously
 * with progress messages or asynchronously.
 */
public class TsFetch extends TsDaemonCommand<TsFetch.Arguments> {

  /**
   * Shared by factory() and Arguments.findOption, so parsing recognizes exactly the options
   * declared here.
   */
  private static final TsCommandDescription DESCRIPTION =
      new TsCommandDescription.Builder()
          .setCommandName("fetch")
          .addOption(TsCommandLineOption.ASYNCHRONOUSLY)
          .build();

  @NotNull
  public static ITsCommandFactory<Arguments, TsDaemonEnvironment, TsFetch> factory() {
    return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsFetch.class);
  }

  public TsFetch(@NotNull TsDaemonEnvironment environment, @NotNull Arguments arguments) {
    super(environment, arguments);
  }

  @NotNull
  @Override
  protected ITsRepositoryArea detectRepositoryArea() throws TsException {
    return TsRepositoryAreaFactory.detect(getArguments().getRepositoryPath());
  }

  @Override
  public void execute() throws TsException {
    TsLogger.getLogger().info("Running fetch command.");
    final TsRepository repository = createRepository();
    final ITsRepositorySync repositorySync = repository.createSync();
    if (getArguments().isAsynchronously()) {
      getQueue(repositorySync).fetchAsynchronously();
    } else {
      // Chain: the wrapper passes messages to TsDaemonSyncListener, which calls the environment's
      // sendMessage to send a packet to the client.
      final ITsSyncListener listener = new TsSyncListenerWrapper(new TsDaemonSyncListener(getEnvironment()));
      getQueue(repositorySync).fetch(listener);
    }
  }

  public static class Arguments extends TsCommandLineArguments {

    public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
      super(commandLine);
    }

    @NotNull
    @Override
    protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
      return findOption(name, fullName, DESCRIPTION.getOptions());
    }

    @Override
    protected void validate() throws TsException {
      final List<String> values = getValues();
      // Exactly one value is accepted. For example, "fetch /a /b" or a bare "fetch" is rejected
      // with the command line in the message.
      if (values.size() != 1) {
        throw TsException.create("Invalid arguments for fetch daemon command %s.", getCommandLine());
      }
    }

    public boolean isAsynchronously() {
      return hasOption(TsCommandLineOption.ASYNCHRONOUSLY);
    }

    @NotNull
    public File getRepositoryPath() {
      final List<File> values = getValuesAsPaths();
      // Index 0 is the single value that validate() requires.
      return values.get(0);
    }
  }
}
