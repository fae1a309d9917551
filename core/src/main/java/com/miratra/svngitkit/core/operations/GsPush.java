/*
 * Pushes local Git branches and tags to Subversion remotes by configuring and running GsDCommit
 * instances, and offers static helpers that inspect a branch before a push. A run first checks the
 * HEAD options, then derives HEAD's svn binding from its fetched history, then rejects two local
 * branches that track the same remote branch. It then records each branch's binding and remote in
 * branchesInfo, creates in svn the branches that have no local commits, and hands the remaining
 * branches to GsPushDriver, which is given this object as its IGsDCommitFactory. Tags are pushed
 * next, each through its own DCommit. The static helpers report whether a branch's history is
 * bound to a different, existing svn branch, and which pushable commits change non-simple
 * .gitattributes or .gitignore patterns.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsOutOfDateException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.GsUncommittedWalk;
import com.miratra.svngitkit.core.internal.IGsDCommitFactory;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.autoprops.IGsAutoPropsApplier;
import com.miratra.svngitkit.core.internal.log.IGsIterator;
import com.miratra.svngitkit.core.internal.push.GsAlienCommitsCollector;
import com.miratra.svngitkit.core.internal.push.GsPushDriver;
import com.miratra.svngitkit.core.internal.walk.GsObjectDbIterator;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.internal.walk.GsTreeWalk;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigAbstract;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigurationFactory;
import com.miratra.svngitkit.core.internal.walk.config.GsGitAttributes;
import com.miratra.svngitkit.core.internal.walk.config.GsGitIgnore;
import com.miratra.svngitkit.core.internal.walk.config.GsLineAbstract;
import com.miratra.svngitkit.core.internal.walk.config.GsRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The command is used to push exported commits to remote
 *
 */
public class GsPush extends GsOperation implements IGsDCommitFactory {
    /**
     * Refs queued by addBranchToPush; createBranchesInSeparateCommits removes the refs it handles,
     * so only refs with local commits reach GsPushDriver.
     */
    private final List<GsRef> branchesToPush;
    /**
     * Refs queued by addTagToPush, pushed one by one after every branch.
     */
    private final List<GsRef> tagsToPush;
    /**
     * Target svn binding and remote per pushed ref, filled by prepareBranchesToPush for branches
     * and by pushTag for tags, and read by createDCommit, which has no fallback when a ref is
     * absent.
     */
    private final Map<GsRef, BranchPushInfo> branchesInfo;
    /**
     * Per-ref counts from setCommitsToSkip, handed unchanged to GsPushDriver.
     */
    private final Map<GsRef, Integer> commitsToSkip;
    private final IGsGitToolKit gitToolKit;
    // Private params
    private IGsBranchRemoteHandler handler;
    /**
     * Default false; copied into every DCommit, and pushTag forces it to true for tags.
     */
    private boolean createBranchInSeparateCommit;
    private boolean replaceExistingBranch;
    private boolean skipUuidCheck;
    /**
     * Set only when HEAD is among the pushed refs, by resolveTrackingBranchForHead;
     * prepareBranchesToPush and branchesTrackTheSameRemoteCheck read it for HEAD.
     */
    private GsBranchBinding trackingBranchForHead;
    /**
     * Remote of the newest fetched commit in HEAD's history, set together with
     * trackingBranchForHead.
     */
    private GsSvnRemoteId remoteIdForHead;
    /**
     * When true, checkParams requires useReplaceCommit to be true as well.
     */
    private boolean translateMerges;
    private boolean useReplaceCommit;
    /**
     * Null by default; passed to every DCommit as its allowed-to-change set.
     */
    private Collection<GsRef> allowedToReplace;
    /**
     * Default true: an out-of-date tag is rethrown at once; when false, failures are collected and
     * thrown together by push.
     */
    private boolean failOnConflict;
    private boolean excludeNaturalHistory;
    private IGsAutoPropsApplier autoPropsApplier;
    private boolean gitSvnCompatibleParentSearching;
    private IGsAuthorMapping authorMapping;
    /**
     * Default true; also makes createBranchesInSeparateCommits create a branch without first
     * checking svn for it.
     */
    private boolean isFetchbackEnabled;
    private boolean isIgnoreLocalModifications;
    /**
     * When true, addTagToPush accepts tags that point to commits without metadata, and
     * GsPushDriver receives the same flag.
     */
    private boolean suggestCommitOwnerBranch;
    /**
     * Null unless setFailIfAlienCommitsInfluentOnMergeCommit(true) was called; one collector is
     * then shared by every DCommit this push creates.
     */
    private GsAlienCommitsCollector alienCommitsCollector;

