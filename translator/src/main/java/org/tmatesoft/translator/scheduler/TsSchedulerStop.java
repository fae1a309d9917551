/*
 * Stops the shared daemon while holding the area's lock file, waiting up to 30000 ms for shutdown.
 * Any failure is wrapped as TsException, and the lock is released in finally.
 */
package org.tmatesoft.translator.scheduler;

import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.TsShutdownListener;
import org.tmatesoft.translator.daemon.TsSchedulerClient;
import org.tmatesoft.translator.process.TsFileLock;
import org.tmatesoft.translator.util.TsException;

public class TsSchedulerStop extends TsSchedulerSubCommand
{

	protected TsSchedulerStop(TsSchedulerCommand owner)
	{
		super(owner);
	}

	@Override
	public void doExecute() throws TsException
	{
		TsSchedulerClient schedulerClient = createSchedulerClient();
		TsFileLock lock = obtainLockFile();

		try
		{
			if (schedulerClient.sendShutdownCommand(true, 30000L, getShutdownListener()))
			{
				return;
			}
		}
		catch (Throwable th)
		{
			throw TsException.wrap(th);
		}
		finally
		{
			lock.release();
		}
	}

	/**
	 * Built the same way as the listener in TsSchedulerStart, except that the third constructor
	 * flag is true here.
	 */
	private ITsShutdownListener getShutdownListener()
	{
		return new TsShutdownListener(getCommand().getConsole(), true, true, "background shared daemon process");
	}
}
