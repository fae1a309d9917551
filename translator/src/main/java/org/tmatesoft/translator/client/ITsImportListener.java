/*
 * Callback contract for an import run. It joins the configure callbacks of ITsConfigureListener
 * and the sync callbacks of ITsSyncListener with import-specific events. These cover Subversion
 * repository detection, location sync, backups and their restore, trial license and violations,
 * and the end states finish, cancel and abort. Each event has its own method, and nothing in the
 * interface fixes the order of calls. DUMMY is a shared listener whose every method has an empty
 * body.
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
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;

public interface ITsImportListener extends ITsConfigureListener, ITsSyncListener {

    /**
     * Besides the methods declared here and in ITsConfigureListener, the anonymous class gives
     * empty bodies to message-based callbacks such as onProgressRange, doneTranslation, syncDone
     * and failedTranslation, which this interface does not declare itself. Methods declared with
     * throws TsException keep that clause here but never throw.
     */
    ITsImportListener DUMMY = new ITsImportListener() {
        public void startImport() {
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

        // Unlike the other message callbacks it also receives the Throwable, and neither parameter
        // is marked @NotNull.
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

        public void finishImport() {
        }

        public void cancelImport() {
        }

        public void abortImport() {
        }

        public void rollback() {
        }

        public void userVisibleConfigBackup(TsBackupInfo backupInfo) {
        }

        public void authorsMappingBackup(TsBackupInfo backupInfo) {
        }
    };

    void startImport();

    void detectedSvnRepositoryBeforeInstall(boolean hasSvnRepositoryBeforeInstall);

    /**
     * startConfigure, the location detection pair, abortConfigure and rollback repeat
     * ITsConfigureListener's signatures exactly, so one implementation satisfies both interfaces.
     */
    void startConfigure();

    void startLocationsDetection();

    void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations);

    /**
     * Redeclared without the throws TsException allowed by ITsConfigureListener, so by Java's
     * rules an ITsImportListener implementation cannot throw a checked TsException from it, even
     * when it is called through an ITsConfigureListener reference.
     */
    void finishConfigure(File path);

    void abortConfigure(File path);

    /**
     * One of three methods here that declare TsException, together with startLocationSync and
     * finishTranslation; callers through this interface must handle it.
     */
    void detectedLocations(@NotNull TsRepositoryOptions repositoryOptions) throws TsException;

    /**
     * This overload takes options, direction and a total count; it is a separate method from the
     * message-based startTranslation that DUMMY also implements, and both need bodies.
     */
    void startTranslation(TsRepositoryOptions repositoryOptions, TsTranslationDirection direction, long total);

    void resetErrorState(TsErrorReport errorReport);

    void startLocationSync(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull File gitRepositoryRoot) throws TsException;

    void finishLocationSync();

    void repositoryBackup(TsBackupInfo backupInfo);

    /**
     * Carries the latest revision as a long together with the repository options and may throw
     * TsException.
     */
    void finishTranslation(long latestRevision, TsRepositoryOptions repositoryOptions) throws TsException;

    void restoreBackup(TsBackupInfo backup);

    void warnOnFailedGitRepositoryImport(File sourceGitRepository);

    void warnOnFailedToDeleteErrorReport(@NotNull File errorReportFile);

    /**
     * Takes the trial license with two separate expiration dates, one for the trial and one for
     * EAP.
     */
    void registerTrialLicense(TsLicense trialLicense, Date trialExpirationDate, Date eapExpirationDate);

    void violateLicense(List<TsLicenseViolation> violations);

    /**
     * finishImport, cancelImport and abortImport are three distinct end events, each with its own
     * method and no shared callback.
     */
    void finishImport();

    void cancelImport();

    void abortImport();

    /**
     * Same signature as ITsConfigureListener.rollback, so one body covers both.
     */
    void rollback();

}
