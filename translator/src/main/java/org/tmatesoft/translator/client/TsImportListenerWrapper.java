/*
 * Adapts an ITsImportListener so it can be used where an ITsInstallListener is expected.
 * Configuration, location-sync, translation, conflict-resolution, backup, license and rollback
 * callbacks are each forwarded unchanged to the wrapped delegate, in whatever order the caller
 * makes them. The install-lifecycle callbacks (start, abort, cancel and finish install, binaries
 * upgraded or installed, shared-daemon registration) have empty bodies. Every method is void, and
 * any exception the delegate throws, including the declared TsException, reaches the caller
 * unchanged.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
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
import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.repository.TsGitRepositoryService;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsImportListenerWrapper implements ITsInstallListener {

    /**
     * Set once in the constructor and never replaced, so every forwarded event goes to the same
     * listener for the wrapper's whole lifetime.
     */
    private final ITsImportListener delegate;

    public TsImportListenerWrapper(ITsImportListener delegate) {
        this.delegate = delegate;
    }

    public void detectedSvnRepositoryBeforeInstall(boolean hasSvnRepositoryBeforeInstall) {
        delegate.detectedSvnRepositoryBeforeInstall(hasSvnRepositoryBeforeInstall);
    }

    public void startConfigure() {
        delegate.startConfigure();
    }

    @Override
    public void gitRepositoryServiceDetected(TsGitRepositoryService service) {
        delegate.gitRepositoryServiceDetected(service);
    }

    @Override
    public void defaultSharedOptionValueDetected(boolean sharedOptionValue, String currentUser, String currentGroup, String repositoryOwnerUser, String repositoryOwnerGroup) {
        delegate.defaultSharedOptionValueDetected(sharedOptionValue, currentUser, currentGroup, repositoryOwnerUser, repositoryOwnerGroup);
    }

    @Override
    public void startLocationsDetection() {
        delegate.startLocationsDetection();
    }

    @Override
    public void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations) {
        delegate.finishLocationsDetection(detectedLocations);
    }

    public void finishConfigure(File path) {
        delegate.finishConfigure(path);
    }

    public void abortConfigure(File path) {
        delegate.abortConfigure(path);
    }

    /**
     * A TsException thrown by the delegate is declared and rethrown without wrapping, so the
     * delegate's failure reaches whoever drives location detection.
     */
    public void detectedLocations(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
        delegate.detectedLocations(repositoryOptions);
    }

    /**
     * This is one of two startTranslation overloads. It carries the repository options, direction
     * and expected total, while the message-based overload below is forwarded separately, so the
     * delegate gets each call the caller actually makes.
     */
    public void startTranslation(TsRepositoryOptions repositoryOptions, TsTranslationDirection direction, long total) {
        delegate.startTranslation(repositoryOptions, direction, total);
    }

    public void resetErrorState(TsErrorReport errorReport) {
        delegate.resetErrorState(errorReport);
    }

    /**
     * As with detectedLocations, a TsException from the delegate propagates unchanged to the
     * caller that starts the sync.
     */
    public void startLocationSync(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull File gitRepositoryRoot) throws TsException {
        delegate.startLocationSync(repositoryOptions, locationOptions, gitRepositoryRoot);
    }

    public void startTranslation(@NotNull TsStartTranslationMessage message) {
        delegate.startTranslation(message);
    }

    public void onProgressRange(@NotNull TsProgressRangeMessage message) {
        delegate.onProgressRange(message);
    }

    public void onTranslation(@NotNull TsTranslationMessage message) {
        delegate.onTranslation(message);
    }


    public void onSkipCommit(@NotNull TsSkipCommitMessage message) {
        delegate.onSkipCommit(message);
    }

    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
        delegate.startConflictResolution(message);
    }

    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
        delegate.doneConflictResolution(message);
    }

    public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
        delegate.doneTranslation(message);
    }

    public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {
        delegate.failedTranslation(message, error);
    }

    public void syncDone(@NotNull TsSyncDoneMessage message) {
        delegate.syncDone(message);
    }

    public void finishLocationSync() {
        delegate.finishLocationSync();
    }

    public void repositoryBackup(TsBackupInfo backupInfo) {
        delegate.repositoryBackup(backupInfo);
    }

    /**
     * The latest revision and options go through untouched, and a TsException from the delegate
     * propagates to the caller.
     */
    public void finishTranslation(long latestRevision, TsRepositoryOptions repositoryOptions) throws TsException {
        delegate.finishTranslation(latestRevision, repositoryOptions);
    }

    public void restoreBackup(TsBackupInfo backup) {
        delegate.restoreBackup(backup);
    }

    public void warnOnFailedGitRepositoryImport(File sourceGitRepository) {
        delegate.warnOnFailedGitRepositoryImport(sourceGitRepository);
    }

    public void warnOnFailedToDeleteErrorReport(@NotNull File errorReportFile) {
        delegate.warnOnFailedToDeleteErrorReport(errorReportFile);
    }

    /**
     * Both expiration dates and the license are forwarded as received, with no date checks done
     * here.
     */
    public void registerTrialLicense(TsLicense trialLicense, Date trialExpirationDate, Date eapExpirationDate) {
        delegate.registerTrialLicense(trialLicense, trialExpirationDate, eapExpirationDate);
    }

    public void violateLicense(List<TsLicenseViolation> violations) {
        delegate.violateLicense(violations);
    }

    /**
     * Rollback is forwarded but the abort and cancel callbacks below are not, so a delegate hears
     * about a rollback and never about an aborted or cancelled install.
     */
    public void rollback() {
        delegate.rollback();
    }

    @Override
    public void userVisibleConfigBackup(TsBackupInfo backupInfo) {
        delegate.userVisibleConfigBackup(backupInfo);
    }

    @Override
    public void authorsMappingBackup(TsBackupInfo backupInfo) {
        delegate.authorsMappingBackup(backupInfo);
    }

    /**
     * This method and the following seven have empty bodies, so no install-lifecycle notification
     * ever reaches the delegate.
     */
    public void startInstall() {

    }

    public void abortInstall() {

    }

    public void cancelInstall() {

    }

    public void finishInstall() {

    }

    /**
     * Both version arguments are ignored, and no upgrade or install notice is passed on.
     */
    public void binariesUpgraded(TsVersion oldVersion, TsVersion currentVersion) {

    }

    public void binariesInstalled(TsVersion currentVersion) {

    }

    /**
     * Shared-daemon registration and unregistration for the given area are likewise dropped.
     */
    public void registeredInSharedDaemon(TsSchedulerArea area) {

    }

    public void unregisteredFromSharedDaemon(TsSchedulerArea area) {

    }
}
