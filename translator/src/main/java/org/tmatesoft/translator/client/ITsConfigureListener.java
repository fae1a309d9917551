/*
 * Callback contract through which a configure run reports its progress, from start through
 * detection results and backups to finish, abort or rollback. Nothing here fixes the order of the
 * calls. DUMMY gives every method an empty body, so code that needs a listener but has no observer
 * can pass it instead of null.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.repository.TsGitRepositoryService;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.util.TsException;

public interface ITsConfigureListener {

    /**
     * Shared stateless instance; its finishConfigure omits the throws clause, which Java allows
     * when implementing.
     */
    ITsConfigureListener DUMMY = new ITsConfigureListener() {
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

        public void rollback() {
        }

        public void userVisibleConfigBackup(TsBackupInfo backupInfo) {
        }

        public void authorsMappingBackup(TsBackupInfo backupInfo) {
        }
    };

    void startConfigure();

    void gitRepositoryServiceDetected(TsGitRepositoryService service);

    /**
     * Passes the chosen shared-option value together with both the current and the repository
     * owner's user and group names.
     */
    void defaultSharedOptionValueDetected(boolean sharedOptionValue, String currentUser, String currentGroup, String repositoryOwnerUser, String repositoryOwnerGroup);

    void startLocationsDetection();

    void finishLocationsDetection(List<TsMirrorRepository.DetectedLocation> detectedLocations);

    /**
     * The only method here declaring TsException, so an implementation may throw from it;
     * subinterfaces that redeclare it without throws take that away from their own
     * implementations.
     */
    void finishConfigure(File path) throws TsException;
    
    void abortConfigure(File path);

    void rollback();

    void userVisibleConfigBackup(TsBackupInfo backupInfo);

    void authorsMappingBackup(TsBackupInfo backupInfo);

}
