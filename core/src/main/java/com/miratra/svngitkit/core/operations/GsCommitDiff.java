/*
 * Commits the difference between two Git trees to a Subversion repository as one revision, or only
 * creates, replaces or deletes a branch directory there. doRun wraps doRunNoRetry in a network
 * retry loop, and doRunNoRetry picks the target and copy-source branch bindings. The session-level
 * commitDiff probes which directories already exist at HEAD, builds a layered IGsEditor chain over
 * the SVNKit commit editor, then hands it to the editor-level commitDiff. That method opens or
 * adds the branch path and then either closes the edit at once or walks the old and new trees with
 * rename detection and SVN property providers, feeding a GsCommitDiffHandler. Setters must be
 * called before running; the author and date are applied inside the commit transaction or as
 * revision property changes afterwards, as the two strategy enums choose.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.exceptions.GsChecksumException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.exceptions.GsNetworkException;
import com.miratra.svngitkit.core.exceptions.GsOutOfDateException;
import com.miratra.svngitkit.core.internal.GsAdditionalConfig;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsCommitDiffHandler;
import com.miratra.svngitkit.core.internal.GsMergeInfoUpdate;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;
import com.miratra.svngitkit.core.internal.GsSvnSubModulesConfig;
import com.miratra.svngitkit.core.internal.autoprops.IGsAutoPropsApplier;
import com.miratra.svngitkit.core.internal.editors.GsChainFilter;
import com.miratra.svngitkit.core.internal.editors.GsCheckExistenceEditor;
import com.miratra.svngitkit.core.internal.editors.GsDebugEditor;
import com.miratra.svngitkit.core.internal.editors.GsDelayedAccessEditor;
import com.miratra.svngitkit.core.internal.editors.GsForceVisitEditor;
import com.miratra.svngitkit.core.internal.editors.GsPathFilter;
import com.miratra.svngitkit.core.internal.editors.GsRevisionCorrectionEditor;
import com.miratra.svngitkit.core.internal.editors.GsSimpleEditor;
import com.miratra.svngitkit.core.internal.editors.GsSubPathEditor;
import com.miratra.svngitkit.core.internal.editors.IGsEditor;
import com.miratra.svngitkit.core.internal.walk.GsFullIterator;
import com.miratra.svngitkit.core.internal.walk.GsObjectDbIterator;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.internal.walk.GsTree;
import com.miratra.svngitkit.core.internal.walk.GsTreeWalk;
import com.miratra.svngitkit.core.internal.walk.IGsPropertiesManagerFactory;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.internal.walk.properties.GsExecutableProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsGitlinkRemovingProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsOtherPropertiesProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnEolStyleProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnExternalsProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnIgnoreProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnSpecialProvider;
import com.miratra.svngitkit.core.internal.walk.rename.GsRenameAwareWalk;
import com.miratra.svngitkit.core.internal.walk.rename.GsRenameDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The instance keeps per-run state that the run methods write (urlPrefix, the cached latest
 * fetched revision, commitInfo) next to its configuration, so each instance is driven through one
 * commit at a time.
 */
public class GsCommitDiff extends GsOperation {

    /**
     * Limits attempts at branch creation when autoRetry is on: the counter is decremented before
     * each try, so with 10 the tenth retriable GsOutOfDateException is rethrown, giving at most
     * ten attempts.
     */
    private static final int RETRIES = 10;

    private GsSvnRemote remote;
    private final GsObjectId oldTreeId;
    private final GsObjectId newTreeId;
    /**
     * Base revision declared when the existing branch directory is opened, and the copy-source
     * revision for a new branch unless copyFromRevision is set (see getSourceRevision).
     */
    private final long currentRevision;
    /**
     * The branch being committed to; in branch creation it becomes the copy source, while
     * newBranchBinding is the directory that gets added.
     */
    private final GsBranchBinding branchBinding;
    private String commitMessage;
    /**
     * When true, an edit that changed nothing, created no branch and deleted no extra paths is
     * aborted and no revision is made.
     */
    private boolean ignoreNotModified;
    private GsSvnUrl svnUrl;
    /**
     * A non-null value switches every branch-creation decision on, because shouldCreateNewBranch
     * only tests it for null.
     */
    private GsBranchBinding newBranchBinding;
    private boolean autoRetry;
    private boolean branchCreationOnlyMode;
    /**
     * Allows an existing target directory to be deleted and re-added in the same transaction
     * instead of failing with "already exists"; combined with an empty branch path it counts as
     * replacing the project root, which is refused.
     */
    private boolean replaceExistingBranch;
    /**
     * Set only after closeEdit succeeds; stays null when the edit was aborted for having no
     * changes, which makes getCommittedRevision return -1.
     */
    private SVNCommitInfo commitInfo;

    /**
     * These four flags come from the repository's additional config in the constructor and switch
     * the matching property providers, rename-filter entries and delayed-editor init parameters on
     * or off.
     */
    private boolean processIgnores;
    private boolean processExternals;
    private boolean processEols;
    private boolean processOtherProperties;

    /**
     * Turns on the directory-rename voting pass that runs after file rename detection; it only
     * runs when detectRenames is also true.
     */
    private boolean refinedRenames;
    private boolean detectRenames;
    /**
     * -1 means copy and read properties at currentRevision instead.
     */
    private long copyFromRevision;
    private GsMergeInfoUpdate mergeInfoUpdate;
    private IGsAutoPropsApplier autoPropsApplier;
    private boolean branchDeletionOnlyMode;
    private String targetCommitAuthor;
    private Date targetCommitDate;
    private TargetCommitAuthorSettingStrategy targetCommitAuthorSettingStrategy;
    private TargetCommitDateSettingStrategy targetCommitDateSettingStrategy;

    /**
     * Paths relative to svnUrl that the force-visit editor deletes in this same commit; an empty
     * string stands for the project root and makes the run fail before any network work.
     */
    private Set<String> additionalPathsToDelete;
    private boolean createUrlIfNeeded;
    private boolean checkForDirectoriesExistence;
    private SVNProperties revisionProperties;
    /**
     * If {@link #createUrlIfNeeded} is {@code true}, used to
     * store relative URL from root, for example, {@code foo/bar}
     */
    private String urlPrefix;
    /**
     * Called twice per commit: with false just before the commit editor is obtained, and with true
     * before revision properties are changed after the commit.
     */
    private IGsSvnRepositoryConfigurator perCommitSvnRepositoryConfigurator;
    private IGsCommitEditorCallback commitEditorCallback;
    /**
     * May be null, in which case doRun uses GsRetryCounter.NO_RETRY.
     */
    private GsRetryCounter retryCounter;
    /**
     * -1 means unset; getLatestCommittedRevision then falls back to the remote's latest fetched
     * revision, fetched once and cached in latestFetchedRevision.
     */
    private long latestCommittedRevision;
    private long latestFetchedRevision;
    /**
     * When true, base revisions declared for directories and deletions are -1, so the server does
     * not reject them for being out of date with respect to commits made elsewhere.
     */
    private boolean ignoreExternalChanges;

    /**
     * Besides storing the trees and binding, it derives svnUrl from the remote and loads the
     * repository's additional config, so construction can already throw GsException; settings not
     * assigned here or in setupDefaultValues keep Java defaults.
     */
    public GsCommitDiff(GsRepository repository,
                        GsSvnRemote remote,
                        GsObjectId oldTreeId,
                        GsObjectId newTreeId,
                        GsBranchBinding branchBinding,
                        long currentRevision) throws GsException {
        super(repository);
        setSvnRemote(remote);
        this.branchBinding = branchBinding;
        this.oldTreeId = oldTreeId;
        this.newTreeId = newTreeId;
        this.currentRevision = currentRevision;
        createUrlIfNeeded = false;
        perCommitSvnRepositoryConfigurator = IGsSvnRepositoryConfigurator.DUMMY;
        detectRenames = true;
        readAdditionalConfig();
        commitInfo = null;
        commitEditorCallback = IGsCommitEditorCallback.DUMMY;
        targetCommitAuthorSettingStrategy = TargetCommitAuthorSettingStrategy.FSFS_BASIC_AUTH_MANAGER;
        targetCommitDateSettingStrategy = TargetCommitDateSettingStrategy.FSFS_WITHIN_TRANSACTION;
        latestFetchedRevision = -1;
        ignoreExternalChanges = false;
        latestCommittedRevision = -1;
        checkForDirectoriesExistence = false;
    }

    /**
     * Only GsNetworkException is retried; each pass builds a new SVNRepository after the pool is
     * disposed, and any other exception leaves at once. When the counter runs out, the last
     * network exception is rethrown, and a pass that succeeds ends the loop through the break.
     */
    @Override
    public void doRun(IGsProgress progress) throws GsException {
        GsRepositoryUtils.makeSureReposiotryUuidIsCached(remote);
        // The refusal happens before any session is created, so a root deletion fails without
        // touching the server.
        checkForProjectUrlDeletion();

        GsRetryCounter retryCounter = getRetryCounter() == null ? GsRetryCounter.NO_RETRY : getRetryCounter();

        GsNetworkException networkException = null;
        SVNCommitInfo commitInfo = null;
        while (retryCounter.shouldRetry()) {
            // Read again on every pass because doRunNoRetry works on a local copy of the flag and
            // the field itself is never changed by a run.
            boolean createUrlIfNeeded = isCreateUrlIfNeeded();
            SVNRepository svnRepository = createSvnRepository(createUrlIfNeeded);
            try {
                commitInfo = doRunNoRetry(progress, svnRepository, commitInfo, createUrlIfNeeded);
                // Applies post-commit author and date only after a revision exists; failures in
                // that step are logged, not thrown, so they cannot trigger a retry of a commit
                // that already went through.
                maybeUpdateAuthorAndDateRevisionProperties(svnRepository, commitInfo);
                networkException = null;
            } catch (GsNetworkException e) {
                networkException = e;
                retryCounter.onNetworkException();
                // Sessions in the pool may hold the broken connection, so they are discarded
                // before the next pass opens a new one.
                repository.getSvnRepositoryPool().dispose();
                if (retryCounter.shouldRetry()) {
                    GsAssert.getLogger().error("Temporary network problems, retrying", e);
                }
                continue;
            }
            break;
        }

        if (networkException != null) {
            throw networkException;
        }
    }

