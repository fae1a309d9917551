/*
 * Thread that shuts down its owning SyncDaemon while holding the daemon's lock file. run returns
 * at once when no process was given. Otherwise it acquires the lock, calls shutdown, swallows any
 * SyncIOException, and releases the lock only if acquiring it succeeded.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.process.ManagedProcess;
import org.tmatesoft.translator.process.ProcessLock;
import org.tmatesoft.translator.util.SyncIOException;

final class ProcessThread extends Thread {

    final SyncDaemon owner;
    private ManagedProcess process;

    public ProcessThread(SyncDaemon owner, ManagedProcess process) {
        this.owner = owner;
        this.process = process;
    }

    private ManagedProcess getProcess() {
        return this.process;
    }

    @Override
    public void run() {
        ManagedProcess toInvoke = this.getProcess();
        if (toInvoke == null) {
            return;
        }

        ProcessLock op = null;

        try {
            op = this.owner.getLockFile().acquire();

            this.owner.shutdown();
        } catch (SyncIOException e) {
            // Mute.
        } finally {
            if (op != null) {
                op.release();
            }
        }
    }
}
