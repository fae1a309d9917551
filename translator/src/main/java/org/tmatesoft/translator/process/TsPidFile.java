/*
 * Keeps a pid file holding a background process's daemon info, plus a sibling lock file named
 * after it. The writing side calls writePidAndPort, which writes the info into a temporary file in
 * the same directory, then deletes the old pid file and renames the temporary one into its place.
 * The waiting side calls readWhenExists, which polls until the file appears and rereads it a few
 * times while its contents are not OK. Every read goes through readDaemonInfo, which logs
 * IOExceptions and returns a default info instead of throwing them.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsPidFile {

    /**
     * Polling step in milliseconds while waiting for the pid file. DAEMON_LAUNCH_PENALTY is the
     * extra time allowed past the caller's limit, and DAEMON_INFO_ATOMIC_WRITE_INTERVAL is the
     * pause between rereads of contents that are not OK.
     */
    private static final int DAEMON_LAUNCH_CHECK_INTERVAL = 10;
    private static final int DAEMON_LAUNCH_PENALTY = 1500;
    private static final int DAEMON_INFO_ATOMIC_WRITE_INTERVAL = 500;

    @NotNull
    private File file;

    public TsPidFile(@NotNull File file) throws TsException {
        try {
            // The canonical path makes the pid file and the lock file derived from it name the
            // same location however the caller spelled the path; an IOException from resolving it
            // is wrapped in TsException.
            this.file = file.getCanonicalFile();
        } catch (IOException ioe) {
            throw TsException.wrap(ioe);
        }
    }

    public boolean exists() {
        return getFile().isFile() && getFile().canRead();
    }

    public void delete() {
        try {
            // A failed delete is only logged, so callers such as replaceWith carry on.
            SVNFileUtil.deleteFile(getFile());
            TsLogger.getLogger().info("Pid file '%s' deleted.", getFile());
        } catch (SVNException svne) {
            TsLogger.getLogger().info(svne, "Failed to delete pid file '%s'.", getFile());
        }
    }
    
    /**
     * Waits until timeLimit plus DAEMON_LAUNCH_PENALTY: with timeLimit 1000 ms from now, polling
     * stops about 2500 ms from now. Then up to two rereads, 500 ms apart, replace a result that is
     * not OK, so the returned info may still not be OK after about one extra second.
     */
    @NotNull
    public TsDaemonInfo readWhenExists(long timeLimit, @NotNull ITsCanceller canceller) throws TsException {
        long currentTime = System.currentTimeMillis();
        while (!exists() && currentTime < timeLimit + DAEMON_LAUNCH_PENALTY) {
            canceller.checkCancelled();
            try {
                Thread.sleep(DAEMON_LAUNCH_CHECK_INTERVAL);
            } catch (InterruptedException e) {
                TsLogger.getLogger().info(e);
            }
            currentTime = System.currentTimeMillis();
        }

        // Checked again because the loop also ends on timeout; only then is a missing file an
        // error.
        if (!exists()) {
            throw TsException.create("Failed to launch background translation process: timeout waiting for pid file '%s'.", getFile());
        }

        TsDaemonInfo infoRead = readDaemonInfo();
        TsLogger.getLogger().info("Daemon info %s from file '%s'", infoRead, getFile());

        int readAttempts = 2;
        while (!infoRead.isOK() && readAttempts > 0) {
            canceller.checkCancelled();
            try {
                Thread.sleep(DAEMON_INFO_ATOMIC_WRITE_INTERVAL);
                infoRead = readDaemonInfo();
                TsLogger.getLogger().info("Daemon info %s from file '%s'", infoRead, getFile());
            } catch (InterruptedException e) {
                TsLogger.getLogger().info(e);
            }
            readAttempts--;
        }

        return infoRead;
    }
    
    /**
     * Returns what is read back from the final pid file, not pidAndPort itself. The temporary file
     * gets the program name as prefix and .pid as suffix, and it is created in the pid file's
     * directory so the rename stays inside one directory.
     */
    @NotNull
    public TsDaemonInfo writePidAndPort(@NotNull TsDaemonInfo pidAndPort, long timeLimit) throws TsException {
        Writer writer = null;

        File tmpFile;
        try {
            tmpFile = File.createTempFile(String.format("%s.", TsVersion.getInstance().getProgramName()), ".pid", getParentFile());

            writer = openFileForWriting(tmpFile);
            pidAndPort.writeTo(writer);
            
            TsLogger.getLogger().info("'%s' was written into temporary file '%s'", pidAndPort, tmpFile);
        } catch (IOException e) {
           TsLogger.getLogger().info(e);
           throw TsException.wrap(e);
        } finally {
            // The writer is closed before the rename, even when writing failed; closeFile accepts
            // null when createTempFile itself threw.
            closeFile(writer);
        }

        long currentTime = System.currentTimeMillis();
        // The limit is checked only after writing. When it has passed, the temporary file is
        // removed and no pid file is installed.
        if (currentTime > timeLimit) {
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();

            throw TsException.create("Time limit to write pid file '%s' exceeded; current time: %s, time limit: %s",
                    getFile(), currentTime, timeLimit);
        }

        replaceWith(tmpFile);
        // replaceWith only logs rename errors, so a missing pid file here is how a failed rename
        // shows up.
        if (!exists()) {
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();

            throw TsException.create("Failed to rename temporary file '%s' to pid file '%s'.", tmpFile, getFile());
        }

        return readDaemonInfo();
    }

    /**
     * Starts from an info of -1, -1, null, null and returns it unchanged when the file is missing
     * or reading throws IOException; otherwise readFrom fills that same object.
     */
    @NotNull
    public TsDaemonInfo readDaemonInfo() {
        BufferedReader reader = null;
        TsDaemonInfo daemonInfo = new TsDaemonInfo(-1, -1, null, null);

        if (!getFile().exists()) {
            TsLogger.getLogger().info("Pid file does not exist: %s", getFile());
            return daemonInfo;
        }

        try {
            reader = openFileForReading(getFile());
            daemonInfo.readFrom(reader);
            return daemonInfo;
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            return daemonInfo;
        } finally {
            closeFile(reader);
        }
    }

    /**
     * Both locking methods act on the lock file beside the pid file, never on the pid file itself;
     * lock can throw TsException, while tryLock may return null.
     */
    @NotNull
    public TsFileLock lock() throws TsException {
        File lockFile = getLockFile(file);
        return TsFileLock.obtainLock(lockFile);
    }

    @Nullable
    public TsFileLock tryLock() {
        File lockFile = getLockFile(file);
        return TsFileLock.tryToObtainLock(lockFile);
    }

    /**
     * Replaces the last extension with .lock, or appends it when there is none: daemon.pid gives
     * daemon.lock, a.b.pid gives a.b.lock and daemon gives daemon.lock.
     */
    @NotNull
    public static File getLockFile(@NotNull File pidFile) {
        File directory = pidFile.getParentFile();
        String pidFileName = pidFile.getName();

        String lockFileName;
        int dotIdx = pidFileName.lastIndexOf(".");
        if (dotIdx < 0) {
            lockFileName = pidFileName + ".lock";
        } else {
            lockFileName = pidFileName.substring(0, dotIdx) + ".lock";
        }

        return new File(directory, lockFileName);
    }

    /**
     * Deletes the current pid file before renaming the temporary file onto its path; a rename
     * failure is logged, and writePidAndPort detects it through exists().
     */
    private void replaceWith(@NotNull File tmpFile) {
        delete();

        try {
            SVNFileUtil.rename(tmpFile, getFile());
        } catch (SVNException svne) {
            TsLogger.getLogger().info(svne);
        }

        TsLogger.getLogger().info("'%s' renamed to '%s'", tmpFile, getFile());
    }

    @NotNull
    private Writer openFileForWriting(@NotNull File file) throws IOException {
        return new FileWriter(file);
    }

    @NotNull
    private BufferedReader openFileForReading(@NotNull File file) throws FileNotFoundException {
        return new BufferedReader(new FileReader(file));
    }

    /**
     * Close errors are logged and dropped so they do not replace the result or exception of the
     * surrounding try.
     */
    private void closeFile(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                TsLogger.getLogger().info(e);
            }
        }
    }

    @NotNull
    public File getFile() {
        return file;
    }
    
    @NotNull
    public File getParentFile() {
        return getFile().getParentFile(); 
    }
    
}
