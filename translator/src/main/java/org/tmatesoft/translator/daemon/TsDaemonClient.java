/*
 * Drives a background daemon process for one repository over a local TCP socket, finding it
 * through a pid file and launching it as a detached JVM when no live daemon is recorded. The
 * public send methods build a command packet carrying the repository path and pass it to
 * sendPacket. sendPacket connects under the pid file lock, forwards streamed MESSAGE packets to an
 * optional handler and returns the first other packet, which handleResponseErrors turns into an
 * exception unless its status is OK. Shutdown never launches a daemon and runs its own retry loop
 * against the recorded address. The canceller is checked between steps so that long waits can be
 * stopped.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.TsClasspath;
import org.tmatesoft.translator.config.TsRepositoryOptionsLoader;
import org.tmatesoft.translator.io.ITsPacketHandler;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.io.TsSocket;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.ITsSyncMessage;
import org.tmatesoft.translator.messages.ITsSyncMessageListener;
import org.tmatesoft.translator.messages.TsSyncMessageConverter;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsDaemonInfo;
import org.tmatesoft.translator.process.TsFileLock;
import org.tmatesoft.translator.process.TsPidFile;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;
import org.tmatesoft.translator.util.TsWarningException;

public class TsDaemonClient {

    /**
     * Passed to setSoTimeout, where zero means no read timeout, so reads block until the daemon
     * answers or closes the stream.
     */
    private static final int DAEMON_READ_TIMEOUT = 0;
    /**
     * Each connect attempt to the recorded address gives up after one second.
     */
    private static final int DAEMON_CONNECT_TIMEOUT = 1000;

    /**
     * Used by launchDaemon whenever the configured launch timeout is zero or negative: 10 * 60 *
     * 1000 = 600000 ms.
     */
    public static final int MAX_DAEMON_LAUNCH_TIMEOUT = 10 * 60 * 1000; /* 10 minutes */

    /**
     * Substituted when the constructor receives a null name; the name only appears in exception
     * messages.
     */
    public static final String DEFAULT_CLIENT_NAME = "client";

    /**
     * Fetch and push names also serve the asynchronous variants, which differ only by an added
     * option; the test command is used only to probe liveness.
     */
    private static final String START_COMMAND = "start";
    private static final String SHUTDOWN_COMMAND = "shutdown";
    private static final String FETCH_COMMAND = "fetch";
    private static final String PUSH_COMMAND = "push";
    private static final String TEST_COMMAND = "test";

    @NotNull
    private final String clientName;
    @NotNull
    private final TsPlatform platform;
    @NotNull
    private final File repositoryDirectory;
    @NotNull
    private ITsCanceller canceller;

    /**
     * Created lazily by getPidFile from the daemon options, so the options are not read until a
     * pid file is first needed.
     */
    private TsPidFile pidFile;
    @NotNull
    private TsDaemonOptions daemonOptions;

    @NotNull
    public static String toPortablePath(@NotNull File file) {
        return file.getAbsolutePath().replace(File.separatorChar, '/');
    }

    @NotNull
    public static TsDaemonClient forRepositoryDirectory(@NotNull File repositoryDirectory, @NotNull TsPlatform platform, @Nullable String clientName) throws TsException {
        ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(repositoryDirectory);
        TsDaemonOptions options = TsRepositoryOptionsLoader.load(repositoryArea).getDaemonOptions();
        return new TsDaemonClient(options, repositoryArea.getRepositoryDirectory(), platform, ITsCanceller.DUMMY, clientName);
    }

    /**
     * Null canceller and null client name are replaced by defaults here, so the getters never
     * return null.
     */
    public TsDaemonClient(@NotNull TsDaemonOptions daemonOptions, @NotNull File repositoryDirectory, @NotNull TsPlatform platform, @Nullable ITsCanceller canceller, @Nullable String clientName) {
        this.daemonOptions = daemonOptions;
        this.platform = platform;
        this.repositoryDirectory = repositoryDirectory;
        this.canceller = canceller == null ? ITsCanceller.DUMMY : canceller;
        this.clientName = clientName == null ? DEFAULT_CLIENT_NAME : clientName;
    }

    /**
     * Overridable together with buildDaemonCommandLine, which lets a subclass launch a different
     * main class with different arguments.
     */
    protected Class<?> getDaemonClass() {
        return SubGitDaemon.class;
    }

    /**
     * Passes no handler, so any MESSAGE packets the daemon streams before its final status are
     * read and dropped.
     */
    public void sendStartCommand() throws TsException {
        final TsPacket request = buildStartCommandPacket();
        final TsPacket response = sendPacket(request, null);
        handleResponseErrors(request, response);
    }

    /**
     * Returns true when no daemon is recorded, when the recorded one is not running (its stale pid
     * file is deleted), or when the daemon answers OK; with force it returns the kill result on
     * timeout or error, otherwise false after an error. The listener gets startShutdown first and
     * finishShutdown once at the end.
     */
    public boolean sendShutdownCommand(boolean force, long shutdownTimeoutInMillis, ITsShutdownListener listener) throws TsException {
        if (listener == null) {
            listener = ITsShutdownListener.DUMMY;
        }
        listener.startShutdown();
        TsDaemonInfo daemonInfo = readDaemonInfo();
        if (daemonInfo.isOK()) {
            if (!isDaemonRunning(daemonInfo)) {
                listener.daemonIsNotRunning(daemonInfo.getPid());
                getPidFile().delete();
                // Clearing the info makes the retry loop below be skipped.
                daemonInfo = null;
            }
        } else {
            listener.daemonIsNotRunning(-1);
        }
        if (daemonInfo != null && daemonInfo.isOK()) {
            // Each attempt opens a fresh connection; the delay between busy replies grows by one
            // second up to five, giving waits of 1000, 2000, 3000, 4000, 5000, 5000... ms.
            long startTime = System.currentTimeMillis();
            long retryPeriod = 1000;
            int pid = daemonInfo.getPid();
            TsPacket shutdownPacket = TsPacket.build(SHUTDOWN_COMMAND, null);

            try {
                while (true) {
                    getCanceller().checkCancelled();
                    // Connects directly to the recorded address instead of through
                    // openConnection(int), so shutdown can never start a daemon.
                    TsSocket socket = openConnection(daemonInfo, DAEMON_READ_TIMEOUT);

                    try {
                        // The daemon's first packet carries its version and must be consumed
                        // before the shutdown packet is sent.
                        TsVersion daemonVersion = handshake(socket);
                        if (daemonVersion != null) {
                            TsLogger.getLogger().info("Daemon version is '%s-%s'.", daemonVersion.getVersion(), daemonVersion.getBuildNumber());
                        }

                        getCanceller().checkCancelled();
                        socket.sendPacket(shutdownPacket);
                        listener.shutdownRequestSent(pid);
                        TsPacket read = socket.readPacket();

                        // A WARNING reply means the daemon is busy and is retried until the
                        // timeout runs out.
                        if (read != null && read.getStatus() == TsPacket.Status.WARNING) {
                            long elapsedTime = System.currentTimeMillis() - startTime;
                            // A non-positive timeout disables the limit; elapsed time counts from
                            // before the first attempt, so connection and sleep time are included.
                            if (shutdownTimeoutInMillis > 0 && elapsedTime > shutdownTimeoutInMillis) {
                                listener.timeoutShuttingDown(pid);
                                if (force) {
                                    return killDaemonProcess(daemonInfo, listener);
                                }
                                throw TsUserException.create("Timeout exceeded waiting for the daemon shutdown;\ndaemon is busy performing translation, try again later.");
                            }
                            listener.daemonIsBusy(pid, retryPeriod);
                            getCanceller().checkCancelled();
                            try {
                                Thread.sleep(retryPeriod);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                throw TsException.wrap(e);
                            }
                            if (retryPeriod < 5000) {
                                retryPeriod += 1000;
                            }
                        } else if (read != null && read.getStatus() == TsPacket.Status.OK) {
                            listener.daemonShutdown(pid);
                            return true;
                        } else {
                            if (force) {
                                return killDaemonProcess(daemonInfo, listener);
                            }
                            String errorMessage = read == null ? "unknown error" : getErrorPacketMessage(read);
                            listener.errorShuttingDown(pid, TsUserException.create("Error occurred when trying to shutdown daemon: %s.", errorMessage));
                            return false;
                        }
                    } finally {
                        socket.close();
                    }
                }
            } finally {
                listener.finishShutdown();
            }
        }
        // Reached only when no running daemon was found; the loop branch returns or throws and
        // signals finish in its own finally.
        listener.finishShutdown();
        return true;

    }

    /**
     * With a listener, each streamed MESSAGE packet is parsed into a sync message and delivered
     * while the fetch runs; the call returns only after the final status packet.
     */
    public void sendFetchCommand(@Nullable ITsSyncListener listener) throws TsException {
        ITsPacketHandler packetHandler = null;
        if (listener != null) {
            packetHandler = new TranslationPacketHandler(new TsSyncMessageConverter(listener));
        }

        final TsPacket request = buildFetchCommandPacket();
        final TsPacket response = sendPacket(request, packetHandler);
        handleResponseErrors(request, response);
    }

    /**
     * Same request as the fetch command plus the ASYNCHRONOUSLY option, sent without a message
     * handler.
     */
    public void sendFetchAsynchronously() throws TsException {
        final TsPacket request = buildFetchAsynchronouslyCommandPacket();
        final TsPacket response = sendPacket(request, null);
        handleResponseErrors(request, response);
    }


    /**
     * Mirrors sendFetchCommand with the push command name.
     */
    public void sendPushCommand(@Nullable ITsSyncListener listener) throws TsException {
        ITsPacketHandler packetHandler = null;
        if (listener != null) {
            packetHandler = new TranslationPacketHandler(new TsSyncMessageConverter(listener));
        }

        final TsPacket request = buildPushCommandPacket();
        final TsPacket response = sendPacket(request, packetHandler);
        handleResponseErrors(request, response);
    }

    public void sendPushAsynchronously() throws TsException {
        final TsPacket request = buildPushAsynchronouslyCommandPacket();
        final TsPacket response = sendPacket(request, null);
        handleResponseErrors(request, response);
    }

    /**
     * Reports the outcome to the listener either way and returns the platform's kill result.
     */
    private boolean killDaemonProcess(TsDaemonInfo daemonInfo, ITsShutdownListener listener) {
        if (getPlatform().killProcess(daemonInfo.getPid())) {
            listener.daemonIsKilled(daemonInfo.getPid());
            return true;
        }
        listener.daemonIsNotKilled(daemonInfo.getPid());
        return false;
    }


    @NotNull
    public TsPacket sendPacket(@NotNull TsPacket packet, @Nullable ITsPacketHandler receiver) throws TsException {
        TsSocket socket = openConnection(getDaemonOptions().getLaunchTimeoutInMillis());
        try {
            getCanceller().checkCancelled();
            socket.sendPacket(packet);

            while (true) {
                // With no read timeout the canceller is checked only between packets, so a cancel
                // takes effect after the next packet arrives.
                getCanceller().checkCancelled();
                TsPacket read = socket.readPacket();
                if (read == null || read.getStatus() != TsPacket.Status.MESSAGE) {
                    return read;
                }
                if (receiver != null) {
                    receiver.handlePacket(read);
                }

                // in permanent loop till EOF arrives
            }
        } finally {
            socket.close();
        }
    }

    /**
     * Maps each non-OK status to an exception and returns normally only for OK. WARNING becomes a
     * TsWarningException whose message is null when the packet text is blank, ERROR uses the
     * packet text, and SKIP names the rejected request.
     */
    public void handleResponseErrors(@NotNull TsPacket request, @Nullable TsPacket response) throws TsException {
        if (response == null) {
            throw TsException.create("%s failed to read daemon response", getClientName());
        }

        if (response.getStatus() == TsPacket.Status.WARNING) {
            String message = getWarningPacketMessage(response);
            throw new TsWarningException(message);
        }
        if (response.getStatus() == TsPacket.Status.ERROR) {
            String message = getErrorPacketMessage(response);
            throw TsException.create(message);
        }
        if (response.getStatus() == TsPacket.Status.SKIP) {
            throw TsException.create("'%s' packet sent by %s has been rejected by the daemon", request.getName(), getClientName());
        }
        if (response.getStatus() != TsPacket.Status.OK) {
            throw TsException.create("%s received packet of unknown type '%s'", getClientName(), response.getStatus());
        }
    }

    /**
     * Connects (launching the daemon if needed) and prints the recorded pid and port. The finally
     * block kills whatever daemon is recorded, deletes the pid file and prints elapsed time even
     * when the connection failed. Errors while reading the info during cleanup are only logged, so
     * they never hide the original failure.
     */
    public void runSingleDaemonLaunchTest(@NotNull TsConsole console, int daemonLaunchTimeoutInMillis) throws TsException {
        long startTime = System.currentTimeMillis();
        try {
            TsSocket socket = openConnection(daemonLaunchTimeoutInMillis);

            if (socket != null) {
                try {
                    console.println("Opened connection:");
                    TsDaemonInfo daemonInfo = readDaemonInfo();
                    if (daemonInfo == null || !daemonInfo.isOK()) {
                        throw TsException.create("Failed to read pid file");
                    } else {
                        console.println("pid  = %s", daemonInfo.getPid());
                        console.println("port = %s", daemonInfo.getPort());
                    }
                } finally {
                    socket.close();
                }
            } else {
                throw TsException.create("Failed to open socket");
            }
        } finally {
            try {
                TsDaemonInfo daemonInfo = readDaemonInfo();
                if (!daemonInfo.isOK()) {
                    TsLogger.getLogger().info("Daemon generated invalid descriptor %s", daemonInfo);
                }
                if (daemonInfo.isOK()) {
                    getPlatform().killProcess(daemonInfo.getPid());
                }
            } catch (TsException e) {
                TsLogger.getLogger().info(e);
            }
            getPidFile().delete();

            long endTime = System.currentTimeMillis();
            console.println("Total test time: %s milliseconds", endTime - startTime);
        }
    }

    @NotNull
    private TsPacket buildStartCommandPacket() throws TsException {
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName(START_COMMAND);
        builder.addValue(toPortablePath(getRepositoryDirectory()));
        final TsCommandLine commandLine = builder.build();
        return TsPacket.build(commandLine);
    }

    @NotNull
    private TsPacket buildFetchCommandPacket() throws TsException {
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName(FETCH_COMMAND);
        builder.addValue(toPortablePath(getRepositoryDirectory()));
        final TsCommandLine commandLine = builder.build();
        return TsPacket.build(commandLine);
    }

    @NotNull
    private TsPacket buildPushCommandPacket() throws TsException {
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName(PUSH_COMMAND);
        builder.addValue(toPortablePath(getRepositoryDirectory()));
        final TsCommandLine commandLine = builder.build();
        return TsPacket.build(commandLine);
    }

    @NotNull
    private TsPacket buildFetchAsynchronouslyCommandPacket() throws TsException {
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName(FETCH_COMMAND);
        builder.addValue(toPortablePath(getRepositoryDirectory()));
        builder.addOption(TsCommandLineOption.ASYNCHRONOUSLY);
        final TsCommandLine commandLine = builder.build();
        return TsPacket.build(commandLine);
    }

    @NotNull
    private TsPacket buildPushAsynchronouslyCommandPacket() throws TsException {
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName(PUSH_COMMAND);
        builder.addValue(toPortablePath(getRepositoryDirectory()));
        builder.addOption(TsCommandLineOption.ASYNCHRONOUSLY);
        final TsCommandLine commandLine = builder.build();
        return TsPacket.build(commandLine);
    }

    @NotNull
    private TsSocket openConnection(@NotNull TsDaemonInfo daemonInfo, int readTimeout) throws TsException {
        try {
            Socket clientSocket = createClientSocket(daemonInfo.getPort(), daemonInfo.getAddress(), DAEMON_CONNECT_TIMEOUT, readTimeout);
            return new TsSocket(clientSocket);
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    @NotNull
    private TsSocket openConnection(int daemonLaunchTimeout) throws TsException {
        TsFileLock lock = null;

        try {
            lock = getPidFile().lock();
            int connectionAttempts;
            TsDaemonInfo daemonInfo = readDaemonInfo();

            if (daemonInfo.isOK() && !isDaemonRunning(daemonInfo)) {
                getPidFile().delete();
                daemonInfo = null;
            }
            if (daemonInfo == null || !daemonInfo.isOK()) {
                daemonInfo = launchDaemon(daemonLaunchTimeout);
                connectionAttempts = 1;
            } else {
                connectionAttempts = 1;
            }

            // A connection is attempted only when the recorded or freshly launched info is valid.
            if (daemonInfo.isOK() && connectionAttempts > 0) {
                getCanceller().checkCancelled();
                try {
                    TsSocket connection = openConnection(daemonInfo, DAEMON_READ_TIMEOUT);
                    try {
                        TsVersion daemonVersion = handshake(connection);
                        if (daemonVersion != null) {
                            TsLogger.getLogger().info("Daemon version is '%s-%s'.", daemonVersion.getVersion(), daemonVersion.getBuildNumber());
                        }
                    } catch (TsException e) {
                        // Closing before rethrowing keeps a failed handshake from leaking the
                        // socket; the outer catch then adds the daemon info to the message.
                        connection.close();
                        throw e;
                    }
                    return connection;
                } catch (TsException e) {
                    throw TsException.create(e, "Failed to open connection to the daemon '%s'.", daemonInfo);
                }
            } else {
                throw TsException.create("Failed to open connection to the daemon '%s'.", daemonInfo);
            }

        } finally {
            TsLogger.getLogger().info("About to release lock: %s", lock);
            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * A live pid counts as running. A dead pid recorded for the current user is taken as not
     * running without probing.
     */
    private boolean isDaemonRunning(TsDaemonInfo daemonInfo) throws TsException {
        boolean processRunning = getPlatform().isProcessRunning(daemonInfo.getPid());
        if (processRunning) {
            return true;
        }
        String daemonUser = daemonInfo.getUserName();
        if (daemonUser != null && daemonUser.equals(getPlatform().getUserName())) {
            TsLogger.getLogger().info("Daemon was launched on behalf of current user: %s", daemonUser);
            return false;
        }
        // the process may belong to another user; probe the daemon port instead
        TsSocket socket = null;
        try {
            try {
                socket = openConnection(daemonInfo, DAEMON_READ_TIMEOUT);
                // The probe counts as success once the handshake is read and the test command is
                // sent; no reply to the test is read.
                if (socket != null) {
                    handshake(socket);
                    sendTest(socket);
                    return true;
                }
            } catch (TsException e) {
                TsLogger.getLogger().info(e, "Failed to open connection to daemon: %s", daemonInfo);
                // ignore. treat as daemon is not running
            }
            return false;
        } finally {
            if(socket != null) {
                try {
                    socket.close();
                } catch (Throwable th) {
                    TsLogger.getLogger().info(th);
                }
            }
        }
    }

    /**
     * Sends the test command with no arguments and returns without waiting for a reply.
     */
    private void sendTest(TsSocket socket) throws TsException {
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName(TEST_COMMAND);
        final TsCommandLine commandLine = builder.build();
        final TsPacket packet = TsPacket.build(commandLine);
        socket.sendPacket(packet);
    }

    @NotNull
    private Socket createClientSocket(int port, byte[] address, int connectTimeout, int readTimeout) throws IOException {
        final Socket socket = new Socket();
        socket.setSoTimeout(readTimeout);
        socket.setReuseAddress(true);
        socket.connect(new InetSocketAddress(InetAddress.getByAddress(address), port), connectTimeout);
        return socket;
    }


    @NotNull
    private TsVersion handshake(TsSocket socket) throws TsException {
        TsPacket packet = socket.readPacket();
        return TsVersion.fromPacket(packet);
    }


    /**
     * Unlike the command packets, this passes the platform-native absolute path. The time limit is
     * an absolute wall-clock instant in milliseconds, not a duration.
     */
    protected TsCommandLine buildDaemonCommandLine(long launchTimeLimit) {
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.addOption(SubGitDaemon.SVN_REPOSITORY, getRepositoryDirectory().getAbsolutePath());
        builder.addOption(SubGitDaemon.LAUNCH_TIME_LIMIT, String.valueOf(launchTimeLimit));
        return builder.build();
    }

    @NotNull
    private TsDaemonInfo launchDaemon(int daemonLaunchTimeout) throws TsException {
        getCanceller().checkCancelled();
        getPidFile().delete();

        final File workingDirectory = getRepositoryDirectory();
        final String classpath = getDaemonClasspath();

        if (daemonLaunchTimeout <= 0) {
            daemonLaunchTimeout = MAX_DAEMON_LAUNCH_TIMEOUT;
        }

        long currentTime = System.currentTimeMillis();
        final long launchTimeLimit = currentTime + daemonLaunchTimeout;

        final TsCommandLine commandLine = buildDaemonCommandLine(launchTimeLimit);
        List<String> javaOptions = new ArrayList<String>();
        for (String javaOption : getDaemonOptions().getJavaOptions()) {
            // Configured options without a leading dash are taken as system properties, e.g.
            // foo=bar becomes -Dfoo=bar.
            if (!javaOption.startsWith("-")) {
                javaOption = "-D" + javaOption;
            }
            javaOptions.add(javaOption);
        }
        TsLogger.getLogger().info("Launching daemon, classpath: %s\njava options: %s\nworking directory: %s\nlaunch "
                        + "timeout: %s\narguments: %s", classpath, javaOptions, workingDirectory, daemonLaunchTimeout, commandLine
        );

        // The daemon runs detached in the repository directory, so it outlives this client; a
        // false result means no process was started.
        final boolean forked = getPlatform().forkDetachedJVMProcess(workingDirectory, javaOptions, getDaemonClass(), commandLine.asList(), classpath);
        if (!forked) {
            throw TsException.create("Failed to launch daemon process.");
        }

        getCanceller().checkCancelled();
        return getPidFile().readWhenExists(launchTimeLimit, getCanceller());
    }

    private String getDaemonClasspath() {
        // The configured classpath is resolved against the repository directory before being
        // turned into a JVM argument.
        final String originalClasspath = getDaemonOptions().getClasspath();
        final TsClasspath classpath = TsClasspath.computeEffectiveClasspath(getRepositoryDirectory(), originalClasspath);
        return classpath.asJvmArgument();
    }

    @Nullable
    private static String getErrorPacketMessage(@NotNull TsPacket response) {
        String message = response.getItem(1, 0);
        if (message != null && message.trim().length() == 0) {
            return null;
        }
        return message;
    }

    @Nullable
    private static String getWarningPacketMessage(@NotNull TsPacket response) {
        String message = response.getItem(1, 0);
        if (message != null && message.trim().length() == 0) {
            return null;
        }
        return message;
    }

    @NotNull
    private TsPlatform getPlatform() {
        return platform;
    }

    @NotNull
    private TsDaemonOptions getDaemonOptions() {
        return daemonOptions;
    }

    @NotNull
    private TsPidFile getPidFile() throws TsException {
        if (pidFile == null) {
            pidFile = new TsPidFile(getDaemonOptions().getPidFile());
        }
        return pidFile;
    }

    @NotNull
    protected TsDaemonInfo readDaemonInfo() throws TsException {
        TsDaemonInfo daemonInfo = getPidFile().readDaemonInfo();
        TsLogger.getLogger().info("Daemon info %s from file '%s'", daemonInfo, getPidFile().getFile());
        return daemonInfo;
    }

    @NotNull
    protected File getRepositoryDirectory() {
        return repositoryDirectory;
    }

    @NotNull
    private ITsCanceller getCanceller() {
        return canceller;
    }

    @NotNull
    private String getClientName() {
        return clientName;
    }

    /**
     * Sends all incoming TSYNC messages to specified listener.
     */
    private static class TranslationPacketHandler implements ITsPacketHandler {

        private final ITsSyncMessageListener listener;

        private TranslationPacketHandler(@NotNull ITsSyncMessageListener listener) {
            this.listener = listener;
        }

        /**
         * Non-MESSAGE and empty packets are ignored, and text that does not parse into a sync
         * message is skipped rather than failing the transfer.
         */
        public void handlePacket(@Nullable TsPacket packet) throws TsException {
            if (packet != null && packet.getStatus() == TsPacket.Status.MESSAGE) {
                String message = packet.getItem(1, 0);
                if (message == null) {
                    return;
                }
                message = message.trim();
                ITsSyncMessage syncMessage = ITsSyncMessage.Parser.parse(message);
                if (syncMessage != null) {
                    listener.onMessage(syncMessage);
                }
            }
        }
    }
}
