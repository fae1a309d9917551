/*
 * Daemon launcher: it reads a request naming a repository through the svn option, locates that
 * repository, loads its configuration, and sets up logging into the configured logs directory. It
 * then registers the daemon with the environment and opens a server socket on a free port of the
 * address chosen by findLocalAddress. A DaemonServer built around that socket, the daemon command
 * registry and a time limit runs on a non-daemon thread, so the process keeps running after main
 * returns. If the process info cannot be registered, the socket is closed and startup fails with
 * an error.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import org.tmatesoft.translator.config.SyncRepositoryConfig;
import org.tmatesoft.translator.history.RepositoryLocator;
import org.tmatesoft.translator.history.RepositoryMetadata;
import org.tmatesoft.translator.logging.SyncLogger;
import org.tmatesoft.translator.process.AbstractLauncher;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.CommandRequest;
import org.tmatesoft.translator.process.DaemonProcessInfo;
import org.tmatesoft.translator.process.ErrorMessages;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.sync.DaemonConfig;
import org.tmatesoft.translator.sync.DaemonServer;
import org.tmatesoft.translator.sync.FirstDaemonCommand;
import org.tmatesoft.translator.sync.FourthDaemonCommand;
import org.tmatesoft.translator.sync.PushCommand;
import org.tmatesoft.translator.sync.SecondDaemonCommand;
import org.tmatesoft.translator.sync.SeventhDaemonCommand;
import org.tmatesoft.translator.sync.SixthDaemonCommand;
import org.tmatesoft.translator.sync.StartCommand;
import org.tmatesoft.translator.sync.ThirdDaemonCommand;
import org.tmatesoft.translator.util.SyncIOException;

public class SubGitDaemon extends AbstractLauncher {

    /**
     * These options are resolved by DaemonRequest through OPTIONS; validation requires svn, while
     * limit is optional.
     */
    public static final Option SVN_OPTION = Option.create("svn",
            null, true);

    public static final Option LIMIT_OPTION = Option.create("limit",
            null, true);

    static final List OPTIONS = Arrays.asList(SVN_OPTION, LIMIT_OPTION);

    /**
     * Used as the server socket's accept timeout: each accept blocks at most this long before a
     * SocketTimeoutException is thrown.
     */
    public static final int TIMEOUT_MILLIS = 5000;

    /**
     * Unlike the other launchers, main neither reads run's result nor calls exit; the non-daemon
     * server thread started in launchDaemon keeps the JVM alive.
     */
    public static void main(String[] args) {
        final SubGitDaemon self = new SubGitDaemon();

        self.run(args);
    }

    private CommandRegistry commands;

    @Override
    protected void registerCommands() {
        commands = new CommandRegistry();

        commands.register(FirstDaemonCommand.create());
        commands.register(SecondDaemonCommand.create());
        commands.register(ThirdDaemonCommand.create());
        commands.register(FourthDaemonCommand.create());
        commands.register(StartCommand.create());

        commands.register(SixthDaemonCommand.create());
        commands.register(SeventhDaemonCommand.create());
        commands.register(PushCommand.create());
    }

    @Override
    protected DaemonRequest createCommand(CommandLine cli) throws SyncIOException {
        return new DaemonRequest(cli);
    }

    protected int runDaemon(DaemonRequest request) throws SyncIOException {
        // Settings are applied first, so the environment passed to loadConfig already carries
        // them. Only the Git-layout locator is used here, with no Subversion fallback.
        getEnvironment().applySettings(request.getSettings());

        final File repositoryDir = request.repositoryDir();
        final RepositoryMetadata repositoryMetadata = RepositoryLocator.locate(repositoryDir);
        final SyncRepositoryConfig repositoryConfig = repositoryMetadata.loadConfig(getEnvironment()).getRepositoryConfig();

        final String role = "daemon";
        final Level level = Level.ALL;

        SyncLogger.configure(role, request.isDebug() ? level : null);
        SyncLogger.configureFileLogging(role, repositoryConfig.getLogsDir(), level, true, true);
        SyncLogger.getInstance().logEnvironment();

        // The daemon is registered under the repository id, with its configuration resolved
        // against the repository directory.
        getEnvironment().registerDaemon(repositoryMetadata.getRepositoryId(), repositoryConfig.getDaemonConfig().resolve(repositoryDir));

        // Returns 0 as soon as the server thread has started; the serving itself continues on that
        // thread.
        launchDaemon(repositoryConfig.getDaemonConfig(), request.timeLimit());

        return 0;
    }

    private void launchDaemon(DaemonConfig daemonConfig, long timeLimit) throws SyncIOException {
        SyncLogger.getInstance().log("Launching daemon.");

        // The socket is bound before the process info is built, so the port that actually got
        // assigned can be recorded.
        ServerSocket serverSocket = createServerSocket();
        int localPort = serverSocket.getLocalPort();
        SyncLogger.getInstance().logFormatted("Daemon socket opened for port: %s.", localPort);

        int launcherPid = getEnvironment().getPid();
        SyncLogger.getInstance().logFormatted("Daemon process pid obtained: %s.", launcherPid);

        File daemonRootDirectory = daemonConfig.getRootDirectory();
        // This is the raw IP of the bound address, that is, the address findLocalAddress picked.
        byte[] supportedHostIpBytes = serverSocket.getInetAddress().getAddress();

        DaemonProcessInfo ownerProcessInfo = new DaemonProcessInfo(launcherPid, localPort, supportedHostIpBytes, getEnvironment().getInstanceId());
        // Converts seconds to milliseconds, for example 30 becomes 30000. This value is separate
        // from both TIMEOUT_MILLIS and the request's time limit.
        long timeoutMillis = daemonConfig.getTimeoutSeconds() * 1000;
        DaemonServer runnable = new DaemonServer(ownerProcessInfo, daemonRootDirectory, serverSocket, timeLimit, timeoutMillis,
                getContext(), commands);

        // The server thread starts only if registration succeeds. On failure the bound socket is
        // closed so its port is freed, and close errors are ignored because startup is failing
        // anyway.
        if (ownerProcessInfo.tryRegister()) {
            File workingDirectory = daemonRootDirectory.getParentFile();
            SyncLogger.getInstance().logFormatted("Daemon (%s) at (%s).", ownerProcessInfo, workingDirectory);

            // The thread is named after the launcher's simple class name. setDaemon(false) keeps
            // the JVM running after main returns.
            Thread t = new Thread(runnable, getClass().getSimpleName());
            t.setDaemon(false);
            t.start();
        } else {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            throw SyncIOException.create("Cannot start daemon at port '%s'.", localPort);
        }
    }

    @Override
    protected void reportParseError(Throwable error, CommandLine cli) {
        // A parse failure is shown on the console with a readable description, and is also logged
        // together with the exception.
        getConsole().println("Failed to parse command line %s", cli);

        String message = ErrorMessages.describe(error);

        getConsole().println(message);

        SyncLogger.getInstance().logError(error, "Failed to parse command line %s", cli);
    }

    protected void reportRunError(Throwable error, DaemonRequest request) {
        // The console names the repository directory; the log entry carries the exception itself.
        getConsole().println("Unexpected error occurred for daemon assigned to svn repository '%s'", request.repositoryDir());

        String message = ErrorMessages.describe(error);

        getConsole().println(message);

        SyncLogger.getInstance().logError(error, "Failed to run daemon");
    }

    private ServerSocket createServerSocket() throws SyncIOException {
        try {
            // The socket is created unbound so that its options can be set before bind;
            // SO_REUSEADDR is only reliably applied when it is set before binding.
            ServerSocket serverSocket = new ServerSocket();
            SyncLogger.getInstance().log("Server socket instance created.");

            InetAddress bindAddress = findLocalAddress();
            SyncLogger.getInstance().logFormatted("Local loopback address found: %s.", bindAddress);

            // Port 0 lets the operating system pick a free port, which launchDaemon later reads
            // back through getLocalPort.
            InetSocketAddress socketAddress = new InetSocketAddress(bindAddress, 0);

            serverSocket.setReuseAddress(true);
            serverSocket.setSoTimeout(TIMEOUT_MILLIS);

            SyncLogger.getInstance().logFormatted("Trying to use a free port for address '%s'.", bindAddress.getHostAddress());
            serverSocket.bind(socketAddress);

            return serverSocket;
        } catch (IOException ioe) {
            throw SyncIOException.wrap(ioe);
        }
    }

    public static InetAddress findLocalAddress() throws SyncIOException {
        // the comparator's ordering decides which address is returned
        Collection addresses = new TreeSet(new AddressComparator());

        Enumeration interfacesIterator = null;

        try {
            // getNetworkInterfaces may return null when no interfaces are found, which is why the
            // null check below exists.
            interfacesIterator = NetworkInterface.getNetworkInterfaces();
            SyncLogger.getInstance().log("List of network interfaces obtained.");
        } catch (SocketException se) {
            throw SyncIOException.wrap(se);
        }

        if (interfacesIterator != null) {
            while (interfacesIterator.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) interfacesIterator.nextElement();
                SyncLogger.getInstance().logFormatted("Network interface: %s", networkInterface);
                Enumeration addressesIterator = networkInterface.getInetAddresses();

                while (addressesIterator.hasMoreElements()) {
                    InetAddress address = (InetAddress) addressesIterator.nextElement();
                    SyncLogger.getInstance().logFormatted("Processing address: %s", address);
                    addresses.add(address);
                }
            }
        }

        // When there are no interfaces or no addresses, this fails instead of falling back to a
        // default address.
        if (addresses.isEmpty()) {
            throw SyncIOException.create("Cannot locate local network address");
        }

        return (InetAddress) addresses.iterator().next();
    }

    @Override
    protected void handleCommandError(Throwable error, CommandRequest command) {
        reportRunError(error, (DaemonRequest) command);
    }

    @Override
    protected int execute(CommandRequest command) throws SyncIOException {
        return runDaemon((DaemonRequest) command);
    }

}
