/*
 * Runs a local daemon that writes its pid and port to a pid file, then loops accepting client
 * sockets and hands each connection to a thread pool. Each connection gets a version handshake,
 * one command packet and a status reply. Client commands and async jobs are counted in
 * runningCommandsCount, and shutdown refuses while that count or any queue shows work. Sync queues
 * are created lazily per absolute repository path, next to one shared scheduler queue. Shutdown is
 * serialized by a semaphore and the pid file lock, and either closes the server socket at once or
 * reschedules itself through TsShutdownScheduler.
 */
package org.tmatesoft.translator.daemon;

import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.io.TsSocket;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.ITsCommandEnvironment;
import org.tmatesoft.translator.process.TsAbstractCommand;
import org.tmatesoft.translator.process.TsCommandProvider;
import org.tmatesoft.translator.process.TsDaemonInfo;
import org.tmatesoft.translator.process.TsFileLock;
import org.tmatesoft.translator.process.TsPidFile;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;
import org.tmatesoft.translator.util.TsWarningException;

/**
 * Daemon that accepts client commands on a server socket, runs them on a thread pool
 * and keeps one synchronization queue per repository.
 */
public class TsDaemon implements Runnable {

  public static final String SUBGIT_LICENSE_CHECK_MINIMAL_INTERVAL = "subgit.licenseCheckMinimalInterval";
  public static final String FETCHED_REFS_MESSAGE_PREFIX = "fetched refs:";
  public static final String UNSYNCED_COMMITS_MESSAGE_PREFIX = "unsynced commits:";
  public static final String TRYING_TO_SYNC_COMMITS_MESSAGE_PREFIX = "Trying to synchronize unsynced commits:";
  public static final String GIT_TO_SVN_START_MESSAGE = "translating Git commits to SVN revisions...";
  public static final String SVN_TO_GIT_START_MESSAGE = "translating SVN revisions to Git commits...";

  /**
   * Delay in milliseconds (1.5 s) before an IDLE shutdown is retried when another shutdown holds
   * the semaphore or commands are still running.
   */
  public static final long IDLE_SHUTDOWN_TIMEOUT = 1500L;

  /**
   * One hour in milliseconds; both the default and the upper bound returned by
   * getLicenseCheckMinimalInterval.
   */
  private static final long LICENSE_CHECK_MINIMAL_INTERVAL = 1 * 60 * 60 * 1000L;

  /**
   * One minute in milliseconds; a shutdown with this delay is scheduled once at startup, before
   * any connection is accepted.
   */
  private static final int NO_HANDSHAKE_SHUTDOWN_TIMEOUT = 1 * 60 * 1000;

  /**
   * Ten minutes in milliseconds; pool threads beyond the core size are reclaimed after being idle
   * this long.
   */
  private static final int THREAD_POOL_KEEP_ALIVE_TIMEOUT = 10 * 60 * 1000;
  private static final int THREAD_POOL_CORE_SIZE = 4;

  private final TsCommandProvider<TsDaemonEnvironment> commandProvider;
  private final TsDaemonInfo daemonInfo;

  private final TsPidFile pidFile;
  /**
   * Passed to writePidAndPort when the pid file is written at the start of run.
   */
  private final long launchTimeLimit;
  private final TsProcessEnvironment environment;
  /**
   * Zero means shut down immediately, a negative value means never shut down on a delayed request,
   * and a positive value is the delay in milliseconds.
   */
  private final long idleTimeout;

  private ServerSocket serverSocket;
  private ExecutorService threadPool;
  private PidFileDeletionHook pidFileDeletionHook;

  /**
   * Keyed by absolute repository path and guarded by this instance's monitor; entries are never
   * removed.
   */
  private final Map<String, ITsSyncQueue> queues;
  /**
   * Counts client connections from accept until the reply is sent, plus async jobs; shutdown reads
   * it to decide whether work is still running.
   */
  private final AtomicInteger runningCommandsCount;

