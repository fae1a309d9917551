/*
 * Callback contract for shutting down daemons. Between startShutdown and finishShutdown it reports
 * per process id whether a daemon was not running, was sent a request, was busy, failed, timed
 * out, was killed or was shut down. DUMMY ignores all of them.
 */
package org.tmatesoft.translator.client;

import org.tmatesoft.translator.util.TsException;

public interface ITsShutdownListener {

    ITsShutdownListener DUMMY = new ITsShutdownListener() {
        public void timeoutShuttingDown(int pid) {
        }

        public void startShutdown() {
        }

        public void shutdownRequestSent(int pid) {
        }

        public void finishShutdown() {
        }

        public void errorShuttingDown(int pid, TsException error) {
        }

        public void daemonIsBusy(int pid, long retryPeriod) {
        }

        public void daemonIsNotKilled(int pid) {
        }

        public void daemonIsKilled(int pid) {
        }

        public void daemonIsNotRunning(int pid) {
        }

        public void daemonShutdown(int pid) {
        }
    };

    void startShutdown();

    void daemonIsNotRunning(int pid);

    void shutdownRequestSent(int pid);

    void daemonIsBusy(int pid, long retryPeriod);

    /**
     * Carries the TsException itself, so a listener can report the cause for that process id.
     */
    void errorShuttingDown(int pid, TsException error);

    void timeoutShuttingDown(int pid);

    void daemonIsKilled(int pid);

    void daemonIsNotKilled(int pid);

    void daemonShutdown(int pid);

    void finishShutdown();

}
