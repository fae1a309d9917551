/*
 * Callback contract for license unregistration, with the same start, report, finish and abort
 * shape as ITsRegisterListener; its report passes the committer and repository limits but no
 * registered-repository count. DUMMY does nothing.
 */
package org.tmatesoft.translator.client;

import org.tmatesoft.translator.license.TsLicense;

public interface ITsUnregisterListener {

    ITsUnregisterListener DUMMY = new ITsUnregisterListener() {
        public void startUnregister() {
        }

        public void unregisterLicense(TsLicense license, int committersLimit, int repositoriesLimit) {
        }

        public void finishUnregister() {
        }

        public void abortUnregister() {
        }
    };

    void startUnregister();

    void unregisterLicense(TsLicense license, int committersLimit, int repositoriesLimit);

    void finishUnregister();

    void abortUnregister();

}
