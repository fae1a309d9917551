/*
 * Thread that, when run, raises a cancellation flag and then blocks until done() is called, so the
 * work being cancelled can see isCancelled() and finish before this thread ends.
 */
package org.tmatesoft.translator.client;

import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.translator.log.TsLogger;

public class TsCancelHook extends Thread {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private boolean done = false;

    public boolean isCancelled() {
        return cancelled.get();
    }

    public synchronized void done() {
        done = true;
        notifyAll();
    }

    public void run() {
        cancelled.set(true);
        synchronized (this) {
            // The loop also covers spurious wakeups. An interrupt is only logged and waiting
            // resumes, so only done() lets run() return.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }
    }

}
