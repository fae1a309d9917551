/*
 * Console output for the shared daemon start sequence. Progress and success messages go to
 * standard output and cancellation goes to the error stream. Binary install or upgrade lines get a
 * leading blank line only for the first such message from this instance.
 */
package org.tmatesoft.translator.scheduler;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.util.TsVersion;

public class TsStartSchedulerListener implements ITsStartSchedulerListener
{

	private final TsConsole console;
	/**
	 * Set after the first binaries message so that later ones skip the leading blank line.
	 */
	private boolean binariesInfoPrinted;

	public TsStartSchedulerListener(@NotNull TsConsole console)
	{
		this.console = console;
	}

	protected TsConsole getConsole()
	{
		return console;
	}

	@Override
	public void binariesInstalled(TsVersion currentVersion)
	{
		if (!binariesInfoPrinted)
		{
			console.println();
		}
		// Version and build number are joined by '#', for example 1.2#345.
		console.println("%s binaries have been installed (version %s#%s).",
				currentVersion.getReadableProgramName(),
				currentVersion.getVersion(),
				currentVersion.getBuildNumber());
		binariesInfoPrinted = true;
	}

	@Override
	public void binariesUpgraded(TsVersion oldVersion, TsVersion currentVersion)
	{
		if (!binariesInfoPrinted)
		{
			console.println();
		}
		// Old and new builds are shown as old#build > new#build.
		console.println("%s binaries have been upgraded (%s#%s > %s#%s).",
				currentVersion.getReadableProgramName(),
				oldVersion.getVersion(),
				oldVersion.getBuildNumber(),
				currentVersion.getVersion(),
				currentVersion.getBuildNumber());
		binariesInfoPrinted = true;
	}

	@Override
	public void cancelStart()
	{
		// status(null) is called before the interruption banner, which is written to the error
		// stream.
		console.status(null);
		console.printlnError("");
		console.printlnError("");
		console.printlnErrorHighlighted("Start of background shared daemon process INTERRUPTED");
		console.printlnError("");
	}

	@Override
	public void abortStart()
	{
		// Same sequence as cancelStart, but the banner goes to standard output.
		console.status(null);
		console.println();
		console.printlnHighlighted("Start of background shared daemon process FAILED");
		console.println();
	}

	@Override
	public void startStart()
	{
		console.println();
		console.println("Starting background shared daemon process...");
	}

	@Override
	public void finishStart(long pid)
	{
		console.println();
		console.println("Background shared daemon process (pid %s) STARTED", pid);
		console.println();
	}

}