  /**
   * Single permit, so only one shutdown call evaluates at a time; the others skip or reschedule.
   */
  private final Semaphore shutdownSemaphore = new Semaphore(1);
  /**
   * Starts at 0, so the first license check always passes the interval test.
   */
  private final AtomicLong lastLicenseCheckTime;
  private final Semaphore licenseCheckSemaphore;
  /**
   * Millisecond timestamp of the last accepted connection or declined idle shutdown; 0 until the
   * first one.
   */
  private final AtomicLong lastActivityTime;

  private final TsShutdownScheduler shutdownScheduler;
  private TsSchedulerQueue schedulerQueue;

  public TsDaemon(@NotNull TsDaemonInfo daemonInfo, @NotNull File pidFilePath, @NotNull ServerSocket serverSocket,
                  long launchTimeLimit, long idleTimeout, @NotNull TsProcessEnvironment environment,
                  @NotNull TsCommandProvider<TsDaemonEnvironment> commandProvider) throws TsException {

    this.commandProvider = commandProvider;
    this.daemonInfo = daemonInfo;
    // The constructor only stores state; nothing is written to the pid file until run is called.
    this.pidFile = new TsPidFile(pidFilePath);
    this.launchTimeLimit = launchTimeLimit;
    this.serverSocket = serverSocket;
    this.environment = environment;

    this.queues = new HashMap<String, ITsSyncQueue>();
    this.runningCommandsCount = new AtomicInteger(0);

    this.idleTimeout = idleTimeout;
    this.lastLicenseCheckTime = new AtomicLong(0);
    this.licenseCheckSemaphore = new Semaphore(1);

    this.lastActivityTime = new AtomicLong(0);
    this.shutdownScheduler = new TsShutdownScheduler(this);
  }

  @NotNull
  public TsPidFile getPidFile() {
    return pidFile;
  }

  @NotNull
  public TsProcessEnvironment getEnvironment() {
    return environment;
  }

  @NotNull
  public TsPlatform getPlatform() {
    return getEnvironment().getPlatform();
  }

  /**
   * Created and started on the first call only; the directory passed on later calls is ignored.
   */
  public synchronized TsSchedulerQueue getSchedulerQueue(File schedulerDirectory) {
    if (schedulerQueue == null) {
      schedulerQueue = new TsSchedulerQueue(this, schedulerDirectory);
      schedulerQueue.start();
    }

    return schedulerQueue;
  }

  public synchronized ITsSyncQueue getQueue(@NotNull ITsRepositorySync repositorySync) {
    File directory = repositorySync.getRepositoryDirectory();
    String path = directory.getAbsolutePath();

    // Synchronized, so concurrent calls for one directory create and start a single queue; later
    // calls return the stored one.
    if (!queues.containsKey(path)) {
      ITsSyncQueue queue = createSyncQueue(repositorySync);
      queue.start();
      queues.put(path, queue);

      TsLogger.getLogger().info("Added new sync queue for repositorySync %s", path);
      TsLogger.getLogger().info("Total count of sync queues: %s", queues.size());
    }

    return queues.get(path);
  }

  @NotNull
  private ITsSyncQueue createSyncQueue(@NotNull ITsRepositorySync repositorySync) {
    return repositorySync.createSyncQueue(this);
  }

  /**
   * Checks whether all synchronization queues and the scheduler queue are idle.
   *
   * @return {@code true} if all queues are idle, {@code false} otherwise
   */
  private synchronized boolean isIdle() {
    // Any busy sync queue, or a busy scheduler queue if one exists, makes the daemon non-idle.
    for (ITsSyncQueue queue : queues.values()) {
      if (!queue.isIdle()) {
        return false;
      }
    }

    if (schedulerQueue != null && !schedulerQueue.isIdle()) {
      return false;
    }

    return true;
  }