    /**
     * Checks if a local branch refers to svn branch that differs from remote
     * tracking one, i.e. simply creating a branch other than tracking branch
     * would replace commits in svn.
     *
     * @param repository
     * @param localBranch
     * @param trackingBranch
     * @throws GsException
     */
    public static boolean willReplaceSvnBranch(GsRepository repository, GsRef localBranch, GsRef trackingBranch)
            throws GsException {
        // The walk starts at the local branch tip and walks back toward the fetched history.
        GsUncommittedWalk walk = repository.getUncommittedWalk(localBranch);
        // Passing the local-only commits first makes the binding and remote config below describe
        // the fetched part of the history.
        walk.skipUncommitted();

        // A branch made only of local commits is not bound to any svn branch, so no svn commits
        // can be replaced.
        if (walk.hasNoFetchedCommits()) {
            // Yet not tracking other branch
            return false;
        }

        GsBranchBinding branchBinding = walk.getBranchBinding();
        if (branchBinding == null) {
            // Yet not tracking some svn branch
            return false;
        }

        // Same tracking ref as the history means the push continues the current svn branch.
        if (branchBinding.getGitRef().equals(trackingBranch)) {
            // Already tracking destination branch
            return false;
        }

        // Without a remote config there is no svn server to query.
        GsSvnRemoteConfig remoteConfig = walk.getRemoteConfig();
        if (remoteConfig == null) {
            return false;
        }

        GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
        SVNRepository svnRepository = remote.createOrReuseSvnRepository();
        try {
            // The layout's svn branch path is relative, so the session is pointed at the remote's
            // root URL first; false leaves the connection open.
            svnRepository.setLocation(remoteConfig.getUrl().url(), false);

            // This CB checks existing only
            return svnRepository.info(branchBinding.getSvnBranch(), -1) != null;
        } catch (SVNException svnEx) {
            // Any svn failure, including connection errors, comes back as a GsException rather
            // than a false answer.
            throw GsException.wrap(svnEx);
        }
    }

    /**
     * Returns the id of the first commit for which detectRecursiveChanges reports a recursive
     * configuration change, or null when none does or the repository settings cannot produce such
     * changes.
     */
    public static @Nullable GsObjectId getCommitIdWithRecursiveChanges(@NotNull GsRepository repository,
                                                                       @NotNull GsRef localBranch) throws GsException {
        // A one-element array lets the anonymous callback write the result, since a captured local
        // cannot be reassigned.
        @Nullable GsObjectId[] commitIdWithRecursiveChanges = new GsObjectId[]{null};
        try {
            detectRecursiveChanges(repository, localBranch, new IGsRecursiveConfigurationChangeCallback() {
                @Override
                public void onRecursiveConfigurationChange(@NotNull GsObjectId commitId, @NotNull GsConfigurationFactory.GsConfigurationType configurationType,
                                                           @Nullable GsConfigAbstract oldConfig, @Nullable GsConfigAbstract newConfigAbstract,
                                                           @NotNull List<GsLineAbstract> oldNonSimplePatterns, @NotNull List<GsLineAbstract> newNonSimplePatterns)
                        throws GsCancelException {
                    // Only the first report is kept: throwing right after storing it stops the
                    // walk, so later commits are never inspected.
                    commitIdWithRecursiveChanges[0] = commitId;
                    // The cancel exception is caught below and is only the way to stop early, not
                    // an error.
                    throw new GsCancelException();
                }
            });
        } catch (GsCancelException e) {
            // ignore
        }
        // Still null if the walk finished without any callback.
        return commitIdWithRecursiveChanges[0];
    }

    /**
     * Walks the branch's pushable commits and calls the callback for each commit whose
     * .gitattributes or .gitignore files change their non-simple patterns compared with that
     * commit's parent in the list.
     */
    public static void detectRecursiveChanges(@NotNull GsRepository repository, @NotNull GsRef localBranch,
                                              @NotNull IGsRecursiveConfigurationChangeCallback recursiveConfigurationChangeCallback)
            throws GsException {
        // When the init parameters rule out recursive changes, the callback is never called and no
        // commits are read.
        if (!GsPropertiesManager.canProduceRecursiveChanges(repository.getInitParameters())) {
            return;
        }

        // Holds the pushable commits followed by the latest fetched one; each entry is diffed
        // against the next, so the list runs from child to parent.
        final List<RevCommit> commits = new ArrayList<>();

        GsUncommittedWalk walk = repository.getUncommittedWalk(localBranch);

        IGsIterator<RevCommit> iterator = walk.iterator();
        while (iterator.hasNext()) {
            RevCommit pushableCommit = iterator.next();
            commits.add(pushableCommit);
        }

        // This fetched commit is the parent of the oldest pushable commit; it may be null, in
        // which case that commit is diffed against an empty tree and every config file in it
        // counts as added.
        commits.add(walk.getLatestFetchedCommit()); // add one fetched commit
        // from remote

        for (int i = 0; i < commits.size() - 1; i++) {
            RevCommit commit = commits.get(i);
            RevCommit parentCommit = commits.get(i + 1);

            GsObjectId treeId = GsObjectId.fromObjectId(commit.getTree().getId());
            GsObjectId parentTreeId = parentCommit == null ? null : GsObjectId.fromObjectId(parentCommit.getTree().getId());

            // The commit id, not the tree id, is what the callback receives, so callers can name
            // the commit that caused the change.
            detectRecursiveChanges(repository, parentTreeId, treeId, recursiveConfigurationChangeCallback,
                    GsObjectId.fromObjectIdNotNull(commit.getId()));

        }
    }

