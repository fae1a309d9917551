/*
 * Brings the svn submodules of a repository up to date, first initializing them when init
 * parameters are set. Submodules are enumerated with their status, filtered by the optional target
 * name or path, and each selected one is opened as a sub-repository. The branch binding is
 * resolved from its URL, missing history is fetched (detached or simple) and HEAD is checked out
 * when it differs from the commit for the target revision. Child runs may then descend into nested
 * submodules. Each submodule's failure is logged without stopping the loop, and the first one is
 * rethrown at the end; headChange records whether any checkout ran, here or in a child run.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsRepositoryStateResolver;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleUrl;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnSubModuleUpdate extends GsOperation {

	private final IGsGitToolKit gitToolKit;
	private final IGsSvnSubModuleLayoutProvider layoutProvider;
	private final boolean checkout;
	private final boolean forceFetch;

	/**
	 * Null means the init step is skipped; setupDefaultValues sets DEFAULT, so init runs unless a
	 * caller later sets null.
	 */
	private GsInitParameters initParameters;
	private GsFetchConfiguration fetchConfiguration;
	private boolean recursive;

	/**
	 * At most one of targetPath and targetName is non-null; when both are null every enumerated
	 * submodule is updated.
	 */
	private String targetPath;
	private String targetName;

	private boolean tryUseDetachedFetch;

	/**
	 * Set by any checkout in this run and OR-ed with each recursive child's flag, so it tells the
	 * caller whether any HEAD moved.
	 */
	private boolean headChange;

    private boolean updateIfSwitched;

	/**
	 * Created lazily by getRepositoryStateResolver and reused for every submodule URL this
	 * operation resolves.
	 */
	private GsRepositoryStateResolver repositoryStateResolver;

	public GsSvnSubModuleUpdate(@NotNull final GsRepository repository, @NotNull final IGsGitToolKit gitToolKit, @NotNull final IGsSvnSubModuleLayoutProvider layoutProvider, final boolean checkout, final boolean forceFetch) throws GsException {
		super(repository);
		this.gitToolKit = gitToolKit;
		this.layoutProvider = layoutProvider;
		this.checkout = checkout;
		this.forceFetch = forceFetch;
	}

	@Override
	protected void doRun(@NotNull final IGsProgress progress) throws GsException {
		// Init runs before enumeration, so the list loaded in updateSvnSubModules reflects any
		// submodules it just initialized.
		if (shouldInitializeSvnSubModule()) {
			initializeSvnSubModule(progress);
		}

		updateSvnSubModules(progress);
	}

	@Override
	protected void checkParams() throws GsException {
		GsAssert.assertNotNull(gitToolKit);
		// The target setters each clear the other field, so this only fails if both fields are set
		// by other means.
		GsAssert.assertTrue(targetName == null || targetPath == null);
	}

	@Override
	protected void setupDefaultValues() {
		setInitParameters(GsInitParameters.DEFAULT);
		setRecursive(false);
		setTargetByPath(null);
		setTryUseDetachedFetch(false);
		this.fetchConfiguration = GsFetchConfiguration.createDefault();
        setUpdateIfSwitched(true);
	}

	public void setRecursive(final boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Naming a target clears any path target, so the last target setter called wins.
	 */
	public void setTargetByName(final String name) {
		this.targetName = name;
		this.targetPath = null;
	}

	/**
	 * Passing null clears both targets, which selects every submodule; setupDefaultValues relies
	 * on this.
	 */
	public void setTargetByPath(final String path) {
		this.targetPath = path;
		this.targetName = null;
	}

	public void setTryUseDetachedFetch(final boolean tryUseDetachedFetch) {
		this.tryUseDetachedFetch = tryUseDetachedFetch;
	}

	public void setInitParameters(final GsInitParameters initParameters) {
		this.initParameters = initParameters;
	}

    @NotNull
    public GsFetchConfiguration getFetchConfiguration() {
		return this.fetchConfiguration;
	}

	public void setFetchConfiguration(final GsFetchConfiguration fetchConfiguration) {
		this.fetchConfiguration = fetchConfiguration;
	}

	/**
	 * Only meaningful after the operation has run; false means no checkout happened in this run or
	 * any recursive child.
	 */
	public boolean isHeadChange() {
		return headChange;
	}

    /**
     * alters whether switched submodules are updated or not
     * @param updateIfSwitched
     */
    public void setUpdateIfSwitched(final boolean updateIfSwitched){
        this.updateIfSwitched = updateIfSwitched;
    }

    /**
     *
     * @return whether switched submodules should be updated or not
     */
    private boolean isUpdateIfSwitched() {
        return this.updateIfSwitched;
    }

	@NotNull
	private GsSvnSubModuleEnumerate createAndRunSubModulesEnumerate(@NotNull final IGsProgress progress) throws GsException {
		final GsSvnSubModuleEnumerate svnSubModuleEnumerate = new GsSvnSubModuleEnumerate(repository);
		// Status checking gives each entry a type, which the switch in updateSvnSubModule and the
		// fetch decision depend on.
		svnSubModuleEnumerate.setCheckSvnSubModuleStatus(true);
		svnSubModuleEnumerate.checkAndRun(progress);
		return svnSubModuleEnumerate;
	}

	@NotNull
	private List<GsSvnSubModuleStatus> loadExistingSubModules(@NotNull final IGsProgress progress) throws GsException {
		final GsSvnSubModuleEnumerate svnSubModuleEnumerate = createAndRunSubModulesEnumerate(progress);
		final GsSvnSubModuleList svnSubModuleList = svnSubModuleEnumerate.getSvnSubModuleList();
		return svnSubModuleList.getAppropriateSvnSubModules();
	}

	private void updateSvnSubModules(@NotNull final IGsProgress progress) throws GsException {
		final List<GsSvnSubModuleStatus> svnSubModules = loadExistingSubModules(progress);
        GsException exception = null;

		// A failing submodule does not stop the loop; remaining submodules are still attempted,
		// and only the first exception reaches the caller after all of them.
		for (final GsSvnSubModuleStatus svnSubModule : svnSubModules) {
			if (shouldUpdateSvnSubModule(svnSubModule)) {
                try {
				    updateSvnSubModule(svnSubModule, progress);
                } catch (GsException e){
                    GsAssert.getLogger().error("Error while updating submodule at path \"" + svnSubModule.getSvnSubModuleData().getPath() + "\"", e);

                    if (exception == null){
                        // we only inform on one exception
                        exception = e;
                    }
                }
			}
		}

        if (exception != null){
            throw exception;
        }
	}

	private void updateSvnSubModule(@NotNull final GsSvnSubModuleStatus status, @NotNull final IGsProgress progress) throws GsException {
		final GsSvnSubModuleData svnSubModuleData = status.getSvnSubModuleData();
		final String name = svnSubModuleData.getName();

		// Only OK, SWITCHED and NO_HEAD submodules are processed; the other statuses are logged
		// and skipped without an exception, so they do not make the run fail.
		switch (status.getType()) {
			case NOT_INITIALIZED:
				GsAssert.getLogger().error("Cannot update uninitialized svn submodule \"" + svnSubModuleData.getName() + "\"");
				break;
			case UNKNOWN:
				GsAssert.getLogger().error("Cannot update svn submodule \"" + svnSubModuleData.getName() + "\": cannot determine its status");
				break;
			case URL_MISMATCH:
				GsAssert.getLogger().error("Cannot update svn submodule \"" + svnSubModuleData.getName() + "\": it is initialized with wrong URL");
				break;
			case OK:
			case SWITCHED:
			case NO_HEAD:
				updateSvnSubModule(status, svnSubModuleData, progress);
				break;
			default:
				GsAssert.getLogger().error("Cannot update svn submodule \"" + name + "\": unsupported status " + status.getType());
		}
	}

	private void updateSvnSubModule(final GsSvnSubModuleStatus status, final GsSvnSubModuleData svnSubModuleData, final IGsProgress progress) throws GsException {
		// The sub-repository is closed in the finally block whether the update, including any
		// recursive child run, succeeds or throws.
		final GsRepository subModuleRepository = createSvnSubRepository(svnSubModuleData);

		try {
			updateSvnSubRepository(status, svnSubModuleData, subModuleRepository, progress);
		} finally {
			subModuleRepository.close();
		}
	}

	@NotNull
	private GsRepository createSvnSubRepository(@NotNull final GsSvnSubModuleData svnSubModuleData) throws GsException {
		final GsRepositoryArea repositoryArea = repository.getRepositoryArea();
		final String path = svnSubModuleData.getPath();

		final IGsPathEncoder pathEncoder = repository.getPathEncoder();
		// The submodule path is converted to its git-encoded form before being resolved under the
		// parent's repository area; a null result aborts this submodule with an exception.
		final File svnSubModuleWorkDir = repositoryArea.createFileForRelativePath(pathEncoder.toGitEncodedString(path));

        if(svnSubModuleWorkDir == null){
            throw new GsException("Attempting to access to "+path+", not updating such sumodule");
        }

		return repository.createSubRepositoryInstance(svnSubModuleWorkDir);
	}

    private void updateSvnSubRepository(@NotNull final GsSvnSubModuleStatus status, @NotNull final GsSvnSubModuleData svnSubModuleData, @NotNull final GsRepository subModuleRepository, @NotNull final IGsProgress progress) throws GsException {

        // A SWITCHED submodule is left untouched when updateIfSwitched is false; no fetch,
        // checkout or recursion happens for it.
        if(status.getType() == GsSvnSubModuleStatusType.SWITCHED && !this.isUpdateIfSwitched()){
            //we're currently switched and told not to update switched submodules. So EXIT!
            return;
        }

		final GsRepositoryConfiguration subModuleRepositoryConfig = subModuleRepository.getRepositoryConfiguration();
		final GsSvnRemoteId remoteId = svnSubModuleData.getRemoteId();
		final GsSvnRemoteConfig subModuleRemoteConfig = subModuleRepositoryConfig.getRemoteConfigNotNull(remoteId);
		// Null here means the URL could not be formed or lies outside the URL the submodule was
		// initialized with.
		final GsBranchBinding branchToCheckout = getBranchToCheckout(svnSubModuleData, subModuleRemoteConfig);

		// Can happen when submodule is initialized for different URL
		if (branchToCheckout == null) {
			GsAssert.getLogger().error("Cannot update svn submodule \"" + svnSubModuleData.getName() + "\": it is initialized for another url (you should delete it and init/update svn submodule again)");
			return;
		}

		final GsSvnRemote remote = subModuleRepository.createSvnRemote(subModuleRemoteConfig);
		// A recorded revision of -1 stands for HEAD and is replaced by the remote's latest
		// revision; for example, -1 with latest 120 gives 120, while a recorded 100 stays 100.
		final long targetRevision = getTargetRevision(svnSubModuleData, remote);

		// Fetching comes before checkout so the revision-to-commit matcher can find the commit for
		// the target revision.
		fetch(status.getType(), svnSubModuleData, subModuleRepository, progress, remoteId, branchToCheckout, targetRevision);

		checkout(subModuleRepository, remote, svnSubModuleData, branchToCheckout, targetRevision);

		GsAssert.getLogger().info("Successfully updated svn submodule \"" + svnSubModuleData.getName() + "\" to " + svnSubModuleData.getResource() + (svnSubModuleData.getRevision() == -1 ? " HEAD" : " r" + svnSubModuleData.getRevision()));

		if (recursive) {
			recurseToSvnSubModule(subModuleRepository, progress);
		}
	}

	private void recurseToSvnSubModule(@NotNull final GsRepository subModuleRepository, @NotNull final IGsProgress progress) throws GsException {
		// Target name and path are not copied, so the child updates every submodule of the nested
		// repository.
		final GsSvnSubModuleUpdate recursiveUpdate = new GsSvnSubModuleUpdate(subModuleRepository, gitToolKit, layoutProvider, checkout, forceFetch);
		// The child run gets the same init parameters, toolkit, layout provider, checkout,
		// forceFetch and updateIfSwitched flags and fetch configuration. Target name and path are
		// not passed on.
		recursiveUpdate.initParameters = initParameters;
		recursiveUpdate.setUpdateIfSwitched(updateIfSwitched);
		recursiveUpdate.setFetchConfiguration(fetchConfiguration);
		recursiveUpdate.setRecursive(true);
		recursiveUpdate.checkAndRun(progress);

		// OR-ing keeps a true flag from earlier submodules even if this child changed nothing.
		headChange |= recursiveUpdate.headChange;
	}

	private long getTargetRevision(@NotNull final GsSvnSubModuleData svnSubModuleData, @NotNull final GsSvnRemote remote) throws GsException {
		long targetRevision = svnSubModuleData.getRevision();
		if (targetRevision == -1) {
			targetRevision = remote.getLatestRevision();
		}
		return targetRevision;
	}

	/*
	 * Compare HEAD with the commit expected for the target revision
	 * and decide whether to perform git checkout
	 */
	private void checkout(@NotNull final GsRepository subModuleRepository, @NotNull final GsSvnRemote remote, @NotNull final GsSvnSubModuleData svnSubModuleData, @NotNull final GsBranchBinding bindingToCheckout, final long targetRevision) throws GsException {
		final IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(bindingToCheckout.getGitRef());
		// A negative target revision gives no expected commit; since a resolved HEAD never equals
		// null, a checkout is then always needed.
		final GsObjectId expectedCommitId = targetRevision >= 0 ? revisionCommitMatcher.getObjectIdNotLatherThanRevision(targetRevision) : null;
		final GsObjectId actualCommitId = subModuleRepository.resolveRef(GsRef.HEAD);
		final boolean needsCheckout = actualCommitId == null || !actualCommitId.equals(expectedCommitId);
		// With the checkout flag off, nothing is checked out even when HEAD differs, and
		// headChange stays unchanged.
		if (checkout && needsCheckout) {
			checkout(subModuleRepository, svnSubModuleData, bindingToCheckout);
		}
	}

	private void checkout(@NotNull final GsRepository subModuleRepository, @NotNull final GsSvnSubModuleData svnSubModuleData, @NotNull final GsBranchBinding bindingToCheckout) throws GsException {
		final GsCheckout checkout = new GsCheckout(subModuleRepository, gitToolKit);
		checkout.setUpdateMaster(true);
		// The checkout target uses the submodule's recorded revision, which may still be -1 for
		// HEAD, rather than the resolved target revision.
		checkout.setCheckoutTarget(bindingToCheckout, svnSubModuleData.getRevision());
		checkout.checkAndRun(IGsProgress.DUMMY);

		// Reached only when checkAndRun returns normally, so a failed checkout leaves headChange
		// as it was.
		headChange = true;
	}

	private void fetch(@NotNull final GsSvnSubModuleStatusType statusType, @NotNull final GsSvnSubModuleData svnSubModuleData, @NotNull final GsRepository subModuleRepository, @NotNull final IGsProgress progress, @NotNull final GsSvnRemoteId remoteId, @NotNull final GsBranchBinding branchToCheckout, final long targetRevision) throws GsException {
		// A fetch happens when forced, when the status is not OK, or when the submodule follows
		// HEAD (negative revision), and never while the sub-repository is in detached fetch state.
		// For example, an OK submodule pinned to r100 without forceFetch is not fetched.
		boolean shouldActuallyFetch = ((forceFetch || statusType != GsSvnSubModuleStatusType.OK || svnSubModuleData.getRevision() < 0) && !subModuleRepository.isDetachedFetchState());

        if(!shouldActuallyFetch) return;

		// Only a submodule without HEAD may use a detached fetch.
		final boolean canUseDetachedFetch = statusType == GsSvnSubModuleStatusType.NO_HEAD;

		// Snapshot remotes always take simpleFetch, even when detached fetch is requested and
		// allowed.
		if (tryUseDetachedFetch && canUseDetachedFetch && !subModuleRepository.isSnapshot(remoteId)) {
			detachedFetch(subModuleRepository, remoteId, branchToCheckout, svnSubModuleData.getRevision(), targetRevision, progress);
		} else {
			simpleFetch(subModuleRepository, remoteId, targetRevision, progress);
		}
	}

	private void detachedFetch(@NotNull final GsRepository subModuleRepository, @NotNull final GsSvnRemoteId remoteId, @NotNull final GsBranchBinding branchToCheckout, final long detachedRevision, final long targetRevision, @NotNull final IGsProgress progress) throws GsException {
        final GsDetachedHeadFetch fetch = new GsDetachedHeadFetch(subModuleRepository, remoteId, branchToCheckout, detachedRevision, false, true, true, gitToolKit);
		fetch.setFetchConfiguration(this.fetchConfiguration);
		// With forceFetch the target revision becomes -1 instead of the resolved revision.
		this.fetchConfiguration.getParameters().setTargetRevision(forceFetch ? -1 : targetRevision);

        fetch.checkAndRun(progress);
    }

	private void simpleFetch(@NotNull final GsRepository subModuleRepository, @NotNull final GsSvnRemoteId remoteId, final long expectedRevision, @NotNull final IGsProgress progress) throws GsException {
		final GsFetch fetch = new GsFetch(subModuleRepository, remoteId, gitToolKit);

		fetch.setFetchConfiguration(fetchConfiguration);

		if (subModuleRepository.isSnapshot(remoteId)) {
			// Snapshot remotes are fetched exactly up to the expected revision
			fetch.setTargetRevision(expectedRevision);
			fetch.setTargetMinimalRevision(expectedRevision);
		} else {
			// Non-snapshot remotes get the expected revision as the upper target, or -1 (the value
			// this code uses for HEAD) when forceFetch is set.
			fetch.setTargetRevision(forceFetch ? -1 : expectedRevision);
		}

		fetch.checkAndRun(progress);
	}

	private boolean shouldUpdateSvnSubModule(final GsSvnSubModuleStatus svnSubModule) {
		final GsSvnSubModuleData svnSubModuleData = svnSubModule.getSvnSubModuleData();

        // With no target every submodule qualifies; otherwise the name or path must match exactly,
        // case-sensitively via String.equals.
        if(targetName == null && targetPath == null){
            //we target everything
            return true;
        }

        if(targetName != null){
            //we're looking for something by name
            return targetName.equals(svnSubModuleData.getName());
        }

		if(targetPath != null){
            //looking for something by path
            return targetPath.equals(svnSubModuleData.getPath());
        }

        return false;
	}

	private boolean shouldInitializeSvnSubModule() {
		// Controlled solely by whether init parameters are present; setInitParameters(null)
		// disables the init step.
		return initParameters != null;
	}

	private void initializeSvnSubModule(@NotNull final IGsProgress progress) throws GsException {
		final GsSvnSubModuleInit svnSubModuleInit = new GsSvnSubModuleInit(repository, initParameters, layoutProvider);

		// The same target is forwarded so init touches only the submodules this update will
		// select.
		if(targetName != null){
            svnSubModuleInit.setTargetByName(this.targetName);
        }

        if(targetPath != null){
            svnSubModuleInit.setTargetByPath(this.targetPath);
        }

		svnSubModuleInit.checkAndRun(progress);
	}

	@Nullable
	private GsBranchBinding getBranchToCheckout(@NotNull final GsSvnSubModuleData svnSubModuleData, @NotNull final GsSvnRemoteConfig svnSubModuleRemoteConfig) throws GsException {

		final GsSvnSubModuleUrl svnSubModuleUrl = svnSubModuleData.getUrl();
		final GsSvnUrl svnSubModuleInitializedUrl = svnSubModuleRemoteConfig.getFormalUrl();

		// Note: branch-binding does not contain full url, but a repository layout
		final GsSvnUrl svnSubModuleTargetUrl;
		try {
			// A malformed submodule URL is not an error here; null makes the caller log that the
			// submodule is initialized for another URL.
			svnSubModuleTargetUrl = svnSubModuleUrl.apply(getRepositoryStateResolver(), svnSubModuleData.suggestNotNullOwner());
		} catch (GsFormatException e) {
			return null;
		}
		// The target's full URL is the resolved base URL plus the binding's svn branch path.
		final GsSvnUrl svnSubModuleTargetFullUrl = svnSubModuleTargetUrl.appendPath(svnSubModuleData.getBranchBinding().getSvnBranch(), false);

		GsAssert.assertNotNull(svnSubModuleInitializedUrl);
		GsAssert.assertNotNull(svnSubModuleTargetFullUrl);

		// The target must lie under the URL the submodule was initialized with; otherwise there is
		// no branch in its layout to bind to.
		if (!GsPathUtil.isWithinBaseUrl(svnSubModuleInitializedUrl, svnSubModuleTargetFullUrl)) {
			return null;
		}

		// The part of the target URL below the initialized URL is the branch looked up in the
		// layout; for an initialized path /repo and target /repo/branches/x it is branches/x.
		final String branch = GsPathUtil.getRelativePath(svnSubModuleInitializedUrl, svnSubModuleTargetFullUrl);
		final GsRepositoryLayout svnSubModuleLayout = svnSubModuleRemoteConfig.getRepositoryLayout();
		return svnSubModuleLayout.bindingBySvnBranch(branch);
	}

	@NotNull
	private GsRepositoryStateResolver getRepositoryStateResolver() {
		if (repositoryStateResolver == null) {
			repositoryStateResolver = new GsRepositoryStateResolver(repository, true);
		}

		return repositoryStateResolver;
	}

}
