/*
 * Base for the start, stop and list actions. It holds the owning command, which gives access to
 * the console, platform and environment, and the scheduler area that TsSchedulerCommand.setup
 * assigns before doExecute. The helpers build a new config, client or lock from that area on each
 * call, so they cannot be used before the area is set.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.TsSchedulerClient;
import org.tmatesoft.translator.process.TsFileLock;
import org.tmatesoft.translator.util.TsException;

public abstract class TsSchedulerSubCommand
{

	private final TsSchedulerCommand command;
	private TsSchedulerArea area;

	protected TsSchedulerSubCommand(@NotNull TsSchedulerCommand owner)
	{
		this.command = owner;
	}

	protected TsSchedulerCommand getCommand()
	{
		return command;
	}

	public abstract void doExecute() throws TsException;

	/**
	 * TsSchedulerCommand.setup uses this to choose between creating the area and requiring an
	 * existing one through detect.
	 */
	public boolean createSchedulerAreaIfMissing()
	{
		return false;
	}

	public void setSchedulerArea(TsSchedulerArea area)
	{
		this.area = area;
	}

	protected TsSchedulerArea getSchedulerArea()
	{
		return area;
	}

	protected TsSchedulerClient createSchedulerClient() throws TsException
	{
		TsSchedulerConfig config = new TsSchedulerConfig(getSchedulerArea().getConfigurationFile());
		// The client is built from daemon options freshly loaded from the config file and uses the
		// fixed name shared-daemon.
		return new TsSchedulerClient(
				config.getDaemonOptions(),
				getSchedulerArea().getBaseDirectory(),
				getCommand().getPlatform(),
				getCommand().getEnvironment(),
				"shared-daemon");
	}

	protected TsFileLock obtainLockFile() throws TsException
	{
		File lockFile = getSchedulerArea().getLockFile();
		// Callers own the returned lock and must release it; start and stop do so in finally.
		return TsFileLock.obtainLock(lockFile);
	}

	protected TsSchedulerConfig createSchedulerConfig() throws TsException
	{
		File configFile = getSchedulerArea().getConfigurationFile();
		return new TsSchedulerConfig(configFile);
	}

}
