/*
 * Gives typed access to daemon settings kept in a TsConfigFile: PID file, classpath, shared daemon
 * path, idle and launch timeouts, JVM options and a test-launch flag. resolveDaemonConfigFile
 * follows one optional link, so a config that names another daemon config file is replaced by that
 * file, loaded. Setters turn a null argument into removal of the option. String path setters store
 * '/' as the separator.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;

public class TsDaemonConfig {


    protected static final String JAVA_NET_PREFER_IPV4_STACK_JAVA_OPTION = "java.net.preferIPv4Stack=true";
    protected static final String SUN_IO_USE_CANON_CACHES_JAVA_OPTION = "sun.io.useCanonCaches=false";

    /**
     * JVM flags for hook processes: interpreted mode only (-Xint), bytecode verification off,
     * headless AWT, and jna.nosys=true.
     */
    public static final String DEFAULT_HOOK_JAVA_OPTIONS = "-Xint -noverify" +
            " -Djava.awt.headless=true -Djna.nosys=true";

    /**
     * The JVM options that setDefaultJavaOptions writes for the daemon. They differ from the hook
     * options by using -client in place of -Xint.
     */
    protected static final String DEFAULT_DAEMON_JAVA_OPTIONS = "-client" +
            " -noverify" +
            " -Djava.awt.headless=true -Djna.nosys=true";

    /**
     * Idle timeout used when the option is unset or not one of the keywords. It equals the value
     * returned for "no".
     */
    public static final int DEFAULT_IDLE_TIMEOUT = 0;
    public static final int DEFAULT_LAUNCH_TIMEOUT_IN_SECONDS = 5;
    public static final String NO_TIMEOUT = "no";
    public static final String INFINITY_TIMEOUT = "infinity";
    private static final boolean NOT_NULL = true;
    private final TsConfigFile configFile;

    /**
     * The given config file is not loaded here, and the link is read from it as it stands. Only
     * the linked file is loaded, and its own link is not followed, so there is at most one hop.
     * Loading may throw TsException.
     */
    public static TsDaemonConfig resolveDaemonConfigFile(TsConfigFile configFile) throws TsException {
        final TsDaemonConfig daemonConfig = new TsDaemonConfig(configFile);
        final File linkedConfigFile = daemonConfig.getDaemonConfig();
        if (linkedConfigFile == null) { // if config does not have the link
            return daemonConfig;
        }

        final TsDaemonConfig linkedDaemonConfig = new TsDaemonConfig(linkedConfigFile);
        linkedDaemonConfig.load();
        return linkedDaemonConfig;
    }

    public TsDaemonConfig(File configFilePath) {
        this(TsConfigFile.create(configFilePath, configFilePath.getParentFile()));
    }

    public TsDaemonConfig(@NotNull TsConfigFile configFile) {
        this.configFile = configFile;
    }

    private TsConfigFile getConfigFile() {
        return configFile;
    }

    private void load() throws TsException {
        getConfigFile().load();
    }

    public File getDaemonConfig() {
        return getFile(TsConfigOption.DAEMON_CONFIG);
    }

    public File getDaemonPidFile() {
        return getFile(TsConfigOption.DAEMON_PID_FILE);
    }

    @NotNull
    public File getDaemonPidFileNotNull() throws TsException {
        // Asks the config file for the PID file with no default and with notNull set.
        return getFile(TsConfigOption.DAEMON_PID_FILE, null, true);
    }

    public File getDaemonBinariesFile() {
        return getFile(TsConfigOption.DAEMON_CLASSPATH);
    }

    @Nullable
    public File getSharedDaemonPath() {
        return getFile(TsConfigOption.SHARED_DAEMON_PATH);
    }

    @NotNull
    public String getClasspathNotNull() throws TsException {
        // Reads the classpath as a raw string with notNull set, unlike getDaemonBinariesFile,
        // which resolves the same option as a file.
        return getConfigFile().getString(TsConfigOption.DAEMON_CLASSPATH, true);
    }

    /**
     * "no" (in any case) gives 0 and "infinity" gives -1. Any other value is read as an integer,
     * defaulting to 0. For example, "Infinity" returns -1 and "30" returns 30.
     */
    public int getIdleTime() {
        String idleTimeoutString = getConfigFile().getString(TsConfigOption.DAEMON_IDLE_TIMEOUT);
        if (NO_TIMEOUT.equalsIgnoreCase(idleTimeoutString)) {
            return 0;
        } else if (INFINITY_TIMEOUT.equalsIgnoreCase(idleTimeoutString)) {
            return -1;
        }
        return getInt(TsConfigOption.DAEMON_IDLE_TIMEOUT, DEFAULT_IDLE_TIMEOUT);
    }


    /**
     * "no" gives 0 and "infinity" gives -1. Otherwise the value is taken as seconds, defaulting to
     * 5, and converted to milliseconds, so an unset option gives 5000. Any negative number of
     * seconds is treated as infinite.
     */
    public int getLaunchTimeInMillis() {
        String launchTimeoutString = getConfigFile().getString(TsConfigOption.DAEMON_LAUNCH_TIMEOUT);
        if (NO_TIMEOUT.equalsIgnoreCase(launchTimeoutString)) {
            return 0;
        } else if (INFINITY_TIMEOUT.equalsIgnoreCase(launchTimeoutString)) {
            return -1;
        }

        int launchTimeoutInSeconds = getInt(TsConfigOption.DAEMON_LAUNCH_TIMEOUT, DEFAULT_LAUNCH_TIMEOUT_IN_SECONDS);

        if (launchTimeoutInSeconds < 0) {
            return -1;
        }

        return launchTimeoutInSeconds * 1000;
    }

    /**
     * True whenever the option is present, even if its value is an empty string.
     */
    public boolean hasJavaOptions() {
        String javaOptions = getConfigFile().getString(TsConfigOption.DAEMON_JAVA_OPTIONS);
        return javaOptions != null;
    }

    @NotNull
    public List<String> getJavaOptions() {
        return getConfigFile().getJavaOptions(TsConfigOption.DAEMON_JAVA_OPTIONS);
    }

    public void setPidFile(@Nullable String pidFilePath) {
        if (pidFilePath != null) {
            // Converts the platform separator, so on Windows "C:\run\d.pid" is stored as
            // "C:/run/d.pid". On Unix the string is unchanged. A null argument removes the option.
            pidFilePath = pidFilePath.replace(File.separatorChar, '/');
        }
        setString(TsConfigOption.DAEMON_PID_FILE, pidFilePath);
    }

    public void setPidFileAbsolute(@Nullable File file) {
        setFileAbsolute(TsConfigOption.DAEMON_PID_FILE, file);
    }

    public void setPidFileTryRelative(@Nullable File file) {
        setFileTryRelative(TsConfigOption.DAEMON_PID_FILE, file);
    }

    public void setClasspath(@Nullable File classpath) {
        setFileTryRelative(TsConfigOption.DAEMON_CLASSPATH, classpath);
    }


    public void setClasspath(@Nullable String classpath) {
        if (classpath != null) {
            classpath = classpath.replace(File.separatorChar, '/');
        }
        setString(TsConfigOption.DAEMON_CLASSPATH, classpath);
    }


    public void setIdleTime(int idleTime) {
        setInt(TsConfigOption.DAEMON_IDLE_TIMEOUT, idleTime);
    }

    /**
     * Stores the keyword itself, which getIdleTime later reads back as -1.
     */
    public void setInfinityIdleTime() {
        setString(TsConfigOption.DAEMON_IDLE_TIMEOUT, INFINITY_TIMEOUT);
    }


    public boolean isTestDaemonLaunch() {
        return getConfigFile().getBoolean(TsConfigOption.TEST_DAEMON_LAUNCH, false);
    }

    public void setTestDaemonLaunch(boolean testDaemonLaunch) {
        getConfigFile().setBoolean(TsConfigOption.TEST_DAEMON_LAUNCH, testDaemonLaunch);
    }

    @Nullable
    public File getFile(@NotNull TsConfigOption option) {
        return getConfigFile().getFile(option);
    }

    public File getFile(@NotNull TsConfigOption option, @Nullable String defaultValueString, boolean notNull) throws TsException {
        return getConfigFile().getFile(option, defaultValueString, notNull);
    }

    /**
     * Writes the daemon defaults, not DEFAULT_HOOK_JAVA_OPTIONS.
     */
    public void setDefaultJavaOptions() {
        setJavaOptions(DEFAULT_DAEMON_JAVA_OPTIONS);
    }

    /**
     * Bypasses the private setString helper, so a null argument is not turned into removal of the
     * option here.
     */
    public void setJavaOptions(String javaOptions) {
        getConfigFile().setString(TsConfigOption.DAEMON_JAVA_OPTIONS, javaOptions);
    }

    /**
     * Always stored as an absolute path, unlike the classpath and the relative PID-file setter.
     */
    public void setSharedDaemonPath(File sharedDaemonPath) {
        setFileAbsolute(TsConfigOption.SHARED_DAEMON_PATH, sharedDaemonPath);
    }

    private int getInt(@NotNull TsConfigOption option, int defaultValue) {
        return getConfigFile().getInt(option, defaultValue);
    }

    private void setInt(@NotNull TsConfigOption option, int value) {
        getConfigFile().setInt(option, value);
    }

    /**
     * Null removes the option instead of storing an empty value, so later reads fall back to their
     * defaults.
     */
    private void setString(@NotNull TsConfigOption option, @Nullable String value) {
        if (value == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, value);
        }
    }

    private void setFileAbsolute(@NotNull TsConfigOption option, @Nullable File file) {
        if (file == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setFileAbsolute(option, file);
        }
    }

    private void setFileTryRelative(@NotNull TsConfigOption option, @Nullable File file) {
        if (file == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setFileTryRelative(option, file);
        }
    }
}
