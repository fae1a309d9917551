/*
 * Prints the console output of the configure process through callbacks for start, service and
 * shared-option detection, location detection, backups, rollback, failure and success. The
 * constructor chooses a mirror or proxy repository area from the proxyMode flag. It first tries to
 * detect an existing area at the arguments' path, and otherwise creates a new one for a first-time
 * configuration. finishConfigure reads that area's user-visible config file to list the authors
 * files and, in proxy mode, the default passwd file. Most of the wording depends on the proxy
 * flag.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsCredentialsConfig;
import org.tmatesoft.translator.config.TsProgramDefinition;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.repository.TsGitRepositoryService;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public class TsConfigureListener implements ITsConfigureListener {

    private final TsConsole console;
    private final TsConfigureArguments arguments;
    private final ITsRepositoryArea repositoryArea;
    /**
     * Assigned only in the constructor. It selects both the kind of repository area and the text
     * printed at the start and finish.
     */
    private boolean isProxyMode;

    public TsConfigureListener(TsConsole console, TsConfigureArguments arguments, boolean proxyMode) {
        this.console = console;
        this.arguments = arguments;

        this.isProxyMode = proxyMode;
        // A local variable is used so the final field is assigned exactly once, whichever branch
        // of the try/catch produced the area.
        ITsRepositoryArea repositoryArea;
        if (!isProxyMode) {
            try {
                // Any TsException from detection is treated as a first-time configuration, and the
                // area is then built directly from the given path.
                repositoryArea = TsMirrorRepositoryArea.detect(arguments.getPath());
            } catch (TsException e) {
                // configuring for the first time
                repositoryArea = TsMirrorRepositoryArea.createFromResolvedSvnRepositoryPath(arguments.getPath());
            }
        } else {
            try {
                repositoryArea = TsProxyRepositoryArea.detect(arguments.getPath());
            } catch (TsException e) {
                // configuring for the first time
                repositoryArea = TsProxyRepositoryArea.createFromResolvedRepositoryPath(arguments.getPath());
            }
        }

        this.repositoryArea = repositoryArea;
    }

    public TsConsole getConsole() {
        return console;
    }

    public TsConfigureArguments getArguments() {
        return arguments;
    }

    public ITsRepositoryArea getRepositoryArea() {
        return repositoryArea;
    }

    /**
     * The header is always printed. The URL and Git location summary appears only in proxy mode.
     */
    public void startConfigure() {
        console.printHeaderLines();
        if (isProxyMode) {
            console.println();
            console.println("Configuring writable Git mirror of remote Subversion repository:");
            console.printlnIndented("Subversion repository URL : %s", getArguments().getSvnUrl());
            console.printlnIndented("Git repository location   : %s", getArguments().getPath());
            console.println();
        }
    }

    /**
     * Only GitLab produces a message. A null service or any other service prints nothing.
     */
    public void gitRepositoryServiceDetected(@Nullable TsGitRepositoryService service) {
        if (service != null) {
            if (service == TsGitRepositoryService.GITLAB) {
                console.println("Git repository is served by GitLab, hooks will be installed into '%s' directory.",
                        "custom_hooks");
                console.println();
            }
        }
    }

    /**
     * Prints only when the shared option was switched on. The message names the current user and
     * the repository owner.
     */
    public void defaultSharedOptionValueDetected(boolean sharedOptionValue, String currentUser, String currentGroup, String repositoryOwnerUser, String repositoryOwnerGroup) {
        if (sharedOptionValue) {
            console.println();
            console.println("'%s' option value is set to true because current user (%s) doesn't match repository owner (%s).",
                    TsConfigOption.CORE_SHARED, currentUser, repositoryOwnerUser);
        }
    }

    public void startLocationsDetection() {
        console.println();
        // Uses print, not println, so the " done." from finishLocationsDetection completes this
        // same line. These two calls are expected to come as a pair.
        console.print("Detecting paths eligible for translation...");
    }

    public void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations) {
        console.println(" done.");
        console.println("Subversion to Git mapping has been configured:");

        // Prints one Git-path and translation-root pair for each detected location, in list order.
        for (final TsMirrorRepository.DetectedLocation detectedLocation : detectedLocations) {
            printDetectedLocation(detectedLocation);
        }
        console.println();
    }

    private void printDetectedLocation(@NotNull final TsMirrorRepository.DetectedLocation location) {
        console.printLocationPaths(location.getGitAbsolutePath(), location.getTranslationRoot());
    }


    /**
     * Reads the user-visible config through a freshly created repository for the current platform.
     * It loads that config before asking it for authors files and credentials.
     */
    public void finishConfigure(@NotNull final File path) throws TsException {

        final TsRepositoryConfig repositoryConfig = getRepositoryArea().createRepository(TsPlatform.createPlatform()).readUserVisibleConfigFile();
        repositoryConfig.load();

        console.println("CONFIGURATION SUCCESSFUL");
        console.println();

        console.println("To complete %s installation do the following:", TsVersion.getInstance().getReadableProgramName());
        console.println();

        // Mirror mode lists three steps: edit the config file, fill in the authors files, and run
        // install. Proxy mode adds a credentials step.
        if (!isProxyMode) {
            console.println("1) adjust %s configuration file, if necessary:", TsVersion.getInstance().getReadableProgramName());
            console.printlnIndented(repositoryArea.getUserVisibleConfigFile().toString());
            console.println("2) add custom authors mapping to the authors.txt file(s) at:");
            for (final TsProgramDefinition authorsFile : repositoryConfig.getDefaultAuthorsFiles()) {
                console.printlnIndented(authorsFile.getProgramPath().getAbsolutePath());
            }
            console.println("3) run %s 'install' command:", TsVersion.getInstance().getReadableProgramName());
            // The path is passed through TsConsole.maybeQuotePath before being shown in the
            // suggested install command.
            console.printlnIndented("%s install %s", TsVersion.getInstance().getScriptName(), TsConsole.maybeQuotePath(path.toString()));
        } else {
            // Proxy mode looks up the credentials section named "default" to show where its passwd
            // file lives.
            final TsCredentialsConfig defaultCredentials = repositoryConfig.getCredentialsConfig("default");
            final File passwdFile = defaultCredentials.getPasswordsPath();

            console.println("1) Adjust Subversion to Git branches mapping if necessary:", TsVersion.getInstance().getReadableProgramName());
            console.printlnIndented(repositoryArea.getUserVisibleConfigFile().toString());

            console.println("2) Define at least one Subversion credentials in default %s passwd file at:", TsVersion.getInstance().getReadableProgramName());
            console.printlnIndented(passwdFile.toString());
            console.println("   OR configure SSH or SSL credentials in the [auth] section of:");
            console.printlnIndented(repositoryArea.getUserVisibleConfigFile().toString());

            console.println("3) Optionally, add custom authors mapping to the authors.txt file(s) at:");
            for (final TsProgramDefinition authorsFile : repositoryConfig.getDefaultAuthorsFiles()) {
                console.printlnIndented(authorsFile.getProgramPath().getAbsolutePath());
            }
            console.println("4) Run %s 'install' command:", TsVersion.getInstance().getReadableProgramName());
            console.printlnIndented("%s install %s", TsVersion.getInstance().getScriptName(), TsConsole.maybeQuotePath(path.toString()));

        }
    }

    /**
     * Prints a highlighted failure banner framed by blank lines.
     */
    public void abortConfigure(File path) {
        console.println();
        console.printlnHighlighted("CONFIGURATION FAILED");
        console.println();
    }

    public void rollback() {
        console.println("Error have occurred (see details below), restoring original state.");
    }

    @Override
    public void userVisibleConfigBackup(TsBackupInfo backupInfo) {
        console.println("Existing config file detected, renamed to '%s'.",
                backupInfo.getBackupPath());
        console.println();
    }

    @Override
    public void authorsMappingBackup(TsBackupInfo backupInfo) {
        console.println("Existing authors file detected, renamed to '%s'.",
                backupInfo.getBackupPath());
        console.println();
    }

}
