/*
 * Lists the svn submodules recorded in .gitsvnextmodules and hands each one that matches an
 * optional name or path target to a handler. doRun builds a GsSvnSubModuleList from the
 * working-tree copy of that file and from every index stage of it. The working-tree list is null
 * when the file is missing or holds merge conflict markers. Each parsed entry becomes a
 * GsSvnSubModuleStatus, and its URL is resolved through one lazily created state resolver. The
 * submodule's own repository is opened to compare HEAD with the registered commit only when status
 * checking is enabled. Setters take effect only if called before the operation runs.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsBranchBindingRemoteConfig;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsRepositoryStateResolver;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleUrl;
import com.miratra.svngitkit.core.internal.GsSvnSubModulesConfig;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnSubModuleEnumerate extends GsOperation {

	/**
	 * Defaults to IGsSvnSubModuleHandler.DUMMY, so doRun can call handle without a null check when
	 * no handler was set.
	 */
	private IGsSvnSubModuleHandler handler = IGsSvnSubModuleHandler.DUMMY;
	/**
	 * When false, checkRepositoryStatus stops once the URL is resolved and reports UNKNOWN, so no
	 * submodule repository is opened.
	 */
	private boolean checkSvnSubModuleStatus = false;
	/**
	 * Read by the state resolver when it is first created and by each revision-commit matcher, so
	 * changing it after the resolver exists does not affect URL resolution.
	 */
	private boolean connectToSvn;

	/**
	 * targetPath and targetName are mutually exclusive: each setter clears the other, and
	 * checkParams asserts that at most one is set.
	 */
	private String targetPath;
	private String targetName = null;

	/**
	 * Stays null until doRun runs; getSvnSubModuleList substitutes the EMPTY list meanwhile.
	 */
	private GsSvnSubModuleList svnSubModuleList;

	private GsRepositoryStateResolver repositoryStateResolver;

	public GsSvnSubModuleEnumerate(GsRepository repository) {
		super(repository);

		this.targetPath = null;
	}

	@Override
	protected void doRun(IGsProgress progress) throws GsException {
		// Always rebuilt from disk and index on each run, replacing any list from an earlier run.
		this.svnSubModuleList = getSvnSubModulesList(repository);

		boolean found = false;
		List<GsSvnSubModuleStatus> svnSubModules = this.svnSubModuleList.getAppropriateSvnSubModules();
		for (GsSvnSubModuleStatus svnSubModule : svnSubModules) {
			GsSvnSubModuleData svnSubModuleData = svnSubModule.getSvnSubModuleData();
			if (shouldProcess(svnSubModuleData)) {
				found = true;
				handler.handle(svnSubModule, svnSubModuleData, svnSubModule.getResolvedUrl());
			}
		}

		// A missing target is only logged, never thrown. With no target every entry matches, so
		// these errors fire only for a name or path that is absent. An empty candidate list logs
		// nothing.
		if (!svnSubModules.isEmpty() && !found) {
			if (targetName != null) {
				GsAssert.getLogger().error("Couldn't find svn submodule named \"" + targetName + "\"");
			}
			if (targetPath != null) {
				GsAssert.getLogger().error("Couldn't find svn submodule with path \"" + targetPath + "\"");
			}
		}
	}

	@Override
	protected void checkParams() throws GsException {
		GsAssert.assertTrue((targetName == null) || (targetPath == null));
	}

	public void setHandler(IGsSvnSubModuleHandler handler) {
		this.handler = handler;
	}

	public void setCheckSvnSubModuleStatus(boolean checkStatus) {
		this.checkSvnSubModuleStatus = checkStatus;
	}

	public void setConnectToSvn(boolean connectToSvn) {
		this.connectToSvn = connectToSvn;
	}

	/**
	 * Whichever of setTargetByName and setTargetByPath is called last wins.
	 */
	public void setTargetByName(String name) {
		this.targetName = name;
		this.targetPath = null;
	}

	public void setTargetByPath(String path) {
		this.targetPath = path;
		this.targetName = null;
	}

	@NotNull
	public GsSvnSubModuleList getSvnSubModuleList() {
		return svnSubModuleList == null ? GsSvnSubModuleList.EMPTY : svnSubModuleList;
	}

	/**
	 * No target matches every entry. Otherwise the comparison is an exact, case-sensitive
	 * String.equals on the name or the path, so a target path of "libs/a" does not match
	 * "libs/a/".
	 */
	public boolean shouldProcess(GsSvnSubModuleData data) {
		if (this.targetName == null && this.targetPath == null) {
			return true;
		}

		if (this.targetName != null) {
			return this.targetName.equals(data.getName());
		}
		if (this.targetPath != null) {
			return this.targetPath.equals(data.getPath());
		}

		return false;
	}

	private GsSvnSubModuleList getSvnSubModulesList(GsRepository repository) throws GsException {
		GsRepositoryArea repositoryArea = repository.getRepositoryArea();
		File svnSubModulesConfigFile = repositoryArea.getSvnSubModulesConfigFile();
		final List<GsSvnSubModuleStatus> workTreeSubModulesStatuses;
		final boolean workingTreeConfigHasConflict;
		// A missing working-tree config is reported the same way as a conflicted one: no statuses
		// and the conflict flag set to true.
		if (!svnSubModulesConfigFile.isFile()) {
			workTreeSubModulesStatuses = null;
			workingTreeConfigHasConflict = true;
		} else {
			byte[] gitSvnExtModulesContents = GsFileUtil.readFully(svnSubModulesConfigFile);

			workingTreeConfigHasConflict = hasConflict(gitSvnExtModulesContents);
			if (workingTreeConfigHasConflict) {
				workTreeSubModulesStatuses = null;
			} else {
				workTreeSubModulesStatuses = getSvnSubModulesStatuses(gitSvnExtModulesContents);
			}
		}

		// Each index stage fills its own list: stage 0 is the merged entry, stage 1 the base,
		// stage 2 ours, and stage 3 theirs. A stage with no entry, or whose blob failed to parse,
		// stays null.
		List<GsSvnSubModuleStatus> indexSubModulesStatuses = null;

		List<GsSvnSubModuleStatus> indexBaseSubModulesStatuses = null;
		List<GsSvnSubModuleStatus> indexOursSubModulesStatuses = null;
		List<GsSvnSubModuleStatus> indexTheirsSubModulesStatuses = null;
		List<DirCacheEntry> dirCacheEntries = getIndexEntries(repository);
		for (DirCacheEntry dirCacheEntry: dirCacheEntries) {
			List<GsSvnSubModuleStatus> statuses = getSubModulesStatusesForEntry(repository, dirCacheEntry);
			switch (dirCacheEntry.getStage()) {
			case DirCacheEntry.STAGE_0:
				indexSubModulesStatuses = statuses;
				break;
			
			case DirCacheEntry.STAGE_1:
				indexBaseSubModulesStatuses = statuses;
				break;
			case DirCacheEntry.STAGE_2:
				indexOursSubModulesStatuses = statuses;
				break;
			case DirCacheEntry.STAGE_3:
				indexTheirsSubModulesStatuses = statuses;
				break;
			default:
				// Unexpected stages are only logged, and that entry's statuses are dropped.
				GsAssert.getLogger().error("Unknown index stage " + dirCacheEntry.getStage()
												+ " for entry " + dirCacheEntry.getPathString()
												+ " for repository at " + repository.getRepositoryArea().getWorkTree());
			}
		}

		return new GsSvnSubModuleList(workingTreeConfigHasConflict,
									  workTreeSubModulesStatuses,
									  indexSubModulesStatuses,
									  indexBaseSubModulesStatuses,
									  indexOursSubModulesStatuses,
									  indexTheirsSubModulesStatuses);
	}

	/**
	 * A line counts as conflicted when it starts with seven '<', '>' or '=' characters; one such
	 * line anywhere is enough. Bytes are decoded with the platform default charset. An IOException
	 * is rethrown as a GsFormatException, and the reader is closed in every case.
	 */
	private boolean hasConflict(byte[] contents) throws GsFormatException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(contents);

		InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.startsWith("<<<<<<<")
					|| line.startsWith(">>>>>>>")
					|| line.startsWith("=======")) {
					return true;
				}
			}

			return false;
		} catch (IOException e) {
			GsFormatException gsFormatException = new GsFormatException(e);
			throw gsFormatException;
		} finally {
			GsFileUtil.close(bufferedReader);
		}
	}

	/**
	 * Parse failures of a stored blob are logged and return null, so a single bad stage does not
	 * abort the whole enumeration.
	 */
	@Nullable
	private List<GsSvnSubModuleStatus> getSubModulesStatusesForEntry(GsRepository repository,
	                                                                 DirCacheEntry dirCacheEntry) throws GsException {
		GsObjectId blobId = GsObjectId.fromObjectId(dirCacheEntry.getObjectId());
		blobId = GsAssert.assertNotNull(blobId);

		byte[] configContents = repository.loadBlob(blobId);
		try {
			return getSvnSubModulesStatuses(configContents);
		} catch (GsException e) {
			GsAssert.getLogger().error("Unable to load submodules from the blob " + blobId
									+ " for repository at " + repository.getRepositoryArea().getWorkTree(), e);
			return null;
		}
	}

	@NotNull
	private List<DirCacheEntry> getIndexEntries(GsRepository repository) {
		Repository gitRepository = repository.getGitRepository();
		// A bare repository has no index, so it yields no index entries.
		if (repository.isBare()) {
			return Collections.emptyList();
		}

		final DirCache dirCache;
		try {
			dirCache = DirCache.read(gitRepository.getIndexFile(), gitRepository.getFS());
		} catch (IOException e) {
			GsAssert.getLogger().error("Unable to load submodules from the index for repository at "
									+ repository.getRepositoryArea().getWorkTree(), e);
			return Collections.emptyList();
		}

		// In JGit, findEntry returns a negative value when no entry exists for the path. nextEntry
		// returns the position just past the last entry with that path, so [pos, nextPos) covers
		// every stage. For example, stages 1 to 3 at positions 10 to 12 give nextPos 13 and three
		// entries.
		int pos = dirCache.findEntry(".gitsvnextmodules");
		if (pos < 0) {
			return Collections.emptyList();
		}

		int nextPos = dirCache.nextEntry(pos);
		List<DirCacheEntry> dirCacheEntries = new ArrayList<>(nextPos - pos);
		for (int i = pos; i < nextPos; ++i) {
			DirCacheEntry entry = dirCache.getEntry(i);
			// Only regular or executable files are parsed. Entries with any other mode, such as
			// symlinks or gitlinks, are skipped with an error.
			boolean modeIsCorrect = FileMode.REGULAR_FILE.equals(entry.getFileMode())
									|| FileMode.EXECUTABLE_FILE.equals(entry.getFileMode());
			if (!modeIsCorrect) {
				GsAssert.getLogger().error("Index contains a record of .gitsvnextmodules"
										+ " with mode " + entry.getFileMode().toString()+ ", skipping");
				continue;
			}

			dirCacheEntries.add(entry);
		}

		return dirCacheEntries;
	}

	@Nullable
	private List<GsSvnSubModuleStatus> getSvnSubModulesStatuses(byte[] gitSvnExtModulesContents) throws GsException {
		GsSvnSubModulesConfig svnSubModulesConfig = new GsSvnSubModulesConfig();

		svnSubModulesConfig.load(gitSvnExtModulesContents, repository.getPathEncoder());

		return getSvnSubModulesStatuses(svnSubModulesConfig);
	}

	@Nullable
	private List<GsSvnSubModuleStatus> getSvnSubModulesStatuses(GsSvnSubModulesConfig svnSubModulesConfig)
			throws GsException {
		List<GsSvnSubModuleStatus> svnSubModuleStatuses = new ArrayList<>();

		// Each config entry yields exactly one status, in config order; duplicates are not merged.
		for (GsSvnSubModuleData svnSubModuleData : svnSubModulesConfig) {
			GsSvnSubModuleStatus status = checkRepositoryStatus(svnSubModuleData);
			svnSubModuleStatuses.add(status);
		}

		return svnSubModuleStatuses;
	}

	@NotNull
	private GsSvnSubModuleStatus checkRepositoryStatus(GsSvnSubModuleData svnSubModuleData) throws GsException {
		final GsSvnUrl resolvedUrl;
		try {
			// A malformed stored URL gives a null resolvedUrl rather than an exception. Other
			// GsExceptions land in the catch below, which returns a status with no URL at all.
			resolvedUrl = resolveSvnSubModuleUrl(svnSubModuleData);
		} catch (GsException e) {
			return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.UNKNOWN,
											svnSubModuleData,
											null,
											null, 
											null,
											false,
											false);
		}

		if (!checkSvnSubModuleStatus) {
			return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.UNKNOWN,
											svnSubModuleData,
											resolvedUrl,
											null, 
											null,
											false,
											false);
		}

		try {
			// Failures of the detailed check are logged, and the already resolved URL is kept in
			// the UNKNOWN status.
			return checkRepositoryStatus(svnSubModuleData, resolvedUrl);
		} catch (GsException e) {
			GsAssert.getLogger().error("An error occured while checking status of svn submodule \""
									+ svnSubModuleData.getName() + "\" at " + svnSubModuleData.getPath(), e);
			return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.UNKNOWN,
											svnSubModuleData,
											resolvedUrl,
											null, 
											null,
											false,
											false);
		}
	}

	@NotNull
	private GsSvnSubModuleStatus checkRepositoryStatus(GsSvnSubModuleData svnSubModuleData, GsSvnUrl resolvedUrl) throws GsException {
		GsRepositoryArea repositoryArea = this.repository.getRepositoryArea();
		IGsPathEncoder pathEncoder = this.repository.getPathEncoder();
		File svnSubModuleDir = repositoryArea.createFileForRelativePath(pathEncoder.toGitEncodedString(svnSubModuleData.getPath()));
		boolean fileExternal = svnSubModuleData.isFileExternal();
		if (svnSubModuleDir == null) {
			GsAssert.getLogger().error("Attepting to access to path " + svnSubModuleData.getPath()
				+ ", status is set to \"not initialized\"");
			return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.NOT_INITIALIZED, svnSubModuleData, resolvedUrl, null, null, fileExternal, false);
		}

		// The sub-repository instance is closed in the finally block on every return path after
		// this point.
		GsRepository svnSubModuleRepository = this.repository.createSubRepositoryInstance(svnSubModuleDir);

		try {
			boolean exists = svnSubModuleRepository.exists();
			if (!exists) {
				return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.NOT_INITIALIZED, svnSubModuleData, resolvedUrl, null, null, fileExternal, false);
			}

			GsSvnRemoteConfig svnSubModuleRemoteConfig = svnSubModuleRepository.getRepositoryConfiguration()
					.getRemoteConfig(svnSubModuleData.getRemoteId());
			if (svnSubModuleRemoteConfig == null) {
				return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.NOT_INITIALIZED, svnSubModuleData, resolvedUrl, null, null, fileExternal, false);
			}

			GsObjectId headId = svnSubModuleRepository.resolveRef(GsRef.HEAD);
			// The registered commit may be null. Then the HEAD comparison below fails and the
			// outcome rests on the URL checks.
			GsObjectId registeredCommitId = getRegisteredCommitId(svnSubModuleRepository, svnSubModuleData);
			boolean snapshot = svnSubModuleRepository.isSnapshot(svnSubModuleRemoteConfig.getRemoteId());
			if (headId == null) {
				return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.NO_HEAD, svnSubModuleData, resolvedUrl, null, registeredCommitId, fileExternal, snapshot);
			}

			if (headId.equals(registeredCommitId)) {
					return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.OK, svnSubModuleData, resolvedUrl, headId, registeredCommitId, fileExternal, snapshot);
			}

			if (resolvedUrl == null) {
				return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.URL_MISMATCH, svnSubModuleData, resolvedUrl, headId, registeredCommitId, fileExternal, snapshot);
			}
			if (shouldBeConsideredAsOK(resolvedUrl, svnSubModuleData.getLayout(),
									   svnSubModuleRemoteConfig.getFormalUrl(), svnSubModuleRemoteConfig.getRepositoryLayout())) {
				return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.SWITCHED, svnSubModuleData, resolvedUrl, headId, registeredCommitId, fileExternal, snapshot);
			}

			return new GsSvnSubModuleStatus(GsSvnSubModuleStatusType.URL_MISMATCH, svnSubModuleData, resolvedUrl, headId, registeredCommitId, fileExternal, snapshot);
		} finally {
			svnSubModuleRepository.close();
		}
	}

	@Nullable
	private GsSvnUrl resolveSvnSubModuleUrl(GsSvnSubModuleData data) throws GsException {
		// Only GsFormatException is turned into null here; other GsExceptions from apply
		// propagate.
		GsSvnSubModuleUrl relativeUrl = data.getUrl();

		try {
			return relativeUrl.apply(getRepositoryStateResolver(), data.getOwner());
		} catch (GsFormatException e) {
			return null;
		}
	}

	@NotNull
	private GsRepositoryStateResolver getRepositoryStateResolver() {
		// Created once per operation instance and shared by URL resolution in both the status and
		// registered-commit paths.
		if (this.repositoryStateResolver == null) {
			this.repositoryStateResolver = new GsRepositoryStateResolver(this.repository, connectToSvn);
		}
		return this.repositoryStateResolver;
	}

	@Nullable
	private GsObjectId getRegisteredCommitId(GsRepository repository, GsSvnSubModuleData data) throws GsException {
		GsSvnUrl registeredFullUrl = getRegisteredFullUrl(data);
		if (registeredFullUrl == null) {
			return null;
		}

		GsSvnRemoteId registeredRemoteId = data.getRemoteId();
		GsSvnRemoteConfig registeredRemoteConfig = repository.getRepositoryConfiguration().getRemoteConfig(registeredRemoteId);
		if (registeredRemoteConfig == null) {
			return null;
		}

		GsSvnRemote registeredRemote = repository.createSvnRemote(registeredRemoteConfig);
		final long latestFetchedRevision = registeredRemote.getLatestFetchedRevision();
		if (latestFetchedRevision <= 0) {
			return null;
		}

		final long registeredRevision;
		if (data.getRevision() == -1) {
			registeredRevision = latestFetchedRevision;
		} else {
			if (latestFetchedRevision < data.getRevision()) {
				return null;
			}
			registeredRevision = data.getRevision();
		}

		return getRegisteredCommitId(repository, registeredRemote, registeredFullUrl, registeredRevision);
	}

	@Nullable
	private GsSvnUrl getRegisteredFullUrl(GsSvnSubModuleData data) throws GsException {
		GsSvnSubModuleUrl svnSubModuleUrl = data.getUrl();
		final String owner = data.getOwner();
		GsSvnUrl resolvedUrl = svnSubModuleUrl.apply(getRepositoryStateResolver(), owner);
		final String branchBindingSvnPrefix = data.getBranchBinding().getSvnBranch();
		return resolvedUrl.appendPath(branchBindingSvnPrefix);
	}

	@Nullable
	private GsObjectId getRegisteredCommitId(GsRepository repository, GsSvnRemote remote, GsSvnUrl fullUrl, long revision) throws GsException {
		final GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByUrl(fullUrl);
		if (branchBindingRemoteConfig == null) {
			return null;
		}

		final IGsRevisionCommitMatcher revisionCommitMatcher =
				remote.getRevisionCommitMatcher(branchBindingRemoteConfig.getBranch().getGitRef(), connectToSvn);
		return revisionCommitMatcher.getObjectIdNotLatherThanRevision(revision);
	}

	/**
	 * Returns true only when both URLs and both layouts are non-null, the URLs pass
	 * areBasicallyEqual, and either URL-and-layout pair fully includes the other. The caller maps
	 * true to SWITCHED and false to URL_MISMATCH.
	 */
	public static boolean shouldBeConsideredAsOK(GsSvnUrl parentUrl, GsRepositoryLayout parentLayout,
	                                             GsSvnUrl childUrl, GsRepositoryLayout childLayout) {
		if (parentLayout == null || childLayout == null) {
			return false;
		}

		if (childUrl == null || parentUrl == null) {
			return false;
		}

		if (!GsSvnUrl.areBasicallyEqual(parentUrl, childUrl)) {
			return false;
		}

		if (!GsRepositoryLayout.fullyIncludes(parentUrl, parentLayout, childUrl, childLayout)
				&& !GsRepositoryLayout.fullyIncludes(childUrl, childLayout, parentUrl, parentLayout)) {
			return false;
		}

		return true;
	}
}
