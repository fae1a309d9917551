/*
 * Adds direct libc calls through JNA for kill and getpid on top of the POSIX platform. Whenever
 * the native call is unavailable or reports failure, it hands the work to a plain TsPlatformPosix,
 * which runs external commands.
 */
package org.tmatesoft.translator.process.posix;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class TsPlatformPosixJna extends TsPlatformPosix {

    /**
     * Loaded once at class load on FreeBSD, Linux, OpenBSD and macOS. It stays null on other
     * systems or when loading throws, and each native call checks for null first.
     */
    public static ICLib C_LIB_INSTANCE;

    static {
        try {
            if (Platform.isFreeBSD() || Platform.isLinux() || Platform.isOpenBSD() || Platform.isMac()) {
                C_LIB_INSTANCE = Native.loadLibrary("c", ICLib.class);
            }
        } catch (Throwable th) {
            C_LIB_INSTANCE = null;
        }
    }

    private final TsPlatformPosix fallbackPlatform;

    public TsPlatformPosixJna(TsPlatform.Type type) {
        super(type);
        fallbackPlatform = new TsPlatformPosix(type);
    }

    /**
     * Sends signal 9 natively. Any non-zero result, including -1 when libc is unavailable, passes
     * the pid to the fallback's kill command.
     */
    @Override
    protected boolean doKillProcess(int pid) {
        if (pid <= 0) {
            return false;
        }
        if (tryKillJNA(pid, 9) == 0) {
            TsLogger.getLogger().info("Platform JNA: process %s killed.", pid);
            return true;
        }
        TsLogger.getLogger().info("Platform JNA: process was not %s killed.", pid);
        return fallbackPlatform.doKillProcess(pid);
    }

    /**
     * Signal 0 only tests whether the process exists; a failed native check is not final, since
     * the fallback still runs kill -0 and ps.
     */
    @Override
    protected boolean checkProcessRunning(int pid) throws TsException {
        if (pid <= 0) {
            return false;
        }
        if (tryKillJNA(pid, 0) == 0) {
            TsLogger.getLogger().info("Platform JNA: process %s is running.", pid);
            return true;
        }
        TsLogger.getLogger().info("Platform JNA: process %s is not running.", pid);
        return fallbackPlatform.checkProcessRunning(pid);
    }

    @Override
    public int getCurrentProcessPid() {
        int pid = tryGetProcessPid();
        if (pid > 0) {
            TsLogger.getLogger().info("Platform JNA: current process pid is %s.", pid);
            return pid;
        }
        return fallbackPlatform.getCurrentProcessPid();
    }

    /**
     * Returns libc kill's result, or -1 when the library was not loaded or the call threw.
     */
    private int tryKillJNA(int pid, int signal) {
        if (C_LIB_INSTANCE != null) {
            try {
                return C_LIB_INSTANCE.kill(pid, signal);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }
        }
        return -1;
    }

    private int tryGetProcessPid() {
        if (C_LIB_INSTANCE != null) {
            try {
                return C_LIB_INSTANCE.getpid();
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }
        }
        return -1;
    }
}
