/*
 * Implements the "register" command, which registers a license key file for a repository.
 * doExecute resolves the repository from the single path argument and rejects an empty repository
 * directory. It then collects candidate key-file locations in priority order, takes the first one
 * that is an existing file, and passes it, with the committers limit and a console listener, to a
 * TsRepositoryRegister. Any failure after registration starts prints the abort banner, runs the
 * undoer and is rethrown wrapped. The nested Arguments class parses --key and --committers-limit
 * and requires exactly one path.
 */
package org.tmatesoft.translator.client;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.repository.TsRepositoryRegister;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

public class TsRegister extends TsClientCommand<TsRegister.Arguments> {
  
  /**
   * Name of the environment variable that can point at the key file: the program name upper-cased
   * plus "_KEY", so a program named "foo" reads FOO_KEY.
   */
  private static final String REGISTRATION_KEY_SYSTEM_VARIABLE = TsVersion.getInstance().getProgramName().toUpperCase() + "_KEY"; 
  
  /**
   * Value is the key file path, read by Arguments.getLicenseFile.
   */
  public static final TsCommandLineOption REGISTRATION_KEY = TsCommandLineOption.create("key", null, true, true);
  /**
   * Parsed as an int by Arguments.getCommittersLimit; when absent the limit passed to the register
   * is -1.
   */
  public static final TsCommandLineOption COMMITTERS_LIMIT = TsCommandLineOption.create("committers-limit", null, true, false);
  
  private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
      .setCommandName("register")
      .addOption(REGISTRATION_KEY)
      .addOption(COMMITTERS_LIMIT)
      .build();
  
  
  @NotNull
  public static TsDefaultCommandFactory<Arguments, TsClientEnvironment, TsRegister> factory() {
    return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsRegister.class);
  }

  public TsRegister(@NotNull TsClientEnvironment environment, @NotNull Arguments arguments) {
    super(environment, arguments);
  }

  @Override
  protected void doExecute() throws TsException {
    final ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(getArguments().getPath());
    final TsRepository repository = repositoryArea.createRepository(getPlatform());

    final TsRegisterListener listener = new TsRegisterListener(getConsole());
    
    // This check sits outside the try, so a non-repository path fails without the header, the
    // abort banner or the undo step.
    if (!repository.hasNotEmptyRepositoryDirectory()) {
      throw TsCommandLineException.create("'%s' is not a repository.", repository.getRepositoryDirectory());
    }
    
    // Prints the header; every failure from here on is caught below and routed through
    // handleError.
    listener.startRegister();

    try {
      final TsRepositoryRegister register = repository.createRegister();

      register.setCommandLine(getArguments().getCommandLine());

      final List<File> licenseFileLocations = detectLicenseFileLocations();
      
      File licenseFile = null;
      
      // The first existing file wins. If --key is given it is first in the list and has already
      // been checked to be a file, so it is always chosen.
      for (File licenseFileLocation : licenseFileLocations) {
        // The null check covers the system default location, which is added to the list without
        // one.
        if (licenseFileLocation != null && licenseFileLocation.isFile()) {
          licenseFile = licenseFileLocation;
          break;
        }
      }
      
      // None of the candidates exist; the message is built from the full list so the user sees
      // every place that was searched.
      if (licenseFile == null) {
        final String licenseFileNotFoundMessage = getConsole().createLicenseFileNotFoundMessage(licenseFileLocations);
        throw TsCommandLineException.create(licenseFileNotFoundMessage);
      }
      
      register.setLicenseFile(licenseFile);
      register.setCommittersLimit(getArguments().getCommittersLimit());
      register.setListener(listener);
      register.run();

      listener.finishRegister();
    } catch (Throwable th) {
      handleError(th, listener);
    }
  }
  
  @NotNull
  private List<File> detectLicenseFileLocations() throws TsException {
    final List<File> locations = new ArrayList<File>();
    
    final File optionLicenseFile = getArguments().getLicenseFile();
    if (optionLicenseFile != null) {
      if (!optionLicenseFile.isFile()) {
        throw TsUserException.create("Registration key file '%s' does not exist", optionLicenseFile);
      }
      locations.add(optionLicenseFile);
    }
    
    final String systemVariable = System.getenv(REGISTRATION_KEY_SYSTEM_VARIABLE);
    if (systemVariable != null) {
      final File systemVariableLicenseFile = new File(systemVariable).getAbsoluteFile();
      if (!systemVariableLicenseFile.isFile()) {
        throw TsUserException.create("Invalid system variable %s: registration key file '%s' does not exist.", 
            REGISTRATION_KEY_SYSTEM_VARIABLE, systemVariableLicenseFile);
      }
      locations.add(systemVariableLicenseFile);
    }
    
    final File repositoryRoot = getArguments().getPath();
    // Detects the mirror area from the same path only to ask it for the repository's default key
    // file location.
    final TsMirrorRepositoryArea repositoryArea = TsMirrorRepositoryArea.detect(repositoryRoot);
    locations.add(repositoryArea.getDefaultLicenseFile());

    final File userDefaultLicenseFile = getPlatform().getUserDefaultLicenseFile();
    if (userDefaultLicenseFile != null) {
      locations.add(userDefaultLicenseFile);
    }

    final File systemDefaultLicenseFile = getPlatform().getSystemDefaultLicenseFile();
    locations.add(systemDefaultLicenseFile);
    
    return locations;
  }

  /**
   * Aborts the listener before undoing so the failure banner is printed even if undo is slow or
   * fails. Undo errors are only logged, so the exception rethrown is always the original one.
   */
  private void handleError(Throwable th, TsRegisterListener listener) throws TsException {
    listener.abortRegister();
    try {
      getUndoer().undoAll();
    } catch (Throwable ignored) {
      TsLogger.getLogger().info(ignored, "An exception occurred while undoing of '%s' command.", getArguments().getCommandName());
    }
    throw TsException.wrap(th);
  }
  
  public static class Arguments extends TsCommandLineArguments implements ITsRepositoryArguments {
    public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
      super(commandLine);
    }
    
    @Nullable
    private File getLicenseFile() {
      final String optionValue = getOptionValue(REGISTRATION_KEY);
      if (optionValue == null) {
        return null;
      }
      
      return new File(optionValue);
    }

    /**
     * Returns -1 when the option is absent. A non-numeric value becomes a command-line error; a
     * numeric value, including a negative one, is passed through unchanged.
     */
    private int getCommittersLimit() throws TsException {
      final String committersLimitValue = getOptionValue(COMMITTERS_LIMIT);
      if (committersLimitValue == null) {
        return -1;
      }

      try {
        return Integer.parseInt(committersLimitValue);
      } catch(NumberFormatException e) {
        throw TsCommandLineException.wrap(e, "Invalid --committers-limit value provided");
      }
    }

    @NotNull
    @Override
    protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
      return findOption(name, fullName, DESCRIPTION.getOptions());
    }

    /**
     * Depends on validate having already enforced a single value; with any other count the
     * assertion fails.
     */
    @NotNull
    public File getPath() {
      final List<String> values = getValues();
      GsAssert.assertTrue(values.size() == 1);

      final String path = values.get(0);
      return new File(path);
    }
    
    @Override
    protected void validate() throws TsException {
      if (getValues().isEmpty()) {
        throw TsCommandLineException.create("Subversion repository path is not specified.");
      }
      if (getValues().size() != 1) {
        throw TsCommandLineException.create("More than one path specified.");
      }
      // Called only for its exception, so a bad --committers-limit is rejected while arguments are
      // parsed rather than midway through registration.
      getCommittersLimit();
    }
  }
}
