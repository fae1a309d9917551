/*
 * Prints each repository in the scheduler config that is detected as a repository area, one
 * forward-slash path per line. Every other entry is reported as an error without stopping the
 * listing.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;

public class TsSchedulerList extends TsSchedulerSubCommand
{

	protected TsSchedulerList(TsSchedulerCommand owner)
	{
		super(owner);
	}

	@Override
	public void doExecute() throws TsException
	{
		TsConsole console = getCommand().getConsole();
		TsSchedulerArea area = getSchedulerArea();
		TsSchedulerConfig config = new TsSchedulerConfig(area.getConfigurationFile());
		List<File> repositories = config.getRepositories();
		for (File repositoryPath : repositories)
		{
			String path = repositoryPath.getAbsolutePath().replace(File.separatorChar, '/');
			// Missing paths and empty directories are reported without attempting detection.
			if (!repositoryPath.exists() || TsFileUtil.isEmptyDirectory(repositoryPath))
			{
				console.error("no repository at '%s': path does not exist or is an empty directory", path);
				continue;
			}

			try
			{
				ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(repositoryPath);
				// A null detection result prints nothing, neither the path nor an error.
				if (repositoryArea != null)
				{
					console.println(path);
				}
			}
			catch (TsException e)
			{
				// A detection failure is logged at info level and shown to the user, and the loop
				// then moves on to the next entry.
				TsLogger.getLogger().info(e);
				console.error("no repository at '%s': %s", path, e.getMessage());
			}
		}
	}
}