    /**
     * All queues start empty and the alien-commit collector is off until enabled by its setter.
     */
    public GsPush(GsRepository repository, IGsGitToolKit gitToolKit) {
        super(repository);
        this.gitToolKit = gitToolKit;
        branchesToPush = new ArrayList<GsRef>();
        tagsToPush = new ArrayList<GsRef>();
        branchesInfo = new HashMap<GsRef, BranchPushInfo>();
        commitsToSkip = new HashMap<GsRef, Integer>();

        alienCommitsCollector = null;
    }

    /**
     * Order matters: the HEAD check runs first, resolving HEAD's tracking branch must precede the
     * duplicate-tracking check, which reads trackingBranchForHead for HEAD, and push then needs
     * the resolved binding in prepareBranchesToPush.
     */
    @Override
    protected void doRun(IGsProgress progress) throws GsException {
        separatedReplaceAndHeadCheck();
        resolveTrackingBranchForHead();
        branchesTrackTheSameRemoteCheck();
        push(progress);
    }

    /**
     * One failure map is shared by branches and tags, so a run that reaches the end reports every
     * ref that failed.
     */
    private void push(IGsProgress progress) throws GsException {
        Map<GsRef, GsException> failedToPush = new HashMap<>();
        pushBranches(progress, failedToPush);
        pushTags(progress, failedToPush);
        // With failOnConflict on, tag conflicts have already been rethrown, so the map is only
        // turned into an exception when collection mode is on.
        if (!failOnConflict && failedToPush.size() > 0) {
            throwFailedToPush(failedToPush);
        }
    }

    /**
     * A single failure is rethrown as-is, keeping its exception type, for example
     * GsOutOfDateException; two or more are merged into one GsException with one line per ref,
     * such as "refs/tags/v1 : message".
     */
    private void throwFailedToPush(Map<GsRef, GsException> failedToPush)
            throws GsException {
        if (failedToPush.size() == 1) {
            GsException e = (GsException) getSingleValue(failedToPush);
            throw e;
        }
        StringBuilder errorMessageBuilder = new StringBuilder();
        errorMessageBuilder.append("Unable to push the following references:\n");
        for (Map.Entry<GsRef, GsException> entry : failedToPush.entrySet()) {
            GsRef ref = entry.getKey();
            GsException e = entry.getValue();
            errorMessageBuilder.append(ref);
            errorMessageBuilder.append(" : ");
            errorMessageBuilder.append(e.getMessage());
            errorMessageBuilder.append('\n');
        }
        throw new GsException(errorMessageBuilder.toString());
    }

    /**
     * Returns an arbitrary value of the map, which callers only use when it holds exactly one
     * entry; an empty map fails the assertion.
     */
    private Object getSingleValue(Map map) {
        Collection values = map.values();
        Iterator iterator = values.iterator();
        GsAssert.assertTrue(iterator.hasNext());
        return iterator.next();
    }

    private void pushBranches(IGsProgress progress,
                              @Nullable Map<GsRef, GsException> failedToPush)
            throws GsException {
        // Bindings must be registered before any DCommit is created, because createDCommit reads
        // branchesInfo for each ref.
        prepareBranchesToPush();
        // Branches with no local commits are handled and removed here, so the driver below sees
        // only branches with commits to send.
        createBranchesInSeparateCommits(progress);
        dcommitBranches(progress, failedToPush);
    }

    private void pushTags(IGsProgress progress,
                          @Nullable Map<GsRef, GsException> failedToPush)
            throws GsException {
        // Each tag is independent: with failOnConflict off, an out-of-date tag is recorded and
        // logged and the loop goes on; other GsException types are not caught and stop the run.
        for (GsRef tag : tagsToPush) {
            try {
                pushTag(tag, progress);
            } catch (GsOutOfDateException e) {
                if (failOnConflict) {
                    throw e;
                }
                if (failedToPush != null) {
                    failedToPush.put(tag, e);
                }
                GsAssert
                        .getLogger()
                        .error("Unable to push tag "
                                + tag
                                + ": "
                                + e.getMessage()
                                + "; continuing with other tags (if any)", e);
            }
        }
    }

