/*
 * Supplies an ITsImportListener whose callbacks all have empty bodies, return at once and ignore
 * their arguments. A subclass extends it and overrides only the events it wants; every other event
 * stays silent. The class holds no fields, so there is nothing to set up before the first call and
 * no order of calls to keep.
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
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;

/**
 * Implementation of ITsImportListener in which every callback does nothing, so a subclass
 * overrides only the events it needs. No method here throws, including those declared with throws
 * TsException.
 */
public class TsImportListenerAdapter implements ITsImportListener {

    /**
     * Doing nothing here means neither the start of an import nor the start of a configure step
     * produces any output.
     */
    @Override
    public void startImport() {
    }

    @Override
    public void detectedSvnRepositoryBeforeInstall(boolean hasSvnRepositoryBeforeInstall) {
    }

    @Override
    public void startConfigure() {
    }

    @Override
    public void gitRepositoryServiceDetected(TsGitRepositoryService service) {
    }

    @Override
    public void defaultSharedOptionValueDetected(boolean sharedOptionValue, String currentUser, String currentGroup,
                                                 String repositoryOwnerUser, String repositoryOwnerGroup) {
    }

    @Override
    public void startLocationsDetection() {
    }

    /**
     * The list is ignored, so an empty, null or populated list behaves the same.
     */
    @Override
    public void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations) {
    }

    @Override
    public void finishConfigure(File path) {
    }

    @Override
    public void abortConfigure(File path) {
    }

    /**
     * The throws clause lets a subclass override raise TsException even though this body never
     * does.
     */
    @Override
    public void detectedLocations(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
    }

    @Override
    public void startTranslation(TsRepositoryOptions repositoryOptions, TsTranslationDirection direction, long total) {
    }

    @Override
    public void resetErrorState(TsErrorReport errorReport) {
    }

    @Override
    public void startLocationSync(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull File gitRepositoryRoot) throws TsException {
    }

    @Override
    public void startTranslation(@NotNull TsStartTranslationMessage message) {
    }

    @Override
    public void onProgressRange(@NotNull TsProgressRangeMessage message) {
    }

    @Override
    public void onTranslation(@NotNull TsTranslationMessage message) {
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitMessage message) {
    }

    @Override
    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
    }

    @Override
    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
    }

    @Override
    public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
    }

    @Override
    public void syncDone(@NotNull TsSyncDoneMessage message) {
    }

    /**
     * A failed translation is ignored here; the error is neither logged nor rethrown by this
     * method.
     */
    @Override
    public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {
    }

    @Override
    public void finishLocationSync() {
    }

    @Override
    public void repositoryBackup(TsBackupInfo backupInfo) {
    }

    /**
     * A subclass override receives both latestRevision and repositoryOptions. TsImportListener
     * forwards only the revision.
     */
    @Override
    public void finishTranslation(long latestRevision, TsRepositoryOptions repositoryOptions) throws TsException {
    }

    @Override
    public void restoreBackup(TsBackupInfo backup) {
    }

    @Override
    public void warnOnFailedGitRepositoryImport(File sourceGitRepository) {
    }

    @Override
    public void warnOnFailedToDeleteErrorReport(@NotNull File errorReportFile) {
    }

    /**
     * Trial license registration is ignored here, just as in TsImportListener.
     */
    @Override
    public void registerTrialLicense(TsLicense trialLicense, Date trialExpirationDate, Date eapExpirationDate) {
    }

    @Override
    public void violateLicense(List<TsLicenseViolation> violations) {
    }

    /**
     * finishImport, cancelImport and abortImport are the three outcome events. A subclass that
     * must tell success from failure has to override all three, since nothing else here reports an
     * outcome.
     */
    @Override
    public void finishImport() {
    }

    @Override
    public void cancelImport() {
    }

    @Override
    public void abortImport() {
    }

    /**
     * Rollback is ignored, so a subclass that overrides only abortImport is told of the failure
     * but not of the rollback.
     */
    @Override
    public void rollback() {
    }

    @Override
    public void userVisibleConfigBackup(TsBackupInfo backupInfo) {
    }

    @Override
    public void authorsMappingBackup(TsBackupInfo backupInfo) {
    }

}
