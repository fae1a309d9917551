/*
 * Implements the Git toolkit mostly by delegating to a command-line runner that works on the
 * repository's work tree. Calls that change the repository are bracketed by closeTemporarily
 * before the runner call and reload after it. The in-process repository view is therefore closed
 * while the external command runs and reread afterwards to see its changes. copyObjectDb fetches
 * all refs of one repository into another while keeping the target's FETCH_HEAD and ORIG_HEAD file
 * contents as they were.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsCliToolKit implements IGsGitToolKit
{
	private final IGsCliRunner cliRunner;

	public GsCliToolKit(IGsCliRunner cliRunner)
	{
		this.cliRunner = cliRunner;
	}

	/**
	 * Always reports true without calling the runner.
	 */
	public boolean isUnicodeGitVersion()
	{
		return true;
	}

	@Override
	public boolean getBooleanValue(GsRepository repository, String section, String name, boolean defaultValue) throws GsException
	{
		return cliRunner.getBooleanValue(repository, section, name, defaultValue);
	}

	public FS getFS()
	{
		return cliRunner.getFS();
	}

	@Override
	public boolean detectExecutableBitSupported(File gitRoot)
	{
		return cliRunner.detectExecutableBitSupported(gitRoot);
	}

	@Override
	public boolean detectSymlinksSupported(File gitRoot)
	{
		return cliRunner.detectSymlinksSupported(gitRoot);
	}

	@Override
	public void abortRebase(GsRepository repository) throws IOException, GsException
	{
		repository.closeTemporarily();
		cliRunner.abortRebase(repository.getRepositoryArea().getWorkTree());
		repository.reload();
	}

	@Override
	public void rebase(GsRepository repository, GsRefData branch, GsObjectId upstream, GsObjectId targetId) throws IOException, GsException
	{
		repository.closeTemporarily();
		cliRunner.rebase(repository.getRepositoryArea().getWorkTree(), branch, upstream, targetId);
		repository.reload();
	}

	@Override
	public void checkout(GsRepository repository, @NotNull GsRefData target, boolean hard) throws GsException, IOException
	{
		// Both ids are read before closeTemporarily, while the repository is still open for ref
		// resolution.
		GsObjectId targetId = target.isObjectId() ? target.getObjectId() : repository.resolveRefNotNull(target.getRef());
		GsObjectId headId = repository.resolveRef(GsRef.HEAD);

		repository.closeTemporarily();

		// When the target is the commit HEAD already points at, a reset runs instead of a
		// checkout, with the same hard flag.
		if (targetId.equals(headId))
		{
			cliRunner.reset(repository.getRepositoryArea().getWorkTree(), target, hard);
		}
		else
		{
			cliRunner.checkout(repository.getRepositoryArea().getWorkTree(), target, hard);
		}

		repository.reload();
	}

	@Override
	public void checkForRebasePossibility(GsRepository repository) throws GsException
	{
		cliRunner.checkForRebasePossibility(repository.getRepositoryArea().getWorkTree());
	}

	@Override
	public void commit(GsRepository repository, String message) throws IOException, GsException
	{
		repository.closeTemporarily();
		cliRunner.commit(repository.getRepositoryArea().getWorkTree(), message);
		repository.reload();
	}

	@Override
	public void copyObjectDb(GsRepository sourceRepository, GsRepository targetRepository) throws GsException
	{
		// Both repositories are closed because the runner fetches from the source work tree into
		// the target one.
		sourceRepository.closeTemporarily();
		targetRepository.closeTemporarily();

		File fetchHeadFile = targetRepository.getRepositoryArea().getFetchHeadFile();
		File origHeadFile = targetRepository.getRepositoryArea().getOrigHeadFile();

		// Preserve the FETCH_HEAD and ORIG_HEAD contents on disk across the fetch.
		byte[] originalFetchHeadContents = backupFetchHead(fetchHeadFile);
		byte[] originalOrigHeadContents = backupFetchHead(origHeadFile);

		cliRunner.fetch(sourceRepository.getRepositoryArea().getWorkTree(), targetRepository.getRepositoryArea().getWorkTree(), sourceRepository.getAllGitRefs());

		// Restoring only touches files present after the fetch: one that was absent before is
		// deleted, and one that existed gets its old bytes back.
		restoreFetchHead(fetchHeadFile, originalFetchHeadContents);
		restoreFetchHead(origHeadFile, originalOrigHeadContents);

		sourceRepository.reload();
		targetRepository.reload();
	}

	@Override
	public void repack(GsRepository repository, boolean removeRedundantPacks, boolean createSinglePack) throws GsException
	{
		repository.closeTemporarily();
		cliRunner.repack(repository.getRepositoryArea().getWorkTree(), removeRedundantPacks, createSinglePack);
		repository.reload();
	}

	@Override
	public void mergeTree(GsRepository repository, List<GsObjectId> ids) throws GsException, IOException
	{
		repository.closeTemporarily();
		cliRunner.mergeTree(repository.getRepositoryArea().getWorkTree(), ids);
		repository.reload();
	}

	private void restoreFetchHead(File fetchHeadFile, byte[] originalContents) throws GsException
	{
		// If the fetch left no file at this path, nothing is written, even when earlier contents
		// were saved.
		if (fetchHeadFile.isFile())
		{
			if (originalContents == null)
			{
				GsFileUtil.deleteFile(fetchHeadFile);
			}
			else
			{
				GsFileUtil.writeFileContents(fetchHeadFile, originalContents);
			}
		}
	}

	@Nullable
	private byte[] backupFetchHead(File fetchHeadFile) throws GsException
	{
		// Returns the whole file as bytes, or null when the path is not a regular file; it serves
		// ORIG_HEAD as well as FETCH_HEAD.
		if (fetchHeadFile.isFile())
		{
			return GsFileUtil.readFully(fetchHeadFile);
		}
		return null;
	}

}
