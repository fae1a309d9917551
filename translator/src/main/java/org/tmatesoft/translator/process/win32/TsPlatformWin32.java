/*
 * Implements the Windows side of the platform abstraction: data directories under the application
 * data folders, starting a detached Java process, checking and killing processes by id, and
 * finding hook scripts by extension. Each process method gets the native kernel library from
 * TsNativeLibraryLoader. It opens a handle, acts on it and closes the handle again, so no native
 * handle outlives the call.
 */
package org.tmatesoft.translator.process.win32;

import com.sun.jna.LastErrorException;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsNativeLibraryLoader;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public class TsPlatformWin32 extends TsPlatform {

    /**
     * Creation flag for CreateProcess that keeps the child from inheriting this process's console.
     */
    private static final int DETACHED_PROCESS = 0x8;
    /**
     * Extensions a hook can be run with, tried in this order, so a .bat file wins over a .cmd or
     * .exe with the same base name.
     */
    private static final String[] HOOK_EXTENSIONS = { ".bat", ".cmd", ".exe" };

    public Type getType() {
        return Type.WINDOWS;
    }

    @NotNull
    public File getDefaultSystemSubGitDirectory() {
        // Both directory methods append the program name to an application data folder: this one
        // uses the system-wide folder, and detectUserSubGitDirectory uses the per-user one.
        final File appData = SVNFileUtil.getSystemApplicationDataPath();
        return new File(appData, TsVersion.getInstance().getProgramName());
    }

    @Nullable
    public File detectUserSubGitDirectory() {
        final File appData = SVNFileUtil.getApplicationDataPath();
        return new File(appData, TsVersion.getInstance().getProgramName());
    }

    public boolean forkDetachedJVMProcess(@NotNull File workDirectory, @NotNull List<String> javaOptions, @NotNull Class<?> mainClass, @NotNull List<String> arguments, @NotNull String classpath) {

        // CreateProcess takes one command string rather than an argument array. The string holds
        // the quoted java path, each JVM option in double quotes, -cp with the quoted classpath,
        // the main class name, and then each argument quoted by TsCommandLine.
        final StringBuffer commandLine = new StringBuffer();
        commandLine.append('\"');
        commandLine.append(getJavaExecutablePath());
        commandLine.append('\"');
        commandLine.append(' ');

        for (String javaOption : javaOptions) {
            commandLine.append('\"');
            commandLine.append(javaOption);
            commandLine.append('\"');
            commandLine.append(' ');
        }

        commandLine.append("-cp ");
        commandLine.append(TsCommandLine.quoteClasspath(classpath));
        commandLine.append(" ");

        commandLine.append(mainClass.getName());

        for (String argument : arguments) {
            commandLine.append(" ");
            commandLine.append(TsCommandLine.quoteString(argument, false));
        }

        // CreateProcess reads the command line as a null-terminated native string, so the char
        // array must end in '\0' or the native side would read past the data.
        commandLine.append('\0');

        if (workDirectory == null) {
            // An empty path resolves to the current directory through getAbsolutePath.
            workDirectory = new File("");
        }
        final String workingDirectoryPath = workDirectory.getAbsolutePath();

        final IKernel32.StartupInfo si = new IKernel32.StartupInfo();
        si.clear();
        // Windows only accepts STARTUPINFO when cb holds the structure's own byte size.
        si.cb = si.size();
        si.lpTitle = mainClass.getSimpleName();

        final IKernel32.ProcessInformation pi = new IKernel32.ProcessInformation();
        pi.clear();

        // JNA structures are backed by native memory. write() copies the Java-side field values
        // there before the raw pointers are handed to CreateProcess.
        si.write();
        pi.write();

        boolean started = false;
        try {
            started = TsNativeLibraryLoader.getWin32KernelLibrary().CreateProcess(
                    null,
                    commandLine.toString().toCharArray(),
                    null,
                    null,
                    false,
                    DETACHED_PROCESS,
                    null,
                    workingDirectoryPath,
                    si.getPointer(),
                    pi.getPointer());
        } catch (LastErrorException e) {
            // A failed start is logged and reported as false rather than thrown, so callers see
            // only the boolean.
            TsLogger.getLogger().info(e);
        }
        if (started) {
            // CreateProcess filled in the process and thread handles; neither is needed here, so
            // both are read back from native memory and closed.
            pi.read();
            final IKernel32 win32KernelLibrary = TsNativeLibraryLoader.getWin32KernelLibrary();
            win32KernelLibrary.CloseHandle(pi.hProcess);
            win32KernelLibrary.CloseHandle(pi.hThread);
        }
        return started;
    }

    public void setGroupWritablePermission(boolean recursively, File... files) {
    }

    public void setAllWritablePermission(boolean recursively, File... files) {
    }

    public void setAllReadablePermission(File... files) {
    }

    @Override
    protected String getJavaExecutableName() {
        return "java.exe";
    }

    /**
     * Opens the process with terminate access, ends it with exit code 0 and closes the handle
     * whether or not termination succeeded. A non-positive id, or an id OpenProcess cannot open,
     * gives false without any further call.
     */
    protected boolean doKillProcess(int pid) {
        if (pid <= 0) {
            return false;
        }
        final IKernel32 win32KernelLibrary = TsNativeLibraryLoader.getWin32KernelLibrary();
        final int terminateAccess = 1;
        final Pointer handle = win32KernelLibrary.OpenProcess(terminateAccess, false, pid);
        if (handle != null) {
            final boolean killed = win32KernelLibrary.TerminateProcess(handle, 0);
            win32KernelLibrary.CloseHandle(handle);
            return killed;
        } else {
            return false;
        }
    }

    protected boolean checkProcessRunning(int pid) {
        if (pid <= 0) {
            return false;
        }
        final IKernel32 win32KernelLibrary = TsNativeLibraryLoader.getWin32KernelLibrary();
        final int processQueryAccess = 0x400;
        final Pointer handle = win32KernelLibrary.OpenProcess(processQueryAccess, false, pid);
        if (handle != null) {
            final IntByReference returnCode = new IntByReference();
            win32KernelLibrary.GetExitCodeProcess(handle, returnCode.getPointer());
            // 259 is the code Windows reports while a process has not exited, so any other value
            // counts as stopped. The handle is closed before either result is returned.
            final int stillActive = 259;
            final boolean running;
            if (returnCode.getValue() != stillActive) {
                running = false;
            } else {
                running = true;
            }
            win32KernelLibrary.CloseHandle(handle);
            return running;
        } else {
            return false;
        }
    }

    @Nullable
    protected File getPlatformSpecificHookPath(@NotNull File hookFile) {
        // direct execution
        for (String extension : HOOK_EXTENSIONS) {
            // A hook that already has a runnable extension is used as is, but only if it exists as
            // a regular file.
            if (hookFile.getName().endsWith(extension) && hookFile.isFile()) {
                return hookFile;
            }
        }
        // look for a sibling file with one of the known extensions
        for (String extension : HOOK_EXTENSIONS) {
            final File parentDir = hookFile.getParentFile();
            if (parentDir != null) {
                // Example: for hook pre-commit with a sibling pre-commit.cmd and no
                // pre-commit.bat, the result is pre-commit.cmd. If no sibling is found, the method
                // returns null, and a file with no parent directory skips this search.
                final File platformSpecificFile = new File(parentDir, hookFile.getName() + extension);
                if (platformSpecificFile.isFile()) {
                    return platformSpecificFile;
                }
            }
        }
        return null;
    }
}
