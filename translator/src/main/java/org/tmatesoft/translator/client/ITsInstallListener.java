/*
 * Callback contract for an install run. It combines the configure callbacks, the sync progress
 * callbacks and the binary install and upgrade callbacks of ITsUpgradeListener. On top of these
 * come install-specific events: registration with and removal from a shared daemon's scheduler
 * area, location sync, backups and restore, trial license and violations, and finish, cancel or
 * abort. Many methods match ITsImportListener's, but the two interfaces are unrelated types, so an
 * object must implement both to serve both. DUMMY is a shared listener with an empty body for
 * every method.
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
import org.tmatesoft.translator.messages.ITsSyncListener;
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

public interface ITsInstallListener extends ITsConfigureListener, ITsSyncListener, ITsUpgradeListener {

    /**
     * Includes empty binariesInstalled and binariesUpgraded because ITsUpgradeListener defines no
     * DUMMY of its own; failedTranslation also gets a body though this interface does not declare
     * it. Methods with throws TsException keep the clause but never throw.
     */
    ITsInstallListener DUMMY = new ITsInstallListener() {
        public void startInstall() {
        }

        public void registeredInSharedDaemon(TsSchedulerArea area) {
        }

        public void unregisteredFromSharedDaemon(TsSchedulerArea area) {
        }

        public void detectedSvnRepositoryBeforeInstall(boolean hasSvnRepositoryBeforeInstall) {
        }

        public void startConfigure() {
        }

        public void gitRepositoryServiceDetected(TsGitRepositoryService service) {
        }

        public void defaultSharedOptionValueDetected(boolean sharedOptionValue, String currentUser, String currentGroup, String repositoryOwnerUser, String repositoryOwnerGroup) {
        }

        public void startLocationsDetection() {
        }

        public void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations) {
        }

        public void finishConfigure(File path) {
        }

        public void abortConfigure(File path) {
        }

        public void detectedLocations(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
        }

        public void binariesInstalled(TsVersion currentVersion) {
        }

        public void binariesUpgraded(TsVersion oldVersion, TsVersion currentVersion) {
        }

        public void startTranslation(TsRepositoryOptions repositoryOptions, TsTranslationDirection direction, long total) {
        }

        public void resetErrorState(TsErrorReport errorReport) {
        }

        public void startLocationSync(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull File gitRepositoryRoot) throws TsException {
        }

        public void startTranslation(@NotNull TsStartTranslationMessage message) {
        }

        public void onProgressRange(@NotNull TsProgressRangeMessage message) {
        }

        public void onTranslation(@NotNull TsTranslationMessage message) {
        }

        public void onSkipCommit(@NotNull TsSkipCommitMessage message) {
        }

        public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
        }

        public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
        }

        public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
        }

        public void syncDone(@NotNull TsSyncDoneMessage message) {
        }

        public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {
        }

        public void finishLocationSync() {
        }

        public void repositoryBackup(TsBackupInfo backupInfo) {
        }

        public void finishTranslation(long latestRevision, TsRepositoryOptions repositoryOptions) throws TsException {
        }

        public void restoreBackup(TsBackupInfo backup) {
        }

        public void warnOnFailedGitRepositoryImport(File sourceGitRepository) {
        }

        public void warnOnFailedToDeleteErrorReport(@NotNull File errorReportFile) {
        }

        public void registerTrialLicense(TsLicense trialLicense, Date trialExpirationDate, Date eapExpirationDate) {
        }

        public void violateLicense(List<TsLicenseViolation> violations) {
        }

        public void finishInstall() {
        }

        public void cancelInstall() {
        }

        public void abortInstall() {
        }

        public void rollback() {
        }

        public void userVisibleConfigBackup(TsBackupInfo backupInfo) {
        }

        public void authorsMappingBackup(TsBackupInfo backupInfo) {
        }
    };

    void startInstall();

    /**
     * Takes the TsSchedulerArea joined; the matching unregisteredFromSharedDaemon has the same
     * signature as ITsUninstallListener's, so a class implementing both needs one body for it.
     */
    void registeredInSharedDaemon(TsSchedulerArea area);

    void unregisteredFromSharedDaemon(TsSchedulerArea area);

    void detectedSvnRepositoryBeforeInstall(boolean hasSvnRepositoryBeforeInstall);

    void startConfigure();

    void startLocationsDetection();

    /**
     * Receives the detected locations as a list of TsMirrorRepository.DetectedLocation.
     */
    void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations);

    /**
     * Redeclared without the throws TsException allowed by ITsConfigureListener, so
     * implementations of this interface cannot throw a checked TsException from it, whichever
     * interface the caller holds.
     */
    void finishConfigure(File path);

    void abortConfigure(File path);

    /**
     * Declares TsException, as do startLocationSync and finishTranslation; callers through this
     * interface must handle it.
     */
    void detectedLocations(@NotNull TsRepositoryOptions repositoryOptions) throws TsException;

    /**
     * Overload taking options, direction and a total count; the message-based startTranslation
     * below is a different method, and both need implementing.
     */
    void startTranslation(TsRepositoryOptions repositoryOptions, TsTranslationDirection direction, long total);

    void resetErrorState(TsErrorReport errorReport);

    void startLocationSync(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull File gitRepositoryRoot) throws TsException;

    void startTranslation(@NotNull TsStartTranslationMessage message);

    void onProgressRange(@NotNull TsProgressRangeMessage message);

    void onTranslation(@NotNull TsTranslationMessage message);

    void onSkipCommit(@NotNull TsSkipCommitMessage message);

    void startConflictResolution(@NotNull TsStartConflictResolutionMessage message);

    void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message);

    void doneTranslation(@NotNull TsTranslationDoneMessage message);

    void syncDone(@NotNull TsSyncDoneMessage message);

    void finishLocationSync();

    void repositoryBackup(TsBackupInfo backupInfo);

    /**
     * Receives the latest revision as a long with the repository options and may throw
     * TsException.
     */
    void finishTranslation(long latestRevision, TsRepositoryOptions repositoryOptions) throws TsException;

    void restoreBackup(TsBackupInfo backup);

    void warnOnFailedGitRepositoryImport(File sourceGitRepository);

    void warnOnFailedToDeleteErrorReport(@NotNull File errorReportFile);

    /**
     * Gets the trial license with separate trial and EAP expiration dates.
     */
    void registerTrialLicense(TsLicense trialLicense, Date trialExpirationDate, Date eapExpirationDate);

    void violateLicense(List<TsLicenseViolation> violations);

    /**
     * finishInstall, cancelInstall and abortInstall are separate end events, so work tied to the
     * end of an install has to be reached from each of them.
     */
    void finishInstall();

    void cancelInstall();

    void abortInstall();

    /**
     * Same signature as ITsConfigureListener.rollback, so one body serves both.
     */
    void rollback();

}