    /**
     * Creates the svn copy for one tag: the tag's fetched history gives the source branch and
     * revision, and the tags layout gives the target path.
     */
    private void pushTag(GsRef tag, IGsProgress progress) throws GsException {
        GsUncommittedWalk uncommittedWalk = repository
                .getUncommittedWalk(tag);
        // After the local commits are skipped, the walk's binding, remote config and revision
        // describe the newest fetched commit the tag reaches.
        uncommittedWalk.skipUncommitted();
        GsSvnRemoteConfig remoteConfig = uncommittedWalk.getRemoteConfigNotNull();
        GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();
        GsBranchBinding tagsBinding = layout.getTagsBinding();
        if (tagsBinding == null) {
            throw new GsException("Tags are not supported by repository layout of remote " + remoteConfig.getRemoteId());
        }
        // The tag's svn path is made by filling the wildcard with the tag name, so a fixed tags
        // path cannot be used.
        if (!tagsBinding.isWildcard()) {
            throw new GsException("Tags spec " + tagsBinding + " is not a wildcard, check layout of remote "
                    + remoteConfig.getRemoteId());
        }
        GsBranchBinding tagBinding = calculateRemoteTagBinding(tag, tagsBinding);
        if (tagBinding == null) {
            throw new GsException("Unable to push tag " + tag + ": it points to a commit that contradicts the repository layout");
        }
        // Resolved without peeling, so an annotated tag yields the tag object and getTagMessage
        // can read its message.
        GsObjectId tagId = repository.resolveRef(tag, false);
        if (tagId == null) {
            throw new GsException("Unable to resolve tag " + tag);
        }
        GsBranchBinding copySourceBinding = uncommittedWalk.getBranchBinding();
        if (copySourceBinding == null) {
            throw new GsException("Unable to push tag" + tag + ": it points to no fetched commit");
        }
        String svnBranch = copySourceBinding.getSvnBranch();
        // Revision of the fetched commit the tag reaches; it ends up only in the default commit
        // message.
        long revision = uncommittedWalk.getRevision();
        String tagMessage = getTagMessage(tag, tagId, svnBranch, revision);
        // Registered before createDCommit, which reads the binding and remote from branchesInfo.
        branchesInfo.put(tag, new BranchPushInfo(tagBinding, remoteConfig.getRemoteId()));
        GsDCommit dcommit = createDCommit(tag);
        dcommit.setCommitMessageForSeparateCommit(tagMessage);
        // Tags are always created as new svn copies in a commit of their own, never by replacing
        // an existing path, whatever the push-wide options say.
        dcommit.setPerformReplace(false);
        dcommit.setCreateBranchInSeparateCommit(true);
        dcommit.doRun(progress);
    }

    @NotNull
    private String getTagMessage(GsRef tag, GsObjectId tagId, String svnBranch, long revision) throws GsException {
        RevWalk revWalk = new RevWalk(repository.getGitRepository());
        try {
            String tagMessage = getTagMessage(tag, tagId, revWalk);
            return tagMessage != null ? tagMessage : "Added a tag for /" + svnBranch + ":" + revision + "\n";
        } catch (MissingObjectException exc) {
            throw GsException.wrap(exc);
        } catch (IOException exc) {
            throw GsException.wrap(exc);
        } finally {
            // The RevWalk is disposed on every path, including failures.
            revWalk.dispose();
        }
    }

    @Nullable
    private String getTagMessage(GsRef tag, GsObjectId tagId, RevWalk revWalk) throws IOException, GsException {
        RevObject revObject = revWalk.parseAny(tagId.toObjectId());
        if (revObject.getType() == Constants.OBJ_COMMIT) {
            return null;
        } else if (revObject.getType() == Constants.OBJ_TAG) {
            // parseAny may leave the tag body unparsed, so the full message is only readable after
            // parseBody.
            revWalk.parseBody(revObject);
            GsAssert.assertTrue(revObject instanceof RevTag);
            RevTag revTag = (RevTag) revObject;
            return revTag.getFullMessage();
        } else {
            throw new GsException(tag + " is neither tag or commit");
        }
    }

    /**
     * Records, for every queued branch, the svn branch binding and remote that its DCommit will
     * target.
     */
    private void prepareBranchesToPush() throws GsException {
        for (GsRef branch : branchesToPush) {
            GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
            final GsBranchBinding newBranchBinding;
            final GsSvnRemoteId remoteId;
            // A named branch uses its configured tracking ref and remote; HEAD has no
            // configuration, so it uses the values derived from its history earlier in the run.
            if (!branch.equals(GsRef.HEAD)) {
                GsRef newBranchRef = repository.getTrackedBranch(branch);
                remoteId = repository.getTrackedRemote(branch);
                if (remoteId == null) {
                    throw new GsException("Can't resolve remote for branch " + branch);
                }
                GsSvnRemoteConfig remoteConfig = repositoryConfiguration.getRemoteConfigNotNull(remoteId);
                GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();
                // The tracked git ref is turned into an svn path through the remote's layout; a
                // tracked ref the layout does not map is rejected.
                newBranchBinding = layout.bindingByGitBranch(newBranchRef);
                if (newBranchBinding == null) {
                    throw new GsException("Bad layout");
                }
            } else {
                newBranchBinding = trackingBranchForHead;
                remoteId = remoteIdForHead;
            }
            branchesInfo.put(branch, new BranchPushInfo(newBranchBinding, remoteId));
        }
    }

    @Override
    protected void checkParams() throws GsException {
        GsAssert.assertNotNull(gitToolKit);
        if (translateMerges) {
            GsAssert.assertTrue(useReplaceCommit);
        }
    }

