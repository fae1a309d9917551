/*
 * Daemon process bound to one SVN repository. main runs the inherited process, and parseArguments
 * builds Arguments that require the svn option and check the limit option. run detects the
 * repository area, loads its options, sets up "daemon" logging in the configured logs directory
 * and the temp and JNA directories, then calls runDaemon. runDaemon opens a loopback server socket
 * on a free port, describes it with pid, port, address and user name, and starts a TsDaemon
 * carrying the registered commands on a non-daemon thread, which keeps the JVM running after run
 * returns 0. findLocalLoopbackAddress picks the address through InetAddressComparator's ordering.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import com.miratra.svngitkit.core.internal.GsFileUtil;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsDaemon;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.daemon.TsDaemonEnvironment;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.daemon.TsFetch;
import org.tmatesoft.translator.daemon.TsPostReceive;
import org.tmatesoft.translator.daemon.TsPreCommit;
import org.tmatesoft.translator.daemon.TsPreReceive;
import org.tmatesoft.translator.daemon.TsPush;
import org.tmatesoft.translator.daemon.TsShutdownCommand;
import org.tmatesoft.translator.daemon.TsStart;
import org.tmatesoft.translator.daemon.TsStartSchedulerCommand;
import org.tmatesoft.translator.daemon.TsTestDaemonCommand;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsAbstractProcess;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsCommandProvider;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsDaemonInfo;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;

public class SubGitDaemon extends TsAbstractProcess<SubGitDaemon.Arguments> {

    public static final TsCommandLineOption SVN_REPOSITORY = TsCommandLineOption.create("svn", null, true);
    public static final TsCommandLineOption LAUNCH_TIME_LIMIT = TsCommandLineOption.create("limit", null, true);
    public static final TsCommandLineOption SHARED_DAEMON = TsCommandLineOption.create("shared-daemon", null, true);

    /**
     * Arguments.findOption looks names up only in this list, so these three are the only options
     * it resolves.
     */
    private static final List<TsCommandLineOption> OPTIONS = Arrays.asList(
            SVN_REPOSITORY,
            LAUNCH_TIME_LIMIT,
            SHARED_DAEMON
    );

    /**
     * In milliseconds: used as the accept timeout, so a blocking accept on the daemon socket
     * throws SocketTimeoutException after 5000 ms instead of waiting forever.
     */
    public static final int PID_FILE_EXISTENCE_CHECK_TIMEOUT = 5000;

    /**
     * Filled by init and passed to TsDaemon, which gets these nine commands.
     */
    private TsCommandProvider<TsDaemonEnvironment> commandProvider;

    public static void main(String[] args) {
        // There is no explicit exit; the process lives on while the non-daemon thread started in
        // runDaemon runs.
        new SubGitDaemon().run(args);
    }

    @Override
    protected void init() {
        commandProvider = new TsCommandProvider<>();
        commandProvider.registerCommand(TsPreCommit.factory());
        commandProvider.registerCommand(TsPreReceive.factory());
        commandProvider.registerCommand(TsPostReceive.factory());
        commandProvider.registerCommand(TsTestDaemonCommand.factory());
        commandProvider.registerCommand(TsStart.factory());
        commandProvider.registerCommand(TsStartSchedulerCommand.factory());
        commandProvider.registerCommand(TsShutdownCommand.factory());
        commandProvider.registerCommand(TsFetch.factory());
        commandProvider.registerCommand(TsPush.factory());
    }

    @Override
    @NotNull
    protected Arguments parseArguments(@NotNull TsCommandLine commandLine) throws TsException {
        return new Arguments(commandLine);
    }

    @Override
    protected int run(@NotNull Arguments arguments) throws TsException {
        getPlatform().setShowConsoleWindow(arguments.showConsole());
        File svnRepositoryRoot = arguments.getSvnRepositoryRoot();
        ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(svnRepositoryRoot);

        // Loading options from repository directory
        TsRepositoryOptions repositoryOptions = repositoryArea.createRepository(getPlatform()).loadRepositoryOptions();

        String loggerName = "daemon";
        Level fileLogLevel = Level.ALL;
        Level consoleLogLevel = arguments.isDebugMode() ? fileLogLevel : null;
        // The file logger always takes Level.ALL; the console logger gets the same level only in
        // debug mode.
        TsLogger.configureConsoleLogger(loggerName, consoleLogLevel);
        File logsDirectory = repositoryOptions.getLogsDirectory();
        TsLogger.configureFileLogger(loggerName, logsDirectory, fileLogLevel, true, true);
        TsLogger.getLogger().logSystemProperties();
        // Point temp and JNA directories to the repository area and the daemon's libs directory
        getPlatform().configureTempAndJNADirectory(repositoryArea.getTempDirectory(),
                repositoryOptions.getDaemonOptions().getLibsDirectory(svnRepositoryRoot));
        runDaemon(repositoryOptions.getDaemonOptions(), arguments.getLaunchTimeLimit());
        return 0;
    }

    /**
     * The socket is bound before TsDaemonInfo is built, because the info needs the actual port,
     * which is chosen by the system, and the bound address.
     */
    protected void runDaemon(TsDaemonOptions daemonOptions, long launchTimeLimit) throws TsException {
        TsLogger.getLogger().info("Launching daemon.");

        ServerSocket serverSocket = openServerSocket();
        int port = serverSocket.getLocalPort();
        TsLogger.getLogger().info("Daemon socket opened for port: %s.", port);
        int currentProcessPid = getPlatform().getCurrentProcessPid();
        TsLogger.getLogger().info("Daemon process pid obtained: %s.", currentProcessPid);
        File pidFilePath = daemonOptions.getPidFile();
        byte[] address = serverSocket.getInetAddress().getAddress();

        TsDaemonInfo daemonInfo = new TsDaemonInfo(currentProcessPid, port, address, getPlatform().getUserName());

        // A configured shared daemon path forces an idle timeout of 0. Otherwise the configured
        // value is multiplied by 1000; for example, 30 becomes 30000.
        long idleTimeOut;
        if (daemonOptions.getSharedDaemonPath() != null) {
            idleTimeOut = 0;
        } else {
            idleTimeOut = daemonOptions.getIdleTimeout() * 1000;
        }
        TsDaemon daemon = new TsDaemon(daemonInfo, pidFilePath, serverSocket, launchTimeLimit, idleTimeOut, getEnvironment(), commandProvider);

        // If the daemon info is not OK, the already-bound socket is closed before throwing, so the
        // port is not held.
        if (daemonInfo.isOK()) {
            File directory = pidFilePath.getParentFile();
            TsLogger.getLogger().info("Daemon (%s) at (%s).", daemonInfo, directory);

            // The thread is named after the runtime class's simple name, which is "SubGitDaemon"
            // for this class.
            Thread thread = new Thread(daemon, getClass().getSimpleName());
            // A non-daemon thread keeps the JVM alive after main returns.
            thread.setDaemon(false);
            thread.start();
        } else {
            GsFileUtil.close(serverSocket);
            throw TsException.create("Cannot start daemon at port '%s'.", port);
        }
    }

    @Override
    protected void handleParseArgumentsThrowable(@NotNull Throwable th, @NotNull TsCommandLine commandLine) {
        getConsole().error("Failed to parse command line %s", commandLine);
        String errorMessage = TsConsole.buildErrorMessage(th);
        getConsole().error(errorMessage);
        TsLogger.getLogger().info(th, "Failed to parse command line %s", commandLine);
    }

    @Override
    protected void handleRunThrowable(@NotNull Throwable th, @NotNull Arguments arguments) {
        getConsole().error("Unexpected error occurred for daemon assigned to svn repository '%s'", arguments.getSvnRepositoryRoot());
        String errorMessage = TsConsole.buildErrorMessage(th);
        getConsole().error(errorMessage);
        TsLogger.getLogger().info(th, "Failed to run daemon");
    }

    private ServerSocket openServerSocket() throws TsException {
        // Binding to port 0 lets the system pick a free port. setReuseAddress is called before
        // bind, because the option only takes effect when set before binding.
        try {
            ServerSocket serverSocket = new ServerSocket();
            TsLogger.getLogger().info("Server socket instance created.");
            InetAddress localHost = findLocalLoopbackAddress();
            TsLogger.getLogger().info("Local loopback address found: %s.", localHost);
            InetSocketAddress localhostSocketAddress = new InetSocketAddress(localHost, 0);
            serverSocket.setReuseAddress(true);

            // Accept calls time out after PID_FILE_EXISTENCE_CHECK_TIMEOUT milliseconds
            serverSocket.setSoTimeout(PID_FILE_EXISTENCE_CHECK_TIMEOUT);
            TsLogger.getLogger().info("Trying to use a free port for address '%s'.", localHost.getHostAddress());
            serverSocket.bind(localhostSocketAddress);
            return serverSocket;
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static InetAddress findLocalLoopbackAddress() throws TsException {
        // first sort the addresses by preference:
        // 1. interface type: loopback (first), then all others
        // 2. IP version: IPv4 (first), then IPv6
        Collection<InetAddress> addresses = new TreeSet<InetAddress>(new InetAddressComparator());

        // now iterate through interfaces and its addresses
        Enumeration<NetworkInterface> networkInterfaces = null;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            TsLogger.getLogger().info("List of network interfaces obtained.");
        } catch (SocketException ex) {
            throw TsException.wrap(ex);
        }
        if (networkInterfaces != null) {
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                TsLogger.getLogger().info("Network interface: %s", ni);
                Enumeration<InetAddress> interfaceAddresses = ni.getInetAddresses();
                while (interfaceAddresses.hasMoreElements()) {
                    InetAddress ia = interfaceAddresses.nextElement();
                    TsLogger.getLogger().info("Processing address: %s", ia);
                    addresses.add(ia);
                }
            }
        }

        if (addresses.isEmpty()) {
            throw TsException.create("Cannot locate local network address");
        } else {
            // at this point, we have addresses list ordered by preference;
            // return the first one (see InetAddressComparator)
            return addresses.iterator().next();
        }
    }

    private static class InetAddressComparator implements Comparator<InetAddress> {

        public int compare(InetAddress o1, InetAddress o2) {
            // prefer loopback to non-loopback
            if (o1.isLoopbackAddress() == o2.isLoopbackAddress()) {
                //left and right are of the same type; compare version then

                // prefer ipv4 to ipv6
                if ((o1 instanceof Inet4Address) == (o2 instanceof Inet4Address)) {
                    //left and right are of the same IP version; compare addresses then
                    return o1.toString().compareTo(o2.toString());
                } else {
                    return (o1 instanceof Inet4Address) ? -1 : 1;
                }
            } else {
                return o1.isLoopbackAddress() ? -1 : 1;
            }
        }

    }

    /**
     * Parsed daemon arguments: only the svn, limit and shared-daemon options are recognized, and
     * validate requires svn.
     */
    static class Arguments extends TsCommandLineArguments {

        protected Arguments(TsCommandLine commandLine) throws TsException {
            super(commandLine);
        }

        @Override
        @NotNull
        protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, OPTIONS);
        }

        @Override
        protected void validate() throws TsException {
            if (!hasOption(SVN_REPOSITORY)) {
                missingOptionError(SVN_REPOSITORY);
            }
            parseLaunchTimeLimit();
        }

        @NotNull
        protected File getSvnRepositoryRoot() {
            String path = getOptionValue(SVN_REPOSITORY);
            return new File(path).getAbsoluteFile();
        }

        /**
         * The limit is parsed again on each call, so without the option each call computes a fresh
         * deadline from the current time.
         */
        protected long getLaunchTimeLimit() throws TsException {
            return parseLaunchTimeLimit();
        }

        /**
         * Without the option, the result is the current time plus MAX_DAEMON_LAUNCH_TIMEOUT. With
         * the option, the value must parse as a long greater than 0 and is returned unchanged,
         * with no current time added. "0", "-5" and "abc" all raise the invalid-limit error.
         */
        protected long parseLaunchTimeLimit() throws TsException {
            if (!hasOption(LAUNCH_TIME_LIMIT)) {
                return System.currentTimeMillis() + TsDaemonClient.MAX_DAEMON_LAUNCH_TIMEOUT; // 10 minutes
            }

            String launchTimeLimitValue = getOptionValue(LAUNCH_TIME_LIMIT);
            try {
                long launchTimeLimit = Long.parseLong(launchTimeLimitValue);
                if (launchTimeLimit <= 0) {
                    throw invalidLaunchTimeLimit(launchTimeLimitValue);
                }
                return launchTimeLimit;
            } catch (NumberFormatException e) {
                throw invalidLaunchTimeLimit(launchTimeLimitValue);
            }
        }

        /**
         * Builds the error thrown both for non-numeric values and for values of 0 or less, quoting
         * the raw option value.
         */
        private TsException invalidLaunchTimeLimit(String launchTimeLimitValue) {
            return TsException.create("Invalid launch time limit option: %s", launchTimeLimitValue);
        }
    }
}
