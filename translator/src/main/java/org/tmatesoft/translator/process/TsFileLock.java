/*
 * Provides an exclusive lock on a file that holds across both threads and processes. A static
 * cache of weak references keyed by canonical path gives every caller in the JVM the same
 * TsFileLock per file. Each instance pairs a ReentrantLock, which orders threads in this JVM, with
 * an OS FileLock on a RandomAccessFile, which excludes other processes. obtain and obtainTry take
 * the memory lock first and then open and lock the file, and release undoes both. The same thread
 * may take the lock again, and only the outermost release frees the file.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsFileLock {

    /**
     * Receives the cache's weak references once their locks are collected, so cleanup can drop
     * stale map entries.
     */
    private static final ReferenceQueue<TsFileLock> queue = new ReferenceQueue<TsFileLock>();

    /**
     * Guarded by synchronizing on the map itself. Weak values let an unused lock be collected,
     * while a lock still in use stays reachable through its holders and is shared.
     */
    private static final Map<File, WeakReference<TsFileLock>> cache = new HashMap<File, WeakReference<TsFileLock>>();

    @NotNull
    public static TsFileLock obtainLock(@NotNull File file) throws TsException {
        // Canonicalizing makes different spellings of one path share a cached lock, and with it
        // the memory lock that keeps two threads from requesting the same OS lock.
        file = getCanonicalFile(file);
        TsLogger.getLogger().info("Obtaining file lock on '%s'.", file);
        TsFileLock fileLock = getCachedLock(file);
        try {
            fileLock.obtain();
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
            throw e;
        }
        TsLogger.getLogger().info("Obtained file lock on '%s'", file);
        return fileLock;
    }

    /**
     * Returns null instead of throwing when the lock is busy or the attempt fails, since obtainTry
     * logs and converts errors to false.
     */
    @Nullable
    public static TsFileLock tryToObtainLock(@NotNull File file) {
        file = getCanonicalFile(file);
        TsLogger.getLogger().info("Trying to obtain file lock on '%s'.", file);
        TsFileLock fileLock = getCachedLock(file);
        try {
            boolean locked = fileLock.obtainTry();
            if (locked) {
                TsLogger.getLogger().info("Succeeded attempt to obtain file lock on '%s'", file);
                return fileLock;
            } else {
                TsLogger.getLogger().info("Failed attempt to obtain file lock on '%s'", file);
                return null;
            }
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
            return null;
        }
    }

    private static File getCanonicalFile(@NotNull File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // When the canonical path cannot be resolved, the absolute path serves as the cache
            // key instead.
            return file.getAbsoluteFile();
        }
    }

    @NotNull
    private static TsFileLock getCachedLock(File file) {
        TsFileLock fileLock = null;
        synchronized (cache) {
            // Purging first ensures a cleared reference is never returned. If get() still yields
            // null, a fresh lock replaces the entry.
            cleanup();
            WeakReference<TsFileLock> lockReference = cache.get(file);
            if (lockReference != null) {
                fileLock = lockReference.get();
            }
            if (fileLock == null) {
                fileLock = new TsFileLock(file);
                cache.put(file, new WeakReference<TsFileLock>(fileLock, queue));
            }
        }
        return fileLock;
    }

    private static void cleanup() {
        Reference<? extends TsFileLock> ref;
        // Each polled reference costs a full scan of the map, and only the entry holding that
        // exact reference object is removed.
        while ((ref = queue.poll()) != null) {
            Iterator<Map.Entry<File, WeakReference<TsFileLock>>> iterator = cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<File, WeakReference<TsFileLock>> entry = iterator.next();
                if (entry.getValue() == ref) {
                    iterator.remove();
                }
            }
        }
    }

    private final File file;
    private final Lock memoryLock;
    private RandomAccessFile randomAccessFile;
    private FileLock fileLock;

    private TsFileLock(@NotNull File file) {
        this.file = file;
        this.memoryLock = new ReentrantLock();
    }

    @NotNull
    public File getFile() {
        return file;
    }

    /**
     * createNewFile does nothing when the file already exists, so this is harmless on repeat calls
     * and only logs the first creation.
     */
    private void ensureFileExists() throws IOException {
        boolean created = file.createNewFile();
        if (created) {
            TsLogger.getLogger().info("Created new file '%s'", file);    
        }
    }

    /**
     * Blocks first on the memory lock, then on the OS lock. When this thread already holds a valid
     * file lock, the reentrant memory lock is counted again and no second OS lock is requested. On
     * any failure the file is closed and one memory hold is dropped, so a failed call leaves the
     * hold count as it was before.
     */
    private void obtain() throws TsException {
        try {
            memoryLock.lock();

            if (fileLock != null && !fileLock.isValid()) {
                closeRandomAccessSafely();
                fileLock = null;
            }

            if (fileLock == null) {
                ensureFileExists();
                randomAccessFile = new RandomAccessFile(file, "rw");
                FileChannel fileChannel = randomAccessFile.getChannel();
                fileLock = fileChannel.lock();
                if (fileLock == null) {
                    throw TsException.create("Null lock on file '%s'", file);
                }
            }

        } catch (Throwable th) {
            closeRandomAccessSafely();
            fileLock = null;
            unlockMemorySafely();
            throw TsException.wrap(th, "Failed to lock file '%s'.", file);
        }
    }

    /**
     * Like obtain but never blocks. tryLock on the memory lock fails at once if another thread
     * holds it, and FileChannel.tryLock returns null when another process holds the file.
     */
    private boolean obtainTry() throws TsException {
        try {
            boolean locked = memoryLock.tryLock();

            if (!locked) {
                return false;
            }

            // Reentrant case: this thread already holds a valid lock, and the extra hold just
            // taken is undone by the matching release.
            if (fileLock != null && fileLock.isValid()) {
                return true;
            }

            if (fileLock != null && !fileLock.isValid()) {
                closeRandomAccessSafely();
                fileLock = null;
            }

            if (fileLock == null) {
                ensureFileExists();
                randomAccessFile = new RandomAccessFile(file, "rw");
                FileChannel fileChannel = randomAccessFile.getChannel();
                fileLock = fileChannel.tryLock();
            }

            if (fileLock != null) {
                return true;
            }

            // Another process holds the file; the file is closed and the memory hold just taken is
            // dropped so a later attempt can start fresh.
            closeRandomAccessSafely();
            unlockMemorySafely();
            return false;


        } catch (Throwable th) {
            closeRandomAccessSafely();
            fileLock = null;
            unlockMemorySafely();
            TsLogger.getLogger().info(th, "Failed attempt to lock file '%s'.", file);
            return false;
        }
    }

    /**
     * Returns false only if releasing the OS lock threw. A nested hold only unlocks the memory
     * lock; otherwise the file is closed and the memory lock unlocked in every case. Unlocking
     * from a thread that does not hold the lock throws IllegalMonitorStateException, which is
     * logged and swallowed.
     */
    public boolean release() {
        boolean successfullyReleased = true;
        TsLogger.getLogger().info("Trying to release file lock on '%s'.", file);
        // The cast relies on memoryLock always being created as a ReentrantLock in the
        // constructor.
        if (((ReentrantLock) memoryLock).getHoldCount() > 1) {
            unlockMemorySafely();
            return true;
        }
        try {
            if (fileLock != null && fileLock.isValid()) {
                fileLock.release();
                TsLogger.getLogger().info("Released file lock on '%s'", file);
            } else {
                TsLogger.getLogger().info("Can not release invalid file lock on '%s'", file);
            }
        } catch (Throwable th) {
            successfullyReleased = false;
            TsLogger.getLogger().info(th, "Can not release invalid file lock on '%s'", file);
        } finally {
            closeRandomAccessSafely();
            fileLock = null;
            unlockMemorySafely();
        }
        return successfullyReleased;
    }

    private void closeRandomAccessSafely() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
                TsLogger.getLogger().info("Closed random access file '%s'", file);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th,"Failed to close random access file '%s'", file);
            }
            randomAccessFile = null;
        }
    }

    /**
     * The null check only matters for safety in the constructor's order; memoryLock is final and
     * set before any call can reach here.
     */
    private void unlockMemorySafely() {
        if (memoryLock != null) {
            try {
                memoryLock.unlock();
            } catch (Throwable th) {
                TsLogger.getLogger().info(th, "Failed to unlock memory lock %s", memoryLock);
            }
        }
    }

    @Override
    public String toString() {
        return "Lock [file=" + file + "; memory=" + memoryLock + "; fs=" + fileLock + ']';
    }
}