    private void checkForProjectUrlDeletion() throws GsException {
        if (isProjectUrlDeletion()) {
            throw new GsException("Unable to translate deletion or replacement of project root to SVN");
        }
    }

    /**
     * The project root is meant in two cases: the binding's SVN branch path is empty and the run
     * deletes or replaces the branch, or any extra deletion path is the empty string. Example:
     * deleting a binding whose branch path is "" returns true.
     */
    private boolean isProjectUrlDeletion() {
        if (isInitialLayoutPattern(branchBinding) && (branchDeletionOnlyMode || replaceExistingBranch)) {
            return true;
        }

        if (additionalPathsToDelete != null) {
            for (String pathToDelete : additionalPathsToDelete) {
                if (pathToDelete.length() == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isInitialLayoutPattern(@Nullable GsBranchBinding branchBinding) {
        return branchBinding != null && branchBinding.getSvnBranch().length() == 0;
    }

    /**
     * In create-URL mode the session is first pointed at svnUrl and its existence probed at HEAD;
     * if it exists, the run continues as an ordinary commit, otherwise the session moves to the
     * repository root and urlPrefix is recomputed. Then one of three paths runs: commit to the
     * existing branch, branch creation retried on retriable out-of-date errors, or a single
     * creation attempt.
     */
    private SVNCommitInfo doRunNoRetry(IGsProgress progress, SVNRepository svnRepository, SVNCommitInfo commitInfo, boolean createUrlIfNeeded) throws GsException {
        if (createUrlIfNeeded) {
            setCorrectLocation(svnRepository, false);
            if (dirExists(svnRepository, "", -1)) {
                createUrlIfNeeded = false;
            } else {
                setCorrectLocation(svnRepository, true);
            }
        }

        if (!shouldCreateNewBranch()) {
            if (!createUrlIfNeeded) {
                // The branch URL cannot exist yet when it is about to be created, so the check is
                // only made in the ordinary case.
                checkForUrlExistence(remote, branchBinding);
            }
            commitInfo = commitDiff(svnRepository, branchBinding, null, oldTreeId, newTreeId, progress, createUrlIfNeeded);
        } else if (autoRetry) {
            boolean retry;
            int retries = RETRIES;
            do {
                retry = false;
                try {
                    retries--;
                    commitInfo = commitDiff(svnRepository, newBranchBinding, branchBinding, oldTreeId, newTreeId, progress, createUrlIfNeeded);
                } catch (GsOutOfDateException e) {
                    if (retries == 0) {
                        throw e;
                    }

                    if (!e.canRetry()) {
                        throw e;
                    }
                    retry = true;
                }
            } while (autoRetry && retry);
        } else {
            commitInfo = commitDiff(svnRepository, newBranchBinding, branchBinding, oldTreeId, newTreeId, progress, createUrlIfNeeded);
        }
        return commitInfo;
    }

    private SVNRepository createSvnRepository(boolean createUrlIfNeeded) throws GsException {
        SVNRepository svnRepository = remote.createRepository(svnUrl, true);
        setCorrectLocation(svnRepository, createUrlIfNeeded);
        return svnRepository;
    }

    /**
     * In create mode the session moves to the repository root and urlPrefix is set to svnUrl
     * relative to it, so a svnUrl that is the root plus foo/bar gives foo/bar; otherwise the
     * session points straight at svnUrl and urlPrefix is left alone.
     */
    private void setCorrectLocation(SVNRepository svnRepository, boolean createUrlIfNeeded) throws GsException {
        try {
            if (createUrlIfNeeded) {
                SVNURL repositoryRoot = getRepositoryRoot(svnRepository);
                calculateUrlPrefix(GsSvnUrl.createInstance(repositoryRoot));
                svnRepository.setLocation(repositoryRoot, false);
            } else {
                svnRepository.setLocation(svnUrl.url(), false);
            }
        } catch (SVNException e) {
            throw GsException.wrap(e);
        }
    }

    /**
     * getRepositoryRoot(false) can return null while SVNKit has not yet talked to the server, so a
     * second call with true forces the round trip.
     */
    private SVNURL getRepositoryRoot(SVNRepository svnRepository) throws SVNException {
        SVNURL repositoryRoot = svnRepository.getRepositoryRoot(false);
        if (repositoryRoot == null) {
            repositoryRoot = svnRepository.getRepositoryRoot(true);
        }
        return repositoryRoot;
    }

    /**
     * With the FSFS_BASIC_AUTH_MANAGER strategy the commit session authenticates as the target
     * author with an empty password, so the server records that name as the revision author
     * without any revision property being sent.
     */
    private void updateSvnRepositoryAuthenticationManager(SVNRepository svnRepository) {
        String username = getTargetCommitAuthor();
        if (username != null && getTargetCommitAuthorSettingStrategy() == TargetCommitAuthorSettingStrategy.FSFS_BASIC_AUTH_MANAGER) {
            svnRepository.setAuthenticationManager(new BasicAuthenticationManager(username, ""));
        }
    }

    /**
     * Tree ids may be null only in the branch-only modes; creation-only mode also needs a new
     * branch binding, and the two only-modes are mutually exclusive.
     */
    @Override
    protected void checkParams() throws GsException {
        GsAssert.assertNotNull(commitMessage);
        GsAssert.assertNotNull(remote);
        if (!branchCreationOnlyMode && !branchDeletionOnlyMode) {
            GsAssert.assertNotNull(oldTreeId);
            GsAssert.assertNotNull(newTreeId);
        }
        GsAssert.assertNotNull(branchBinding);
        GsAssert.assertNotNull(svnUrl);
        if (branchCreationOnlyMode) {
            GsAssert.assertNotNull(newBranchBinding);
        }
        GsAssert.assertTrue(!(branchCreationOnlyMode && branchDeletionOnlyMode));
    }

    public void setIgnoreNotModified(boolean ignoreNotModified) {
        this.ignoreNotModified = ignoreNotModified;
    }

    public void setSvnUrl(GsSvnUrl svnUrl) {
        this.svnUrl = svnUrl;
    }

    public void setNewBranchBinding(GsBranchBinding newBranchBinding) {
        this.newBranchBinding = newBranchBinding;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public void setBranchCreationOnlyMode(boolean branchCreationOnlyMode) {
        this.branchCreationOnlyMode = branchCreationOnlyMode;
    }

    public void setReplaceExistingBranch(boolean replaceExistingBranch) {
        this.replaceExistingBranch = replaceExistingBranch;
    }

    @SuppressWarnings("UnusedDeclaration")
    public SVNCommitInfo getCommitInfo() {
        return commitInfo;
    }

    /**
     * Returns -1 when no revision was made, for example when ignoreNotModified aborted an edit
     * that changed nothing.
     */
    public long getCommittedRevision() {
        return getCommitInfo() == null ? -1 : getCommitInfo().getNewRevision();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setRefinedRenames(boolean refinedRenames) {
        this.refinedRenames = refinedRenames;
    }

    public void setDetectRenames(boolean detectRenames) {
        this.detectRenames = detectRenames;
    }

    public void setCopyFromRevision(long copyFromRevision) {
        this.copyFromRevision = copyFromRevision;
    }

    public void setMergeInfoUpdate(GsMergeInfoUpdate mergeInfoUpdate) {
        this.mergeInfoUpdate = mergeInfoUpdate;
    }

    public void setAutoPropsApplier(IGsAutoPropsApplier autoPropsApplier) {
        this.autoPropsApplier = autoPropsApplier;
    }

    public void setBranchDeletionOnlyMode(boolean branchDeletionOnlyMode) {
        this.branchDeletionOnlyMode = branchDeletionOnlyMode;
    }

    public void setTargetCommitAuthor(String targetCommitAuthor) {
        this.targetCommitAuthor = targetCommitAuthor;
    }

    public void setTargetCommitDate(Date targetCommitDate) {
        this.targetCommitDate = targetCommitDate;
    }

    public void setAdditionalPathsToDelete(Set<String> additionalPathsToDelete) {
        this.additionalPathsToDelete = additionalPathsToDelete;
    }

    public String getTargetCommitAuthor() {
        return targetCommitAuthor;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Date getTargetCommitDate() {
        return targetCommitDate;
    }

    public void setCreateUrlIfNeeded(boolean createUrlIfNeeded) {
        this.createUrlIfNeeded = createUrlIfNeeded;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isCreateUrlIfNeeded() {
        return createUrlIfNeeded;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isCheckForDirectoriesExistence() {
        return checkForDirectoriesExistence;
    }

    public void setCheckForDirectoriesExistence(boolean checkForDirectoriesExistence) {
        this.checkForDirectoriesExistence = checkForDirectoriesExistence;
    }

    @SuppressWarnings("UnusedDeclaration")
    public IGsSvnRepositoryConfigurator getPerCommitSvnRepositoryConfigurator() {
        return perCommitSvnRepositoryConfigurator;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setPerCommitSvnRepositoryConfigurator(IGsSvnRepositoryConfigurator perCommitSvnRepositoryConfigurator) {
        this.perCommitSvnRepositoryConfigurator = perCommitSvnRepositoryConfigurator;
    }

    public void setCommitEditorCallback(@NotNull IGsCommitEditorCallback commitEditorCallback) {
        this.commitEditorCallback = commitEditorCallback;
    }

    public GsRetryCounter getRetryCounter() {
        return retryCounter;
    }

    public void setRetryCounter(GsRetryCounter retryCounter) {
        this.retryCounter = retryCounter;
    }

    public void setLatestCommittedRevision(long latestCommittedRevision) {
        this.latestCommittedRevision = latestCommittedRevision;
    }

    public void setTargetCommitAuthorSettingStrategy(TargetCommitAuthorSettingStrategy targetCommitAuthorSettingStrategy) {
        this.targetCommitAuthorSettingStrategy = targetCommitAuthorSettingStrategy;
    }

    public void setTargetCommitDateSettingStrategy(TargetCommitDateSettingStrategy targetCommitDateSettingStrategy) {
        this.targetCommitDateSettingStrategy = targetCommitDateSettingStrategy;
    }

    private TargetCommitAuthorSettingStrategy getTargetCommitAuthorSettingStrategy() {
        return targetCommitAuthorSettingStrategy;
    }

    private TargetCommitDateSettingStrategy getTargetCommitDateSettingStrategy() {
        return targetCommitDateSettingStrategy;
    }

    public void setRevisionProperties(SVNProperties revisionProperties) {
        this.revisionProperties = revisionProperties;
    }

    public void setIgnoreExternalChanges(boolean ignoreExternalChanges) {
        this.ignoreExternalChanges = ignoreExternalChanges;
    }

    private void calculateUrlPrefix(@NotNull GsSvnUrl svnRepositoryRoot) throws GsFormatException {
        urlPrefix = GsPathUtil.getRelativePath(svnRepositoryRoot, svnUrl);
    }

    @Nullable
    private String getUrlPrefix() throws GsException {
        return urlPrefix;
    }

    public void setCommitInfo(SVNCommitInfo commitInfo) {
        this.commitInfo = commitInfo;
    }

    /**
     * svnUrl starts as the remote's URL; a later setSvnUrl call replaces it for every location and
     * existence check.
     */
    private void setSvnRemote(GsSvnRemote remote) {
        this.remote = remote;
        setSvnUrl(remote.getUrl());
    }

    /**
     * Calls load on every construction, so edits to the config between operations are picked up by
     * the next instance.
     */
    private void readAdditionalConfig() throws GsException {
        GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
        additionalConfig.load();
        processExternals = additionalConfig.isProcessExternals();
        processIgnores = additionalConfig.isProcessIgnores();
        processEols = additionalConfig.isProcessEols();
        processOtherProperties = additionalConfig.isProcessOtherProperties();
    }

    @Override
    protected void setupDefaultValues() {
        setCommitMessage("");
        setIgnoreNotModified(true);
        setNewBranchBinding(null);
        setAutoRetry(false);
        setBranchCreationOnlyMode(false);
        setReplaceExistingBranch(false);
        setRefinedRenames(true);
        setCopyFromRevision(-1);
        setAutoPropsApplier(IGsAutoPropsApplier.DEFAULT);
        setBranchDeletionOnlyMode(false);
        setRevisionProperties(null);
    }

    /**
     * Checks svnUrl plus the branch path at HEAD; a missing path raises GsOutOfDateException, with
     * a deletion-specific message in deletion-only mode.
     */
    private void checkForUrlExistence(GsSvnRemote remote, GsBranchBinding branchBinding) throws GsException {
        final String path = branchBinding.getSvnBranch();
        final GsSvnUrl svnUrlToCheck = svnUrl.appendPath(path, false);
        if (!remote.isUrlExists(svnUrlToCheck, -1, true) && !shouldCreateNewBranch()) {
            if (!branchDeletionOnlyMode) {
                throw new GsOutOfDateException("Cannot commit: SVN URL " + svnUrlToCheck + " does not exist in the repository in r" + currentRevision);
            } else {
                throw new GsOutOfDateException("Cannot delete '" + path + "': it doesn't exist in the repository");
            }
        }
    }

    /**
     * Runs the steps before the edit: refuses deleting an already deleted branch, probes which
     * parents of urlPrefix exist when the URL may be created, and probes the branch path only when
     * the full prefix exists, since otherwise nothing under it can exist and an empty set is used.
     * It then repositions the session, runs the configurator and opens the commit editor that the
     * editor-level commitDiff drives.
     */
    private SVNCommitInfo commitDiff(SVNRepository svnRepository,
                                     GsBranchBinding branch, GsBranchBinding copyFrom,
                                     GsObjectId oldId, GsObjectId newId,
                                     IGsProgress progress,
                                     boolean createUrlIfNeeded) throws GsException {
        SVNCommitInfo commitInfo;
        try {
            ISVNEditor commitEditor;
            Set<String> existingParentsOfUrlPrefix;
            Set<String> existingPaths;
            if (branchDeletionOnlyMode) {
                checkIfAlreadyDeleted(branch);
            }
            if (createUrlIfNeeded) {
                existingParentsOfUrlPrefix = checkParentsOfUrlPrefixExistence(remote, createUrlIfNeeded);
            } else {
                existingParentsOfUrlPrefix = null;
            }
            final boolean urlExists;
            if (createUrlIfNeeded && existingParentsOfUrlPrefix != null) {
                // The URL exists only if urlPrefix itself is among the existing parents returned
                // by the probe, which always contains the root "".
                urlExists = existingParentsOfUrlPrefix.contains(getUrlPrefix());
            } else {
                urlExists = true;
            }
            if (urlExists) {
                existingPaths = checkBranchPathForExistence(remote, branch, currentRevision);
            } else {
                existingPaths = Collections.emptySet();
            }

            if (createUrlIfNeeded && existingParentsOfUrlPrefix != null) {
                String existingPath = "";
                for (String path : existingParentsOfUrlPrefix) {
                    if (GsPathUtil.isAncestor(path, existingPath, false)) {
                        existingPath = path;
                    }
                }
                SVNURL existingUrl = getRepositoryRoot(svnRepository);
                existingUrl = existingUrl.appendPath(existingPath, false);
                calculateUrlPrefix(GsSvnUrl.createInstance(existingUrl));
            } else {
                // In create mode the session is positioned at the repository root by
                // setCorrectLocation below; here it is pointed back at svnUrl, where the branch
                // path is resolved.
                svnRepository.setLocation(svnUrl.url(), false);
            }
            setCorrectLocation(svnRepository, createUrlIfNeeded);

            configureWithConfigurator(svnRepository, false);

            commitEditor = createSvnCommitEditor(svnRepository);
            commitInfo = commitDiff(commitEditor, branch, copyFrom, oldId, newId, progress, existingPaths, existingParentsOfUrlPrefix, createUrlIfNeeded);
        } catch (SVNException e) {
            throw GsException.wrap(e);
        }
        return commitInfo;
    }

    private void configureWithConfigurator(@NotNull SVNRepository svnRepository, boolean beforePreRevPropChange) {
        getPerCommitSvnRepositoryConfigurator().configure(svnRepository, beforePreRevPropChange);
    }

    /**
     * The authentication manager is replaced before getCommitEditor, so the commit is opened under
     * the target author's credentials when that strategy applies.
     */
    @NotNull
    private ISVNEditor createSvnCommitEditor(@NotNull SVNRepository svnRepository) throws SVNException {
        updateSvnRepositoryAuthenticationManager(svnRepository);
        return svnRepository.getCommitEditor(commitMessage, null, false, getRevisionProperties(), null);
    }

    /**
     * Adds svn:date when the date strategy is FSFS_WITHIN_TRANSACTION and svn:author when the
     * author strategy is WITHIN_AND_AFTER_TRANSACTION, then copies the user-supplied revision
     * properties over them, so a user value for the same key wins. The result is never null, only
     * possibly empty.
     */
    @Nullable
    private SVNProperties getRevisionProperties() {
        SVNProperties svnProperties = new SVNProperties();
        if (getTargetCommitDate() != null && getTargetCommitDateSettingStrategy() == TargetCommitDateSettingStrategy.FSFS_WITHIN_TRANSACTION) {
            Date date = getTargetCommitDate();
            svnProperties.put("svn:date", SVNDate.formatDate(date));
        }
        if (getTargetCommitAuthor() != null && getTargetCommitAuthorSettingStrategy() == TargetCommitAuthorSettingStrategy.WITHIN_AND_AFTER_TRANSACTION) {
            String author = getTargetCommitAuthor();
            svnProperties.put("svn:author", author);
        }
        if (revisionProperties != null) {
            svnProperties.putAll(revisionProperties);
        }
        return svnProperties;
    }

    /**
     * info at HEAD returns null for a missing path, and that case is reported as out of date
     * rather than committing a deletion that the server would reject.
     */
    private void checkIfAlreadyDeleted(GsBranchBinding branch) throws GsException, SVNException {
        SVNRepository checkExistenceSvnRepository = remote.createOrReuseSvnRepository();
        boolean alreadyDeleted = checkExistenceSvnRepository.info(branch.getSvnBranch(), -1) == null;
        if (alreadyDeleted) {
            throw new GsOutOfDateException("The directory " + branchBinding.getSvnBranch() + " is already deleted");
        }
    }

    /**
     * Opens the root, parents and branch through addOrOpenBranch, then either commits the tree
     * diff or, in the branch-only modes, closes one directory per segment of the branch path (two
     * for branches/b1) and closes the edit. Any Throwable aborts the edit so no server transaction
     * stays open; an abort failure is only logged so the original error is the one rethrown.
     */
    private SVNCommitInfo commitDiff(ISVNEditor editor,
                                     GsBranchBinding branch, GsBranchBinding copyFrom,
                                     GsObjectId oldId, GsObjectId newId,
                                     IGsProgress progress,
                                     Set<String> existingPaths,
                                     Set<String> existingParentsOfUrlPrefix,
                                     boolean createUrlIfNeeded) throws GsException {
        final IGsEditor gsEditor = createEditor(editor, existingParentsOfUrlPrefix, existingPaths, createUrlIfNeeded);

        try {
            addOrOpenBranch(gsEditor, branch, copyFrom, existingPaths, progress);

            if (!branchCreationOnlyMode && !branchDeletionOnlyMode) {

                final boolean modified;
                try {
                    // A merge-info change counts as a modification, so a commit whose trees are
                    // identical but whose merge info changed is not dropped by ignoreNotModified.
                    modified = applyMergeInfo(gsEditor);
                } catch (SVNException e) {
                    throw GsException.wrap(e);
                } catch (IOException e) {
                    throw GsException.wrap(e);
                }

                final String branchPrefix;
                final String copyFromBranchPrefix;

                branchPrefix = branch.getSvnBranch();
                final SVNCommitInfo commitInfo;
                copyFromBranchPrefix = copyFrom == null ? null : copyFrom.getSvnBranch();
                commitInfo = commitTreesDiffAlternative(oldId, newId, progress, branchPrefix, copyFromBranchPrefix, gsEditor, modified);
                return commitInfo;
            } else {
                try {
                    for (String parent = branch.getSvnBranch(); parent.length() > 0; parent = GsPathUtil.getParent(parent)) {
                        gsEditor.closeDir();
                    }
                    SVNCommitInfo commitInfo = gsEditor.closeEdit();
                    setCommitInfo(commitInfo);
                    return commitInfo;
                } catch (SVNException e) {
                    throw GsException.wrap(e);
                } catch (IOException e) {
                    throw GsException.wrap(e);
                }
            }
        } catch (Throwable t) {
            if (gsEditor != null) {
                try {
                    gsEditor.abortEdit();
                } catch (SVNException e) {
                    GsAssert.getLogger().error(e.getMessage(), e);
                } catch (IOException e) {
                    GsAssert.getLogger().error(e.getMessage(), e);
                }
            }
            throw GsException.wrap(t);
        }
    }

    private boolean applyMergeInfo(IGsEditor editor) throws GsException, IOException, SVNException {
        if (mergeInfoUpdate == null) {
            return false;
        }
        mergeInfoUpdate.changeMergeInfo(editor);
        return true;
    }

    /**
     * An explicitly set latest committed revision wins; otherwise the remote's latest fetched
     * revision is read once and reused for the rest of the run.
     */
    private long getLatestCommittedRevision(GsSvnRemote remote) throws GsException {
        if (latestCommittedRevision != -1) {
            return latestCommittedRevision;
        }

        if (latestFetchedRevision == -1) {
            latestFetchedRevision = remote.getLatestFetchedRevision();
        }

        return latestFetchedRevision;
    }

    /**
     * The root "" is always counted as existing. Each parent of urlPrefix is probed at HEAD in the
     * reversed order of the walk, and once one is found every later path in that order is added
     * without another server call.
     */
    private Set<String> checkParentsOfUrlPrefixExistence(GsSvnRemote remote, boolean createUrlIfNeeded) throws GsException {
        final Set<String> existingPaths = new HashSet<String>();
        SVNRepository checkExistenceRepository = remote.createOrReuseSvnRepository();
        setCorrectLocation(checkExistenceRepository, createUrlIfNeeded);

        final String urlPrefix = GsAssert.assertNotNull(getUrlPrefix());

        existingPaths.add("");

        final Iterable<String> parentsWalk = GsPathUtil.walkParentPaths(urlPrefix, 1, true);
        List<String> parentPaths = new ArrayList<String>();
        for (String parentPath : parentsWalk) {
            parentPaths.add(parentPath);
        }
        Collections.reverse(parentPaths);
        boolean exists = false;
        for (String path : parentPaths) {
            if (exists || dirExists(checkExistenceRepository, path, -1)) {
                existingPaths.add(path);
                exists = true;
            }
        }

        return existingPaths;
    }

    /**
     * Paths are relative to svnUrl; an empty branch path means the branch is svnUrl itself, so
     * nothing needs probing. Otherwise each parent from the walk and the branch path itself are
     * probed at HEAD, one server round trip each.
     */
    private Set<String> checkBranchPathForExistence(GsSvnRemote remote, GsBranchBinding branchBinding, long currentRevision) throws GsException {
        final Set<String> existingPaths = new HashSet<String>();
        final String svnBranch = branchBinding.getSvnBranch();
        if (svnBranch.length() == 0) {
            return existingPaths;
        }
        SVNRepository checkExistenceRepository = remote.createOrReuseSvnRepository();

        try {
            checkExistenceRepository.setLocation(svnUrl.url(), false);
        } catch (SVNException e) {
            throw GsException.wrap(e);
        }

        final Iterable<String> parentsWalk = GsPathUtil.walkParentPaths(svnBranch, 1, false);

        for (String path : parentsWalk) {
            if (dirExists(checkExistenceRepository, path, -1)) {
                existingPaths.add(path);
            }
        }

        if (dirExists(checkExistenceRepository, svnBranch, -1)) {
            existingPaths.add(svnBranch);
        }

        return existingPaths;
    }

    /**
     * Editor calls must come in tree order: target revision, root, every parent directory (opened
     * if present, added if missing), then the branch directory, which is deleted and re-added,
     * only deleted, or opened at currentRevision. SVN errors that mean the layout changed
     * concurrently become GsOutOfDateException marked retriable, checksum mismatches become
     * GsChecksumException.
     */
    private void addOrOpenBranch(IGsEditor gsEditor, GsBranchBinding branch, GsBranchBinding copyFrom, Set<String> existingPaths, IGsProgress progress) throws GsException {
        try {
            final String svnBranch = branch.getSvnBranch();

            progress.setProgressText(getLatestCommittedRevision(remote), "", true, GsProgressMessage.COMMIT_OPEN_DIR, -1);

            gsEditor.targetRevision(-1);
            gsEditor.openRoot(getRevisionToDeclare("", existingPaths, getLatestCommittedRevision(remote)));

            if (svnBranch.length() == 0) {
                return;
            }
            final Iterable<String> parentsWalk = GsPathUtil.walkParentPaths(svnBranch, 1, false);
            for (String path : parentsWalk) {
                openOrAddDir(existingPaths, gsEditor, path, getRevisionToDeclare(path, existingPaths, getLatestCommittedRevision(remote)), progress);
            }
            if (shouldCreateNewBranch() || branchDeletionOnlyMode) {

                // An existing target may only be deleted when replacement is allowed or the run is
                // a deletion; a missing target in deletion-only mode is reported as out of date.
                if (existingPaths.contains(svnBranch)) {
                    if (shouldCreateNewBranch() && !replaceExistingBranch) {
                        throw new GsOutOfDateException("Cannot create '" + newBranchBinding.getSvnBranch() + "': it already exists in the repository");
                    }

                    progress.setProgressText(getLatestCommittedRevision(remote), svnBranch, true, GsProgressMessage.COMMIT_DELETE_DIR, -1);
                    commitEditorCallback.beforeDeleteBranch(gsEditor, svnBranch);
                    gsEditor.deleteEntry(svnBranch, ignoreExternalChanges ? -1 : getLatestCommittedRevision(remote));
                    commitEditorCallback.afterDeleteBranch(gsEditor, svnBranch);
                } else if (branchDeletionOnlyMode) {
                    throw new GsOutOfDateException("Cannot delete '" + branchBinding.getSvnBranch() + "': it doesn't exist in the repository");
                }

                if (!branchDeletionOnlyMode) {
                    progress.setProgressText(getLatestCommittedRevision(remote), svnBranch, true, GsProgressMessage.COMMIT_ADD_DIR, -1);
                    commitEditorCallback.beforeAddBranch(gsEditor, svnBranch);
                    // Without a copy source the directory is added empty; otherwise it is copied
                    // at copyFromRevision, or at currentRevision when that is -1. Example:
                    // copyFromRevision -1 and currentRevision 120 copy from r120.
                    gsEditor.addDir(svnBranch, copyFrom == null ? null : copyFrom.getSvnBranch(), copyFrom == null ? -1 : getSourceRevision() != -1 ? getSourceRevision() : currentRevision);
                    commitEditorCallback.afterAddBranch(gsEditor, svnBranch);
                }

            } else {
                progress.setProgressText(currentRevision, svnBranch, true, GsProgressMessage.COMMIT_ADD_DIR, -1);
                commitEditorCallback.beforeOpenBranch(gsEditor, svnBranch);
                gsEditor.openDir(svnBranch, currentRevision);
                commitEditorCallback.afterOpenBranch(gsEditor, svnBranch);
            }
        } catch (IOException e) {
            throw GsException.wrap(e);
        } catch (SVNException e) {
            SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
            if (errorCode == SVNErrorCode.CHECKSUM_MISMATCH) {
                throw new GsChecksumException(e);
            }
            if (errorCode == SVNErrorCode.FS_NOT_DIRECTORY) {
                throw new GsOutOfDateException(e, true);
            }
            if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
                throw new GsOutOfDateException(e, true);
            }
            if (errorCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
                throw new GsOutOfDateException(e, true);
            }
            if (errorCode == SVNErrorCode.FS_CONFLICT) {
                throw new GsOutOfDateException(e, true);
            }
            throw GsException.wrap(e);
        }
    }

    /**
     * Chooses the base revision declared when opening a directory: the given default, normally the
     * latest committed revision, is used for the direct parent of the branch to delete, of a new
     * branch and of every extra path to delete, so the server checks those parents are current. A
     * directory that has a known existing child one level deeper gets -1; everything else gets the
     * default. Example: with existing paths {branches, branches/b1}, the root gets -1; for a new
     * branch branches/b2, branches (depth 1) is its depth-2 child's parent and gets the default.
     */
    private long getRevisionToDeclare(String path, Set<String> existingPaths, long defaultRevision) {
        if (ignoreExternalChanges) {
            return -1;
        }

        int depth = GsPathUtil.getDepth(path);

        if (branchDeletionOnlyMode) {
            if (GsPathUtil.isAncestor(branchBinding.getSvnBranch(), path, true) && GsPathUtil.getDepth(branchBinding.getSvnBranch()) == (depth + 1)) {
                return defaultRevision;
            }
        }

        if (shouldCreateNewBranch()) {
            if (GsPathUtil.isAncestor(newBranchBinding.getSvnBranch(), path, true) && GsPathUtil.getDepth(newBranchBinding.getSvnBranch()) == (depth + 1)) {
                return defaultRevision;
            }
        }

        if (additionalPathsToDelete != null) {
            for (String pathToDelete : additionalPathsToDelete) {
                if (GsPathUtil.isAncestor(pathToDelete, path, true) && GsPathUtil.getDepth(pathToDelete) == (depth + 1)) {
                    return defaultRevision;
                }
            }
        }

        for (String existingPath : existingPaths) {
            if (GsPathUtil.isAncestor(existingPath, path, true) && GsPathUtil.getDepth(existingPath) == (depth + 1)) {
                return -1;
            }
        }
        return defaultRevision;
    }

    /**
     * Layers wrap each other from the inside out: the SVNKit editor, debug logging, revision
     * correction, an optional existence check, an optional sub-path layer that prepends urlPrefix
     * and adds missing parents, delayed access with property init parameters and the layout, and
     * an optional force-visit layer for extra deletions. Calls enter at the outermost layer;
     * because the sub-path layer sits outside revision correction, correction sees absolute paths
     * exactly when createUrlIfNeeded is true.
     */
    private IGsEditor createEditor(ISVNEditor editor, Set<String> existingParentsOfUrlPrefix, Set<String> existingPaths, boolean createUrlIfNeeded) throws GsException {
        IGsEditor gsEditor;
        gsEditor = new GsSimpleEditor(editor);
        gsEditor = new GsDebugEditor(gsEditor, GsAssert.getLogger());
        gsEditor = createRevisionCorrectionEditor(gsEditor, createUrlIfNeeded, existingParentsOfUrlPrefix, existingPaths);
        if (isCheckForDirectoriesExistence()) {
            gsEditor = new GsCheckExistenceEditor(gsEditor, currentRevision, existingPaths, remote, svnUrl, createUrlIfNeeded);
        }
        if (createUrlIfNeeded) {
            gsEditor = createSubPathEditorThatCreatesUrlIfRequired(gsEditor, existingParentsOfUrlPrefix);
        }
        GsDelayedAccessEditor delayedAccessEditor = new GsDelayedAccessEditor(gsEditor, false);
        delayedAccessEditor.setInitParameters(new GsInitParameters(processExternals, processIgnores, processEols, true, processOtherProperties));
        delayedAccessEditor.setRepositoryLayout(remote.getRemoteConfig().getRepositoryLayout());
        gsEditor = delayedAccessEditor;
        if (additionalPathsToDelete != null) {
            gsEditor = createForceVisitEditorThatDeletesPaths(gsEditor, additionalPathsToDelete);
        }
        return gsEditor;
    }

    /**
     * Records which paths this commit adds (missing parents of urlPrefix, missing parents of a new
     * branch, the new branch itself) and deletes (extra paths, and the branch in deletion-only
     * mode), all prefixed with urlPrefix or "" when it is null; the target branch path is
     * registered as the path exempt from correction.
     */
    private GsRevisionCorrectionEditor createRevisionCorrectionEditor(IGsEditor gsEditor, boolean createUrlIfNeeded, Set<String> existingParentsOfUrlPrefix, Set<String> existingPaths) throws GsException {
        final boolean pathsAbsolute = createUrlIfNeeded;

        final GsRevisionCorrectionEditor revisionCorrectionEditor = new GsRevisionCorrectionEditor(gsEditor);
        revisionCorrectionEditor.setPathsAbsolute(pathsAbsolute);
        revisionCorrectionEditor.setUrlPrefix(getUrlPrefix());
        final String noCorrectionRelativePath = newBranchBinding != null ? newBranchBinding.getSvnBranch() : branchBinding.getSvnBranch();
        final String noCorrectionAbsolutePath = getUrlPrefix() == null ? noCorrectionRelativePath : GsPathUtil.concat(getUrlPrefix(), noCorrectionRelativePath);
        revisionCorrectionEditor.setNoCorrectionAbsolutePath(noCorrectionAbsolutePath);


        final String urlPrefixNotNull = getUrlPrefix() == null ? "" : getUrlPrefix();

        Iterable<String> parentPaths;
        if (existingParentsOfUrlPrefix != null) {
            parentPaths = GsPathUtil.walkParentPaths(urlPrefixNotNull, 1, true);
            for (String parentPath : parentPaths) {
                if (!existingParentsOfUrlPrefix.contains(parentPath)) {
                    // In absolute mode the walked parent paths already start at the repository
                    // root, so only relative mode needs urlPrefix prepended.
                    revisionCorrectionEditor.addAddedPath(pathsAbsolute ? parentPath : GsPathUtil.concat(urlPrefixNotNull, parentPath));
                }
            }
        }
        if (newBranchBinding != null) {
            parentPaths = GsPathUtil.walkParentPaths(newBranchBinding.getSvnBranch(), 1, false);
            for (String parentPath : parentPaths) {
                if (existingPaths != null && existingPaths.contains(parentPath)) {
                    continue;
                }
                revisionCorrectionEditor.addAddedPath(GsPathUtil.concat(urlPrefixNotNull, parentPath));
            }
            revisionCorrectionEditor.addAddedPath(GsPathUtil.concat(urlPrefixNotNull, newBranchBinding.getSvnBranch()));
        }

        final List<String> pathsToDelete = new ArrayList<String>();
        if (additionalPathsToDelete != null) {
            pathsToDelete.addAll(additionalPathsToDelete);
        }
        if (branchDeletionOnlyMode) {
            pathsToDelete.add(branchBinding.getSvnBranch());
        }

        for (String pathToDelete : pathsToDelete) {
            revisionCorrectionEditor.addDeletedPath(GsPathUtil.concat(urlPrefixNotNull, pathToDelete));
        }
        return revisionCorrectionEditor;
    }

    /**
     * Each parent of urlPrefix missing from the probed set becomes an 'A' entry with no copy
     * source, so the sub-path editor adds the whole missing chain before the branch contents.
     */
    private IGsEditor createSubPathEditorThatCreatesUrlIfRequired(IGsEditor gsEditor, Set<String> existingParentsOfUrlPrefix) throws GsException {
        IGsEditor subPathEditor = new GsSubPathEditor(gsEditor, getUrlPrefix());
        if (existingParentsOfUrlPrefix != null) {
            Iterable<String> parentPaths = GsPathUtil.walkParentPaths(getUrlPrefix(), 1, true);
            for (String path : parentPaths) {
                if (!existingParentsOfUrlPrefix.contains(path)) {
                    ((GsSubPathEditor) subPathEditor).addPathEntry(new GsChange(path, -1, null, -1, 'A', false));
                }
            }
        }
        return subPathEditor;
    }

    /**
     * Each extra path becomes a 'D' entry based at the latest committed revision; the anonymous
     * subclass wraps the deletion with the callback hooks so callers can act on the editor right
     * before and after it.
     */
    @NotNull
    private IGsEditor createForceVisitEditorThatDeletesPaths(@NotNull IGsEditor gsEditor, @NotNull Set<String> pathsToDelete) throws GsException {
        final GsForceVisitEditor forceVisitEditor = new GsForceVisitEditor(gsEditor);
        for (String path : pathsToDelete) {
            forceVisitEditor.addPathEntry(new GsChange(path, getLatestCommittedRevision(remote), 'D', false) {

                @Override
                public void open(IGsEditor editor, long revision) throws IOException, SVNException, GsException {
                    commitEditorCallback.beforeDeleteAdditionalPath(editor, getPath());
                    super.open(editor, revision);
                    commitEditorCallback.afterDeleteAdditionalPath(editor, getPath());

                }
            });
        }
        return forceVisitEditor;
    }

    /**
     * Scans both trees for renames, optionally refines them into directory renames, restarts the
     * iterators the scan consumed, and works out which directories need forced visits because
     * ignore, attribute, module or rename changes affect their properties. It then walks both
     * trees through property-computing iterators into a GsCommitDiffHandler, checks for
     * cancellation, aborts with null when nothing changed and ignoreNotModified holds, and
     * otherwise closes all directories and the edit. SVN errors here map to non-retriable
     * GsOutOfDateException, and the handler is disposed on every exit.
     */
    private SVNCommitInfo commitTreesDiffAlternative(GsObjectId oldId, GsObjectId newId, IGsProgress progress,
                                                     String branchPrefix, String copyFromBranchPrefix, IGsEditor gsEditor,
                                                     boolean modified) throws GsException {
        GsCommitDiffHandler handler = null;
        try {
            final IGsTreeWalkIterator oldObjectDbIterator = createIterator(oldId);
            final IGsTreeWalkIterator newObjectDbIterator = createIterator(newId);

            final GsRenameDetector renameDetector = detectRenames(oldObjectDbIterator, newObjectDbIterator);

            HashMap<String, String> renames = renameDetector.getRenames();
            final HashMap<String, GsObjectId> originalFiles = renameDetector.getOriginalFiles();
            final SortedSet<String> addedDirs = renameDetector.getAddedDirs();
            // Copied before refineRenames adds directory entries to originalFiles, so
            // removeFilteredRenames treats only the rename targets found by the file scan as
            // files.
            final Set<String> renamedOriginalFiles = new HashSet<String>(originalFiles.keySet());

            if (detectRenames && refinedRenames) {
                refineRenames(renames, originalFiles, oldId, newId);
            }

            GsTreeWalk treeWalk = new GsRenameAwareWalk(renames);
            treeWalk.reset();

            oldObjectDbIterator.restart();
            newObjectDbIterator.restart();

            // When a branch is being created its contents come from the copy source, so existing
            // directories are looked up under the source branch path.
            final Collection<String> emptyDirs = getEmptyDirs(copyFromBranchPrefix == null ? branchPrefix : copyFromBranchPrefix, addedDirs);
            final List<String> pathsWithChangedGitIgnore = new ArrayList<String>();
            final List<String> pathsWithChangedGitAttributes = new ArrayList<String>();
            final List<String> pathsWithChangedModules = new ArrayList<String>();
            final List<String> renamedPaths = new ArrayList<String>();
            final Set<String> pathsWithMaybeAffectedGitAttributes = new HashSet<String>();

            detectRecursivelyChangedPaths(oldId, newId, renames, pathsWithChangedGitIgnore, pathsWithChangedGitAttributes, pathsWithChangedModules, renamedPaths);

            pathsWithMaybeAffectedGitAttributes.addAll(pathsWithChangedGitAttributes);
            // Rename targets are added because a moved path can fall under different
            // .gitattributes rules than its source.
            pathsWithMaybeAffectedGitAttributes.addAll(renames.keySet());

            final IGsTreeWalkIterator oldIterator = buildIterator(oldObjectDbIterator, emptyDirs, pathsWithMaybeAffectedGitAttributes);
            final IGsTreeWalkIterator newIterator = buildIterator(newObjectDbIterator, emptyDirs, pathsWithMaybeAffectedGitAttributes);
            treeWalk.addTree(oldIterator);
            treeWalk.addTree(newIterator);

            treeWalk.setFilter(createFilter(pathsWithChangedGitIgnore, pathsWithChangedGitAttributes, pathsWithChangedModules, renamedPaths));

            treeWalk.setVisitRoot(true);

            final GsPathFilter pathFilter = GsPathFilter.createTranslationPathFilter(
                    repository.getAdditionalConfig().getSkipPatterns(remote.getRemoteId()),
                    repository.getAdditionalConfig().getIncludePaths(remote.getRemoteId()),
                    repository.getAdditionalConfig().getExcludePaths(remote.getRemoteId()));


            final GsPathFilter renamesFilter = createRenamesPathFilter(pathFilter);
            // Renames whose target or source, or any parent of either, the translation filter
            // rejects are dropped, so the handler never copies from or to a path that is not
            // translated.
            removeFilteredRenames(renames, renamesFilter, renamedOriginalFiles, newBranchBinding != null ? newBranchBinding : branchBinding);

            handler = new GsCommitDiffHandler(repository, remote, gsEditor, branchPrefix, copyFromBranchPrefix, currentRevision, copyFromRevision, renames, pathFilter,
                    newBranchBinding != null ? newBranchBinding : branchBinding,
                    autoPropsApplier, pathsWithChangedGitAttributes, pathsWithChangedGitIgnore, pathsWithChangedModules, pathsWithMaybeAffectedGitAttributes, addedDirs, oldIterator, newIterator, progress);
            treeWalk.setHandler(handler);
            treeWalk.walk();

            modified = modified || handler.isModified();

            try {
                progress.checkCancelled();
            } catch (GsCancelException e) {
                gsEditor.abortEdit();
                throw e;
            }

            // Creating a branch or deleting extra paths is a change in itself, so such an edit is
            // committed even when the trees match.
            final boolean branchesCreatedOrDeleted = shouldCreateNewBranch() || (additionalPathsToDelete != null && additionalPathsToDelete.size() > 0);
            if (!modified && !branchesCreatedOrDeleted && ignoreNotModified) {
                gsEditor.abortEdit();
                return null;
            }
            if (!branchDeletionOnlyMode) {
                // One close per segment of the branch path plus the root: for branches/b1 the loop
                // closes b1 and branches and the next call closes the root.
                for (String parent = branchPrefix; parent.length() > 0; parent = GsPathUtil.getParent(parent)) {
                    gsEditor.closeDir();
                }
            }
            gsEditor.closeDir();
            SVNCommitInfo commitInfo = gsEditor.closeEdit();
            setCommitInfo(commitInfo);
            GsAssert.getLogger().info("Committed revision " + getCommittedRevision());
            progress.setProgressText(getCommittedRevision(), "", true, GsProgressMessage.COMMIT_REV_COMMITTED, -1);
            return commitInfo;
        } catch (IOException e) {
            throw GsException.wrap(e); // TODO should commit errors be converted to GsOutOfDateException, too?
        } catch (SVNException e) {
            SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
            if (errorCode == SVNErrorCode.CHECKSUM_MISMATCH) {
                throw new GsChecksumException(e);
            }
            if (errorCode == SVNErrorCode.FS_NOT_DIRECTORY) {
                throw new GsOutOfDateException(e, false);
            }
            if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
                throw new GsOutOfDateException(e, false);
            }
            if (errorCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
                throw new GsOutOfDateException(e, false);
            }
            if (errorCode == SVNErrorCode.FS_CONFLICT) {
                throw new GsOutOfDateException(e, false);
            }
            throw GsException.wrap(e);
        } finally {
            if (handler != null) {
                handler.dispose();
            }
        }
    }

    /**
     * Starts from the translation filter and adds skip filters for the metadata files that the
     * enabled processing options use, so those files take no part in rename handling.
     */
    private GsPathFilter createRenamesPathFilter(GsPathFilter pathFilter) {
        final GsChainFilter renamesFilter = new GsChainFilter();
        renamesFilter.add(pathFilter);
        if (processIgnores) {
            renamesFilter.add(GsPathFilter.SKIP_GIT_IGNORES);
        }
        if (processExternals) {
            renamesFilter.add(GsPathFilter.SKIP_GIT_SVN_EXT_SUBMODULES);
        }

        if (processEols || processOtherProperties) {
            renamesFilter.add(GsPathFilter.SKIP_GIT_ATTRIBUTES);
        }

        if (processOtherProperties) {
            renamesFilter.add(GsPathFilter.SKIP_GIT_SVN_ATTRIBUTES);
        }

        return renamesFilter;
    }

    private void removeFilteredRenames(Map<String, String> renames, GsPathFilter pathFilter, Set<String> renamedOriginalFiles, GsBranchBinding branchBinding) {
        for (Iterator<Map.Entry<String, String>> iterator = renames.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            String path = entry.getKey();
            String copyFromPath = entry.getValue();
            final boolean file = renamedOriginalFiles.contains(path);
            if (rejectedByPathFilter(pathFilter, branchBinding, path, file)) {
                iterator.remove();
            } else if (copyFromPath != null && rejectedByPathFilter(pathFilter, branchBinding, copyFromPath, file)) {
                iterator.remove();
            }
        }
    }

    /**
     * Parents are tested as directories and the path itself as a file or directory per the flag;
     * the first rejection short-circuits the rest.
     */
    private boolean rejectedByPathFilter(GsPathFilter pathFilter, GsBranchBinding branchBinding, String path, boolean file) {
        for (String parentPath : GsPathUtil.walkParentPaths(path, 1, false)) {
            if (pathFilter.reject(branchBinding, parentPath, false)) {
                return true;
            }
        }
        if (pathFilter.reject(branchBinding, path, file)) {
            return true;
        }
        return false;
    }

    /**
     * Walks only entries that differ between the trees, without entering deleted directories, and
     * records the directory of each changed .gitattributes, .gitsvnattributes or .gitignore. For a
     * changed .gitsvnextmodules at the top level it reads both old and new blobs and records the
     * parent of every module path, so a module at lib/ext marks lib; the rename targets are
     * appended last.
     */
    private void detectRecursivelyChangedPaths(final GsObjectId oldTreeId, final GsObjectId newTreeId, final HashMap<String, String> renames, final List<String> pathsWithChangedGitIgnore, final List<String> pathsWithChangedGitAttributes, final List<String> pathsWithChangedModules, final List<String> renamedPaths) throws GsException, IOException, SVNException {
        GsTreeWalk treeWalk = new GsTreeWalk();
        treeWalk.addTree(createIterator(oldTreeId));
        treeWalk.addTree(createIterator(newTreeId));
        treeWalk.setFilter(IGsTreeWalkFilter.ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED);
        treeWalk.setHandler(new IGsTreeWalkHandler() {
            @Override
            public void enter(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
                IGsTreeWalkElement oldElement = treeWalk.get(0);
                IGsTreeWalkElement newElement = treeWalk.get(1);
                final String name;
                // For an added entry the old side is missing, so the name is taken from the new
                // side.
                if (oldElement.isMissing()) {
                    name = newElement.getName();
                } else {
                    name = oldElement.getName();
                }
                if (".gitattributes".equals(name) || ".gitsvnattributes".equals(name)) {
                    pathsWithChangedGitAttributes.add(GsPathUtil.getParent(treeWalk.getPath()));
                } else if (".gitignore".equals(name)) {
                    pathsWithChangedGitIgnore.add(GsPathUtil.getParent(treeWalk.getPath()));
                } else if (".gitsvnextmodules".equals(treeWalk.getPath())) {
                    GsObjectId oldId = oldElement.getId();
                    if (oldId != null) {
                        final GsSvnSubModulesConfig svnSubModulesConfig = new GsSvnSubModulesConfig();
                        svnSubModulesConfig.load(repository.loadBlob(oldId), repository.getPathEncoder());
                        for (GsSvnSubModuleData svnSubModuleData : svnSubModulesConfig) {
                            String path = svnSubModuleData.getPath();
                            pathsWithChangedModules.add(GsPathUtil.getParent(path));
                        }
                    }
                    GsObjectId newId = newElement.getId();
                    if (newId != null) {
                        final GsSvnSubModulesConfig svnSubModulesConfig = new GsSvnSubModulesConfig();
                        svnSubModulesConfig.load(repository.loadBlob(newId), repository.getPathEncoder());
                        for (GsSvnSubModuleData svnSubModuleData : svnSubModulesConfig) {
                            String path = svnSubModuleData.getPath();
                            pathsWithChangedModules.add(GsPathUtil.getParent(path));
                        }
                    }
                }
            }

            @Override
            public void leave(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
                // do nothing
            }
        });
        treeWalk.walk();
        renamedPaths.addAll(renames.keySet());
    }

    /**
     * Attribute, ignore and rename paths are revisited with all their descendants because their
     * effect is inherited; module parents are revisited alone, without their subtree.
     */
    private IGsTreeWalkFilter createFilter(List<String> pathsWithChangedGitIgnore, List<String> pathsWithChangedGitAttributes, List<String> pathsWithChangedModules, List<String> renamedPaths) {
        final List<String> pathsToVisitRecursively = new ArrayList<String>();
        pathsToVisitRecursively.addAll(pathsWithChangedGitAttributes);
        pathsToVisitRecursively.addAll(pathsWithChangedGitIgnore);
        pathsToVisitRecursively.addAll(renamedPaths);
        final List<String> pathsToVisitNotRecursively = new ArrayList<String>();
        pathsToVisitNotRecursively.addAll(pathsWithChangedModules);
        return new GsForceVisitFilter(pathsToVisitRecursively, pathsToVisitNotRecursively);
    }

    /**
     * Uses a separate new session closed in finally. Added directories are checked from the
     * deepest name down (reversing the sorted set puts a/b before a), a directory related to one
     * already found is skipped, and the rest are probed under branchPrefix at the source revision;
     * those present on the server are returned. A null branch binding yields an empty set.
     */
    private Collection<String> getEmptyDirs(String branchPrefix, SortedSet<String> addedDirs) throws GsException {
        SVNRepository checkExistenceSvnRepository = remote.createNewSvnRepository();
        try {
            final Set<String> emptyDirs;
            if (branchBinding == null) {
                emptyDirs = Collections.emptySet();
            } else {
                final List<String> addedDirsSorted = new ArrayList<String>(addedDirs);
                Collections.reverse(addedDirsSorted);
                emptyDirs = new HashSet<String>();
                for (String addedDir : addedDirsSorted) {
                    boolean amongEmptyDirs = false;
                    for (String emptyDir : emptyDirs) {
                        if (GsPathUtil.isAncestor(addedDir, emptyDir, false)) {
                            amongEmptyDirs = true;
                            break;
                        }
                    }
                    if (!amongEmptyDirs) {
                        if (dirExists(checkExistenceSvnRepository, GsPathUtil.concat(branchPrefix, addedDir), getSourceRevision())) {
                            emptyDirs.add(addedDir);
                        }
                    }
                }
            }
            return emptyDirs;
        } finally {
            checkExistenceSvnRepository.closeSession();
        }
    }

    /**
     * Keeps only the deepest entries: each directory removes any of its parents already kept, so
     * {a, a/b, c} ends as {a/b, c}.
     */
    private SortedSet<String> removeParents(SortedSet<String> dirs) {
        final SortedSet<String> filtered = new TreeSet<String>();
        for (String dir : dirs) {
            final Iterable<String> parents = GsPathUtil.walkParentPaths(dir, 0, false);
            for (String parent : parents) {
                if (filtered.contains(parent)) {
                    filtered.remove(parent);
                }
            }
            filtered.add(dir);
        }
        return filtered;
    }

    /**
     * A null tree id becomes an empty iterator, so that side of the diff reads as having no
     * entries.
     */
    private IGsTreeWalkIterator createIterator(GsObjectId oldTreeId) throws GsException {
        return oldTreeId == null ? IGsTreeWalkIterator.EMPTY_ITERATOR : new GsObjectDbIterator(repository, oldTreeId);
    }

    /**
     * Infers directory renames from file renames by voting. The walk records old and new tree ids
     * for the parents of every rename endpoint and, for each renamed entry, adds one vote from its
     * parent directory toward the parent of its source; on leaving a directory the best-voted
     * source is kept. Candidates are then tested deepest first against RENAME_RATE, and an
     * accepted rename adds a vote to the pair of their parents, so renames can climb upward.
     */
    private void refineRenames(final HashMap<String, String> renames, final HashMap<String, GsObjectId> original,
                               final GsObjectId oldTreeId, final GsObjectId newTreeId) throws GsException, IOException, SVNException {
        final Set<String> interesting = new HashSet<String>();
        for (String path : renames.keySet()) {
            final String copyPath = renames.get(path);
            final Iterable<String> interestingPaths = GsPathUtil.walkParentPaths(path, 1, false);
            for (String interestingPath : interestingPaths) {
                interesting.add(interestingPath);
            }
            final Iterable<String> interestingCopyPaths = GsPathUtil.walkParentPaths(copyPath, 1, false);
            for (String interestingPath : interestingCopyPaths) {
                interesting.add(interestingPath);
            }
        }

        final Map<String, GsObjectId> sourceObjectIds = new HashMap<String, GsObjectId>();
        final Map<String, GsObjectId> targetObjectIds = new HashMap<String, GsObjectId>();
        final Map<String, Map<String, Integer>> votes = new HashMap<String, Map<String, Integer>>();
        final Map<String, String> renamedDirectories = new HashMap<String, String>();
        final Map<String, Integer> renamedDirectoriesVotes = new HashMap<String, Integer>();

        GsTreeWalk treeWalk = new GsTreeWalk();
        treeWalk.addTree(createIterator(oldTreeId));
        treeWalk.addTree(createIterator(newTreeId));
        treeWalk.setFilter(IGsTreeWalkFilter.ANY_DIFF);
        treeWalk.setVisitRoot(false);
        treeWalk.setHandler(new IGsTreeWalkHandler() {
            private final Map<String, Integer> total = new HashMap<String, Integer>();

            @Override
            public void enter(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
                final String path = treeWalk.getPath();
                if (interesting.contains(path)) {
                    if (!treeWalk.get(0).isMissing()) {
                        sourceObjectIds.put(path, treeWalk.get(0).getId());
                    }
                    if (!treeWalk.get(1).isMissing()) {
                        targetObjectIds.put(path, treeWalk.get(1).getId());
                    }
                }
                final String parentPath = GsPathUtil.getParent(path);
                if (parentPath.length() == 0) {
                    return;
                }
                increment(parentPath, total);
                if (renames.containsKey(path)) {
                    Map<String, Integer> targets = votes.get(parentPath);
                    if (targets == null) {
                        targets = new HashMap<String, Integer>();
                        votes.put(parentPath, targets);
                    }
                    final String parentOfRename = GsPathUtil.getParent(renames.get(path));
                    // A rename from a top-level source has the root as parent, which cannot be a
                    // rename source, so it casts no vote.
                    if (parentOfRename.length() > 0) {
                        increment(parentOfRename, targets);
                    }
                }
            }

            @Override
            public void leave(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
                String path = treeWalk.getPath();
                getInt(path, total);
                Map<String, Integer> votesForRename = votes.get(path);
                if (votesForRename != null) {
                    String bestCopyPath = null;
                    int bestVote = 0;
                    // Keeps the source with the strictly highest vote; on a tie the one met first
                    // stays.
                    for (String copyPath : votesForRename.keySet()) {
                        final int vote = getInt(copyPath, votesForRename);
                        if (vote > bestVote) {
                            bestVote = vote;
                            bestCopyPath = copyPath;
                        }
                        if (copyPath != null) {
                            renamedDirectories.put(path, bestCopyPath);
                            renamedDirectoriesVotes.put(path, bestVote);
                        }
                    }
                }
            }

        });
        treeWalk.walk();

        // Deepest candidates come out first, so parent pairs added during the loop are shallower
        // and only examined after all their children.
        final PathsSortedByDepth possibleRenames = new PathsSortedByDepth(renamedDirectories);
        while (!possibleRenames.isEmpty()) {
            PathsSortedByDepth.Entry entry = possibleRenames.removeFirstEntry();
            String path = entry.path;
            String copyPath = entry.copyFromPath;
            // The root cannot be renamed, and a directory mapped to itself is no rename.
            if (path.length() == 0 || copyPath.length() == 0 || path.equals(copyPath)) {
                continue;
            }
            GsObjectId pathTreeId = targetObjectIds.get(path);
            GsObjectId copyPathTreeId = sourceObjectIds.get(copyPath);
            int vote = getInt(path, renamedDirectoriesVotes);
            // Both ids are expected because every candidate derives from parents of rename
            // endpoints, which were collected in interesting before the walk.
            GsAssert.assertNotNull(pathTreeId);
            GsAssert.assertNotNull(copyPathTreeId);
            if (isDirectoryRenamed(path, copyPath, pathTreeId, copyPathTreeId, vote)) {
                renames.put(path, copyPath);
                original.put(path, pathTreeId);
                String parentPath = GsPathUtil.getParent(path);
                String parentCopyPath = GsPathUtil.getParent(copyPath);
                if (parentPath.length() > 0 && parentCopyPath.length() > 0) {
                    possibleRenames.addEntry(parentPath, parentCopyPath);
                    increment(parentPath, renamedDirectoriesVotes);
                }
            }
        }
    }

    private void increment(String parentPath, Map<String, Integer> counter) {
        int currentRenamed = getInt(parentPath, counter);
        currentRenamed++;
        counter.put(parentPath, currentRenamed);
    }

    /**
     * The vote must reach the threshold against the entry counts of both the source and the target
     * tree, so a small subset of moved files does not turn a large directory into a rename.
     */
    private boolean isDirectoryRenamed(String path, String copyPath, GsObjectId pathTreeId, GsObjectId copyPathTreeId, int vote) throws GsException {
        return isVoteHighFor(copyPathTreeId, vote, RENAME_RATE) && isVoteHighFor(pathTreeId, vote, RENAME_RATE);
    }

    /**
     * Compares the vote to entry count times rate: a tree with 10 entries needs at least 7 votes
     * at rate 0.7, one with 9 needs 7 since 6.3 rounds no lower.
     */
    private boolean isVoteHighFor(GsObjectId treeId, int vote, double rate) throws GsException {
        final GsTree tree = new GsTree();
        tree.load(repository, treeId, false);
        int entriesCount = tree.size();
        return vote >= entriesCount * rate;
    }

    private static final double RENAME_RATE = 0.7;

    /**
     * Absent keys count as zero, so counters can be incremented without initializing them.
     */
    private Integer getInt(String parentPath, Map<String, Integer> counter) {
        Integer value = counter.get(parentPath);
        return value == null ? 0 : value;
    }

    /**
     * The scan always runs because the added directories and original files it collects are used
     * even when rename detection is off; only the rename matching itself depends on detectRenames.
     */
    private GsRenameDetector detectRenames(IGsTreeWalkIterator oldIterator, IGsTreeWalkIterator newIterator) throws IOException, SVNException, GsException {
        GsTreeWalk treeWalk = new GsTreeWalk();
        treeWalk.addTree(oldIterator);
        treeWalk.addTree(newIterator);
        treeWalk.setFilter(IGsTreeWalkFilter.ANY_DIFF);
        GsRenameDetector renameDetector = new GsRenameDetector(repository);
        renameDetector.scan(treeWalk);
        if (detectRenames) {
            renameDetector.findRenames();
        }
        return renameDetector;
    }

    /**
     * Each tree gets its own properties manager, so SVN properties for the old and new side are
     * computed independently.
     */
    private IGsTreeWalkIterator buildIterator(IGsTreeWalkIterator iterator, Collection<String> emptyDirs, Set<String> pathsWithMaybeAffectedGitAttributes) throws GsException {
        GsPropertiesManager propertiesManager = createPropertiesManager(emptyDirs, pathsWithMaybeAffectedGitAttributes);
        iterator = new GsFullIterator(iterator, propertiesManager, "", true);
        return iterator;
    }

    /**
     * Gitlink removal always comes first and the svn:special provider is always present; the
     * optional providers follow, and the other-properties provider receives the providers added so
     * far, so it has to stay last. The recreation factory rebuilds an identical manager from the
     * same empty directories and attribute paths.
     */
    private GsPropertiesManager createPropertiesManager(final Collection<String> emptyDirs, final Set<String> pathsWithMaybeAffectedGitAttributes) throws GsException {
        GsPropertiesManager propertiesManager = new GsPropertiesManager(repository, remote, emptyDirs, branchBinding, getSourceRevision());
        propertiesManager.addProvider(new GsGitlinkRemovingProvider());
        if (GsRepositoryUtils.isExecutableSupported(repository)) {
            GsExecutableProvider executableProvider = new GsExecutableProvider();
            propertiesManager.addProvider(executableProvider);
        }
        propertiesManager.addProvider(new GsSvnSpecialProvider(repository, remote, branchBinding, -1));
        if (processIgnores) {
            GsSvnIgnoreProvider svnIgnoreProvider = new GsSvnIgnoreProvider(repository);
            propertiesManager.addProvider(svnIgnoreProvider);
        }
        if (processExternals) {
            GsSvnExternalsProvider svnExternalsProvider = new GsSvnExternalsProvider(repository, remote, branchBinding);
            propertiesManager.addProvider(svnExternalsProvider);
        }
        if (processEols) {
            final GsSvnEolStyleProvider eolStyleProvider = new GsSvnEolStyleProvider(repository, propertiesManager.getGitSvnAttributesTree());
            eolStyleProvider.setPathsToRestrictPropertiesCalculation(pathsWithMaybeAffectedGitAttributes);
            propertiesManager.addProvider(eolStyleProvider);
        }
        if (processOtherProperties) {
            final GsOtherPropertiesProvider otherPropertiesProvider = new GsOtherPropertiesProvider(repository, propertiesManager.getGitSvnAttributesTree(), propertiesManager.getProviders());
            propertiesManager.addProvider(otherPropertiesProvider);
        }
        propertiesManager.setSelfRecreationFactory(new IGsPropertiesManagerFactory() {
            @Override
            public GsPropertiesManager createPropertiesManager() throws GsException {
                return GsCommitDiff.this.createPropertiesManager(emptyDirs, pathsWithMaybeAffectedGitAttributes);
            }
        });
        return propertiesManager;
    }

    /**
     * The revision used for copies, existence checks and property lookups of the source side.
     */
    private long getSourceRevision() {
        return copyFromRevision == -1 ? currentRevision : copyFromRevision;
    }

    private boolean shouldCreateNewBranch() {
        return newBranchBinding != null;
    }

    /**
     * Existing directories are opened at the declared base revision; missing ones are added empty
     * with no copy source.
     */
    private void openOrAddDir(Set<String> existingPaths, IGsEditor editor, String path, long revision, IGsProgress progress) throws GsException, SVNException, IOException {
        if (existingPaths.contains(path)) {
            progress.setProgressText(revision, path, true, GsProgressMessage.COMMIT_OPEN_DIR, -1);
            editor.openDir(path, revision);
        } else {
            progress.setProgressText(revision, path, true, GsProgressMessage.COMMIT_ADD_DIR, -1);
            editor.addDir(path, null, -1);
        }
    }

    /**
     * info returns null for an absent path at the given revision, -1 meaning HEAD; authentication
     * failures get a message naming the path.
     */
    private boolean dirExists(SVNRepository svnRepository, String fullPath, long revision) throws GsException {
        try {
            return svnRepository.info(fullPath, revision) != null;
        } catch (SVNAuthenticationException e) {
            throw new GsException("Authentication failed for path '" + fullPath + "'", e);
        } catch (SVNException e) {
            throw GsException.wrap(e);
        }
    }

    /**
     * Runs only after a real commit. The author is rewritten when it differs from the recorded one
     * and the strategy is AFTER_TRANSACTION or WITHIN_AND_AFTER_TRANSACTION; the date only under
     * AFTER_TRANSACTION. Each failure is logged at info level and ignored, since changing revision
     * properties needs a pre-revprop-change hook on the server and the revision already exists.
     */
    private void maybeUpdateAuthorAndDateRevisionProperties(@NotNull SVNRepository svnRepository, SVNCommitInfo commitInfo) {
        long committedRevision = getCommittedRevision();
        if (committedRevision == -1 || commitInfo == null) {
            return;
        }

        configureWithConfigurator(svnRepository, true);

        try {
            String targetCommitAuthor = getTargetCommitAuthor();
            if (targetCommitAuthor != null && !targetCommitAuthor.equals(commitInfo.getAuthor()) &&
                    (getTargetCommitAuthorSettingStrategy() == TargetCommitAuthorSettingStrategy.AFTER_TRANSACTION
                            || getTargetCommitAuthorSettingStrategy() == TargetCommitAuthorSettingStrategy.WITHIN_AND_AFTER_TRANSACTION)) {
                svnRepository.setRevisionPropertyValue(committedRevision, "svn:author", SVNPropertyValue.create(targetCommitAuthor));
            }
        } catch (SVNException e) {
            GsAssert.getLogger().info("Unable to set svn:author property for revision " + committedRevision + ", fix/create " + "pre-revprop-change" + " hook to enable revision properties modification");
        }

        try {
            Date targetCommitDate = getTargetCommitDate();
            if (targetCommitDate != null && !targetCommitDate.equals(commitInfo.getDate()) &&
                    getTargetCommitDateSettingStrategy() == TargetCommitDateSettingStrategy.AFTER_TRANSACTION) {
                svnRepository.setRevisionPropertyValue(committedRevision, "svn:date", SVNPropertyValue.create(SVNDate.formatDate(targetCommitDate)));
            }
        } catch (SVNException e) {
            GsAssert.getLogger().info("Unable to set svn:date property for revision " + committedRevision + ", fix/create " + "pre-revprop-change" + " hook to enable revision properties modification");
        }
    }

    /**
     * Works as a queue that yields candidate directory renames deepest first and accepts new
     * entries while being drained.
     */
    private static class PathsSortedByDepth {

        private final SortedSet<Entry> entries = new TreeSet<Entry>();

        public PathsSortedByDepth(Map<String, String> renames) {
            copyToEntries(renames);
        }

        public Entry removeFirstEntry() {
            Entry entry = entries.first();
            entries.remove(entry);
            return entry;
        }

        public boolean isEmpty() {
            return entries.size() == 0;
        }

        public void addEntry(String path, String copyFromPath) {
            entries.add(new Entry(path, copyFromPath));
        }

        private void copyToEntries(Map<String, String> renames) {
            for (Map.Entry<String, String> entry : renames.entrySet()) {
                String path = entry.getKey();
                String copyFromPath = entry.getValue();
                addEntry(path, copyFromPath);
            }
        }

        private static class Entry implements Comparable<Entry> {
            private final String path;
            private final String copyFromPath;
            private final int depth;

            public Entry(String path, String copyFromPath) {
                this.path = path;
                this.copyFromPath = copyFromPath;
                this.depth = GsPathUtil.getDepth(path);
            }

            @Override
            public int compareTo(Entry entry) {
                // Negating the natural order makes the TreeSet's first entry the deepest one.
                return -compareInDirectOrder(entry);
            }

            /**
             * Deeper entries compare greater; equal depths fall back to the path and then the copy
             * source, so distinct entries never compare as zero.
             */
            private int compareInDirectOrder(Entry entry) {
                if (entry == null) {
                    return 1;
                }
                if (depth != entry.depth) {
                    return depth - entry.depth;
                }
                // Entries of equal depth must not collapse into one within the sorted set
                final int pathComparison = path.compareTo(entry.path);
                if (pathComparison != 0) {
                    return pathComparison;
                }
                return copyFromPath.compareTo(entry.copyFromPath);
            }

            /**
             * Uses the same three fields as compareTo, keeping equality consistent with the sorted
             * set's ordering.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Entry entry = (Entry) o;

                if (depth != entry.depth) return false;
                if (!copyFromPath.equals(entry.copyFromPath)) return false;
                if (!path.equals(entry.path)) return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = path.hashCode();
                result = 31 * result + copyFromPath.hashCode();
                result = 31 * result + depth;
                return result;
            }

        }

    }

    /**
     * FSFS_BASIC_AUTH_MANAGER sets the author through the session username; AFTER_TRANSACTION
     * rewrites svn:author after the commit; WITHIN_AND_AFTER_TRANSACTION sends it as a revision
     * property and rewrites it afterwards if the server recorded another name.
     */
    public enum TargetCommitAuthorSettingStrategy {
        FSFS_BASIC_AUTH_MANAGER,
        AFTER_TRANSACTION,
        WITHIN_AND_AFTER_TRANSACTION
    }

    /**
     * FSFS_WITHIN_TRANSACTION sends svn:date with the commit; AFTER_TRANSACTION rewrites it on the
     * new revision when it differs from the recorded date.
     */
    public enum TargetCommitDateSettingStrategy {
        FSFS_WITHIN_TRANSACTION,
        AFTER_TRANSACTION
    }

}
