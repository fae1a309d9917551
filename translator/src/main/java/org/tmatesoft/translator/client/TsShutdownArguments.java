/*
 * Parses the shutdown command's arguments: exactly one positional repository path and an optional
 * --force flag. Option lookup goes through TsShutdown.DESCRIPTION, so any option read here must
 * also be registered there.
 */
package org.tmatesoft.translator.client;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsShutdownArguments extends TsCommandLineArguments implements ITsRepositoryArguments {

  /**
   * Package-private so TsShutdown can add it to its command description.
   */
  static final TsCommandLineOption FORCE = TsCommandLineOption.create("force", null, false);

  public TsShutdownArguments(@NotNull ITsCommandLine commandLine) throws TsException {
    super(commandLine);
  }

  @NotNull
  @Override
  protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
    return findOption(name, fullName, TsShutdown.DESCRIPTION.getOptions());
  }

  /**
   * Guarantees exactly one value, which getPath asserts and then reads.
   */
  @Override
  protected void validate() throws TsException {
    if (getValues().isEmpty()) {
      throw TsCommandLineException.create("Subversion repository path is not specified.");
    }
    if (getValues().size() != 1) {
      throw TsCommandLineException.create("More than one path specified.");
    }
  }

  public File getPath() {
    final List<String> values = getValues();
    GsAssert.assertTrue(values.size() == 1);

    final String path = values.get(0);
    return new File(path);
  }

  public boolean isForce() {
    // True only when --force is present on the command line.
    return hasOption(FORCE);
  }
}
