/*
 * Collects and prints the console output of an uninstall. It prints the header at start and
 * records Git directories as uninstalled or skipped while locations are processed. When locations
 * are finished it prints one summary block per non-empty list, and it also reports on the
 * Subversion repository, a missing configuration file and shared daemon unregistration. Every
 * removal message switches wording on the purge argument, between "files and configuration
 * options" and "hooks". The repository area is detected from the same path argument the command
 * uses, and the Subversion messages print that area's repository directory.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsGitRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsUninstallListener implements ITsUninstallListener {

    private final TsConsole console;
    private final TsUninstallArguments arguments;

    /**
     * Detected once, at construction; a TsException from detection propagates out of the
     * constructor before any output.
     */
    private final ITsRepositoryArea repositoryArea;

    /**
     * Insertion-ordered sets of Git directories: summaries list them in the order they were
     * reported, and a directory reported twice appears once.
     */
    private final Set<File> skippedLocations;
    private final Set<File> uninstalledLocations;

    public TsUninstallListener(@NotNull TsConsole console, @NotNull TsUninstallArguments arguments) throws TsException {
        this.console = console;
        this.arguments = arguments;

        this.repositoryArea = TsRepositoryAreaFactory.detect(arguments.getPath());

        this.skippedLocations = new LinkedHashSet<File>();
        this.uninstalledLocations = new LinkedHashSet<File>();
    }

    public TsConsole getConsole() {
        return console;
    }

    public TsUninstallArguments getArguments() {
        return arguments;
    }

    public ITsRepositoryArea getRepositoryArea() {
        return repositoryArea;
    }

    public void startUninstall() {
        console.printHeaderLines();
    }

    /**
     * Intentionally empty: nothing is printed when location processing begins.
     */
    public void startUninstallLocations() {
    }

    public void uninstallLocation(TsGitRepositoryArea gitRepositoryArea) {
        uninstalledLocations.add(gitRepositoryArea.getGitDirectory());
    }

    public void skipLocation(TsGitRepositoryArea gitRepositoryArea) {
        skippedLocations.add(gitRepositoryArea.getGitDirectory());
    }

    /**
     * When both sets are empty this prints only a blank line. Otherwise each non-empty set gets a
     * heading, one indented line per Git directory and a trailing blank line; the heading says
     * "repository" only for exactly one entry. For example, two uninstalled directories without
     * purge print "... hooks have been removed from Git repositories:" followed by two indented
     * paths.
     */
    public void finishUninstallLocations() {
        String programName = TsVersion.getInstance().getReadableProgramName();
        console.println();

        if (!uninstalledLocations.isEmpty()) {
            String repositoriesString = uninstalledLocations.size() == 1 ? "repository" : "repositories";
            if (getArguments().isPurge()) {
                console.println("%s files and configuration options have been removed from Git %s:", programName, repositoriesString);
            } else {
                console.println("%s hooks have been removed from Git %s:", programName, repositoriesString);
            }
            for (Iterator<File> locations = uninstalledLocations.iterator(); locations.hasNext();) {
                File gitDirectory = locations.next();
                console.printlnIndented(String.valueOf(gitDirectory));
            }
            console.println();
        }

        // Skipped locations get the same layout with the "already removed" wording.
        if (!skippedLocations.isEmpty()) {
            String repositoriesString = skippedLocations.size() == 1 ? "repository" : "repositories";
            if (getArguments().isPurge()) {
                console.println("%s files and configuration options have been already removed from Git %s:", programName, repositoriesString);
            } else {
                console.println("%s hooks have been already removed from Git %s:", programName, repositoriesString);
            }
            for (Iterator<File> locations = skippedLocations.iterator(); locations.hasNext();) {
                File gitDirectory = locations.next();
                console.printlnIndented(String.valueOf(gitDirectory));
            }
            console.println();
        }
    }

    public void missingRepositoryOptions() {
        console.println("WARNING: Skipping Git repositories; configuration file is missing.");
        console.println();
    }

    /**
     * Prints the repository directory of the area detected at construction, not a path supplied by
     * the caller.
     */
    public void uninstallSvnRepository() {
        String programName = TsVersion.getInstance().getReadableProgramName();
        if (getArguments().isPurge()) {
            console.println("%s files and configuration options have been removed from Subversion repository:", programName);
        } else {
            console.println("%s hooks have been removed from Subversion repository:", programName);
        }
        console.printlnIndented(String.valueOf(getRepositoryArea().getRepositoryDirectory()));
        console.println();
    }

    public void skipSvnRepository() {
        String programName = TsVersion.getInstance().getReadableProgramName();
        if (getArguments().isPurge()) {
            console.println("%s files and configuration options have been already removed from Subversion repository:", programName);
        } else {
            console.println("%s hooks have been already removed from Subversion repository:", programName);
        }
        console.printlnIndented(String.valueOf(getRepositoryArea().getRepositoryDirectory()));
        console.println();
    }

    public void finishUninstall() {
        console.println("Subversion and Git are no longer kept in sync.");
    }

    /**
     * Prints the base directory of the scheduler area whose configuration dropped this repository,
     * after a blank separating line.
     */
    public void unregisteredFromSharedDaemon(TsSchedulerArea area) {
        console.println();
        console.println("Repository unregistered from shared daemon at '%s'", area.getBaseDirectory());
    }
}
