/*
 * Opens one GsRepository for a directory and hands out operation objects bound to it, a shared git
 * toolkit and an authentication manager. createInstance picks the toolkit, the private constructor
 * opens the repository, and each create method passes repository, toolkit and arguments into a new
 * operation without running it. A submodule factory reuses the toolkit, authentication manager and
 * alternate object directories, but opens its own repository inside this work tree. close releases
 * only this factory's repository.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.IGsDCommitFactory;
import com.miratra.svngitkit.core.internal.IGsSvnUrlProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsOperationsFactory implements IGsDCommitFactory {

	private final GsRepository repository;
	private final IGsGitToolKit toolKit;
	private final IGsAuthenticationManager authenticationManager;
	/**
	 * Kept so that submodule factories open their repositories with the same alternate object
	 * directories.
	 */
	private List<File> alternateObjectDirectories;

	public static GsOperationsFactory createInstance(
			@NotNull File repoDir,
			@Nullable IGsAuthenticationManager authenticationManager,
			@Nullable IGsCliRunner runner
	) throws GsException {
		// Passes an empty list, so no alternate object directories are added to the repository.
		return createInstance(repoDir, authenticationManager, runner, Collections.<File>emptyList());
	}

	public static GsOperationsFactory createInstance(
			@NotNull File repoDir,
			@Nullable IGsAuthenticationManager authenticationManager,
			@Nullable IGsCliRunner runner,
			List<File> alternateObjectDirectories
	) throws GsException {
		final IGsGitToolKit toolKit;
		// A null runner selects GsNaiveToolKit with the default repository options; a given runner
		// selects GsCliToolKit built on that runner.
		if (runner == null) {
			toolKit = new GsNaiveToolKit(IGsRepositoryOptionsProvider.DEFAULT);
		}
		else {
			toolKit = new GsCliToolKit(runner);
		}
		return new GsOperationsFactory(repoDir, authenticationManager, toolKit, alternateObjectDirectories);
	}

	private GsOperationsFactory(
			@NotNull File repoDir,
			@Nullable IGsAuthenticationManager authenticationManager,
			@NotNull IGsGitToolKit toolKit,
			List<File> alternateObjectDirectories
	) throws GsException {
		this.authenticationManager = authenticationManager;
		this.toolKit = toolKit;
		this.alternateObjectDirectories = alternateObjectDirectories;
		// The repository is opened last, after the fields are set; an IOException while opening
		// reaches the caller as a GsException from this constructor.
		repository = createRepository(repoDir, authenticationManager, toolKit, alternateObjectDirectories);
	}

	@Override
	@SuppressWarnings("NullableProblems")
	public GsDCommit createDCommit(GsRef ref) {
		GsDCommit dcommit = createDCommit();
		dcommit.setRef(ref);
		return dcommit;
	}

	public IGsGitToolKit getToolKit() {
		return toolKit;
	}

	public GsRepository getRepository() {
		return repository;
	}

	public GsOperationsFactory createSvnSubModuleFactory(File svnSubModuleWorkDir) throws GsException {
		final File workDir = repository.getRepositoryArea().getWorkTree();
		// diffPath returning null means the submodule directory lies outside this work tree, and
		// it is rejected before any repository is opened there.
		if (GsPathUtil.diffPath(workDir, svnSubModuleWorkDir) == null) {
			throw new GsException("Submodule path " + svnSubModuleWorkDir.getAbsolutePath() + " is not a child of " + workDir.getAbsolutePath());
		}
		// Opens a new repository for the submodule; closing this factory does not close it, so the
		// returned factory needs its own close call.
		return new GsOperationsFactory(svnSubModuleWorkDir, authenticationManager, toolKit, alternateObjectDirectories);
	}

	public GsRepositoryLayoutDetection createLayoutDetection(GsSvnPegUrl svnUrl) throws GsException {
		// Detection runs against the SVN URL with only the authentication manager and does not
		// touch this repository.
		return GsRepositoryLayoutDetection.detect(svnUrl, authenticationManager);
	}

	public GsDCommit createDCommit() {
		return new GsDCommit(repository, toolKit);
	}

	public GsDeleteSvnBranch createDeleteSvnBranch(GsRef ref) {
		return new GsDeleteSvnBranch(repository, ref);
	}

	public GsDeleteSvnBranch createDeleteSvnBranch(GsSvnRemoteId remoteId, GsBranchBinding branchBinding) {
		return new GsDeleteSvnBranch(repository, remoteId, branchBinding);
	}

	public GsInit createInit(GsSvnUrl svnUrl, GsRepositoryLayout layout, GsSvnRemoteId remoteId, GsInitParameters initParameters) throws GsException {
		return new GsInit(repository, svnUrl, layout, remoteId, initParameters);
	}

	public GsInit createInit(IGsSvnUrlProvider svnUrlProvider, GsRepositoryLayout layout, GsSvnRemoteId remoteId, GsInitParameters initParameters) throws GsException {
		return new GsInit(repository, svnUrlProvider, layout, remoteId, initParameters);
	}

	public GsFetch createFetch(GsSvnRemoteId remoteId) throws GsException {
		return new GsFetch(repository, remoteId, toolKit);
	}

	public GsClone createClone(
			GsSvnUrl svnUrl,
			GsRepositoryLayout layout,
			GsSvnRemoteId remoteId,
			GsInitParameters initParameters
	) throws GsException {
		return new GsClone(repository, svnUrl, layout, remoteId, toolKit, initParameters);
	}

	public GsCreateIgnore createCreateIgnore() {
		return new GsCreateIgnore(repository);
	}

	public GsBranchesByRemote createBranchesByRemote() {
		return new GsBranchesByRemote(repository);
	}

	public GsPush createPush() {
		return new GsPush(repository, toolKit);
	}

	public GsSvnSubModuleInit createSvnSubModuleInit(
			@Nullable GsInitParameters initParameters,
			@NotNull IGsSvnSubModuleLayoutProvider layoutProvider
	) throws GsException {
		// Falls back first to the init parameters stored in the repository's additional config,
		// then to GsInitParameters.DEFAULT when none are stored.
		if (initParameters == null) {
			initParameters = repository.getAdditionalConfig().getInitParameters();
		}
		return new GsSvnSubModuleInit(
				repository,
				initParameters == null ? GsInitParameters.DEFAULT : initParameters,
				layoutProvider
		);
	}

	public GsSvnSubModuleEnumerate createSvnSubModuleEnumerate() {
		return new GsSvnSubModuleEnumerate(repository);
	}

	public void close() {
		repository.close();
	}

	public GsInfo createInfo() {
		return new GsInfo(repository);
	}

	public GsCheckout createCheckout() {
		return new GsCheckout(repository, toolKit);
	}

	public GsCommit createCommit() {
		return new GsCommit(repository, toolKit);
	}

	public GsSvnSubModuleUpdate createSvnSubModuleUpdate(@NotNull IGsSvnSubModuleLayoutProvider layoutProvider, boolean checkout, boolean forceFetch) throws GsException {
		return new GsSvnSubModuleUpdate(repository, toolKit, layoutProvider, checkout, forceFetch);
	}

	public GsSvnSubModuleReconfigure createSvnSubModuleReconfigure() {
		return new GsSvnSubModuleReconfigure(repository);
	}

	public GsSvnSubModuleReInit createSvnSubModuleReInit() throws GsException {
		return new GsSvnSubModuleReInit(repository);
	}

	public GsReplaceCommit createReplaceCommit(boolean abort) throws GsException {
		return new GsReplaceCommit(repository, abort, toolKit);
	}

	public GsReplaceCommit createReplaceCommit(GsObjectId oldCommit, GsObjectId newCommit) throws GsException {
		return new GsReplaceCommit(repository, oldCommit, newCommit, toolKit);
	}

	@NotNull
	public GsDetachedHeadFetch createDetachedHeadFetch(GsBranchBinding branchBinding, long revision, GsSvnRemoteId remoteId, boolean skipCheckout, boolean skipBackgroundFetch, boolean skipJoin) {
		return new GsDetachedHeadFetch(repository, remoteId, branchBinding, revision, skipCheckout, skipBackgroundFetch, skipJoin, toolKit);
	}

	@NotNull
	public GsDetachedHeadFetch continueDetachedHeadFetch(boolean skipCheckout, boolean skipBackgroundFetch, boolean skipJoin) {
		// Resumes a detached-head fetch, so no remote, branch binding or revision is passed in,
		// unlike createDetachedHeadFetch.
		return new GsDetachedHeadFetch(repository, skipCheckout, skipBackgroundFetch, skipJoin, toolKit);
	}

	@NotNull
	public GsDetachedHeadFetch performDetachedFetch() {
		// The fetch step without the join: skipCheckout and skipBackgroundFetch are false and
		// skipJoin is true.
		return continueDetachedHeadFetch(false, false, true);
	}

	@NotNull
	public GsDetachedHeadFetch finishDetachedFetch() {
		// The counterpart of performDetachedFetch: it skips checkout and background fetch and does
		// only the join.
		return continueDetachedHeadFetch(true, true, false);
	}

	@NotNull
	public GsDetachedHeadFetch abortDetachedHeadFetch() {
		return new GsDetachedHeadFetch(repository, true, toolKit);
	}

	@NotNull
	public GsDetachedHeadClone createDetachedHeadClone(GsSvnUrl svnUrl, GsRepositoryLayout layout, GsSvnRemoteId remoteId, GsInitParameters initParameters, GsBranchBinding branchBinding, long revision) throws GsException {
		return new GsDetachedHeadClone(repository, svnUrl, layout, remoteId, toolKit, initParameters, branchBinding, revision);
	}

	public GsConfigureRemote createConfigureRemote(GsSvnRemoteId remoteId) {
		return new GsConfigureRemote(repository, remoteId);
	}

	private GsRepository createRepository(File repoDir, IGsAuthenticationManager authenticationManager, IGsGitToolKit toolKit, List<File> alternateObjectDirectories) throws GsException {
		// Bareness must be known before building, because a bare repository is located by its git
		// directory and a non-bare one by its work tree.
		final boolean bare = detectIfBare(repoDir);
		try {
			final BaseRepositoryBuilder<?, ?> repositoryBuilder = new BaseRepositoryBuilder<>();
			if (bare) {
				repositoryBuilder.setBare();
				repositoryBuilder.setGitDir(repoDir);
			} else {
				repositoryBuilder.setWorkTree(repoDir);
			}
			// The JGit repository uses the toolkit's FS, so both read the file system the same
			// way.
			repositoryBuilder.setFS(toolKit.getFS());
			repositoryBuilder.addAlternateObjectDirectories(alternateObjectDirectories);
			// setup() derives the locations not set explicitly, such as the git directory from the
			// work tree, before FileRepository reads the builder.
			repositoryBuilder.setup();
			final FileRepository gitRepository = new FileRepository((BaseRepositoryBuilder)repositoryBuilder);
			return GsRepository.createInstance(gitRepository, authenticationManager, toolKit);
		}  catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	/**
	 * Checks for a work-tree repository first and tries repoDir as a bare repository only when
	 * none is found. If neither exists the result is false, so a directory without a repository is
	 * treated as a work tree.
	 */
	private boolean detectIfBare(File repoDir) {
		final GsRepositoryArea repositoryArea = GsRepositoryArea.createFromWorkTree(repoDir);
		boolean bare = false;
		if (!repositoryArea.exists()) {
			final GsRepositoryArea bareRepositoryArea = GsRepositoryArea.createFromBareRepository(repoDir);
			bare = bareRepositoryArea.exists();
		}
		return bare;
	}
}
