/*
 * Starts the shared daemon while holding the area's lock file. It shuts down any running instance,
 * announces the start, refreshes the jars in the area's lib directory from the current process,
 * launches the daemon and reports its pid. Every failure inside the try, including cancellation,
 * goes through handleError, which notifies the listener and rethrows it wrapped. The lock is
 * released in finally.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.ITsUpgradeListener;
import org.tmatesoft.translator.client.TsInstallableJars;
import org.tmatesoft.translator.client.TsShutdownListener;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.daemon.TsSchedulerClient;
import org.tmatesoft.translator.process.TsDaemonInfo;
import org.tmatesoft.translator.process.TsFileLock;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsSchedulerStart extends TsSchedulerSubCommand
{
	public TsSchedulerStart(TsSchedulerCommand owner)
	{
		super(owner);
	}

	@Override
	public boolean createSchedulerAreaIfMissing()
	{
		return true;
	}

	@Override
	public void doExecute() throws TsException
	{
		TsSchedulerClient schedulerClient = createSchedulerClient();
		// This listener instance receives the start events, while upgradeBinaries gets a separate
		// new instance, so the binariesInfoPrinted flag is not shared between them.
		ITsStartSchedulerListener listener = getStartSchedulerListener();
		TsFileLock lock = obtainLockFile();

		try
		{
			// Waits up to 30000 ms for a running daemon to shut down; a false result ends the
			// start silently, without startStart or any other listener call.
			if (!schedulerClient.sendShutdownCommand(true, 30000L, getShutdownListener()))
			{
				return;
			}

			listener.startStart();

			TsSchedulerConfig config = createSchedulerConfig();
			// Binaries are refreshed after the old daemon is shut down and before the launch, so
			// the new process starts from the updated lib directory.
			upgradeBinaries(config.getDaemonOptions(), getStartSchedulerListener());

			TsDaemonInfo info = schedulerClient.sendStartSchedulerCommand();
			listener.finishStart(info.getPid());
		}
		catch (Throwable th)
		{
			handleError(th, listener);
		}
		finally
		{
			lock.release();
		}
	}

	private ITsShutdownListener getShutdownListener()
	{
		return new TsShutdownListener(getCommand().getConsole(), true, false, "background shared daemon process");
	}

	private ITsStartSchedulerListener getStartSchedulerListener()
	{
		return new TsStartSchedulerListener(getCommand().getConsole());
	}

	/**
	 * Returns true with no changes when no libs directory is configured. Returns false when the
	 * configured directory differs from the area's lib directory or the current process jars are
	 * not installable. Otherwise it returns the result of upgrade.
	 */
	private boolean upgradeBinaries(@NotNull TsDaemonOptions daemonOptions, @NotNull ITsUpgradeListener listener) throws TsException
	{
		File baseDirectory = getSchedulerArea().getBaseDirectory();

		//don't meddle with binaries if default lib dir is not used,
		// except if there is no libs dir defined at all
		File daemonLibsDirectory = daemonOptions.getLibsDirectory(baseDirectory);
		if (daemonLibsDirectory == null)
		{
			return true;
		}
		File defaultLibsDirectory = getSchedulerArea().getLibDirectory();
		String daemonLibsPath = daemonLibsDirectory.getAbsolutePath();
		String defaultLibsPath = defaultLibsDirectory.getAbsolutePath();
		// The two paths are compared as absolute path strings, so a configured /srv/d/lib matches
		// an area at /srv/d, while any other location is left alone.
		boolean shouldUpgrade = defaultLibsPath.equals(daemonLibsPath);
		if (!shouldUpgrade)
		{
			return false;
		}

		//upgrade the libs directory only with binaries this process uses
		TsInstallableJars currentProcessJars = TsInstallableJars.getCurrentProcessJars(getCommand().getPlatform());
		boolean currentProcessJarsAreInstallable = currentProcessJars != null;
		if (!currentProcessJarsAreInstallable)
		{
			return false;
		}

		TsInstallableJars installedJars = TsInstallableJars.readFromLibDirectory(daemonLibsDirectory);
		boolean installedJarsAreValid = installedJars != null;
		TsVersion currentVersion = currentProcessJars.getVersion();
		TsVersion oldVersion = installedJars == null ? null : installedJars.getVersion();
		boolean upgraded = currentProcessJars.upgrade(daemonLibsDirectory);
		if (upgraded)
		{
			// Reported as an upgrade only when a readable, older version was installed. A first
			// install, an unreadable install, or an equal or newer installed version is reported
			// as an install.
			if (oldVersion != null && oldVersion.compareTo(currentVersion) < 0 && installedJarsAreValid)
			{
				listener.binariesUpgraded(oldVersion, currentVersion);
			}
			else
			{
				listener.binariesInstalled(currentVersion);
			}
		}
		return upgraded;
	}

	/**
	 * Cancellation and other failures differ only in which listener message is printed; both are
	 * rethrown wrapped in TsException.
	 */
	private void handleError(Throwable th, ITsStartSchedulerListener listener) throws TsException
	{
		if (th instanceof TsCancelException)
		{
			listener.cancelStart();
			throw TsException.wrap(th);
		}
		listener.abortStart();
		throw TsException.wrap(th);
	}
}
