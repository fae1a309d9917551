/*
 * Prints console output for an install run and keeps the state that output depends on.
 * Installation, configuration and translation code report their events to it as callbacks. Flags
 * for what has already been printed decide where blank separator lines go. Translation callbacks
 * turn progress counters into a status line with a percentage. `finishTranslation` and
 * `finishInstall` then print a summary from the collected backups, elapsed time and licence data.
 * Calls are expected in order: `startInstall` first, then `startTranslation` (which sets the
 * direction) before any `onTranslation`, and `finishInstall` last. Some configuration callbacks
 * are passed straight on to a `TsConfigureListener`.
 */
package org.tmatesoft.translator.client;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.license.TsLicenseViolation;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.TsConflictResolutionDoneMessage;
import org.tmatesoft.translator.messages.TsProgressRangeMessage;
import org.tmatesoft.translator.messages.TsSkipCommitMessage;
import org.tmatesoft.translator.messages.TsStartConflictResolutionMessage;
import org.tmatesoft.translator.messages.TsStartTranslationMessage;
import org.tmatesoft.translator.messages.TsSyncDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.repository.TsGitRepositoryService;
import org.tmatesoft.translator.repository.TsRepositoryEvent;
import org.tmatesoft.translator.repository.TsRepositoryUtil;
import org.tmatesoft.translator.repository.TsSkipCommitEvent;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsInstallListener implements ITsInstallListener {

    private final TsConsole console;
    private final TsInstallArguments arguments;
    private final TsMirrorRepositoryArea repositoryArea;
    private final TsConfigureListener configureListener;

    /**
     * Set to wall-clock milliseconds by `startInstall` and -1 by `reset`; `finishTranslation`
     * subtracts it from the current time to get the elapsed time.
     */
    private long startTimestamp;
    /**
     * Run-wide counter. In Git-to-Subversion mode it counts commits translated. Otherwise it holds
     * the highest Subversion revision reported so far.
     */
    private long progress;
    /**
     * Numerator of the per-location percentage. `onProgressRange` sets it back to 0, and each
     * translation callback advances it.
     */
    private long locationProgress;
    /**
     * Denominator of the per-location percentage, taken from the upper bound of the latest
     * progress range.
     */
    private long locationTotal;

    /**
     * Null until `startTranslation`. `printDirection` treats any value other than SVN_TO_GIT,
     * including null, as Git-to-Subversion.
     */
    private TsTranslationDirection direction;

    /**
     * Backups collected through `repositoryBackup`; they are printed only when the arguments
     * request a rebuild.
     */
    @NotNull
    private final List<TsBackupInfo> backups;

    /**
     * The EAP date is shown only on an EAP build, and only when there are no licence violations.
     */
    private Date eapExpirationDate;
    private Date trialExpirationDate;
    /**
     * Violations gathered across calls to `violateLicense`; when any exist they replace the
     * expiration warnings.
     */
    @NotNull
    private final List<TsLicenseViolation> violations;

    /**
     * These three flags record which sections have already printed output. They decide whether a
     * blank separator line is needed before the next message.
     */
    private boolean binariesInfoPrinted;
    private boolean errorStateResetPrinted;
    private boolean detectedLocationsPrinted;
    /**
     * Set only through `detectedSvnRepositoryBeforeInstall` and read only by `rollback`; `reset`
     * leaves it unchanged.
     */
    private boolean hasSvnRepositoryBeforeInstall;

    /**
     * If `detect` throws `TsException`, the argument path is treated as a resolved Subversion
     * repository path. Its absolute form is used, so the repository area is set either way.
     */
    public TsInstallListener(@NotNull TsConsole console, @NotNull TsInstallArguments arguments) {
        this.console = console;
        this.arguments = arguments;
        TsMirrorRepositoryArea repositoryArea;
        try {
            repositoryArea = TsMirrorRepositoryArea.detect(arguments.getPath());
        } catch (TsException e) {
            repositoryArea = TsMirrorRepositoryArea.createFromResolvedSvnRepositoryPath(arguments.getPath().getAbsoluteFile());
        }
        this.repositoryArea = repositoryArea;
        this.configureListener = new TsConfigureListener(console, arguments, false);
        this.backups = new ArrayList<TsBackupInfo>();
        this.violations = new ArrayList<TsLicenseViolation>();

        // Sets counters to their start values, for example `startTimestamp` to -1, and empties the
        // two lists before any callback arrives.
        reset();
    }

    private void reset() {
        startTimestamp = -1L;
        progress = 0L;
        locationProgress = 0L;
        locationTotal = 0L;
        direction = null;
        backups.clear();
        eapExpirationDate = null;
        trialExpirationDate = null;
        binariesInfoPrinted = false;
        errorStateResetPrinted = false;
        detectedLocationsPrinted = false;
        backups.clear();
        violations.clear();
    }

    public void startInstall() {
        startTimestamp = System.currentTimeMillis();

        console.printHeaderLines();
    }

    public void registeredInSharedDaemon(TsSchedulerArea area) {
        console.println();
        console.println("Repository registered in shared daemon at '%s'", area.getBaseDirectory());
    }

    public void unregisteredFromSharedDaemon(TsSchedulerArea area) {
        console.println();
        console.println("Repository unregistered from shared daemon at '%s'", area.getBaseDirectory());
    }

    @Override
    public void detectedSvnRepositoryBeforeInstall(boolean hasSvnRepositoryBeforeInstall) {
        this.hasSvnRepositoryBeforeInstall = hasSvnRepositoryBeforeInstall;
    }

    public void startConfigure() {
    }

    public void gitRepositoryServiceDetected(TsGitRepositoryService service) {
    }

    public void defaultSharedOptionValueDetected(boolean sharedOptionValue,
                                                 String currentUser, String currentGroup, String repositoryOwnerUser, String repositoryOwnerGroup) {
        configureListener.defaultSharedOptionValueDetected(sharedOptionValue,
                currentUser, currentGroup, repositoryOwnerUser, repositoryOwnerGroup);
    }

    public void startLocationsDetection() {
        configureListener.startLocationsDetection();
    }

    /**
     * After the configure listener prints the detection result, the mapping counts as shown.
     * `startLocationSync` then skips its extra blank line.
     */
    public void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations) {
        configureListener.finishLocationsDetection(detectedLocations);

        detectedLocationsPrinted = true;
    }

    public void finishConfigure(File path) {
    }

    public void abortConfigure(File path) {
    }

    /**
     * Prints one path pair per location, in the iteration order of the returned set, followed by a
     * trailing blank line. Because of that trailing line, `detectedLocationsPrinted` lets later
     * output skip its own separator.
     */
    public void detectedLocations(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
        final Set<TsLocationOptions> locationsOptions = repositoryOptions.getLocationOptions();

        console.println();
        console.println("Subversion to Git mapping has been found:");

        for (TsLocationOptions locationOptions : locationsOptions) {
            File gitRepositoryRoot = locationOptions.getGitRepositoryRoot();
            String translationRoot = locationOptions.getTranslationRoot();
            console.printLocationPaths(gitRepositoryRoot, translationRoot);
        }
        console.println();

        detectedLocationsPrinted = true;
    }

    /**
     * The leading blank line appears only before the first of the binaries and error-reset
     * messages. Later ones print directly below it and form one block.
     */
    public void binariesInstalled(TsVersion currentVersion) {
        if (!binariesInfoPrinted && !errorStateResetPrinted) {
            console.println();
        }
        console.println("%s binaries have been installed (version %s#%s).",
                currentVersion.getReadableProgramName(), currentVersion.getVersion(), currentVersion.getBuildNumber());

        binariesInfoPrinted = true;
    }

    public void binariesUpgraded(TsVersion oldVersion, TsVersion currentVersion) {
        if (!binariesInfoPrinted && !errorStateResetPrinted) {
            console.println();
        }
        console.println("%s binaries have been upgraded (%s#%s > %s#%s).",
                currentVersion.getReadableProgramName(),
                oldVersion.getVersion(), oldVersion.getBuildNumber(),
                currentVersion.getVersion(), currentVersion.getBuildNumber());

        binariesInfoPrinted = true;
    }

    public void resetErrorState(@Nullable TsErrorReport errorReport) {
        resetErrorState(errorReport, "installation");
    }

    /**
     * A report flagged as a warning is taken to mean an interrupted earlier run, so that message
     * names the operation. A null report, or any other report, prints the cleared-errors line
     * instead.
     */
    public void resetErrorState(@Nullable TsErrorReport errorReport, String operationName) {
        if (!binariesInfoPrinted && !errorStateResetPrinted) {
            console.println();
        }
        if (errorReport != null && errorReport.isWarning()) {
            console.println("Continuing after an interrupted %s.", operationName);
        } else {
            console.println("Information on previously encountered errors is cleared.");
        }

        errorStateResetPrinted = true;
    }

    /**
     * Starts a new run by storing the direction and setting `progress` to 0. It writes only to the
     * log, not the console. The revision total is logged only for the Subversion-to-Git direction.
     */
    public void startTranslation(@NotNull TsRepositoryOptions repositoryOptions,
                                 TsTranslationDirection direction,
                                 long total) {
        this.direction = direction;
        this.progress = 0L;

        if (direction == TsTranslationDirection.GIT_TO_SVN) {
            TsLogger.getLogger().info("Translating Git commits to Subversion revisions...");
            TsLogger.getLogger().info("From: '%s'", arguments.getGitRepositoryToClone());
            TsLogger.getLogger().info("Into: '%s'", repositoryArea.getRepositoryDirectory());
        } else {
            TsLogger.getLogger().info("Translating Subversion revisions to Git commits...");
            TsLogger.getLogger().info("Subversion revisions: %s.", total);
        }
    }

    /**
     * Blank-line rule: if neither the binaries nor the reset message has been printed, a separator
     * is added only when no mapping was printed, because the mapping already ends with a blank
     * line. Otherwise a separator always goes below those messages. With one location only the
     * direction is printed. With several, each location gets a heading and its Subversion URL is
     * logged.
     */
    public void startLocationSync(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull File gitRepositoryRoot) throws TsException {
        if (!binariesInfoPrinted && !errorStateResetPrinted) {
            if (!detectedLocationsPrinted) {
                console.println();
            }
        } else {
            console.println();
        }

        boolean singleLocation = repositoryOptions.getLocationOptions().size() == 1;
        try {
            if (!singleLocation) {
                String displayedTranslationRoot = TsConsole.getDisplayedTranslationRoot(locationOptions.getTranslationRoot());

                console.println("Processing '%s'", displayedTranslationRoot);

                GsSvnUrl repositoryRootUrl = TsRepositoryUtil.getSvnUrl(repositoryOptions, repositoryArea.getRepositoryDirectory());

                String translationRoot = locationOptions.getTranslationRoot();
                GsSvnUrl svnUrl;
                // "." and "/" both mean the repository root, so the root URL is used as is. A root
                // such as "trunk" is appended to the root URL instead.
                if (".".equals(translationRoot) || "/".equals(translationRoot)) {
                    svnUrl = repositoryRootUrl;
                } else {
                    svnUrl = repositoryRootUrl.appendPath(translationRoot);
                }

                TsLogger.getLogger().info("Translating '%s' to '%s'.", svnUrl, gitRepositoryRoot);

                printDirectionIndented();
            } else {
                printDirection();

                TsLogger.getLogger().info("Translating '%s'.", repositoryArea.getRepositoryDirectory());
            }
        } catch (GsFormatException e) {
            throw TsException.wrap(e);
        }
    }

    private void printDirectionIndented() {
        printDirection(true);
    }

    private void printDirection() {
        printDirection(false);
    }

    private void printDirection(boolean indented) {
        final String message;
        if (direction == TsTranslationDirection.SVN_TO_GIT) {
            message = "Translating Subversion revisions to Git commits...";
        } else {
            message = "Translating Git commits to Subversion revisions...";
        }

        if (indented) {
            console.printlnIndented(message);
        } else {
            console.println(message);
        }
    }

    public void startTranslation(@NotNull TsStartTranslationMessage message) {
    }

    /**
     * Only the upper bound of the range is used. Setting `locationProgress` to 0 makes the
     * percentage count from the start of this range.
     */
    @Override
    public void onProgressRange(@NotNull TsProgressRangeMessage message) {
        locationProgress = 0;
        locationTotal = message.getTo();
    }

    /**
     * Git-to-Subversion: each message counts as one commit, whatever its revision. A negative
     * revision is replaced by the run-wide count, so the third commit with revision -1 shows as
     * r3. Subversion-to-Git: the revision itself, with negatives clamped to 0, is the location
     * progress. Revision 50 in a range ending at 200 passes 50 and 200 to `computePercentsDone`,
     * and `progress` keeps the largest revision seen.
     */
    @Override
    public void onTranslation(@NotNull TsTranslationMessage message) {
        if (direction == TsTranslationDirection.GIT_TO_SVN) {
            progress += 1;
            locationProgress += 1;

            final String commitId = ObjectId.toString(GsObjectId.toObjectId(message.getCommitId()));

            long revision = message.getRevision();

            if (revision < 0) {
                revision = progress;
            }

            final int percentage = console.computePercentsDone(locationProgress, locationTotal);
            final String prettyPercentage = console.getPrettyPercentage(percentage);

            console.status("%s => r%s  |  %s%%  %s", commitId, revision, percentage, prettyPercentage);
        } else {
            long revision = message.getRevision();
            locationProgress = revision > 0 ? revision : 0;
            progress = Math.max(progress, locationProgress);

            final String commitId = ObjectId.toString(GsObjectId.toObjectId(message.getCommitId()));

            final int percentage = console.computePercentsDone(locationProgress, locationTotal);
            final String prettyPercentage = console.getPrettyPercentage(percentage);

            console.status("r%s => %s  |  %s%%  %s", locationProgress, commitId, percentage, prettyPercentage);
        }
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitMessage message) {
    }

    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
    }

    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
    }

    public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
    }

    /**
     * Clears the transient status line first, so that any conflict warning is printed on a clean
     * line.
     */
    public void syncDone(@NotNull TsSyncDoneMessage message) {
        console.status(null);
        if (!message.getConflictHeads().isEmpty()) {
            console.warnOnConflicts(message.getConflictHeads());
        }
    }

    public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {
    }

    /**
     * Same counting and status formatting as the message-based `onTranslation`, but it reads the
     * commit id and revision from the event's binding.
     */
    public void onTranslation(@NotNull TsRepositoryEvent event) {
        if (direction == TsTranslationDirection.GIT_TO_SVN) {
            progress += 1;
            locationProgress += 1;

            final String commitId = ObjectId.toString(GsObjectId.toObjectId(event.getBinding().getCommitId()));

            long revision = event.getBinding().getRevision();

            if (revision < 0) {
                revision = progress;
            }

            final int percentage = console.computePercentsDone(locationProgress, locationTotal);
            final String prettyPercentage = console.getPrettyPercentage(percentage);

            console.status("%s => r%s  |  %s%%  %s", commitId, revision, percentage, prettyPercentage);
        } else {
            long revision = event.getBinding().getRevision();
            locationProgress = revision > 0 ? revision : 0;
            progress = Math.max(progress, locationProgress);

            final String commitId = ObjectId.toString(GsObjectId.toObjectId(event.getBinding().getCommitId()));

            final int percentage = console.computePercentsDone(locationProgress, locationTotal);
            final String prettyPercentage = console.getPrettyPercentage(percentage);

            console.status("r%s => %s  |  %s%%  %s", locationProgress, commitId, percentage, prettyPercentage);
        }
    }

    public void onSkipCommit(@NotNull TsSkipCommitEvent event) {
    }

    public void finishLocationSync() {
    }

    /**
     * Only collected here; `printGitRepositoriesRebuilt` reports them at the end of a rebuild.
     */
    public void repositoryBackup(TsBackupInfo backupInfo) {
        backups.add(backupInfo);
    }

    /**
     * The options argument is not read; the summary is labelled as the installation operation.
     */
    public void finishTranslation(long latestRevision, TsRepositoryOptions repositoryOptions) throws TsException {
        finishTranslation("installation", latestRevision);
    }

    /**
     * Elapsed seconds use integer division, so 12,900 ms prints as 12. For Subversion-to-Git the
     * count shown is the latest revision, with negatives clamped to 0. In the other direction it
     * is the number of commits counted by `onTranslation`.
     */
    void finishTranslation(String operationName, long latestRevision) {
        final long time = System.currentTimeMillis();
        final long elapsedTime = (time - startTimestamp) / 1000;

        latestRevision = latestRevision > 0 ? latestRevision : 0;

        console.println();

        if (direction == TsTranslationDirection.SVN_TO_GIT) {
            console.printlnIndented("Subversion revisions translated: %s.", latestRevision);
        } else {
            console.printlnIndented("Git commits translated: %s.", progress);
        }

        console.printlnIndented("Total time: %s seconds.", elapsedTime);

        if (arguments.isRebuild()) {
            printGitRepositoriesRebuilt();
        }

        console.println();
        console.println("%s SUCCESSFUL", operationName.toUpperCase());
    }

    /**
     * Does nothing when no backups were recorded. A single backup prints only its copy location,
     * while several list each source with its copy indented. Null entries are skipped in both
     * cases.
     */
    private void printGitRepositoriesRebuilt() {
        if (backups.isEmpty()) {
            return;
        }
        if (backups.size() == 1) {
            final TsBackupInfo backupInfo = backups.get(0);

            console.println();
            console.println("Git repository has been rebuilt.");
            if (backupInfo != null) {
                console.println("Original Git repository copied to '%s'", backupInfo.getBackupPath());
            }
        } else {
            console.println();
            console.println("Git repositories have been rebuilt.");

            for (TsBackupInfo backupInfo : backups) {
                if (backupInfo != null) {
                    console.println("Original Git repository '%s'", backupInfo.getSourcePath());
                    console.printlnIndented("copied to '%s'", backupInfo.getBackupPath());
                }
            }
        }
    }

    public void restoreBackup(TsBackupInfo backup) {
        console.println("Restoring git repository at '%s' from backup at '%s'.",
                backup.getSourcePath(), backup.getBackupPath());
    }

    public void warnOnFailedGitRepositoryImport(File sourceGitRepository) {
        console.println();
        console.println("WARNING: Subversion repository at '%s' is not empty.\n" +
                        "WARNING: It is only possible to import Git repository into an empty Subversion repository.\n" +
                        "WARNING: Commits will not be imported from '%s'.",
                repositoryArea.getRepositoryDirectory(), sourceGitRepository);
    }

    public void warnOnFailedToDeleteErrorReport(@NotNull File errorReportFile) {
        console.println();
        console.println("WARNING: Failed to delete file '%s';", errorReportFile.getAbsolutePath());
        console.println("WARNING: Please delete this file manually to enable access to repositories.");
    }

    /**
     * Only the two expiration dates are kept; `printLicenseWarnings` reads them when
     * `finishInstall` runs.
     */
    public void registerTrialLicense(TsLicense trialLicense, Date trialExpirationDate, Date eapExpirationDate) {
        this.trialExpirationDate = trialExpirationDate;
        this.eapExpirationDate = eapExpirationDate;
    }

    /**
     * Appends rather than replaces, so several calls accumulate violations in the order they
     * arrive.
     */
    public void violateLicense(List<TsLicenseViolation> violations) {
        this.violations.addAll(violations);
    }

    public void finishInstall() {
        printLicenseWarnings();
    }

    /**
     * Prints at most one kind of notice. Violations come first, then the EAP expiry (on an EAP
     * build with a date set), then the trial notice when a trial date exists. If none applies,
     * nothing is printed.
     */
    private void printLicenseWarnings() {
        if (!violations.isEmpty()) {
            printLicenseViolations();
        } else if (TsVersion.getInstance().isEAP() && eapExpirationDate != null) {
            printEapExpirationWarning();
        } else if (trialExpirationDate != null) {
            printTrialLicenseWarning();
        }
    }

    private void printLicenseViolations() {
        console.println();
        console.println("WARNING: Important information on %s registration:", TsVersion.getInstance().getReadableProgramName());
        for (TsLicenseViolation violation : violations) {
            console.println(violation.getMessage());
        }
    }

    /**
     * The date is formatted in the JVM default locale with the MEDIUM style of
     * `java.text.DateFormat`.
     */
    private void printEapExpirationWarning() {
        console.println();
        //noinspection MagicConstant
        final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        console.println("This EAP build registration key expires on %s.\n" +
                "Upon registration key expiration %s will remain fully functional.",
                dateFormat.format(eapExpirationDate), TsVersion.getInstance().getReadableProgramName());
    }

    /**
     * Positional format indexes let the program name (`%1$s`) appear three times while being
     * passed only once.
     */
    private void printTrialLicenseWarning() {
        console.println();
        console.println(
                "Your copy of %1$s is not registered for repository at '%2$s'.\n" +
                        "You may use %1$s for evaluation purposes.\n\n" +
                        "For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" +
                        "Registration is free for Open Source, Educational and Startup projects.",
                TsVersion.getInstance().getReadableProgramName(), repositoryArea.getRepositoryDirectory(), TsVersion.getInstance().getProgramHost());
    }

    public void cancelInstall() {
        cancelOperation("installation");
    }

    /**
     * Output goes to the error stream after the status line is cleared. The last line is a resume
     * command built from the script name, the command name and the original path, quoted by
     * `maybeQuotePath` when needed.
     */
    void cancelOperation(@NotNull String operationName) {
        console.status(null);
        console.printlnError("");
        console.printlnError("");
        console.printlnErrorHighlighted(operationName.toUpperCase() + " INTERRUPTED");
        console.printlnError("");
        console.printlnError("You may continue %s later by running a command:", operationName);
        console.printlnErrorIndented(TsVersion.getInstance().getScriptName() + " " + arguments.getCommandName() + " " +
                TsConsole.maybeQuotePath(arguments.getPath().getPath()));
    }

    public void abortInstall() {
        abortOperation("installation");
    }

    /**
     * Clears the status line, then prints the highlighted failure banner between blank lines on
     * standard output.
     */
    void abortOperation(String operationName) {
        console.status(null);
        console.println();
        console.printlnHighlighted(operationName.toUpperCase() + " FAILED");
        console.println();
    }

    /**
     * The rollback notice is printed only if a Subversion repository existed before installation
     * started.
     */
    public void rollback() {
        if (hasSvnRepositoryBeforeInstall) {
            console.println("All changes made to your Subversion repository have been rolled back.");
            console.println();
        }
    }

    /**
     * Intentionally empty: backups of the user-visible config produce no output in this listener.
     */
    @Override
    public void userVisibleConfigBackup(TsBackupInfo backupInfo) {

    }

    /**
     * Intentionally empty: authors-mapping backups are not reported on the console.
     */
    @Override
    public void authorsMappingBackup(TsBackupInfo backupInfo) {

    }
}