    /**
     * Builds a DCommit for a ref from this push's settings; the ref must already be in
     * branchesInfo, since its binding and remote are read without a null check.
     */
    public GsDCommit createDCommit(GsRef ref) {
        BranchPushInfo branchInfo = branchesInfo.get(ref);

        GsDCommit dcommit = new GsDCommit(repository, gitToolKit);
        dcommit.setRef(ref);
        dcommit.setFetchBackEnabled(isFetchbackEnabled());
        // The target binding comes from the ref's own entry, so each pushed ref can go to a
        // different svn branch and remote.
        dcommit.setNewBranchBinding(branchInfo.branchBinding);
        dcommit.setCreateBranchInSeparateCommit(createBranchInSeparateCommit);
        dcommit.setReplaceExistingBranch(replaceExistingBranch);
        dcommit.setLocalBranchRemoteId(branchInfo.remoteId);
        dcommit.setAllowedToChange(allowedToReplace);
        dcommit.setHandler(handler);
        dcommit.setSkipUuidCheck(skipUuidCheck);
        dcommit.setTranslateMerges(translateMerges);
        dcommit.setUseReplaceCommit(useReplaceCommit);
        dcommit.setAutoPropsApplier(autoPropsApplier);
        dcommit.setGitSvnCompatibleParentSearching(gitSvnCompatibleParentSearching);
        dcommit.setAuthorMapping(authorMapping);
        dcommit.setIgnoreLocalChanges(isIgnoreLocalChanges());
        dcommit.setExcludeNaturalHistory(excludeNaturalHistory);
        dcommit.setAlienCommitsCollector(alienCommitsCollector);
        // Runs after the value was copied into this DCommit, so only the first DCommit created by
        // a push can perform the UUID check; every later one receives true.
        setSkipUuidCheck(true);
        return dcommit;
    }

    @Override
    public void checkAndRun(IGsProgress progress) throws GsException {
        super.checkAndRun(progress);
    }

    @Override
    protected void setupDefaultValues() {
        setIgnoreLocalChanges(false);
        setFetchbackEnabled(true);
        setCreateBranchInSeparateCommit(false);
        setSkipUuidCheck(false);
        setTranslateMerges(false);
        setAutoPropsApplier(IGsAutoPropsApplier.DEFAULT);
        setFailOnConflict(true);
        setGitSvnCompatibleParentSearching(true);
        setAuthorMapping(IGsAuthorMapping.DEFAULT);
        setAllowedToReplace(null);
        setSuggestCommitOwnerBranch(false);
        setExcludeNaturalHistory(true);
    }

    public void setHandler(IGsBranchRemoteHandler handler) {
        this.handler = handler;
    }

    public void setFetchbackEnabled(boolean enabled) {
        isFetchbackEnabled = enabled;
    }

    public void setSkipUuidCheck(boolean skipUuidCheck) {
        this.skipUuidCheck = skipUuidCheck;
    }

    public void setCreateBranchInSeparateCommit(boolean createBranchInSeparateCommit) {
        this.createBranchInSeparateCommit = createBranchInSeparateCommit;
    }

    public void setReplaceExistingBranch(boolean replaceExistingBranch) {
        this.replaceExistingBranch = replaceExistingBranch;
    }

    public void setUseReplaceCommit(boolean useReplaceCommit) {
        this.useReplaceCommit = useReplaceCommit;
    }

    /**
     * Enabling merge translation also enables replace commits, which checkParams requires;
     * disabling it leaves useReplaceCommit as it was.
     */
    public void setTranslateMerges(boolean translateMerges) {
        this.translateMerges = translateMerges;
        if (translateMerges) {
            setUseReplaceCommit(translateMerges);
        }
    }

    public void setFailOnConflict(boolean failOnConflict) {
        this.failOnConflict = failOnConflict;
    }

    public void setAutoPropsApplier(IGsAutoPropsApplier autoPropsApplier) {
        this.autoPropsApplier = autoPropsApplier;
    }

