/*
 * Callback contract for uninstalling. Its events bracket a pass over locations, where each
 * TsGitRepositoryArea is either uninstalled or skipped, plus a signal for missing repository
 * options. Further events say whether the Subversion repository is uninstalled or skipped and
 * report the removal from a shared daemon's TsSchedulerArea. DUMMY gives each method an empty
 * body.
 */
package org.tmatesoft.translator.client;

import org.tmatesoft.translator.repository.TsGitRepositoryArea;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;

public interface ITsUninstallListener {

    ITsUninstallListener DUMMY = new ITsUninstallListener() {
        public void startUninstall() {
        }

        public void startUninstallLocations() {
        }

        public void uninstallLocation(TsGitRepositoryArea gitRepositoryArea) {
        }

        public void skipLocation(TsGitRepositoryArea gitRepositoryArea) {
        }

        public void missingRepositoryOptions() {
        }

        public void finishUninstallLocations() {
        }

        public void uninstallSvnRepository() {
        }

        public void skipSvnRepository() {
        }

        public void unregisteredFromSharedDaemon(TsSchedulerArea area) {
        }

        public void finishUninstall() {
        }
    };

    void startUninstall();

    void startUninstallLocations();

    void uninstallLocation(TsGitRepositoryArea gitRepositoryArea);

    void skipLocation(TsGitRepositoryArea gitRepositoryArea);

    void missingRepositoryOptions();

    void finishUninstallLocations();

    void uninstallSvnRepository();

    void skipSvnRepository();

    /**
     * Same signature as ITsInstallListener's method, so a class implementing both interfaces needs
     * only one body.
     */
    void unregisteredFromSharedDaemon(TsSchedulerArea area);

    void finishUninstall();

}
