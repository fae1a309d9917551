/*
 * Implements the platform layer for POSIX systems by running external commands: kill and ps for
 * process checks and kills, and chmod for permissions, each started through GsExecUtil in the
 * user's home directory. The current pid comes from the first source that gives a positive number:
 * the sun.java.launcher.pid property, then /proc/self on Linux, then the superclass. Command
 * failures are logged and turned into negative results or ignored, except in tryPs, which lets the
 * TsException through.
 */
package org.tmatesoft.translator.process.posix;

import com.miratra.svngitkit.core.GsExecUtil;
import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public class TsPlatformPosix extends TsPlatform {

    /**
     * Read once at class load from system properties that default to true; any value other than
     * true, ignoring case, turns that pid source off.
     */
    private static final boolean USE_GET_PID_BY_JAVA_LAUNCHER_PROPERTY;
    private static final boolean USE_GET_PID_BY_PROC_FS;

    static {
        String useGetPidByJavaLauncherProperty = System.getProperty("subgit.useGetPidByJavaLauncherProperty", Boolean.TRUE.toString());
        USE_GET_PID_BY_JAVA_LAUNCHER_PROPERTY = Boolean.TRUE.toString().equalsIgnoreCase(useGetPidByJavaLauncherProperty);

        String useGetPidProcFsHack = System.getProperty("subgit.useGetPidByProcFs", Boolean.TRUE.toString());
        USE_GET_PID_BY_PROC_FS = Boolean.TRUE.toString().equalsIgnoreCase(useGetPidProcFsHack);
    }

    private final Type type;

	public TsPlatformPosix(@NotNull Type type) {
		this.type = type;
	}
	
	@NotNull
	public Type getType() {
		return type;
	}
	
	@NotNull
	protected File getDefaultSystemSubGitDirectory() {
		// The system-wide directory is /etc followed by the program name.
		return new File(new File("/etc"), TsVersion.getInstance().getProgramName());
	}
	
	@Override
	protected File detectUserSubGitDirectory() {
		return getSubGitHome();
	}
	
	@Override
	protected File getPlatformSpecificHookPath(File hookFile) {
	    // On POSIX, hook files are used at the path given.
	    return hookFile;
	}

    /**
     * A source that yields 0 or a negative value counts as failed, and the next one is tried.
     */
    @Override
    public int getCurrentProcessPid() {
        if (USE_GET_PID_BY_JAVA_LAUNCHER_PROPERTY) {
            int pid = getCurrentProcessPidByJavaLauncherProperty();
            if (pid > 0) {
                return pid;
            }
        }

        if (USE_GET_PID_BY_PROC_FS) {
            int pid = getCurrentProcessPidByProcFs();
            if (pid > 0) {
                return pid;
            }
        }

        return super.getCurrentProcessPid();
    }

    private int getCurrentProcessPidByJavaLauncherProperty() {
        String pidValue = System.getProperty("sun.java.launcher.pid");
        // A missing or empty property gives -1, and so does a non-numeric value, which is also
        // logged.
        if (pidValue == null || "".equals(pidValue)) {
            return -1;
        }
        try {
            return Integer.parseInt(pidValue);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
            return -1;
        }
    }

    private int getCurrentProcessPidByProcFs() {
        // /proc/self is read only on Linux; other POSIX types skip to the next source.
        if (getType() != Type.LINUX) {
            return -1;
        }
        try {
            File processDescriptor = new File("/proc/self").getCanonicalFile();
            // /proc/self directory always indicates current process,
            // as 'self' link targets on 
            // a process directory corresponding to the process that accessed the link;
            // /proc/self is commonly symlinked to /proc/[pid] of current process.
            // Therefore, the name of the corresponding directory will reflect the pid.
            String pidValue = processDescriptor.getName();
            // If /proc/self does not resolve to a numeric directory, the name stays self, parseInt
            // throws, and the method returns -1.
            return Integer.parseInt(pidValue);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
            return -1;
        }
    }

	/**
	 * Sends signal 9 with the kill command; only exit code 0 counts as killed, and a command that
	 * cannot be run leaves rc at -1.
	 */
	@Override
	protected boolean doKillProcess(int pid) {
		if (pid <= 0) {
			return false;
		}
		int rc = -1;
		try {
			rc = executeCommand(getUserHome(), "kill", "-9", Integer.toString(pid));
		} catch (TsException e) {
		    TsLogger.getLogger().info(e);
        }
		return rc == 0;
	}

	/**
	 * kill -0 tests for the process without signalling it; only a non-zero result leads to ps,
	 * which can still list a process this user may not signal.
	 */
	@Override
	protected boolean checkProcessRunning(int pid) throws TsException {
		if(pid <= 0) {
			return false;
		}
		int rc = tryKill0(pid);
		if (rc != 0) {
			rc = tryPs(pid);
		}
		return rc == 0;
	}

	/**
	 * Null targets are skipped and -R is added only for recursive calls; a failing chmod is logged
	 * and otherwise ignored.
	 */
	@Override
	public void setGroupWritablePermission(boolean recursively, File... targets) {
		List<String> commandLine = new ArrayList<String>();
        commandLine.add("chmod");
        if (recursively) {
        	commandLine.add("-R");
        }
        commandLine.add("g+rwX");	//X = executable for dirs
        for (File target : targets) {
        	if (target != null) {
        		commandLine.add(target.getAbsolutePath());
        	}
        }
        String[] command = commandLine.toArray(new String[commandLine.size()]);
        try {
        	executeCommand(getUserHome(), command);
        } catch (TsException e) {
        	// ignore failure
        	TsLogger.getLogger().info(e);
        }
	}

	@Override
	public void setAllWritablePermission(boolean recursively, File... targets) {
		List<String> commandLine = new ArrayList<String>();
        commandLine.add("chmod");
        if (recursively) {
        	commandLine.add("-R");
        }
        commandLine.add("ugo+rwX"); //X= executable for dirs
        for (File target : targets) {
        	if (target != null) {
        		commandLine.add(target.getAbsolutePath());
        	}
        }
        String[] command = commandLine.toArray(new String[commandLine.size()]);
        try {
        	executeCommand(getUserHome(), command);
        } catch (TsException e) {
        	// ignore failure
        	TsLogger.getLogger().info(e);
        }
	}

	/**
	 * Unlike the writable variants, this never recurses and only adds read access for user, group
	 * and others.
	 */
	@Override
	public void setAllReadablePermission(File... targets) {
		List<String> commandLine = new ArrayList<String>();
        commandLine.add("chmod");
        commandLine.add("ugo+r");
        for (File target : targets) {
        	if (target != null) {
        		commandLine.add(target.getAbsolutePath());
        	}
        }
        String[] command = commandLine.toArray(new String[commandLine.size()]);

        try {
        	executeCommand(getUserHome(), command);
        } catch (TsException e) {
        	// ignore failure
        	TsLogger.getLogger().info(e);
        }
	}

    /**
     * Returns kill's exit code, or -1 when the command could not be run.
     */
    private int tryKill0(int pid) {
        try {
            int killExitCode = executeCommand(getUserHome(), "kill", "-0", Integer.toString(pid));
            TsLogger.getLogger().info("'kill -0 %s' exit code = %s", pid, killExitCode);
            return killExitCode;
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
        }
        return -1;
    }

    /**
     * A non-zero ps exit code is passed through. With exit code 0 the captured output decides: 0
     * when the pid is listed, 1 otherwise.
     */
    private int tryPs(int pid) throws TsException {
        PsOutput out = new PsOutput(pid);
        int psExitCode = executeCommand(getUserHome(), out, "ps", "-p", String.valueOf(pid), "-o", "pid");
        TsLogger.getLogger().info("'ps -p %s -o pid' exit code = %s\nOut: %s", pid, psExitCode, out);
        if (psExitCode != 0) {
            return psExitCode;
        }
        if (out.isRunning()) {
            return 0;
        } else {
            return 1;
        }
    }

	@NotNull
	protected String getJavaExecutableName() {
		return "java";
	}

	private int executeCommand(File workingDirectory, String... commandLine) throws TsException {
		return executeCommand(workingDirectory, null, commandLine);
	}
	
	/**
	 * Converts GsException into TsException; out, when given, is passed to GsExecUtil for the
	 * command's output.
	 */
	private int executeCommand(@Nullable File workingDirectory, @Nullable OutputStream out, String... commandLine) throws TsException {
		List<String> args = Arrays.asList(commandLine);
		try {
            return GsExecUtil.execute(args, workingDirectory, out, null);
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
	}

    /**
     * Collects ps output in memory so that isRunning can search it after the command ends.
     */
    private static class PsOutput extends OutputStream {

        private final int pid;
        private StringBuilder buffer = new StringBuilder();

        private PsOutput(int pid) {
            this.pid = pid;
        }

        @Override
        public void write(int value) throws IOException {
            // Each byte becomes one char with the same low 8 bits, which keeps the ASCII digits
            // and spaces the pid search relies on.
            char ch = (char) (value & 0xFF);
            buffer.append(ch);
        }

        public boolean isRunning() {
            // Matches the pid as a whole token: MULTILINE lets ^ match at each line start, and
            // whitespace must follow the pid. For pid 42, a line of spaces and 42 followed by a
            // newline matches, while 142 does not because 1 comes before 42.
            Pattern pattern = Pattern.compile("(^|\\s)" + String.valueOf(pid) + "\\s", Pattern.MULTILINE);
            return pattern.matcher(buffer).find();
        }

        @Override
        public String toString() {
            return buffer.toString();
        }

    }

}
