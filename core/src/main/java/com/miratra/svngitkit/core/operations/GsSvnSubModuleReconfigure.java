/*
 * Rewrites the svn submodules config file, either appending one new submodule entry or changing
 * the existing entries that match a target name or path. doRun first enumerates the submodules
 * with status checking turned on. It then builds a fresh config holding every entry's data plus
 * the new or changed one, and writes it to the repository area's config file only when a config
 * was produced. For the new or changed entry, obtainData opens the submodule's own repository,
 * inspects its HEAD branch, and copies the remote id, layout, revision, branch binding and
 * possibly URL into a data builder. All setters must be called before the operation runs.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsRepositoryStateResolver;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleDataBuilder;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleUrl;
import com.miratra.svngitkit.core.internal.GsSvnSubModulesConfig;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnSubModuleReconfigure extends GsOperation {
	/**
	 * At most one of targetName and targetPath is non-null, because each target setter clears the
	 * other; checkParams asserts this.
	 */
	private String targetName;
	private String targetPath;

	private String newOwner;
	private String newName;
	private String newPath;

	/**
	 * Selects between the append and modify paths, and later makes
	 * saveRepositoryConfigurationToDataBuilder store a relative URL instead of keeping or
	 * replacing it absolutely.
	 */
	private boolean createNew;
	/**
	 * Created lazily by getRepositoryStateResolver and then reused for the rest of the run.
	 */
	private GsRepositoryStateResolver repositoryStateResolver;

	public GsSvnSubModuleReconfigure(GsRepository repository) {
		super(repository);
	}

	@Override
	protected void doRun(IGsProgress progress) throws GsException {
		List<GsSvnSubModuleStatus> svnSubModules = loadExistingSubModules(progress);
		GsSvnSubModulesConfig config = reconfigureSvnSubModules(svnSubModules);
		// A null config means no existing entry matched the target, so the config file is left
		// untouched.
		if (config != null) {
			writeNewConfig(config);
		}
	}

	@Override
	protected void checkParams() throws GsException {
		GsAssert.assertTrue(targetName == null || targetPath == null);
	}

	@Override
	protected void setupDefaultValues() {
		// setTargetByName(null) also nulls targetPath, so by default no target is set and nothing
		// matches in modify mode.
		setTargetByName(null);
		setCreateNew(false);
		setNewName(null);
	}

	/**
	 * Whichever target setter is called last wins, since each one resets the other field.
	 */
	public void setTargetByName(String targetName) {
		this.targetName = targetName;
		this.targetPath = null;
	}

	public void setTargetByPath(String targetPath) {
		this.targetPath = targetPath;
		this.targetName = null;
	}

	public void setNewOwner(String gitOwner) {
		this.newOwner = gitOwner;
	}

	public void setCreateNew(boolean createNew) {
		this.createNew = createNew;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public void setNewPath(String newPath) {
		this.newPath = newPath;
	}

	/**
	 * Returns null only from the modify path when no entry matched; the create path always returns
	 * a config or throws.
	 */
	@Nullable
	private GsSvnSubModulesConfig reconfigureSvnSubModules(@NotNull List<GsSvnSubModuleStatus> svnSubModules)
			throws GsException {
		GsSvnSubModulesConfig config;
		if (createNew) {
			config = createNewSubModule(svnSubModules);
		} else {
			config = reconfgiureExistingSubModule(svnSubModules);
		}
		return config;
	}

	private void writeNewConfig(@NotNull GsSvnSubModulesConfig config)
			throws GsException {
		File svnSubModulesConfigFile = repository.getRepositoryArea().getSvnSubModulesConfigFile();
		config.write(svnSubModulesConfigFile, repository);
	}

	@NotNull
	private List<GsSvnSubModuleStatus> loadExistingSubModules(@NotNull IGsProgress progress)
			throws GsException {
		GsSvnSubModuleEnumerate svnSubModuleEnumerate = createAndRunSubModulesEnumerate(progress);
		GsSvnSubModuleList svnSubModuleList = svnSubModuleEnumerate.getSvnSubModuleList();
		return svnSubModuleList.getAppropriateSvnSubModules();
	}

	@NotNull
	private GsSvnSubModuleEnumerate createAndRunSubModulesEnumerate(@NotNull IGsProgress progress)
			throws GsException {
		GsSvnSubModuleEnumerate svnSubModuleEnumerate = new GsSvnSubModuleEnumerate(repository);
		// Status checking is needed because each entry's status type later decides whether a
		// changed entry can be updated.
		svnSubModuleEnumerate.setCheckSvnSubModuleStatus(true);
		svnSubModuleEnumerate.checkAndRun(progress);
		return svnSubModuleEnumerate;
	}
	@NotNull
	private GsSvnSubModulesConfig createNewSubModule(@NotNull List<GsSvnSubModuleStatus> svnSubModules)
			throws GsException {
		// When newName and newPath are both null, matches returns false for every entry, so this
		// check passes.
		checkForSubModuleExistence(svnSubModules, newName, newPath);
		// UNKNOWN never reaches the status assert in saveRepositoryConfigurationToDataBuilder,
		// because createNew is true here and the relative URL branch is taken first.
		GsSvnSubModuleStatusType statusType = GsSvnSubModuleStatusType.UNKNOWN;
		GsSvnSubModuleData data = createNewSvnSubModule(statusType);
		return svnSubModulesAppendedByData(svnSubModules, data);
	}

	/**
	 * Existing entries keep their enumeration order and the new entry is appended last.
	 */
	@NotNull
	private GsSvnSubModulesConfig svnSubModulesAppendedByData(@NotNull List<GsSvnSubModuleStatus> svnSubModules,
															  @NotNull GsSvnSubModuleData data) {
		GsSvnSubModulesConfig config = new GsSvnSubModulesConfig();
		for (GsSvnSubModuleStatus svnSubModule : svnSubModules) {
			config.add(svnSubModule.getSvnSubModuleData());
		}
		config.add(data);
		return config;
	}

	@NotNull
	private GsSvnSubModuleData createNewSvnSubModule(GsSvnSubModuleStatusType statusType) throws GsException {
		// Only the user-given fields are set; the rest come from obtainData reading the submodule
		// repository found at newPath.
		GsSvnSubModuleDataBuilder dataBuilder = GsSvnSubModuleDataBuilder.createEmptyInstance();
		if (newOwner != null) {
			dataBuilder.setOwner(newOwner);
		}
		if (newPath != null) {
			dataBuilder.setPath(newPath);
		}
		if (newName != null) {
			dataBuilder.setName(newName);
		}
		return obtainData(dataBuilder, statusType, newName, newPath);
	}

	/**
	 * Every entry matching by name or path is rewritten and all other entries are copied
	 * unchanged. If the target is "lib", each entry named "lib" is reconfigured.
	 */
	@Nullable
	private GsSvnSubModulesConfig reconfgiureExistingSubModule(@NotNull List<GsSvnSubModuleStatus> svnSubModules)
			throws GsException {
		GsSvnSubModulesConfig config = new GsSvnSubModulesConfig();
		boolean found = false;
		for (GsSvnSubModuleStatus svnSubModule : svnSubModules) {
			if (matches(svnSubModule, targetName, targetPath)) {
				found = true;
				config.add(reconfgiureExistingSubModule(svnSubModule));
			} else {
				config.add(svnSubModule.getSvnSubModuleData());
			}
		}
		if (!found) {
			GsAssert.getLogger().info("Couldn't find a submodule to reconfigure");
			return null;
		}
		return config;
	}

	private GsSvnSubModuleData reconfgiureExistingSubModule(@NotNull GsSvnSubModuleStatus svnSubModuleStatus)
			throws GsException {
		GsSvnSubModuleData data = svnSubModuleStatus.getSvnSubModuleData();
		// The builder starts from the stored data, so fields the user did not set keep their old
		// values.
		GsSvnSubModuleDataBuilder dataBuilder = GsSvnSubModuleDataBuilder.createInitializedInstance(data);
		dataBuilder = setNewValuesToSubModule(dataBuilder);
		// The stored name and path, not the new ones, are passed on. The submodule directory is
		// therefore looked up at its current path even when a new path was set.
		dataBuilder = reconfigureValuesAccordingToWorkTreeState(svnSubModuleStatus.getType(),
				dataBuilder, data.getName(), data.getPath());
		return dataBuilder.build();
	}

	private GsSvnSubModuleDataBuilder setNewValuesToSubModule(@NotNull GsSvnSubModuleDataBuilder dataBuilder)
			throws GsFormatException {
		if (newName != null) {
			dataBuilder.setName(newName);
		}
		if (newOwner != null) {
			dataBuilder.setOwner(newOwner);
		}
		if (newPath != null) {
			dataBuilder.setPath(newPath);
		}
		return dataBuilder;
	}

	private GsSvnSubModuleDataBuilder reconfigureValuesAccordingToWorkTreeState(@NotNull GsSvnSubModuleStatusType statusType,
																				@NotNull GsSvnSubModuleDataBuilder dataBuilder,
																				String name, String path) throws GsException {
		// OK keeps only the user overrides. NOT_INITIALIZED and NO_HEAD abort. SWITCHED and
		// URL_MISMATCH re-read values from the submodule's own repository.
		switch (statusType) {
			case OK:
				// everything fine, nothing to do
				break;
			case NOT_INITIALIZED:
				throw new GsException("Cannot update svn submodule \"" + name + "\": " +
						"it is not initialized");
			case NO_HEAD:
				throw new GsException("Cannot update svn submodule \"" + name + "\": " +
						"it has no HEAD commit");
			case SWITCHED:
			case URL_MISMATCH:
				GsAssert.getLogger().info("Altering svn submodule \"" + name + "\" configuration");
				// The built data returned here is discarded; only the changes made to dataBuilder
				// matter, and it is built again by the caller.
				obtainData(dataBuilder, statusType, name, path);
				break;
			case UNKNOWN:
				GsAssert.fail("Status type " + statusType + " is not supported yet in svn submodule reconfiguration");
			default:
				GsAssert.fail("Unknown status type " + statusType + " of svn submodule \"" + name + "\"");
		}
		return dataBuilder;
	}

	/**
	 * Fills dataBuilder from the submodule repository at path and returns the built data. The
	 * temporary repository is always closed in the finally block, even when the handler throws.
	 */
	@NotNull
	private GsSvnSubModuleData obtainData(@NotNull GsSvnSubModuleDataBuilder dataBuilder,
										  GsSvnSubModuleStatusType statusType, String name, String path)
			throws GsException {
		GsRepositoryArea repositoryArea = repository.getRepositoryArea();
		IGsPathEncoder pathEncoder = repository.getPathEncoder();
		// The path is encoded for git and resolved against the repository area; a null result
		// means it cannot be accessed, and the operation stops.
		File svnSubModuleDir = repositoryArea.createFileForRelativePath(pathEncoder.toGitEncodedString(path));
		if (svnSubModuleDir == null) {
			throw new GsException("Attempting to access to " + path +
					", not updating such submodule");
		}
		GsRepository svnSubModuleRepository = GsRepository.createInstance(svnSubModuleDir, null, repository.getOptionsProvider());
		try {
			// A one-element array lets the anonymous handler record a result, since it can only
			// capture effectively final locals.
			final boolean[] hasHeadWithRemoteCommits = new boolean[] {false};
			GsBranchesByRemote branchesByRemote = new GsBranchesByRemote(svnSubModuleRepository);
			// Only HEAD is processed, so the handler fires at most for the branch the submodule
			// has checked out.
			branchesByRemote.setProcessHead(true);
			branchesByRemote.setProcessOther(false);
			branchesByRemote.setBranchRemoteHandler(new IGsBranchRemoteHandler() {
				public void handle(GsSvnRemoteId remoteId, GsRef branch, GsObjectId objectId, long localCommitsNumber,
								   boolean local, GsBranchBinding remoteBranch, long revision, boolean configured,
								   boolean canBeConfigured) throws GsException {
					boolean branchHasRemoteCommits = remoteBranch != null;
					if (branchHasRemoteCommits) {
						assert (remoteId != null);
						assert (revision >= 0);
						saveRepositoryConfigurationToDataBuilder(dataBuilder, statusType, remoteId, localCommitsNumber,
								remoteBranch, revision, name, svnSubModuleRepository);
						hasHeadWithRemoteCommits[0] = true;
					}
				}
			});
			branchesByRemote.checkAndRun(IGsProgress.DUMMY);
			// When HEAD has no remote commits, the config falls back to the submodule's single svn
			// remote.
			if (!hasHeadWithRemoteCommits[0]) {
				saveNoHeadRepositoryConfigurationToDataBuilder(dataBuilder, name, svnSubModuleRepository);
			}
			return dataBuilder.build();
		} finally {
			svnSubModuleRepository.close();
		}
	}

	/**
	 * Requires exactly one public svn remote; with 0 or 2 it throws. It passes zero local commits,
	 * the remote's fetch binding and revision -1 under the NO_HEAD status, so in modify mode the
	 * URL is kept.
	 */
	private void saveNoHeadRepositoryConfigurationToDataBuilder(GsSvnSubModuleDataBuilder dataBuilder,
																String name,
																GsRepository svnSubModuleRepository)
			throws GsException {
		Collection<GsSvnRemoteConfig> remoteConfigs = svnSubModuleRepository.getRepositoryConfiguration().getPublicRemoteConfigs();
		if (remoteConfigs.size() != 1) {
			throw new GsException("Cannot add repository at " + svnSubModuleRepository.getRepositoryArea().getWorkTree() +
					" as a submodule: its has " + remoteConfigs.size() + " svn remotes");
		}
		Iterator<GsSvnRemoteConfig> remoteConfigIterator = remoteConfigs.iterator();
		GsAssert.assertTrue(remoteConfigIterator.hasNext());
		GsSvnRemoteConfig remoteConfig = remoteConfigIterator.next();
		saveRepositoryConfigurationToDataBuilder(dataBuilder, GsSvnSubModuleStatusType.NO_HEAD,
				remoteConfig.getRemoteId(), 0, remoteConfig.getRepositoryLayout().getFetchBinding(),
				-1, name, svnSubModuleRepository);
	}

	private void saveRepositoryConfigurationToDataBuilder(@NotNull GsSvnSubModuleDataBuilder dataBuilder,
														  GsSvnSubModuleStatusType statusType,
			@NotNull GsSvnRemoteId remoteId,
			long localCommitsNumber,
			@Nullable GsBranchBinding remoteBranch,
			long revision,
			String name,
            @NotNull GsRepository svnSubModuleRepository) throws GsException {
		// Any local commits not yet in svn, for example 3, stop the update, because the recorded
		// revision would not describe HEAD.
		if (localCommitsNumber != 0) {
			throw new GsException("Cannot update svn submodules configuration file: svn submodule \"" + name + "\"" +
					" has unpushed local commits");
		}
		// In the handler remoteBranch is already non-null; this guards the fetch binding handed in
		// by the no-HEAD path.
		if (remoteBranch == null) {
			throw new GsException("Bad HEAD commit of the svn submodule \"" + name + "\": " +
					"git branch " + remoteBranch + " contradict the repository layout");
		}
		GsSvnRemoteConfig remoteConfig = getAppropriateRemoteConfig(svnSubModuleRepository, remoteId);
		GsRepositoryLayout actualLayout = remoteConfig.getRepositoryLayout();
		dataBuilder.setRevision(revision);
		dataBuilder.setRemoteId(remoteId);
		dataBuilder.setLayout(actualLayout);
		dataBuilder.setBranchBinding(getAppropriateRemoteBranch(svnSubModuleRepository, remoteId, remoteBranch));
		// In create mode a relative URL is stored; for URL_MISMATCH the remote's absolute formal
		// URL replaces the old one; in every other case the URL is left as it was.
		if (createNew) {
			dataBuilder.setUrl(suggestRelativeUrl(remoteConfig));
		} else if (statusType == GsSvnSubModuleStatusType.URL_MISMATCH) {
			dataBuilder.setUrl(suggestAbsoluteUrl(remoteConfig));
		} else {
			// statusType is SWITCHED or NO_HEAD, do not update url and save all other values
			GsAssert.assertTrue(statusType == GsSvnSubModuleStatusType.SWITCHED ||
									statusType == GsSvnSubModuleStatusType.NO_HEAD);
		}
	}

	/**
	 * In detached fetch state the config is rebuilt from the additional config under
	 * "backup-remote"; otherwise it is looked up by remote id, and that lookup must succeed.
	 */
	@NotNull
	private GsSvnRemoteConfig getAppropriateRemoteConfig(@NotNull GsRepository repository, @NotNull GsSvnRemoteId remoteId)
			throws GsException {
		if (repository.isDetachedFetchState()) {
			return new GsSvnRemoteConfig(
					repository,
					remoteId,
					repository.getAdditionalConfig(),
					"backup-remote");
		} else {
			return repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId);
		}
	}

	@NotNull
	private GsBranchBinding getAppropriateRemoteBranch(GsRepository repository,
													   GsSvnRemoteId remoteId,
													   GsBranchBinding remoteBranch) throws GsException {
		// In detached fetch state the branch binding comes from the additional config, and its
		// absence is a format error; otherwise the HEAD's remote branch is used.
		if (repository.isDetachedFetchState()) {
			GsBranchBinding detachedBranch = repository.getAdditionalConfig().getDetachedBranch(remoteId);
			if (detachedBranch == null) {
				throw new GsFormatException("Incorrect detached state of the repsoritory at \"" +
						repository.getRepositoryArea().getWorkTree() +
						"\": no detachedBranch is specified in the config");
			}
			return detachedBranch;
		} else {
			return remoteBranch;
		}
	}

	@NotNull
	private GsSvnSubModuleUrl suggestRelativeUrl(@NotNull GsSvnRemoteConfig remoteConfig) throws GsException {
		// The parent repository's svn URL is the base from which the submodule's formal URL is
		// made relative.
		GsSvnUrl fullUrl = getRepositoryStateResolver().getUrl();
		return GsSvnSubModuleUrl.suggestRelativeUrl(remoteConfig.getFormalUrl(), fullUrl);
	}

	@NotNull
	private GsSvnSubModuleUrl suggestAbsoluteUrl(@NotNull GsSvnRemoteConfig remoteConfig)
			throws GsFormatException {
		return new GsSvnSubModuleUrl(remoteConfig.getFormalUrl());
	}

	@NotNull
	private GsRepositoryStateResolver getRepositoryStateResolver() {
		if (repositoryStateResolver == null) {
			repositoryStateResolver = new GsRepositoryStateResolver(repository, true);
		}
		return repositoryStateResolver;
	}

	private static void checkForSubModuleExistence(@NotNull List<GsSvnSubModuleStatus> svnSubModules,
												   @Nullable String newName, @Nullable String newPath)
			throws GsException {
		if (existsWithNameOrPath(svnSubModules, newName, newPath)) {
			throw new GsException("Cannot create an svn submodule : a " +
					"submodule with such name or path already exists");
		}
	}

	private static boolean existsWithNameOrPath(@NotNull List<GsSvnSubModuleStatus> svnSubModules,
												@Nullable String name, @Nullable String path) {
		GsSvnSubModuleStatus svnSubModuleByTarget = findSvnSubModuleByTarget(svnSubModules, name, path);
		return svnSubModuleByTarget != null;
	}

	@Nullable
	private static GsSvnSubModuleStatus findSvnSubModuleByTarget(@NotNull List<GsSvnSubModuleStatus> svnSubModuleList,
																 @Nullable String targetName,
																 @Nullable String targetPath) {
		for (GsSvnSubModuleStatus subModuleStatus : svnSubModuleList) {
			if (matches(subModuleStatus, targetName, targetPath)) {
				return subModuleStatus;
			}
		}
		return null;
	}

	/**
	 * A null target never matches, so with targetName "lib" and targetPath null only the name is
	 * compared.
	 */
	private static boolean matches(@NotNull GsSvnSubModuleStatus subModuleStatus,
								   @Nullable String targetName,
								   @Nullable String targetPath) {
		GsSvnSubModuleData data = subModuleStatus.getSvnSubModuleData();
		return (targetName != null && targetName.equals(data.getName()))
				|| (targetPath != null && targetPath.equals(data.getPath()));
	}
}
