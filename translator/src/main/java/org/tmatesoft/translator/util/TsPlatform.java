/*
 * Resolves the directories, license files and license registry locations for the platform, and
 * runs external programs and processes, with OS-specific parts supplied by the subclass that
 * createPlatform picks. The static directory getters try three sources in order: a value set
 * through the setters, then a system property, then the subclass default. The license data
 * directory, license file and registry URL are all built on those directories. Static helpers
 * build a command line and run a program either synchronously, capturing its output, or
 * fire-and-forget. Instance methods fork detached JVMs, kill or probe processes by PID, and
 * prepare the temp and JNA directories.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.GsExecUtil;
import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.client.TsClasspath;
import org.tmatesoft.translator.license.TsLicenseRegistry;
import org.tmatesoft.translator.license.TsLicenseRegistryUrl;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.posix.TsPlatformPosix;
import org.tmatesoft.translator.process.posix.TsPlatformPosixJna;
import org.tmatesoft.translator.process.win32.TsPlatformWin32;

public abstract class TsPlatform {

    /**
     * OS flags copied from SVNFileUtil when the class loads; createPlatform, composeCommand and
     * runAsyncHook choose their behaviour from them.
     */
    public static final boolean isWindows = SVNFileUtil.isWindows;
    public static final boolean isOS2 = SVNFileUtil.isOS2;
    public static final boolean isOSX = SVNFileUtil.isOSX;
    public static final boolean isBSD = SVNFileUtil.isBSD;
    public static boolean isLinux = SVNFileUtil.isLinux;
    public static final boolean isSolaris = SVNFileUtil.isSolaris;
    public static final boolean isOpenVMS = SVNFileUtil.isOpenVMS;


    /**
     * Read with Boolean.getBoolean in createPlatform, so only a value equal to "true", ignoring
     * case, selects the JNA-based POSIX platform.
     */
    public static final String USE_JNA_PLATFORM_ON_POSIX_PROPERTY = "subgit.useJnaPlatform";
    /**
     * System properties that override the subclass defaults when no directory has been set through
     * the static setters.
     */
    public static final String SUBGIT_SYSTEM_PATH = "subgit.systemPath";
    public static final String SUBGIT_USER_PATH = "subgit.userPath";

    /**
     * Name of the subdirectory, under the system or user directory, that holds license data.
     */
    public static final String LICENSE_DATA_DIRECTORY_NAME = "v1";

    /**
     * When non-null, these take precedence over both the system property and the platform default
     * in the synchronized getters.
     */
    public static File systemSubGitDirectory;
    public static File userSubGitDirectory;

    /**
     * Nothing is cached here: without an explicitly set directory, each call may create a platform
     * and reads the property again.
     */
    @NotNull
    public static synchronized File getSystemSubGitDirectory(@Nullable TsPlatform platform) {
        if (systemSubGitDirectory != null) {
            return systemSubGitDirectory;
        }

        if (platform == null) {
            platform = createPlatform();
        }

        File defaultSystemPath = platform.getDefaultSystemSubGitDirectory();

        // The default passed here is never null, so getProperty cannot return null and the
        // property value or the default path is returned.
        String sysPath = System.getProperty(SUBGIT_SYSTEM_PATH, defaultSystemPath.getAbsolutePath());
        if (sysPath == null) {
            return defaultSystemPath;
        } else {
            return new File(sysPath);
        }
    }

    public static synchronized void setSystemSubGitDirectory(@NotNull File systemSubGitDirectory) {
        TsPlatform.systemSubGitDirectory = systemSubGitDirectory;
    }

    /**
     * Returns null when nothing was set, the property is absent and the subclass detects no user
     * directory.
     */
    @Nullable
    public static synchronized File getUserSubGitDirectory(@Nullable TsPlatform platform) {
        if (userSubGitDirectory != null) {
            return userSubGitDirectory;
        }

        if (platform == null) {
            platform = createPlatform();
        }

        File defaultUserPath = platform.detectUserSubGitDirectory();

        String userPath = System.getProperty(SUBGIT_USER_PATH, defaultUserPath != null ? defaultUserPath.getAbsolutePath() : null);
        if (userPath == null) {
            return defaultUserPath;
        } else {
            return new File(userPath);
        }
    }

    public static synchronized void setUserSubGitDirectory(@NotNull File userSubGitDirectory) {
        TsPlatform.userSubGitDirectory = userSubGitDirectory;
    }

    @Nullable
    public String runPlatformSpecificHook(File hookFile, List<String> args, String input, String charset, Map<String,String> environment, File workDirectory) {
        File platformHook = getPlatformSpecificHookPath(hookFile);

        if(platformHook == null) {
            TsLogger.getLogger().info("Unable to trigger the hook: %s; file is missing", hookFile);
            return null;
        }

        return runSyncProgram(platformHook, args, input, charset, environment, workDirectory);
    }

    protected abstract File getPlatformSpecificHookPath(File hookFile);

    /**
     * Platform kinds with short names; in the shown code createPlatform only produces OSX or LINUX
     * for its POSIX platforms.
     */
    public enum Type {
        WINDOWS("win32"),
        LINUX("linux"),
        OSX("osx"),
        CYGWIN("cygwin"),
        ;

        private String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Only set publicly and read through the protected getter, so it is up to subclasses to honour
     * it.
     */
    private boolean isShowConsoleWindow;

    public void setShowConsoleWindow(boolean showConsoleWindow) {
        this.isShowConsoleWindow = showConsoleWindow;
    }

    protected boolean isShowConsoleWindow() {
        return isShowConsoleWindow;
    }

    /**
     * Keeps java.io.tmpdir when isValidTempDirectory accepts it; otherwise it points that property
     * at tempDirectory. It then creates the directory if needed, registers the JNA boot library
     * path, creates a "jna" subdirectory and ends with the writability assertion. Newly created
     * directories get all-writable permissions under the default temp dir and group-writable
     * permissions under the supplied one.
     */
    public void configureTempAndJNADirectory(@NotNull File tempDirectory, @Nullable File jnaBootLibrariesDirectory) throws TsWarningException {
        final String absPath = tempDirectory.getAbsolutePath();

        File targetTempDir;

        String tempDirPath = System.getProperty("java.io.tmpdir");
        boolean useDefaultTempDirectory = isValidTempDirectory(tempDirPath);
        if (useDefaultTempDirectory) {
            targetTempDir = new File(tempDirPath).getAbsoluteFile();
        } else {
            System.setProperty("java.io.tmpdir", absPath);
            targetTempDir = tempDirectory.getAbsoluteFile();
            TsLogger.getLogger().info("Set temporary directory: %s", absPath);
        }

        // If mkdirs fails, nothing is done here and no permissions are applied.
        if (!targetTempDir.isDirectory()) {
            boolean created = targetTempDir.mkdirs();
            if (created) {
                TsLogger.getLogger().info("Created temporary directory: %s", absPath);
                if (useDefaultTempDirectory) {
                    setAllWritablePermission(false, targetTempDir);
                } else {
                    setGroupWritablePermission(false, targetTempDir);
                }
            }
        }

        initJnaBootLibraryPath(jnaBootLibrariesDirectory);

        File jnaDir = new File(targetTempDir, "jna");
        // mkdirs returns false when the directory already exists, so permissions are set only when
        // this call first creates it.
        boolean jnaDirCreated = jnaDir.mkdirs();
        if (jnaDirCreated) {
            TsLogger.getLogger().info("Created JNA directory: %s", jnaDir);
            if (useDefaultTempDirectory) {
                setAllWritablePermission(false, jnaDir);
            } else {
                setGroupWritablePermission(false, jnaDir);
            }
        }

        TsFileUtil.assertTemporaryDirectoryIsWritable();
    }

    /**
     * Rejects a null path or a non-writable directory, and also a directory whose existing "jna"
     * child is not writable. For example, a writable /tmp with a read-only /tmp/jna gives false,
     * so the caller switches to its own temp directory.
     */
    private boolean isValidTempDirectory(@Nullable String tempDir) {
        if (tempDir == null) {
            return false;
        }

        File tempDirectory = new File(tempDir).getAbsoluteFile();

        if (!tempDirectory.canWrite()) {
            return false;
        }

        File jnaDirectory = new File(tempDirectory, "jna");
        if (jnaDirectory.exists() && !jnaDirectory.canWrite()) {
            return false;
        }

        return true;
    }

    /**
     * Appends the directory to any existing jna.boot.library.path, for example "/a" becomes
     * "/a:/b" on POSIX. Because nothing checks for an existing entry, repeated calls append the
     * same entry again.
     */
    private void initJnaBootLibraryPath(@Nullable File jnaBootLibrariesDirectory) {
        if (jnaBootLibrariesDirectory == null) {
            return;
        }

        String previousPath = System.getProperty("jna.boot.library.path");
        if (previousPath == null) {
            System.setProperty("jna.boot.library.path", jnaBootLibrariesDirectory.getAbsolutePath());
        } else {
            System.setProperty("jna.boot.library.path", previousPath + File.pathSeparator + jnaBootLibrariesDirectory.getAbsolutePath());
        }

        System.setProperty("jna.boot.library.name", "jnidispatch");
    }


    /**
     * Each call builds a new instance. Windows gets the Win32 platform. Every other OS is typed
     * OSX when isOSX is set and LINUX otherwise, and uses the JNA-based POSIX variant only when
     * the property above is true.
     */
    public static TsPlatform createPlatform() {
        if (isWindows) {
            return new TsPlatformWin32();
        } else {
            Type type;
            if (isOSX) {
                type = Type.OSX;
            } else {
                type = Type.LINUX;
            }

            final boolean useJnaPlatform = Boolean.getBoolean(USE_JNA_PLATFORM_ON_POSIX_PROPERTY);

            if (useJnaPlatform) {
                TsLogger.getLogger().info("Posix: JNA-based platform is chosen as directed by the system property.");
                return new TsPlatformPosixJna(type);
            } else {
                TsLogger.getLogger().info("Posix: Non-JNA platform is chosen.");
                return new TsPlatformPosix(type);
            }
        }
    }

    public abstract Type getType();

    @NotNull
    protected abstract File getDefaultSystemSubGitDirectory();

    @Nullable
    protected abstract File detectUserSubGitDirectory();

    @NotNull
    public File getSystemLicenseDataDirectory() {
        // Passes this so the static getter uses this subclass's default rather than creating
        // another platform.
        return new File(getSystemSubGitDirectory(this), LICENSE_DATA_DIRECTORY_NAME);
    }

    /**
     * Null when the user directory cannot be resolved.
     */
    @Nullable
    public File getUserLicenseDataDirectory() {
        File userSubGitDirectory = getUserSubGitDirectory(this);
        if (userSubGitDirectory == null) {
            return null;
        }
        return new File(userSubGitDirectory, LICENSE_DATA_DIRECTORY_NAME);
    }

    @Nullable
    public File getUserHome() {
        String home = System.getProperty("user.home");
        if (home != null) {
            return new File(home).getAbsoluteFile();
        }

        String envHome = System.getenv("HOME");
        if (envHome != null) {
            return new File(envHome).getAbsoluteFile();
        }

        return null;
    }

    @Nullable
    public String getUserName() {
        return System.getProperty("user.name", null);
    }

    @Nullable
    protected File getSubGitHome() {
        File userHome = getUserHome();
        if (userHome != null) {
            return new File(userHome, ("." + TsVersion.getInstance().getProgramName()));
        }

        return null;
    }

    @NotNull
    public File getSystemDefaultLicenseFile() {
        return new File(getSystemSubGitDirectory(this), TsVersion.getInstance().getRegistrationKeyName());
    }

    @Nullable
    public File getUserDefaultLicenseFile() {
        File userSubGitDirectory = getUserSubGitDirectory(this);
        if (userSubGitDirectory == null) {
            return null;
        }
        return new File(userSubGitDirectory, TsVersion.getInstance().getRegistrationKeyName());
    }

    @NotNull
    public TsLicenseRegistryUrl getSystemRegistryUrl() {
        return getRegistryUrl(getSystemLicenseDataDirectory());
    }

    @Nullable
    public TsLicenseRegistryUrl getUserRegistryUrl() {
        return getRegistryUrl(getUserLicenseDataDirectory());
    }

    /**
     * Builds a file-scheme URL from the canonical path, using the absolute path when
     * canonicalization throws; a null directory gives null, which is how getUserRegistryUrl
     * returns null.
     */
    private TsLicenseRegistryUrl getRegistryUrl(File registryDirectory) {
        if (registryDirectory == null) {
            return null;
        }

        String path;
        try {
            path = registryDirectory.getCanonicalPath();
        } catch (IOException e) {
            path = registryDirectory.getAbsolutePath();
        }

        return new TsLicenseRegistryUrl(TsLicenseRegistryUrl.FILE_SCHEME, path);
    }

    @NotNull
    public TsLicenseRegistry getLicenseRegistry(@NotNull TsLicenseRegistryUrl url) throws TsException {
        return TsLicenseRegistry.newInstance(this, url);
    }

    /**
     * Shorthand that passes no stdin, null environment and null working directory.
     */
    public static String runSyncProgram(@NotNull File programFile, @NotNull List<String> arguments, @NotNull String encoding) {
        return runSyncProgram(programFile, arguments, null, encoding, null, null);
    }

    @Nullable
    public static String runSyncProgram(@NotNull File programFile, @NotNull List<String> arguments, @Nullable String stdInString, @NotNull String encoding, @Nullable Map<String, String> environment, @Nullable File workingDir) {

        List<String> command = composeCommand(programFile, arguments);

        ByteArrayInputStream stdIn;
        if (stdInString != null) {
            byte[] inputBytes;
            try {
                inputBytes = stdInString.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                inputBytes = stdInString.getBytes();
            }
            stdIn = new ByteArrayInputStream(inputBytes);
        } else {
            stdIn = null;
        }

        ByteArrayOutputStream stdOut = new ByteArrayOutputStream();

        try {
            int exitCode = GsExecUtil.execute(command, environment, "", workingDir, stdIn, stdOut, null);

            if (exitCode != 0) {
                TsLogger.getLogger().info("'%s' exit code is not 0 (%s)", programFile.getAbsolutePath(), exitCode);
                return null;
            }

            byte[] outputBytes = stdOut.toByteArray();
            if (outputBytes == null || outputBytes.length == 0) {
                TsLogger.getLogger().info("'%s' exited with 0 exit code, but no output", programFile.getAbsolutePath());
                return null;
            }

            return new String(outputBytes, encoding);
        } catch (GsException e) {
            TsLogger.getLogger().info(e);
            return null;
        } catch (UnsupportedEncodingException e) {
            TsLogger.getLogger().info(e);
            return null;
        } finally {
            // Both streams are closed on every path, including the early null returns.
            SVNFileUtil.closeFile(stdIn);
            SVNFileUtil.closeFile(stdOut);
        }
    }

    /**
     * Fire-and-forget: output and errors are appended to the null device, input is written as
     * UTF-8, and the method does not wait for the hook to exit; start failures are logged and
     * swallowed.
     */
    public static void runAsyncHook(@NotNull File hookFile, @NotNull List<String> arguments, @Nullable String input) {
        List<String> command = composeCommand(hookFile, arguments);

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // NUL is the Windows null device and /dev/null the POSIX one.
        File nullDevice = new File(isWindows ? "NUL" : "/dev/null");
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(nullDevice));
        processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(nullDevice));

        try {
            Process hookProcess = processBuilder.start();
            if (hookProcess == null) {
                return;
            }

            if (input != null) {
                feedInputToProcess(input, "UTF-8", hookProcess);
            }

            // The hook's output goes to the null device, so nothing here ever reads it.
            hookProcess.getInputStream().close();
            hookProcess.getErrorStream().close();
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            return;
        }
    }

    /**
     * Writes the bytes in 1024-byte slices and flushes after each; for example, 2500 bytes go out
     * as 1024, 1024 and 452. Closing the stream in finally gives the process end-of-input.
     */
    private static void feedInputToProcess(String input, String charsetName, Process hookProcess) {
        byte[] bytes;
        try {
            bytes = input.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            bytes = input.getBytes();
        }

        OutputStream out = hookProcess.getOutputStream();
        try {
            final int sliceSize = 1024;
            for(int i = 0; i < bytes.length; i += sliceSize) {
                final int len = Math.min(sliceSize, bytes.length - i);
                out.write(bytes, i, len);
                out.flush();
            }
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            return;
        } finally {
            SVNFileUtil.closeFile(out);
        }
    }

    /**
     * On Windows, .bat or .cmd files (extension checked case-insensitively) run through "cmd /C"
     * with one quoted string. In that string the path and every argument have their separators
     * turned into '/', so C:\h\post.bat with argument x\y becomes "C:/h/post.bat "x/y"". Any other
     * file runs by absolute path with its arguments unchanged.
     */
    private static List<String> composeCommand(File hookFile, List<String> arguments) {
        String hookName = hookFile.getName().toLowerCase();
        boolean cmd = (hookName.endsWith(".bat") || hookName.endsWith(".cmd")) && SVNFileUtil.isWindows;
        List<String> command = new ArrayList<String>();

        if (cmd) {
            command.add("cmd");
            command.add("/C");
            StringBuilder buffer = new StringBuilder();
            buffer.append("\"");
            buffer.append(hookFile.getAbsolutePath().replace(File.separatorChar, '/'));
            for (String argument : arguments) {
                buffer.append(" \"");
                buffer.append(argument.replace(File.separatorChar, '/'));
                buffer.append("\"");
            }
            buffer.append("\"");
            command.add(buffer.toString());
        } else {
            command.add(hookFile.getAbsolutePath());
            command.addAll(arguments);
        }
        return command;
    }


    @Nullable
    public String testForkDetachedJVMProcess(File workingDirectory, List<String> jvmArguments, Class<?> mainClass, List<String> applicationArguments, String classpath) {
        List<String> commandLine = new ArrayList<String>();
        String javaExecutable = getJavaExecutablePath();
        commandLine.add(javaExecutable);
        for (String jvmArgument : jvmArguments) {
            commandLine.add(jvmArgument);
        }
        commandLine.add("-cp");
        commandLine.add(classpath);
        commandLine.add(mainClass.getName());
        for (String applicationArgument : applicationArguments) {
            commandLine.add(applicationArgument);
        }

        ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
        processBuilder.directory(workingDirectory);
        processBuilder.redirectErrorStream(true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Process p = null;
        TsStreamGobbler gobbler = null;
        try {
            p = processBuilder.start();
            if (p == null) {
                return null;
            }
            gobbler = new TsStreamGobbler(p.getInputStream(), baos);
            new Thread(gobbler).start();
            Thread.sleep(3000);
        } catch (Throwable e) {
            TsLogger.getLogger().info(e);
        } finally {
            if (gobbler != null) {
                gobbler.close();
            }

            try {
                // Closing a ByteArrayOutputStream keeps its contents, so toByteArray below still
                // sees the collected bytes.
                baos.close();
            } catch (IOException e) {
                TsLogger.getLogger().info(e);
            }
            if (p != null) {
                try {
                    p.destroy();
                } catch (Throwable t) {
                    TsLogger.getLogger().info(t);
                }
            }
        }

        return TsFileUtil.toBase64(baos.toByteArray());
    }


    /**
     * Builds the same java, JVM arguments, -cp, main class and arguments command line as the test
     * variant. It returns true once the process starts and does not wait for it or watch it
     * afterwards.
     */
    public boolean forkDetachedJVMProcess(File workingDirectory, List<String> jvmArguments, Class<?> mainClass, List<String> applicationArguments, String classpath) {
        List<String> commandLine = new ArrayList<String>();
        String javaExecutable = getJavaExecutablePath();
        commandLine.add(javaExecutable);
        for (String jvmArgument : jvmArguments) {
            commandLine.add(jvmArgument);
        }
        commandLine.add("-cp");
        commandLine.add(classpath);
        commandLine.add(mainClass.getName());
        for (String applicationArgument : applicationArguments) {
            commandLine.add(applicationArgument);
        }

        TsLogger.getLogger().info("command line: " + commandLine);

        ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
        processBuilder.directory(workingDirectory);
        // A closed pipe kills the child with SIGPIPE when the JVM prints a start-up warning.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("/dev/null")));
        processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(new File("/dev/null")));

        try {
            Process p = processBuilder.start();
            if (p == null) {
                return false;
            }

            // Output already goes to /dev/null, so these pipe handles are not needed and are
            // released right away.
            p.getInputStream().close();
            p.getErrorStream().close();

            return true;
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            return false;
        }
    }

    /**
     * PIDs of zero or below give false without reaching the subclass, so doKillProcess and
     * checkProcessRunning only ever receive positive values.
     */
    public final boolean killProcess(int pid) {
        if (pid <= 0) {
            return false;
        }

        return doKillProcess(pid);
    }

    protected abstract boolean doKillProcess(int pid);

    public final boolean isProcessRunning(int pid) throws TsException {
        if (pid <= 0) {
            return false;
        }

        return checkProcessRunning(pid);
    }

    protected abstract boolean checkProcessRunning(int pid) throws TsException;

    @NotNull
    public String getClasspath() {
        return System.getProperty("java.class.path");
    }

    @NotNull
    public TsClasspath getClasspathInstance() {
        // Parses the java.class.path value into a TsClasspath.
        return TsClasspath.fromNormalClasspath(getClasspath());
    }

    /**
     * Returns the PID of the current running process.
     *
     * If the PID cannot be obtained, {@code -1} is returned.
     */
    public int getCurrentProcessPid() {
        // Takes the text before the first '@' in the runtime MXBean name, so "4321@build" gives
        // 4321. A name where '@' is missing or first, or where the prefix is not a number, gives
        // -1.
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();

        if (runtimeName != null && runtimeName.indexOf('@') > 0) {
            String pidStr = runtimeName.substring(0, runtimeName.indexOf('@'));
            try {
                return Integer.parseInt(pidStr);
            } catch (NumberFormatException nfe) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Subclass permission setters; configureTempAndJNADirectory calls the first two,
     * non-recursively, on directories it has just created.
     */
    public abstract void setGroupWritablePermission(boolean recursively, File... paths);
    public abstract void setAllWritablePermission(boolean recursively, File... paths);
    public abstract void setAllReadablePermission(File... paths);

    protected String getJavaExecutablePath() {
        // Joins java.home, "bin" and the subclass's executable name; for example, "/opt/jdk" and
        // "java" give "/opt/jdk/bin/java" on POSIX.
        StringBuffer path = new StringBuffer();
        path.append(System.getProperty("java.home"));
        path.append(File.separatorChar);
        path.append("bin");
        path.append(File.separatorChar);
        path.append(getJavaExecutableName());
        return path.toString();
    }

    protected abstract String getJavaExecutableName();
}
