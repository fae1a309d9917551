/*
 * Implements the "shutdown" command. It resolves the repository from the single path argument and
 * asks it to stop its background translation process. The call passes the --force flag, a fixed
 * timeout, the client environment and a console listener that prints each stage of the shutdown.
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;

public class TsShutdown extends TsClientCommand<TsShutdownArguments> {

  /**
   * Passed unchanged as the timeout argument of repository.shutdown.
   */
  private static final long SHUTDOWN_TIMEOUT = 30000L;

  public static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
      .setCommandName("shutdown")
      .addOption(TsShutdownArguments.FORCE)
      .build();

  @NotNull
  public static ITsCommandFactory<TsShutdownArguments, TsClientEnvironment, TsShutdown> factory() {
    return TsDefaultCommandFactory.create(DESCRIPTION, TsShutdownArguments.class, TsShutdown.class);
  }

  public TsShutdown(@NotNull TsClientEnvironment environment, @NotNull TsShutdownArguments arguments) {
    super(environment, arguments);
  }

  @Override
  protected void doExecute() throws TsException {
   final File path = getArguments().getPath();

    final ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(path);

    final TsRepository repository = repositoryArea.createRepository(getPlatform());

    // The last argument marks this as the shutdown command itself, so the listener prints the
    // header lines at start and omits the extra blank line after a failure banner.
    final ITsShutdownListener listener = new TsShutdownListener(getConsole(), getArguments().isForce(), true);

    repository.shutdown(getArguments().isForce(), SHUTDOWN_TIMEOUT, listener, getEnvironment());
  }
}
