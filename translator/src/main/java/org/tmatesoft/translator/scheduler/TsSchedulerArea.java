/*
 * Maps a scheduler directory to a fixed layout of log, tmp, lib, lock and config paths. It either
 * checks an existing layout (detect) or builds a missing one (createIfMissing). The path getters
 * only compose File objects under the base directory and never touch the disk. createIfMissing
 * creates the base directory first and then lets TsSchedulerConfig write a default config, so the
 * config's parent exists before anything is saved there.
 */
package org.tmatesoft.translator.scheduler;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

public class TsSchedulerArea
{

	/**
	 * Succeeds only when the location is a directory holding a readable regular file named config.
	 * A missing directory, a missing config, or a config that is itself a directory all give the
	 * same 'not a configured scheduler directory' error.
	 */
	public static TsSchedulerArea detect(@NotNull File location) throws TsException
	{
		boolean isDirectory = location.isDirectory();

		// A throwaway area is built here only to reuse the config path rule before the location
		// has been checked.
		File configurationFile = new TsSchedulerArea(location).getConfigurationFile();
		boolean hasConfigurationFile = configurationFile.isFile();

		if (isDirectory && hasConfigurationFile)
		{
			if (!configurationFile.canRead())
			{
				throw TsUserException.create("Configuration file '%s' is present, but not readable.", configurationFile);
			}
			return new TsSchedulerArea(location);
		}

		throw TsUserException.create("'%s' is not a configured scheduler directory.", location);
	}

	private File directory;

	public TsSchedulerArea(@NotNull File location)
	{
		directory = location;
	}

	public File getBaseDirectory()
	{
		return directory;
	}

	public File getLogDirectory()
	{
		return new File(getBaseDirectory(), "log");
	}

	public File getTmpDirectory()
	{
		return new File(getBaseDirectory(), "tmp");
	}

	public File getLockFile()
	{
		return new File(getBaseDirectory(), "shared-daemon.lock");
	}

	public File getConfigurationFile()
	{
		return new File(getBaseDirectory(), "config");
	}

	public File getLibDirectory()
	{
		return new File(getBaseDirectory(), "lib");
	}

	/**
	 * Rejects a base path that is a file and a config path that is a directory; an existing config
	 * file is left untouched.
	 */
	public void createIfMissing() throws TsException
	{
		if (getBaseDirectory().exists() && !getBaseDirectory().isDirectory())
		{
			throw TsUserException.create("'%s' is a file, expected to be a directory.", getBaseDirectory());
		}

		if (!getBaseDirectory().exists())
		{
			try
			{
				GsFileUtil.ensureDirectoryExists(getBaseDirectory());
			}
			catch (GsException e)
			{
				throw TsException.wrap(e);
			}
		}

		if (getConfigurationFile().exists() && !getConfigurationFile().isFile())
		{
			throw TsUserException.create("'%s' is a directory, expected to be a file.", getConfigurationFile());
		}

		if (!getConfigurationFile().exists())
		{
			new TsSchedulerConfig(getConfigurationFile()).createIfMissing();
		}
	}

}
