/*
 * Routes the import command's listener events into an install listener, so that an import reports
 * its configuration, translation progress, backups, license violations and outcome through the
 * same console output as an install. Each callback forwards to the single delegate built in the
 * constructor, mostly with its arguments unchanged. Callbacks whose delegate method takes an
 * operation name pass "import". A few events differ: startImport maps to startInstall,
 * finishTranslation drops repositoryOptions, and trial license registration and finishImport do
 * nothing. The class keeps no state besides the delegate and checks no call order of its own.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.license.TsLicenseViolation;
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
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;

/**
 * Import listener that forwards events to a TsInstallListener, passing "import" as the operation
 * name wherever the delegate takes one.
 */
public class TsImportListener implements ITsImportListener {

    /**
     * This is the only state. It is final and set once in the constructor, so every callback on
     * one instance reaches the same install listener.
     */
    private final TsInstallListener delegate;

    /**
     * Each TsImportListener builds its own delegate, so two import listeners on the same console
     * do not share delegate state.
     */
    public TsImportListener(TsConsole console, TsInstallArguments arguments) {
        // The delegate shares the console and arguments, so output formatting follows install.
        this.delegate = new TsInstallListener(console, arguments);
    }

    @Override
    public void detectedSvnRepositoryBeforeInstall(boolean hasSvnRepositoryBeforeInstall) {
        // The flag is passed through unchanged; the install wording in the name comes from the
        // delegate's event set.
        this.delegate.detectedSvnRepositoryBeforeInstall(hasSvnRepositoryBeforeInstall);
    }

    @Override
    public void startImport() {
        // Import start is reported through the install start.
        this.delegate.startInstall();
    }

    @Override
    public void startConfigure() {
        this.delegate.startConfigure();
    }

    @Override
    public void gitRepositoryServiceDetected(TsGitRepositoryService service) {
        this.delegate.gitRepositoryServiceDetected(service);
    }

    @Override
    public void defaultSharedOptionValueDetected(boolean sharedOptionValue, String currentUser, String currentGroup,
                                                 String repositoryOwnerUser, String repositoryOwnerGroup) {
        // All five values keep the interface's order. They are all Strings, so swapping user and
        // group arguments would still compile and would only show up in the output.
        this.delegate.defaultSharedOptionValueDetected(sharedOptionValue, currentUser, currentGroup, repositoryOwnerUser, repositoryOwnerGroup);
    }

    @Override
    public void startLocationsDetection() {
        this.delegate.startLocationsDetection();
    }

    @Override
    public void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations) {
        // This method passes the list itself without copying it, so an empty or null list reaches
        // the delegate as it is.
        this.delegate.finishLocationsDetection(detectedLocations);
    }

    @Override
    public void finishConfigure(File path) {
        this.delegate.finishConfigure(path);
    }

    @Override
    public void abortConfigure(File path) {
        this.delegate.abortConfigure(path);
    }

    @Override
    public void detectedLocations(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
        // A TsException thrown by the delegate reaches the caller unwrapped.
        this.delegate.detectedLocations(repositoryOptions);
    }

    @Override
    public void resetErrorState(@Nullable TsErrorReport errorReport) {
        // "import" is passed so the delegate's error-state output names this command.
        this.delegate.resetErrorState(errorReport, "import");
    }

    @Override
    public void startTranslation(@NotNull TsRepositoryOptions repositoryOptions, TsTranslationDirection direction, long total) {
        // This overload takes options, direction and a total count. The overload taking a
        // TsStartTranslationMessage is forwarded separately, so both reach the delegate as
        // distinct events.
        this.delegate.startTranslation(repositoryOptions, direction, total);
    }

    @Override
    public void startLocationSync(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull File gitRepositoryRoot) throws TsException {
        // As with detectedLocations, a TsException from the delegate propagates unchanged.
        this.delegate.startLocationSync(repositoryOptions, locationOptions, gitRepositoryRoot);
    }

    @Override
    public void startTranslation(@NotNull TsStartTranslationMessage message) {
        this.delegate.startTranslation(message);
    }

    @Override
    public void onProgressRange(@NotNull TsProgressRangeMessage message) {
        this.delegate.onProgressRange(message);
    }

    @Override
    public void onTranslation(@NotNull TsTranslationMessage message) {
        this.delegate.onTranslation(message);
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitMessage message) {
        this.delegate.onSkipCommit(message);
    }

    @Override
    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
        this.delegate.startConflictResolution(message);
    }

    @Override
    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
        this.delegate.doneConflictResolution(message);
    }

    @Override
    public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
        this.delegate.doneTranslation(message);
    }

    @Override
    public void syncDone(@NotNull TsSyncDoneMessage message) {
        this.delegate.syncDone(message);
    }

    @Override
    public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {
        // This method neither logs nor rethrows the error; it hands both the message and the
        // throwable to the delegate.
        this.delegate.failedTranslation(message, error);
    }

    @Override
    public void finishLocationSync() {
        this.delegate.finishLocationSync();
    }

    @Override
    public void repositoryBackup(TsBackupInfo backupInfo) {
        // Backup info is passed through as is. The matching restore is reported through
        // restoreBackup.
        this.delegate.repositoryBackup(backupInfo);
    }

    @Override
    public void finishTranslation(long latestRevision, TsRepositoryOptions repositoryOptions) throws TsException {
        // repositoryOptions is not forwarded; the delegate receives only the operation name
        // "import" and the latest revision.
        this.delegate.finishTranslation("import", latestRevision);
    }

    @Override
    public void restoreBackup(TsBackupInfo backup) {
        this.delegate.restoreBackup(backup);
    }

    @Override
    public void warnOnFailedGitRepositoryImport(File sourceGitRepository) {
        this.delegate.warnOnFailedGitRepositoryImport(sourceGitRepository);
    }

    @Override
    public void warnOnFailedToDeleteErrorReport(@NotNull File errorReportFile) {
        this.delegate.warnOnFailedToDeleteErrorReport(errorReportFile);
    }

    /**
     * Trial license registration is deliberately not reported during import.
     */
    @Override
    public void registerTrialLicense(TsLicense trialLicense, Date trialExpirationDate, Date eapExpirationDate) {
        // do nothing
    }

    @Override
    public void violateLicense(List<TsLicenseViolation> violations) {
        // Unlike trial registration, license violations are reported to the delegate during
        // import.
        this.delegate.violateLicense(violations);
    }

    /**
     * Successful completion prints nothing extra here.
     */
    @Override
    public void finishImport() {}

    @Override
    public void cancelImport() {
        // A cancellation is reported through the delegate's cancel path, separate from abort.
        this.delegate.cancelOperation("import");
    }

    @Override
    public void abortImport() {
        // Called by TsImport.handleError for every failure other than a cancellation.
        this.delegate.abortOperation("import");
    }

    @Override
    public void rollback() {
        // TsImport.handleError calls this only after undoAll completes without throwing.
        this.delegate.rollback();
    }

    @Override
    public void userVisibleConfigBackup(TsBackupInfo backupInfo) {
        // Forwards the backup of the user-visible configuration as is.
        this.delegate.userVisibleConfigBackup(backupInfo);
    }

    @Override
    public void authorsMappingBackup(TsBackupInfo backupInfo) {
        // The authors mapping backup is forwarded the same way as the other backup events.
        this.delegate.authorsMappingBackup(backupInfo);
    }

}