  private void closeServerSocket() {
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        TsLogger.getLogger().info(e);
      }

      // Set to null so a second call does not close the socket again.
      serverSocket = null;
    }
  }

  public void run() {
    TsLogger.getLogger().info("Daemon thread started");
    try {
      doRun();
    } finally {
      // The logger is closed whenever the accept loop ends, for any reason.
      TsLogger.getLogger().close();
    }
  }

  private void doRun() {
    TsDaemonInfo writtenDaemonInfo;
    try {
      // writePidAndPort returns the info read back from the file; the daemon only proceeds when it
      // equals its own info, otherwise it exits without serving.
      writtenDaemonInfo = getPidFile().writePidAndPort(getDaemonInfo(), launchTimeLimit);
      if (writtenDaemonInfo != null && writtenDaemonInfo.equals(getDaemonInfo())) {
        if (writtenDaemonInfo != null) {
          addPidFileDeletionHook(writtenDaemonInfo);
        }
      } else {
        TsLogger.getLogger().info("Cannot read pid file back from '%s', exiting.", getPidFile().getFile());
        return;
      }
    } catch (TsException e) {
      TsLogger.getLogger().info(e, "Cannot write pid file to '%s', exiting.", getPidFile().getFile());
      return;
    }

    // Starts the one-minute delayed shutdown that applies before any client connects.
    scheduleEmergencyIdleShutdown();
    // Loads and initializes the JNA Native class eagerly; a failure is only logged.
    forceInit(Native.class);

    while (true) {
      Socket clientSocket = null;
      try {
        // A SocketTimeoutException (when the socket has a timeout set) counts as no client, so the
        // pid file check below still runs on every timeout.
        clientSocket = serverSocket.accept();
      } catch (SocketTimeoutException e) {
        clientSocket = null;
      } catch (IOException e) {
        TsLogger.getLogger().info(e);
        // We cannot use the server socket any longer
        break;
      }

      // Check if pid file still exists and contains proper info
      if (!getPidFile().exists() || !writtenDaemonInfo.equals(getPidFile().readDaemonInfo())) {
        // A missing pid file, or one holding other info, triggers NO_PID_FILE, which skips the
        // lock and running-work checks in shutdown.
        shutdown(true, ShutdownReason.NO_PID_FILE);
        break;
      }

      if (clientSocket == null) {
        continue;
      }

      markActivity();

      try {
        readAndScheduleCommand(clientSocket);
      } catch (TsException e) {
        TsLogger.getLogger().info(e);
      } catch (RejectedExecutionException e) {
        TsLogger.getLogger().info(e);
        break;
      }
    }
  }

  private TsDaemonInfo getDaemonInfo() {
    return daemonInfo;
  }

  public synchronized Set<File> listRepositories() {
    Set<File> repositories = new LinkedHashSet<File>();

    // HashMap key order, so the returned set has no meaningful order.
    for (String repositoryPath : queues.keySet()) {
      repositories.add(new File(repositoryPath).getAbsoluteFile());
    }

    return repositories;
  }

  private void addPidFileDeletionHook(TsDaemonInfo writtenDaemonInfo) {
    // On JVM exit the hook deletes the pid file, but only if the file still holds this daemon's
    // info.
    pidFileDeletionHook = new PidFileDeletionHook(writtenDaemonInfo);
    Runtime.getRuntime().addShutdownHook(pidFileDeletionHook);
  }

  private void disablePidFileDeletionHook() {
    if (pidFileDeletionHook != null) {
      // Removed once the daemon has deleted the pid file itself during shutdown.
      Runtime.getRuntime().removeShutdownHook(pidFileDeletionHook);
      pidFileDeletionHook = null;
    }
  }

  private void deletePidFile() {
    TsPidFile pidFile = getPidFile();
    TsDaemonInfo pidAndPort = pidFile.readDaemonInfo();

    TsLogger.getLogger().info("Daemon info %s from file '%s'", daemonInfo, pidFile.getFile());
    // Deletes only when the file's content equals this daemon's info, so a pid file rewritten with
    // different info is kept.
    if (getDaemonInfo() != null && pidAndPort != null && pidAndPort.equals(getDaemonInfo())) {
      pidFile.delete();
    }
  }

  private void readAndScheduleCommand(@NotNull Socket clientSocket) throws TsException {
    final TsSocket socket = new TsSocket(clientSocket);
    final TsPacket packet;

    // Incremented before the handshake so a concurrent shutdown sees the connection; it is
    // decremented either on failure below or when the pooled task ends.
    int commandsCount = runningCommandsCount.incrementAndGet();
    TsLogger.getLogger().info("Command started, commands running: %s.", commandsCount);

    try {
      handshake(socket);
      packet = socket.readPacket();
    } catch (Throwable e) {
      // Any read or handshake failure undoes the count, closes the socket, tries a delayed
      // shutdown and rethrows, which the accept loop logs.
      commandsCount = runningCommandsCount.decrementAndGet();

      TsLogger.getLogger().info(e, "Command failed, commands running: %s.", commandsCount);
      socket.close();
      // Try to shutdown daemon when read or handshake failed
      shutdown(false);

      throw TsException.wrap(e);
    }

    // The pooled task owns the socket: it runs the command, then decrements the count, closes the
    // socket and requests a delayed shutdown.
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          runCommand(socket, packet);
        } finally {
          int commandsCount = runningCommandsCount.decrementAndGet();
          TsLogger.getLogger().info("Command completed, commands running: %s.", commandsCount);

          socket.close();
          shutdown(false);
        }
      }
    };

    // A SynchronousQueue with an unbounded maximum size hands each task to an idle thread or
    // starts a new one.
    getThreadPool().execute(runnable);
  }

  /**
   * Sends the daemon's version to the connected client.
   *
   * @param socket socket with client
   * @throws TsException if the version could not be sent
   */
  private void handshake(@NotNull TsSocket socket) throws TsException {
    final TsVersion version = TsVersion.getInstance();
    final TsPacket packet = version.asPacket();

    socket.sendPacket(packet);
  }

  private void runCommand(@NotNull final TsSocket socket, @NotNull final TsPacket packet) {
    final ITsArguments arguments;
    String commandName = packet.getName();
    // The reply stays SKIP when the command name is not registered or createCommand returns null.
    TsPacket reply = TsPacket.buildStatusPacket(TsPacket.Status.SKIP, commandName);

    try {
      if (commandProvider.hasRegisteredCommand(packet.getCommandName())) {
        arguments = commandProvider.parseArguments(packet);
        TsDaemonEnvironment daemonEnvironment = new TsDaemonEnvironment(getEnvironment(), this, socket);

        TsAbstractCommand<? extends ITsCommandEnvironment, ? extends ITsArguments> command = commandProvider.createCommand(daemonEnvironment, arguments);
        if (command != null) {
          command.execute();
          reply = TsPacket.buildStatusPacket(TsPacket.Status.OK, commandName);
        }
      }
    } catch (TsWarningException warning) {
      // A TsWarningException gives a WARNING reply with its message; any other Throwable gives an
      // ERROR reply.
      reply = TsPacket.buildStatusPacket(TsPacket.Status.WARNING, warning.getMessage());
    } catch (Throwable e) {
      reply = TsPacket.buildStatusPacket(TsPacket.Status.ERROR, e);
    } finally {
      try {
        // The reply is sent in finally, so the client gets a status whatever the outcome; a send
        // failure is only logged.
        socket.sendPacket(reply);
      } catch (TsException e) {
        TsLogger.getLogger().info(e);
      }
    }
  }

  protected void scheduleAsyncCommand(@NotNull final Runnable command) {
    // Async jobs are counted like connections, so shutdown waits for them and each finished job
    // requests another delayed shutdown.
    int commandsCount = runningCommandsCount.incrementAndGet();
    TsLogger.getLogger().info("Async command scheduled, commands running: %s.", commandsCount);

    getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          command.run();
        } catch (Throwable e) {
          TsLogger.getLogger().info(e);
        } finally {
          int commandsCount = runningCommandsCount.decrementAndGet();
          TsLogger.getLogger().info("Async command completed, commands remains: %s.", commandsCount);

          shutdown(false);
        }
      }
    });
  }

  public void scheduleLicenseCheck() {
    // Non-blocking: a concurrent request returns at once instead of waiting.
    final boolean acquired = licenseCheckSemaphore.tryAcquire();

    if (!acquired) {
      // Another license check request is being processed; skip this one
      TsLogger.getLogger().info("Skipping license check request; license check is already in progress");
      return;
    }

    try {
      final long currentTime = System.currentTimeMillis();
      // Example with the property unset: the last check ran at time T and a new request comes at T
      // plus 30 minutes; 1,800,000 is below 3,600,000, so it is skipped.
      if (Math.abs(currentTime - lastLicenseCheckTime.get()) < getLicenseCheckMinimalInterval()) {
        // It is too early to check license again
        return;
      }

      final Set<File> repositories = listRepositories();
      scheduleAsyncCommand(new TsDaemonLicenseCheck(repositories, getPlatform(), false));
      // The timestamp is updated only after the check has been handed to the pool.
      lastLicenseCheckTime.set(currentTime);
    } finally {
      licenseCheckSemaphore.release();
    }
  }

  private void scheduleEmergencyIdleShutdown() {
    getShutdownScheduler().scheduleShutdown(NO_HANDSHAKE_SHUTDOWN_TIMEOUT, true);
  }

  private static <T> void forceInit(Class<T> cls) {
    try {
      Class.forName(cls.getName(), true, cls.getClassLoader());
    } catch (Throwable e) {
      TsLogger.getLogger().info(e);
    }
  }

  /**
   * Performs shutdown of daemon instance with {@code ShutdownReason.UNKNOWN}.
   * See {@link #shutdown(boolean, ShutdownReason)}.
   *
   * @param now {@code true} if daemon should be shut down now, {@code false} otherwise
   * @return {@code true} if shutdown was accepted, {@code false} otherwise
   */
  public boolean shutdown(boolean now) {
    return shutdown(now, ShutdownReason.UNKNOWN);
  }

  /**
   * Performs shutdown of daemon instance.
   * <p/>
   * If another shutdown is in progress, the request is skipped; for a delayed
   * {@code ShutdownReason.IDLE} request a new attempt is scheduled instead.
   * <p/>
   * Unless the reason is {@code ShutdownReason.NO_PID_FILE}, daemon will not shut down
   * when it fails to lock the pid file (except for {@code ShutdownReason.SHUTDOWN_COMMAND}),
   * when commands are still running or when synchronization queues are not idle.
   * With {@code reason = ShutdownReason.IDLE} and commands running, a new attempt is
   * scheduled. With {@code reason = ShutdownReason.SHUTDOWN_COMMAND} and at most one
   * command running, the running commands check is passed.
   * <p/>
   * If shutdown is not immediate and an idle timeout is configured, the shutdown is
   * scheduled after that timeout; a negative idle timeout keeps the daemon running.
   *
   * @param now    {@code true} if daemon should be shut down now, {@code false} otherwise
   * @param reason {@code ShutdownReason} of current shutdown
   * @return {@code true} if shutdown was accepted, {@code false} otherwise
   * @see ShutdownReason
   */
  public boolean shutdown(boolean now, ShutdownReason reason) {
    // Non-blocking, so a shutdown request never waits for another one to finish.
    boolean lockAcquired = shutdownSemaphore.tryAcquire();

    // Only a delayed IDLE request is retried after IDLE_SHUTDOWN_TIMEOUT; any other request made
    // during a running shutdown is dropped.
    if (!lockAcquired && !now && reason == ShutdownReason.IDLE) {
      // Another shutdown is in progress. Try again later
      TsLogger.getLogger().info("Shutdown is in progress; next shutdown attempt is scheduled in %d milliseconds.", IDLE_SHUTDOWN_TIMEOUT);

      getShutdownScheduler().scheduleShutdown(IDLE_SHUTDOWN_TIMEOUT, false);
      return false;
    }

    if (!lockAcquired) {
      // Some other thread already acquired the lock and started shutdown
      TsLogger.getLogger().info("Skipping daemon shutdown request: shutdown is in progress.");
      return false;
    }

    TsLogger.getLogger().info("Executing daemon shutdown request, the reason is %s.", reason);

    try {
      // Holding the monitor keeps the queue map and scheduler queue from changing while idleness
      // is checked; isIdle re-enters the same monitor.
      synchronized (this) {
        TsFileLock pidFileLock = null;
        try {
          // A null lock means the pid file could not be locked; only SHUTDOWN_COMMAND and
          // NO_PID_FILE continue without it.
          pidFileLock = getPidFile().tryLock();
          if (reason != ShutdownReason.NO_PID_FILE) {
            if (pidFileLock == null && reason != ShutdownReason.SHUTDOWN_COMMAND) {
              TsLogger.getLogger().info("Daemon failed to obtain lock on a pid file, will not shutdown unless forced.");
              return false;
            }

            int commandsCount = runningCommandsCount.get();
            // A command running through runCommand is itself counted, so SHUTDOWN_COMMAND passes
            // with a count of one; with two it falls into the last branch and is refused.
            if (commandsCount <= 1 && reason == ShutdownReason.SHUTDOWN_COMMAND) {
              TsLogger.getLogger().info("Force shutdown with single connection.");
            } else if (commandsCount > 0 && reason == ShutdownReason.IDLE) {

              TsLogger.getLogger().info("There are %s open connections; next shutdown attempt is scheduled in %d milliseconds.",
                      commandsCount,
                      IDLE_SHUTDOWN_TIMEOUT);

              getShutdownScheduler().scheduleShutdown(IDLE_SHUTDOWN_TIMEOUT, false);
              return false;
            } else if (commandsCount > 0) {
              TsLogger.getLogger().info("Daemon will not shut down, there are %s open connections.", commandsCount);
              return false;
            }

            if (!isIdle()) {
              TsLogger.getLogger().info("Daemon will not shut down, not all synchronization queues are idle.");
              return false;
            }
          }

          // Immediate shutdown when requested now, when the pid file is gone or when the idle
          // timeout is zero: the pool stops taking tasks, the pid file and its hook are removed
          // and the server socket is closed.
          if (now || reason == ShutdownReason.NO_PID_FILE || getIdleTimeout() == 0) {
            scheduleThreadPoolShutdown();
            deletePidFile();
            disablePidFileDeletionHook();

            TsLogger.getLogger().info("Pid file deleted, daemon will be shut down NOW.");
            closeServerSocket();

            TsLogger.getLogger().info("Server socket closed.");
          } else if (getIdleTimeout() <= 0) {
            TsLogger.getLogger().info("Daemon will not shut down, it has been configured to remain idle.");
            markActivity();
            return false;
          } else {
            TsLogger.getLogger().info("Daemon shutdown is scheduled in %d milliseconds.", getIdleTimeout());
            // A positive timeout schedules a later shutdown with now set to true, which then
            // passes the same checks again.
            getShutdownScheduler().scheduleShutdown(getIdleTimeout(), true);
          }

          return true;
        } finally {
          if (pidFileLock != null) {
            // The lock is released on every path out of the check, including early returns.
            boolean successfullyReleased = pidFileLock.release();
            if (!successfullyReleased) {
              TsLogger.getLogger().info("Failed to release pid file lock.");
            }
          }
        }
      }
    } finally {
      // Released after the monitor exits, so the next shutdown request can run its checks.
      shutdownSemaphore.release();
    }
  }

  public long markActivity() {
    final long currentTime = System.currentTimeMillis();
    lastActivityTime.set(currentTime);

    return currentTime;
  }

  public long getLastActivityTime() {
    return lastActivityTime.get();
  }


  /**
   * Initiates an orderly shutdown of the thread pool, logs it and drops the
   * reference, so that a new pool is created on next use.
   *
   * @see #getThreadPool()
   */
  private void scheduleThreadPoolShutdown() {
    // Tasks already handed to the pool still run; clearing the field makes the next getThreadPool
    // call build a fresh pool.
    getThreadPool().shutdown();
    TsLogger.getLogger().info("Thread pool shutdown scheduled.");
    threadPool = null;
  }

  @NotNull
  private TsShutdownScheduler getShutdownScheduler() {
    return shutdownScheduler;
  }

  private long getIdleTimeout() {
    return idleTimeout;
  }

  /**
   * Returns lazily initialized ExecutorService that is used to process
   * commands. New threads are created as needed; threads above
   * {@link #THREAD_POOL_CORE_SIZE} are terminated after 10 minutes idle time.
   *
   * @return process thread pool to run commands on it
   */
  @NotNull
  private synchronized ExecutorService getThreadPool() {
    if (threadPool == null) {
      // Core threads stay alive when idle; extra threads exit after ten idle minutes.
      threadPool = new ThreadPoolExecutor(THREAD_POOL_CORE_SIZE,
              Integer.MAX_VALUE,
              THREAD_POOL_KEEP_ALIVE_TIMEOUT,
              TimeUnit.MILLISECONDS,
              new SynchronousQueue<Runnable>());
    }

    return threadPool;
  }

  static long getLicenseCheckMinimalInterval() {
    final String licenseCheckMinimalIntervalString = System.getProperty(SUBGIT_LICENSE_CHECK_MINIMAL_INTERVAL);

    int licenseCheckMinimalInterval;
    try {
      // The property is read in milliseconds; if it is missing, parseInt(null) throws
      // NumberFormatException, so the one-hour default is used.
      licenseCheckMinimalInterval = Integer.parseInt(licenseCheckMinimalIntervalString);
    } catch (NumberFormatException e) {
      return LICENSE_CHECK_MINIMAL_INTERVAL;
    }

    // Out-of-range values fall back to one hour: "600000" gives 600000, while "-5" or "7200000"
    // give 3600000.
    if (licenseCheckMinimalInterval < 0 || licenseCheckMinimalInterval > LICENSE_CHECK_MINIMAL_INTERVAL) {
      return LICENSE_CHECK_MINIMAL_INTERVAL;
    }

    return licenseCheckMinimalInterval;
  }

  protected enum ShutdownReason {
    UNKNOWN,
    SHUTDOWN_COMMAND,
    IDLE,
    NO_PID_FILE
  }

  /**
   * Shutdown hook thread registered with the JVM runtime; it deletes the pid file under the pid
   * file lock.
   */
  private final class PidFileDeletionHook extends Thread {

    private TsDaemonInfo daemonInfo;

    public PidFileDeletionHook(TsDaemonInfo daemonInfo) {
      super();
      this.daemonInfo = daemonInfo;
    }

    private TsDaemonInfo getStoredInfo() {
      return daemonInfo;
    }

    @Override
    public void run() {
      if (getStoredInfo() == null) {
        return;
      }

      TsFileLock lock = null;
      try {
        // If locking fails with a TsException, the pid file is left in place.
        lock = getPidFile().lock();
        deletePidFile();
      } catch (TsException e) {
        return;
      } finally {
        if (lock != null) {
          lock.release();
        }
      }
    }
  }
}
