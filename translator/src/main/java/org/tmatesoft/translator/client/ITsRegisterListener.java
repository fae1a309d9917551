/*
 * Callback contract for license registration: start, then a registerLicense report carrying the
 * license, its committer and repository limits and the count of repositories already registered,
 * then finish or abort; DUMMY implements each as a no-op.
 */
package org.tmatesoft.translator.client;

import org.tmatesoft.translator.license.TsLicense;

public interface ITsRegisterListener {

    ITsRegisterListener DUMMY = new ITsRegisterListener() {
        public void startRegister() {
        }

        public void registerLicense(TsLicense license, int committersLimit, int repositoriesLimit, int registeredRepositoriesCount) {
        }

        public void finishRegister() {
        }

        public void abortRegister() {
        }
    };

    void startRegister();

    void registerLicense(TsLicense license, int committersLimit, int repositoriesLimit, int registeredRepositoriesCount);

    void finishRegister();

    void abortRegister();

}
