/*
 * Reads and edits the scheduler's config file: the repository list under repositories.repository,
 * the core fetch interval, and the daemon options. Each getter reloads the file before reading.
 * Each mutator first makes sure the file exists (writing defaults when it is first created), then
 * reloads, changes and saves, so edits made between calls are picked up. Repository paths are
 * stored absolute with forward slashes and turned back into absolute Files on read.
 */
package org.tmatesoft.translator.scheduler;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsConfigSection;
import org.tmatesoft.translator.config.TsDaemonConfig;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.util.TsException;

public class TsSchedulerConfig
{

	private final TsConfigSection CORE_SECTION = TsConfigSection.create("core");
	private final TsConfigOption FETCH_INTERVAL = TsConfigOption.create(CORE_SECTION, "fetchInterval");

	private final TsConfigSection REPOSITORY_SECTION = TsConfigSection.create("repositories");
	private final TsConfigOption REPOSITORY_OPTION = TsConfigOption.create(REPOSITORY_SECTION, "repository");

	private final TsConfigFile config;

	public TsSchedulerConfig(@NotNull File configurationFile) throws TsException
	{
		// A directory argument is treated as a scheduler area, and the config file inside it is
		// used; the file's parent becomes the base for resolving relative paths.
		File actualConfigFile = configurationFile.isDirectory() ? new File(configurationFile, "config") : configurationFile;
		this.config = TsConfigFile.create(actualConfigFile, actualConfigFile.getParentFile());
	}

	public TsDaemonOptions getDaemonOptions() throws TsException
	{
		config.load();
		return TsDaemonOptions.load(config);
	}

	public void createIfMissing() throws TsException
	{
		ensureConfigExists();
	}

	public void addProxyRepository(@NotNull File repository) throws TsException
	{
		ensureConfigExists();
		config.load();

		// Normalising separators, so that C:\repo\a becomes C:/repo/a, keeps stored entries
		// comparable in the add, remove and duplicate checks.
		String absolutePath = repository.getAbsolutePath().replace(File.separatorChar, '/');

		List<String> existingRepositories = config.getStringList(REPOSITORY_OPTION);
		// An exact string match returns before saving, so adding the same repository twice leaves
		// a single entry.
		for (String path : existingRepositories)
		{
			if (path.equals(absolutePath))
			{
				return;
			}
		}
		config.addString(REPOSITORY_OPTION, absolutePath);
		config.save();
	}

	/**
	 * Returns true only when the entry existed and was removed and saved; on false the file is not
	 * rewritten.
	 */
	public boolean removeProxyRepository(@NotNull File repository) throws TsException
	{
		ensureConfigExists();
		config.load();

		String absolutePath = repository.getAbsolutePath().replace(File.separatorChar, '/');

		List<String> paths = config.getStringList(REPOSITORY_OPTION);
		if (paths.contains(absolutePath))
		{
			config.removeString(REPOSITORY_OPTION, absolutePath);
			config.save();
			return true;
		}

		return false;
	}

	public List<File> getRepositories() throws TsException
	{
		config.load();
		List<String> existingRepositories = config.getStringList(REPOSITORY_OPTION);
		List<File> files = new ArrayList<File>();
		for (String path : existingRepositories)
		{
			File file = new File(path);
			// A relative entry, such as one edited by hand, resolves against the config's base
			// directory rather than the working directory.
			if (!file.isAbsolute())
			{
				files.add(new File(config.getBaseDirectoryForPaths(), path).getAbsoluteFile());
			}
			else
			{
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Applied only by ensureConfigExists when the file is absent, so these values never override
	 * an existing config. The classpath 'lib' is the same name that
	 * TsSchedulerArea.getLibDirectory uses; no repository is added by default.
	 */
	protected void setDefaultValues(TsConfigFile config)
	{
		config.setLong(FETCH_INTERVAL, TsRepositoryOptions.DEFAULT_FETCH_INTERVAL);
		TsDaemonConfig daemonConfig = new TsDaemonConfig(config);

		daemonConfig.setClasspath("lib");
		daemonConfig.setDefaultJavaOptions();
		daemonConfig.setInfinityIdleTime();
		daemonConfig.setPidFile("shared-daemon.pid");

		//leave no default repository
	}

	private void ensureConfigExists() throws TsException
	{
		try
		{
			File configFile = config.getFile();
			// The parent directory is created first so that save can write the file.
			GsFileUtil.ensureDirectoryExists(configFile.getParentFile());
			if (!configFile.exists())
			{
				setDefaultValues(config);
				config.save();
			}
		}
		catch (GsException e)
		{
			throw TsException.wrap(e);
		}
	}

	public long getFetchInterval() throws TsException
	{
		config.load();
		// The stored value is multiplied by 1000, so a stored 60 returns 60000; the default
		// applies when the option is absent.
		return config.getLong(FETCH_INTERVAL, TsRepositoryOptions.DEFAULT_FETCH_INTERVAL) * 1000;
	}

}
