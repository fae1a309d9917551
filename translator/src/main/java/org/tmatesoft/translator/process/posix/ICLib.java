package org.tmatesoft.translator.process.posix;

import com.sun.jna.Library;

/**
 * JNA binding to the C library. Method names and parameter types must match the native symbols,
 * because JNA looks them up by name.
 */
public interface ICLib extends Library {

    /**
     * Get the pid of the current process.
     *
     * @return Pid of the current process.
     */
    public int getpid();

    /**
     * Send a signal to the desired process.
     *
     * @param pid Process id.
     * @param sig Signal id.
     * @return 0 on success.
     */
    public int kill(int pid, int sig);

    /**
     * Execute the program.
     *
     * @param path Path to executable file.
     * @param args Arguments array.
     * @return -1 on error.
     */
    public int execl(CharSequence path, CharSequence... args);

}