    public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching) {
        this.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
    }


    public void setAuthorMapping(IGsAuthorMapping authorMapping) {
        this.authorMapping = authorMapping;
    }

    public void setAllowedToReplace(@Nullable Collection<GsRef> allowedToReplace) {
        this.allowedToReplace = allowedToReplace;
    }

    public void setSuggestCommitOwnerBranch(boolean suggestCommitOwnerBranch) {
        this.suggestCommitOwnerBranch = suggestCommitOwnerBranch;
    }

    /**
     * A new collector is created on each call with true, and false drops any previous one.
     */
    public void setFailIfAlienCommitsInfluentOnMergeCommit(boolean fail) {
        this.alienCommitsCollector = fail ? new GsAlienCommitsCollector() : null;
    }

    /**
     * Unless commit-owner suggestion is on, the tag must point to a commit that has svn metadata,
     * i.e. one already fetched; setSuggestCommitOwnerBranch must therefore be called before this
     * to relax the check.
     */
    public void addTagToPush(GsRef tag) throws GsException {
        if (!suggestCommitOwnerBranch) {
            // Fails if the tag cannot be resolved.
            GsObjectId commitId = repository.resolveRefNotNull(tag);
            GsMetadataMessage metadata = repository.getMetadataStorage().getMetadataFor(commitId);
            if (metadata == null) {
                throw new GsException("Cannot push tag " + tag + ": it points to a local commit");
            }
        }
        this.tagsToPush.add(tag);
    }

    /**
     * HEAD skips the configuration check because its target is derived from history when the push
     * runs; any other branch must be configured.
     */
    public void addBranchToPush(GsRef branch) throws GsException {
        if (!branch.equals(GsRef.HEAD)) {
            if (!repository.isBranchConfigured(branch)) {
                throw new GsException("Branch '" + branch +
                        "' has not been configured yet.");
            }
        }
        // Duplicates are not filtered here; branchesTrackTheSameRemoteCheck rejects them later,
        // since both copies track the same remote ref.
        this.branchesToPush.add(branch);
    }

    /**
     * A later call for the same ref replaces the earlier count.
     */
    public void setCommitsToSkip(GsRef ref, int skip) {
        commitsToSkip.put(ref, skip);
    }

    public void setIgnoreLocalChanges(boolean ignore) {
        isIgnoreLocalModifications = ignore;
    }

    public boolean isFetchbackEnabled() {
        return isFetchbackEnabled;
    }

    public boolean isIgnoreLocalChanges() {
        return isIgnoreLocalModifications;
    }

    public void setExcludeNaturalHistory(boolean excludeNaturalHistory) {
        this.excludeNaturalHistory = excludeNaturalHistory;
    }

    /**
     * The short tag name is expanded into the first asterisk of the tags binding; pushTag treats a
     * null result as a contradiction with the layout.
     */
    private GsBranchBinding calculateRemoteTagBinding(GsRef tag,
                                                      GsBranchBinding tagsBinding) {
        String shortTagName = tag.getTagName();
        return tagsBinding.expandFirstAsterisk(shortTagName);
    }

    /**
     * Handles refs that have no local commits beyond their fetched history, so there is nothing to
     * replay and only the svn branch itself may need to be created.
     */
    private void createBranchesInSeparateCommits(IGsProgress progress)
            throws GsException {
        for (Iterator<GsRef> iterator = branchesToPush.iterator(); iterator.hasNext(); ) {
            GsRef ref = iterator.next();
            GsUncommittedWalk uncommittedWalk = repository.getUncommittedWalk(ref);
            // Returns how many local commits sit on top of the fetched history; more than zero
            // means the driver will push them later, so the ref stays queued.
            int toCommit = uncommittedWalk.skipUncommitted();
            if (toCommit > 0) {
                // This is regular push (the pushed ref has been already bound to svn branch)
                continue;
            }
            // With fetch-back on, the branch is created without asking svn; with it off, an
            // existing svn branch is left alone.
            if (isFetchbackEnabled() || !branchExistsInSvnRepository(ref)) {
                // create the branch in svn
                GsDCommit dcommit = createDCommit(ref);
                dcommit.setCreateBranchInSeparateCommit(createBranchInSeparateCommit);
                dcommit.checkAndRun(progress);
            }
            // The ref is dropped from the queue in every case that reaches here, whether or not a
            // DCommit ran, so dcommitBranches will not process it again.
            iterator.remove();
        }
    }

    /**
     * Asks the svn server whether the path the ref's tracked branch maps to exists at the latest
     * revision.
     */
    private boolean branchExistsInSvnRepository(@NotNull GsRef ref) throws GsException {
        GsSvnRemoteId remoteId = repository.getTrackedRemote(ref);
        if (remoteId == null) {
            throw new GsException("Unable to push " + ref + ": unable to resolve its remote section");
        }
        GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId);
        GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
        String svnBranch = getSvnBranch(ref, remoteConfig);
        SVNRepository svnRepository = remote.createOrReuseSvnRepository();
        try {
            // Revision -1 asks for the latest revision; a missing path comes back as NONE, which
            // counts as absent.
            SVNNodeKind nodeKind = svnRepository.checkPath(svnBranch, -1);
            return nodeKind != null && nodeKind != SVNNodeKind.NONE;

        } catch (SVNException e) {
            // Server or connection failures are not treated as a missing branch; they end the
            // push.
            throw GsException.wrap(e);
        }
    }

    @NotNull
    private String getSvnBranch(@NotNull GsRef ref, @NotNull GsSvnRemoteConfig remoteConfig) throws GsException {
        GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();
        GsRef remoteRef = repository.getTrackedBranch(ref);
        GsBranchBinding branchBinding = layout.bindingByGitBranch(remoteRef);
        if (branchBinding == null) {
            throw new GsException("Unable to push " + ref + ": its tracked branch " + remoteRef  + " contradicts the layout");
        }
        return branchBinding.getSvnBranch();
    }

    private void dcommitBranches(IGsProgress progress,
                                 Map<GsRef, GsException> failedToPush)
            throws GsException {
        // The driver receives the queue after createBranchesInSeparateCommits removed the refs it
        // handled, plus the per-ref skip counts.
        GsPushDriver pushDriver = new GsPushDriver(repository, branchesToPush, commitsToSkip);
        pushDriver.setSuggestCommitOwnerBranch(suggestCommitOwnerBranch);
        // This object is passed as the DCommit factory, so every DCommit the driver runs is built
        // by createDCommit with this push's settings.
        pushDriver.runCommands(this, failOnConflict, translateMerges,
                progress, failedToPush);
    }

    /**
     * HEAD has no configured target of its own, so branch creation in a separate commit and
     * replacing an existing branch are refused when HEAD is pushed.
     */
    private void separatedReplaceAndHeadCheck() throws GsException {
        if (!createBranchInSeparateCommit && !replaceExistingBranch) {
            return;
        }
        if (!branchesToPush.contains(GsRef.HEAD)) {
            return;
        }
        throw new GsException(
                "Replacing existing commit with HEAD or creating branch from HEAD is not allowed");
    }

    /**
     * Takes HEAD's target from the newest fetched commit in its history; a HEAD with only local
     * commits, or without a remote config, cannot be pushed.
     */
    private void resolveTrackingBranchForHead() throws GsException {
        if (!branchesToPush.contains(GsRef.HEAD)) {
            return;
        }
        GsUncommittedWalk uncommittedWalk = repository.getUncommittedWalk(GsRef.HEAD);
        uncommittedWalk.skipUncommitted();
        GsSvnRemoteConfig remoteConfig = uncommittedWalk.getRemoteConfig();
        if (uncommittedWalk.hasNoFetchedCommits() || remoteConfig == null) {
            throw new GsException("Cannot derive tracking branch for HEAD from the history");
        }
        // Both values come from the same walk position, so the remote and binding stay consistent.
        remoteIdForHead = remoteConfig.getRemoteId();
        //noinspection ConstantConditions
        trackingBranchForHead = uncommittedWalk.getBranchBinding();
    }

    /**
     * Maps each tracked remote ref to the first local branch that targets it; a second branch with
     * the same target, e.g. two branches both tracking one remote trunk, fails and the message
     * names both branches.
     */
    private void branchesTrackTheSameRemoteCheck() throws GsException {
        Map<GsRef, GsRef> remoteBranches = new HashMap<>();
        for (GsRef branch : branchesToPush) {
            final GsRef newBranchRef;
            if (branch != GsRef.HEAD) {
                newBranchRef = repository.getTrackedBranch(branch);
            } else {
                // Relies on resolveTrackingBranchForHead having already run, since
                // trackingBranchForHead is only set there.
                newBranchRef = trackingBranchForHead.getGitRef();
            }
            if (newBranchRef == null) {
                throw new GsException("Cannot push branch " + branch + " that doesn't track any remote branch");
            }
            GsRef anotherBranch = remoteBranches.get(newBranchRef);
            if (anotherBranch != null) {
                throw new GsException("Pushing of two local branches " + branch + " and " + anotherBranch +
                        " that track the same remote branch " + newBranchRef +
                        " is not allowed in a single push operation");
            }
            remoteBranches.put(newBranchRef, branch);
        }
    }

    /**
     * Returns the remote config of the newest fetched commit the branch reaches, or null when the
     * branch has only local commits.
     */
    private GsSvnRemoteConfig lookUpRemoteConfig(GsRef branch)
            throws GsException {
        GsUncommittedWalk uncommittedWalk = repository
                .getUncommittedWalk(branch);
        uncommittedWalk.skipUncommitted();

        if (uncommittedWalk.hasNoFetchedCommits()) {
            return null;
        }
        return uncommittedWalk.getRemoteConfig();
    }

    /**
     * Diffs two trees and reports each changed .gitattributes or .gitignore file whose non-simple
     * patterns differ; a null tree id is treated as an empty tree, so every file on the other side
     * counts as added or deleted.
     */
    private static void detectRecursiveChanges(@NotNull final GsRepository repository,
                                               @Nullable GsObjectId oldTreeId, @Nullable GsObjectId newTreeId, @NotNull final IGsRecursiveConfigurationChangeCallback recursiveConfigurationChangeCallback,
                                               @NotNull final GsObjectId commitId) throws GsException {
        GsTreeWalk treeWalk = new GsTreeWalk();
        // set iterator for both trees

        treeWalk.addTree(oldTreeId == null ? IGsTreeWalkIterator.EMPTY_ITERATOR : new GsObjectDbIterator(repository, oldTreeId));
        treeWalk.addTree(newTreeId == null ? IGsTreeWalkIterator.EMPTY_ITERATOR : new GsObjectDbIterator(repository, newTreeId));

        // This filter keeps only entries that differ between the two trees.
        treeWalk.setFilter(IGsTreeWalkFilter.ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED);
        treeWalk.setHandler(new IGsTreeWalkHandler() {
            @Override
            public void enter(final IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
                IGsTreeWalkElement oldElement = treeWalk.get(0);
                IGsTreeWalkElement newElement = treeWalk.get(1);

                // compare old vs new .gitattributes / .gitignore objects
                String name = oldElement.isMissing() ? newElement.getName() : oldElement.getName();

                GsInitParameters initParameters = repository.getInitParameters();
                // .gitattributes only matters when EOL or other property processing is on, and
                // .gitignore only when ignore processing is on; other files are ignored.
                if (".gitattributes".equals(name) && (initParameters.isProcessEols() || initParameters.isProcessOtherProperties())) {
                    GsObjectId oldId = oldElement.getId();
                    GsObjectId newId = newElement.getId();
                    // A side with no object id, i.e. the file is absent there, becomes a null
                    // config, which the comparison treats as having no lines.
                    GsGitAttributes oldAttributes = oldId == null ? null : GsConfigurationFactory.loadGitAttributes(treeWalk.getPath(), repository.loadBlob(oldId), repository.getPathEncoder());
                    GsGitAttributes newAttributes = newId == null ? null : GsConfigurationFactory.loadGitAttributes(treeWalk.getPath(), repository.loadBlob(newId), repository.getPathEncoder());
                    onMaybeRecursiveChanges(GsConfigurationFactory.GsConfigurationType.GIT_ATTRIBUTES, oldAttributes, newAttributes, recursiveConfigurationChangeCallback, commitId);
                } else if (".gitignore".equals(name) && initParameters.isProcessIgnores()) {
                    GsObjectId oldId = oldElement.getId();
                    GsObjectId newId = newElement.getId();
                    GsGitIgnore oldIgnore = oldId == null ? null : GsConfigurationFactory.loadGitIgnore(treeWalk.getPath(), repository.loadBlob(oldId), repository.getPathEncoder());
                    GsGitIgnore newIgnore = newId == null ? null : GsConfigurationFactory.loadGitIgnore(treeWalk.getPath(), repository.loadBlob(newId), repository.getPathEncoder());
                    onMaybeRecursiveChanges(GsConfigurationFactory.GsConfigurationType.GIT_IGNORE, oldIgnore, newIgnore, recursiveConfigurationChangeCallback, commitId);
                }
            }

            @Override
            public void leave(final IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
                // ignore
            }
        });
        try {
            // The callback's GsCancelException passes through unwrapped, which is how
            // getCommitIdWithRecursiveChanges stops early; IOException and SVNException are
            // wrapped.
            treeWalk.walk();
        } catch (IOException ex) {
            throw GsException.wrap(ex);
        } catch (SVNException ex) {
            throw GsException.wrap(ex);
        }
    }

    /**
     * Calls the callback only when the non-simple pattern lines differ; changes limited to simple
     * rules or to formatting are not reported.
     */
    private static void onMaybeRecursiveChanges(@NotNull GsConfigurationFactory.GsConfigurationType configurationType,
                                                @Nullable GsConfigAbstract oldConfig, @Nullable GsConfigAbstract newConfig,
                                                @NotNull IGsRecursiveConfigurationChangeCallback recursiveConfigurationChangeCallback, @NotNull GsObjectId commitId)
            throws GsCancelException {
        GsAssert.assertNotNull(recursiveConfigurationChangeCallback);
        List<GsLineAbstract> oldLines = oldConfig == null ? Collections.<GsLineAbstract>emptyList() : oldConfig.getLines();
        List<GsLineAbstract> newLines = newConfig == null ? Collections.<GsLineAbstract>emptyList() : newConfig.getLines();
        List<GsLineAbstract> oldNonSimplePatterns = getNonSimplePatterns(configurationType, oldLines);
        List<GsLineAbstract> newNonSimplePatterns = getNonSimplePatterns(configurationType, newLines);
        // For example, old non-simple lines [a] and new [a, b] differ in size and are reported,
        // while only reformatting the same lines is not.
        boolean areEqual = areEqualIgnoreFormatting(oldNonSimplePatterns, newNonSimplePatterns);
        if (!areEqual) {
            recursiveConfigurationChangeCallback.onRecursiveConfigurationChange(commitId, configurationType,
                    oldConfig, newConfig, oldNonSimplePatterns, newNonSimplePatterns);
        }
    }

    /**
     * Compares position by position, so two identical lines that swap places count as a change.
     */
    private static boolean areEqualIgnoreFormatting(@NotNull List<GsLineAbstract> oldNonSimplePatterns, @NotNull List<GsLineAbstract> newNonSimplePatterns) {
        if (oldNonSimplePatterns.size() != newNonSimplePatterns.size()) {
            return false;
        }
        for (int i = 0, size = oldNonSimplePatterns.size(); i < size; i++) {
            GsLineAbstract oldLine = oldNonSimplePatterns.get(i);
            GsLineAbstract newLine = newNonSimplePatterns.get(i);
            if (!oldLine.equalsIgnoreFormatting(newLine))
                return false;
        }
        return true;
    }

    @NotNull
    private static List<GsLineAbstract> getNonSimplePatterns(@NotNull GsConfigurationFactory.GsConfigurationType configurationType, @NotNull List<GsLineAbstract> lines) {
        List<GsLineAbstract> nonSimplePatterns = new ArrayList<GsLineAbstract>();
        for (GsLineAbstract line : lines) {
            GsRule rule = line.getRule();
            if (rule == null)
                continue;
            boolean simple;
            switch (configurationType) {
                case GIT_ATTRIBUTES:
                    simple = rule.isSimple();
                    break;
                case GIT_IGNORE:
                    simple = rule.isBaseSimple();
                    break;
                default:
                    simple = false;
                    break;
            }
            if (!simple)
                nonSimplePatterns.add(line);
        }
        return nonSimplePatterns;
    }

    /**
     * Target svn branch binding and remote for one pushed ref, stored in branchesInfo and copied
     * into that ref's DCommit.
     */
    private static class BranchPushInfo {
        private final GsBranchBinding branchBinding;
        private final GsSvnRemoteId remoteId;

        private BranchPushInfo(GsBranchBinding branchBinding, GsSvnRemoteId remoteId) {
            this.branchBinding = branchBinding;
            this.remoteId = remoteId;
        }
    }
}
