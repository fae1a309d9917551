/*
 * Turns one Git commit task into SVN revisions and then records how the results map back to Git.
 * `perform` groups the task's reference commands by branch and merges neighbours that can combine.
 * It then attaches every branch deletion to the first non-deletion command, and `performCommand`
 * runs one `GsCommitDiff` per resulting unit. After each revision is made, metadata storage, the
 * caller's binding list, Git remote references and the remote's latest fetched revision are
 * updated, each as the push options allow. Two pieces of state carry over between commands:
 * `latestCommittedRevision` and the authentication configured on the shared SVN repository pool.
 */
package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.exceptions.GsAuthenticationException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.IGsAtticReferenceNamingStrategy;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.eol.GsEolUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsCommitDiff;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsRetryCounter;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsUpdateRef;
import com.miratra.svngitkit.core.operations.IGsCommitEditorCallback;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;
import com.miratra.svngitkit.core.operations.IGsProgress;
import com.miratra.svngitkit.core.operations.IGsSvnRepositoryConfigurator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsGitCommitInfo;
import org.tmatesoft.translator.push.scheduler.GsBranchModification;
import org.tmatesoft.translator.push.scheduler.GsBranchModificationKind;
import org.tmatesoft.translator.repository.TsPushOptions;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.TsRevisionPropertiesOptions;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;

/**
 * Holds the settings for one push, fixed at construction, and applies them to every command of
 * every task handed to `perform`. Only `latestCommittedRevision`, and the pool authentication set
 * per author, change between calls, so one instance is meant to serve tasks in order.
 */
public class GsCommitTaskPerformer {
    private final GsRepository repository;
    private final GsSvnRemote remote;
    private final IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy;
    private final TsRepositoryLayout layout;
    private final IGsAuthorMapping authorMapping;
    private final boolean detectRenames;
    private final boolean keepGitCommitTime;
    /**
     * When true, each `GsCommitDiff` is asked to check that directories exist. When
     * `createEmptySvnCommits` is false, a command with no tree change yields no revision, and
     * `performCommand` then falls back to the original revision.
     */
    private final boolean checkDirectoriesExistence;

    private final boolean createEmptySvnCommits;
    private final TsRevisionPropertiesOptions revisionPropertiesOptions;

    /**
     * When null, the SVN pool and ad-hoc sessions keep whatever authentication they already have,
     * and per-author user switching is skipped.
     */
    @Nullable
    private TsAuthenticationManagerProvider authenticationManagerProvider;
    /**
     * Null means defaults: every "should update" flag reads true, both FSFS hook flags read false,
     * the retry count is 1, and the current revision comes from the latest revision.
     */
    @Nullable
    private TsPushOptions pushOptions;
    private final IGsProgress progress;

    /**
     * Starts at -1 and is overwritten after every successful commit or by an outside call. Each
     * new `GsCommitDiff` is given this value.
     */
    private long latestCommittedRevision;

    /**
     * A list owned by the caller, appended to as revisions are made. It is never cleared here, so
     * bindings from several tasks pile up in it.
     */
    @Nullable
    private List<GsCommitBinding> outputCommitBindings;

    /**
     * Only stores its arguments. No SVN session is opened until `perform` or `performCommand`
     * runs.
     */
    public GsCommitTaskPerformer(@NotNull GsRepository repository,
                                 @NotNull GsSvnRemote remote,
                                 @NotNull IGsAuthorMapping authorMapping,
                                 @NotNull TsRepositoryLayout layout,
                                 IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy,
                                 boolean detectRenames,
                                 boolean keepGitCommitTime,
                                 boolean checkDirectoriesExistence,
                                 boolean createEmptySvnCommits,
                                 @Nullable TsRevisionPropertiesOptions revisionPropertiesOptions,
                                 @Nullable TsAuthenticationManagerProvider authenticationManagerProvider,
                                 @Nullable TsPushOptions pushOptions,
                                 @Nullable List<GsCommitBinding> outputCommitBindings,
                                 @NotNull IGsProgress progress) {
        this.repository = repository;
        this.remote = remote;
        this.authorMapping = authorMapping;
        this.layout = layout;
        this.atticReferenceNamingStrategy = atticReferenceNamingStrategy;
        this.detectRenames = detectRenames;
        this.keepGitCommitTime = keepGitCommitTime;
        this.checkDirectoriesExistence = checkDirectoriesExistence;

        this.createEmptySvnCommits = createEmptySvnCommits;
        this.revisionPropertiesOptions = revisionPropertiesOptions;

        this.authenticationManagerProvider = authenticationManagerProvider;
        this.pushOptions = pushOptions;
        this.outputCommitBindings = outputCommitBindings;
        this.progress = progress;
        this.latestCommittedRevision = -1;
    }

    /**
     * Returns an empty result without touching SVN when the task carries a skip commit id.
     * Otherwise it yields one `SVNCommitInfo` entry per commit unit, in order; an entry may be
     * null when a unit produced no revision. A failure in any unit propagates, so units after it
     * are not run, while units before it keep their revisions.
     */
    @NotNull
    public GsCommitTaskResult perform(@NotNull GsCommitTask commitTask) throws GsException {
        // A non-null skip id means the commit is already represented, so no message, author or
        // command is computed.
        if (commitTask.getSkipCommitId() != null) {
            return new GsCommitTaskResult(commitTask, Collections.<SVNCommitInfo>emptyList());
        }

        final String commitMessage = commitTask.getCommitMessage(layout);
        final String commitAuthor = commitTask.getCommitAuthor(authorMapping);
        final Date commitDate = commitTask.getCommitDate();
        final GsGitCommitInfo gitCommitInfo = commitTask.getGitCommitInfo();
        // Commands come back grouped by branch and with combinable neighbours merged before
        // deletions are split off. Example: [trunk-modify, b1-delete, trunk-modify] can become
        // [trunk-combined, b1-delete].
        final List<GsReferenceCommand> commands = getCommands(commitTask);

        // An empty list here means the loop below makes no commit, and the result holds no commit
        // info.
        final List<GsCommitDiffReferenceCommand> commitDiffReferenceCommands = createCommitDiffReferenceCommands(commands);
        final List<SVNCommitInfo> commitsInfo = new ArrayList<SVNCommitInfo>();
        // The creation-date fix runs before any commit, because once a revision exists the
        // repository is no longer empty and the fix no longer applies.
        if (shouldUpdateSvnRepositoryCreationDateIfEmpty()) {
            updateSvnRepositoryCreationDateIfEmpty(commitDate);
        }

        for (final GsCommitDiffReferenceCommand commitDiffReferenceCommand : commitDiffReferenceCommands) {
            final SVNCommitInfo commitInfo = performCommand(commitMessage, commitAuthor,
                    commitDate, gitCommitInfo, commitDiffReferenceCommand);
            commitsInfo.add(commitInfo);
        }

        return new GsCommitTaskResult(commitTask, commitsInfo);
    }

    /**
     * Empty input gives an empty list, so `perform` then makes no commit.
     */
    @NotNull
    private List<GsCommitDiffReferenceCommand> createCommitDiffReferenceCommands(@NotNull List<GsReferenceCommand> commands) {
        if (commands.size() == 0) {
            return Collections.emptyList();
        }
        final List<GsReferenceCommand> deleteBranchesCommands = new ArrayList<GsReferenceCommand>();
        final List<GsReferenceCommand> otherCommands = new ArrayList<GsReferenceCommand>();
        splitCommandsIntoDeleteBranchesAndOther(commands, deleteBranchesCommands, otherCommands);
        return createCommitDiffReferenceCommands(deleteBranchesCommands, otherCommands);
    }

    /**
     * Deletions either stand alone, one unit each, or ride along with the first other command so
     * they land in the same revision. Example: deletions {b1, b2} with others [trunk, b3] gives
     * units [trunk + {b1, b2}, b3]. With no others, it gives [b1, b2].
     */
    @NotNull
    private List<GsCommitDiffReferenceCommand> createCommitDiffReferenceCommands(@NotNull List<GsReferenceCommand> deleteBranchesCommands,
                                                                                 @NotNull List<GsReferenceCommand> otherCommands) {
        final List<GsCommitDiffReferenceCommand> commitDiffReferenceCommands = new ArrayList<GsCommitDiffReferenceCommand>(otherCommands.size());
        if (otherCommands.size() == 0) {
            //just use delete commands separately if no other created
            for (final GsReferenceCommand deleteBranchCommand : deleteBranchesCommands) {
                commitDiffReferenceCommands.add(new GsCommitDiffReferenceCommand(deleteBranchCommand));
            }
        } else {
            // Only the first unit gets the delete set. Later units keep a null set, which
            // `getAdditionalPathsToDelete`, `updateMetadataStorage` and `updateRemoteReferences`
            // treat as "no extra deletions".
            final GsCommitDiffReferenceCommand firstCommand = new GsCommitDiffReferenceCommand(otherCommands.get(0));
            firstCommand.setDeleteBranchesCommands(new HashSet<GsReferenceCommand>(deleteBranchesCommands));
            commitDiffReferenceCommands.add(firstCommand);
            for (int i = 1; i < otherCommands.size(); i++) {
                commitDiffReferenceCommands.add(new GsCommitDiffReferenceCommand(otherCommands.get(i)));
            }
        }
        return commitDiffReferenceCommands;
    }

    /**
     * Keeps the relative order within each output list, so the first non-deletion command stays
     * first.
     */
    private void splitCommandsIntoDeleteBranchesAndOther(@NotNull List<GsReferenceCommand> commands,
                                                         @NotNull List<GsReferenceCommand> deleteBranchesCommands,
                                                         @NotNull List<GsReferenceCommand> otherCommands) {
        for (GsReferenceCommand command : commands) {
            if (command.getBranchModification().getBranchModificationKind() == GsBranchModificationKind.DELETION) {
                deleteBranchesCommands.add(command);
            } else {
                otherCommands.add(command);
            }
        }
    }

    /**
     * Sets revision 0's svn:date to the first commit's date, but only when the SVN repository has
     * no revisions yet. This keeps revision 0 from appearing newer than the revision about to be
     * made.
     */
    private void updateSvnRepositoryCreationDateIfEmpty(@NotNull Date commitDate) throws GsException {
        if (!isSvnRepositoryEmpty()) {
            return;
        }
        final SVNRepository svnRepository = createOrReuseSvnRepository();
        // Only local FSFS sessions expose hook control; sessions of other kinds are used as they
        // are.
        if (svnRepository instanceof FSRepository) {
            ((FSRepository) svnRepository).setHooksEnabled(false); // do not update repository creation date through hook
        }
        try {
            updateEmptySvnRepositoryCreationDate(svnRepository, commitDate);
        } finally {
            svnRepository.closeSession();
        }
    }

    /**
     * Empty means the latest revision is 0. A latest fetched revision above 0 answers "not empty"
     * without opening a session.
     */
    private boolean isSvnRepositoryEmpty() throws GsException {
        try {
            if (remote.getLatestFetchedRevision() > 0) {
                return false;
            }
            // The session comes from `createOrReuseSvnRepository`, so it carries the default
            // user's credentials when a provider exists.
            final SVNRepository svnRepository = createOrReuseSvnRepository();
            return svnRepository.getLatestRevision() == 0;
        } catch (SVNException e) {
            throw GsException.wrap(e);
        }
    }

    /**
     * Resets the provider to the default user before taking its manager. Admin-level operations
     * such as the revision 0 property change therefore do not run as the last commit author.
     */
    @NotNull
    private SVNRepository createOrReuseSvnRepository() throws GsException {
        final SVNRepository svnRepository = remote.createOrReuseSvnRepository();
        final TsAuthenticationManagerProvider authenticationManagerProvider = this.authenticationManagerProvider;
        if (authenticationManagerProvider != null) {
            authenticationManagerProvider.setCurrentUserToDefault();
            final ISVNAuthenticationManager authenticationManager = authenticationManagerProvider.getAuthenticationManager();
            svnRepository.setAuthenticationManager(authenticationManager);
        }
        return svnRepository;
    }

    /**
     * SVNKit's date formatting produces the svn:date string for revision 0. A failure is only
     * logged at info level, so an unchangeable revision property does not stop the push.
     */
    private void updateEmptySvnRepositoryCreationDate(@NotNull SVNRepository svnRepository,
                                                      @NotNull Date commitDate) {
        final SVNPropertyValue svnPropertyValue = SVNPropertyValue.create(SVNDate.formatDate(commitDate, true));
        try {
            svnRepository.setRevisionPropertyValue(0, "svn:date", svnPropertyValue);
        } catch (SVNException e) {
            TsLogger.getLogger().info(e, "Unable to update repository creation date.");
        }
    }

    /**
     * Commits one unit and then records the outcome. With a revision, it updates the latest
     * committed revision, the metadata, the remote refs and the latest fetched revision. Without
     * one, the target commit is mapped to the original branch and revision. Author and date are
     * normalised first, and the pool is switched to the author before the diff runs.
     */
    @Nullable
    public SVNCommitInfo performCommand(@NotNull String commitMessage, @NotNull String commitAuthor,
                                        @NotNull Date commitDate, @NotNull GsGitCommitInfo gitCommitInfo,
                                        @NotNull GsCommitDiffReferenceCommand commitDiffReferenceCommand) throws GsException {
        // Control characters are stripped before the author is used for pool credentials, so the
        // user switch and the commit both see the same name.
        commitAuthor = getCommitAuthor(commitAuthor);
        // This must come before `runCommitDiff`, since the diff takes sessions from the pool that
        // gets the author's authentication here.
        configureRepositoryPool(repository, commitAuthor);
        commitDate = getCommitDate(commitDate);

        GsBranchBinding originalBranch = getBranch(commitDiffReferenceCommand.getReferenceCommand());
        // Source is chosen by push options. METADATA_OF_PARENTS looks up revisions bound to the
        // old commits, and every other value uses the latest revision.
        long originalRevision = getCurrentRevision(commitDiffReferenceCommand);

        SVNCommitInfo commitInfo = runCommitDiff(commitMessage, commitAuthor, commitDate,
                gitCommitInfo, commitDiffReferenceCommand, originalBranch, originalRevision);

        // A null commit info means the diff made no revision, as happens with
        // `setIgnoreNotModified` when the tree is unchanged.
        if (commitInfo != null) {
            final long newRevision = commitInfo.getNewRevision();
            // Set before metadata is written, so a later unit in the same task passes this
            // revision to its `GsCommitDiff`.
            setLatestCommittedRevision(newRevision);
            updateMetadataStorage(commitDiffReferenceCommand, newRevision);
            if (shouldUpdateRemoteReferences()) {
                updateRemoteReferences(commitDiffReferenceCommand);
            }
            if (shouldUpdateLatestFetchedRevision()) {
                updateLatestFetchedRevision(newRevision);
            }
        } else {
            //nothing was committed, so map target commit id to the original revision

            if (originalBranch == null || originalRevision < 0) {
                // With no revision made, the only place to map the commit to is the branch's
                // existing revision. When either the branch or the revision is missing, no mapping
                // can be formed, so the push fails here.
                throw new GsException("Commit "
                        + commitDiffReferenceCommand.getReferenceCommand().getReferenceModification().getNewCommitId()
                        + " wasn't translated to any of SVN revisions, so we can't set commit to revision mapping on it");
            }

            // Only the primary command is mapped in the no-commit case; attached deletions get
            // neither metadata nor ref updates here.
            maybeUpdateCommitToRevisionMapping(commitDiffReferenceCommand.getReferenceCommand(), originalBranch, originalRevision);

            if (shouldUpdateRemoteReferences()) {
                updateRemoteReferences(commitDiffReferenceCommand.getReferenceCommand());
            }
        }
        return commitInfo;
    }

    /**
     * Builds the diff, runs it against the shared pool, and returns its commit info, which is null
     * when nothing was committed.
     */
    @Nullable
    private SVNCommitInfo runCommitDiff(@NotNull String commitMessage,
                                        @Nullable String commitAuthor,
                                        @Nullable Date commitDate,
                                        @NotNull GsGitCommitInfo gitCommitInfo,
                                        @NotNull GsCommitDiffReferenceCommand commitDiffReferenceCommand, @Nullable GsBranchBinding originalBranch, long originalRevision) throws GsException {
        final GsCommitDiff commitDiff = createCommitDiff(commitMessage, commitAuthor, commitDate, gitCommitInfo,
                commitDiffReferenceCommand, originalBranch, originalRevision);
        try {
            commitDiff.run(progress);
        } catch (GsAuthenticationException e) {
            // On an authentication failure the whole pool is disposed before rethrowing, so no
            // pooled session keeps the rejected credentials.
            repository.getSvnRepositoryPool().dispose();
            throw e;
        }
        return commitDiff.getCommitInfo();
    }

    /**
     * Points the pool's authentication at the commit author. This is a no-op when there is no
     * provider.
     */
    private void configureRepositoryPool(GsRepository repository, String commitAuthor) {
        if (authenticationManagerProvider == null) {
            return;
        }
        // The return value reports whether the active user differs from the previous one. Example:
        // two commits by the same author in a row give false, and the pool is kept.
        boolean userChanged = authenticationManagerProvider.setCurrentUser(commitAuthor);
        ISVNAuthenticationManager authenticationManager = authenticationManagerProvider.getAuthenticationManager();
        ISVNRepositoryPool svnRepositoryPool = repository.getSvnRepositoryPool().getSvnRepositoryPool();
        // Pooled sessions were opened with the previous user's credentials, so they are discarded
        // before the new manager is installed.
        if (userChanged) {
            // need to flush the pool
            svnRepositoryPool.dispose();
        }
        svnRepositoryPool.setAuthenticationManager(authenticationManager);
    }

    /**
     * Records the new revision for the primary command and for every deletion folded into it,
     * since they all landed in the same revision.
     */
    private void updateMetadataStorage(@NotNull GsCommitDiffReferenceCommand commitDiffReferenceCommand, long newRevision)
            throws GsException {
        updateMetadataStorage(commitDiffReferenceCommand.getReferenceCommand(), newRevision);
        final Set<GsReferenceCommand> deleteBranchesCommands = commitDiffReferenceCommand.getDeleteBranchesCommands();
        if (deleteBranchesCommands != null) {
            for (final GsReferenceCommand deleteBranchReferenceCommand : deleteBranchesCommands) {
                updateMetadataStorage(deleteBranchReferenceCommand, newRevision);
            }
        }
    }

    /**
     * For a command with a new commit id, it binds revision to commit and commit to revision, and
     * adds the pair to the output list. For a deletion (null new id), only the output list gets a
     * pair, using the zero id. Commands whose branch has no binding are skipped entirely.
     */
    private void updateMetadataStorage(@NotNull GsReferenceCommand command,
                                       long newRevision) throws GsException {
        final GsObjectId newCommitId = command.getReferenceModification().getNewCommitId();
        // Null here means the branch is being deleted, so there is no commit to bind.
        if (newCommitId != null) {
            final String uuid = remote.getRewrittenUuid();
            final GsCommitGraphReference branch = command.getBranch();
            final GsBranchBinding branchBinding = getBranchBinding(branch);
            if (branchBinding != null) {
                final String remoteRefName = branchBinding.getGitRef().getName();
                final IGsMetadataStorage metadataStorage = repository.getMetadataStorage();
                // The revision-to-commit binding is keyed by the remote's rewritten UUID and the
                // Git ref name of the SVN-side binding.
                if (shouldUpdateRevisionToCommitMapping()) {
                    metadataStorage.bindCommit(uuid, remoteRefName, newRevision, newCommitId);
                }
                // Done regardless of `shouldUpdateRevisionToCommitMapping`, since that method
                // checks its own option.
                maybeUpdateCommitToRevisionMapping(command, branchBinding, newRevision);
                memorizeRevisionCommitPair(remoteRefName, newRevision, newCommitId);
            }
        } else {
            // A zero id in the output list marks that the branch ended at this revision.
            final GsCommitGraphReference branch = command.getBranch();
            final GsBranchBinding branchBinding = getBranchBinding(branch);
            if (branchBinding != null) {
                final String remoteRefName = branchBinding.getGitRef().getName();
                memorizeRevisionCommitPair(remoteRefName, newRevision, GsObjectId.zeroId());
            }
        }
    }

    /**
     * Attaches SVN metadata (the branch URL, the revision and the UUID) to the new commit only
     * when the option allows it and the commit has none yet. The first revision recorded for a
     * commit therefore wins, and later commits of the same Git commit leave it as it is.
     */
    private void maybeUpdateCommitToRevisionMapping(@NotNull GsReferenceCommand command,
                                                    @NotNull GsBranchBinding branchBinding,
                                                    long newRevision) throws GsException {
        final GsObjectId newCommitId = command.getReferenceModification().getNewCommitId();
        final IGsMetadataStorage metadataStorage = repository.getMetadataStorage();
        // The metadata check also prevents overwriting when the same commit is pushed to a second
        // branch in a later unit.
        if (newCommitId != null
                && shouldUpdateCommitToRevisionMapping()
                && metadataStorage.getMetadataFor(newCommitId) == null) {
            final String uuid = remote.getRewrittenUuid();
            // The URL is the remote's rewritten URL with the binding's SVN branch path appended. A
            // root-mapped branch has an empty path.
            GsSvnUrl branchUrl = remote.getRemoteConfig().getRewrittenUrl().appendPath(branchBinding.getSvnBranch());
            GsMetadataMessage metadataMessage = new GsMetadataMessage(branchUrl, newRevision, uuid);
            metadataStorage.setMetadata(newCommitId, metadataMessage);
        }
    }

    /**
     * Collects pairs for the caller only when a list was supplied; otherwise the pair is dropped.
     */
    private void memorizeRevisionCommitPair(@NotNull String remoteRef, long revision, @NotNull GsObjectId commitId) {
        final List<GsCommitBinding> outputBindings = getOutputCommitBindings();
        if (outputBindings != null) {
            outputBindings.add(new GsCommitBinding(remoteRef, revision, commitId));
        }
    }

    /**
     * Applies Git ref changes for the primary command first, then for each folded-in deletion.
     * This is the same set of commands whose metadata was updated.
     */
    private void updateRemoteReferences(@NotNull GsCommitDiffReferenceCommand commitDiffReferenceCommand) throws GsException {
        updateRemoteReferences(commitDiffReferenceCommand.getReferenceCommand());
        final Set<GsReferenceCommand> deleteBranchesCommands = commitDiffReferenceCommand.getDeleteBranchesCommands();
        if (deleteBranchesCommands != null) {
            for (final GsReferenceCommand deleteBranchReferenceCommand : deleteBranchesCommands) {
                updateRemoteReferences(deleteBranchReferenceCommand);
            }
        }
    }

    /**
     * Decides the ref action by branch modification kind. Creation and modification move the ref
     * to the new commit, and deletion stashes the old commit in an attic ref before removing the
     * branch ref. Any other kind throws IllegalStateException.
     */
    private void updateRemoteReferences(@NotNull GsReferenceCommand command) throws GsException {
        final GsBranchModification branchModification = command.getBranchModification();
        switch (branchModification.getBranchModificationKind()) {
            // A replacement first saves the replaced history in an attic ref, then moves the
            // branch ref. The fallthrough then moves the ref again to the same commit.
            case REPLACEMENT:
                createAtticReference(command);
                updateReference(command);
                //noinspection fallthrough
            case CREATION:
            case MODIFICATION:
                updateReference(command);
                break;
            // The attic ref must be written before the branch ref is deleted, since its name is
            // computed from the branch's latest revision.
            case DELETION:
                createAtticReference(command);
                deleteReference(command);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Does nothing unless the command's attic policy is CREATE. Otherwise it points an attic ref
     * at the old commit. When the branch has no binding, the strategy is never asked and no ref is
     * written.
     */
    private void createAtticReference(@NotNull GsReferenceCommand command) throws GsException {
        if (!shouldCreateAtticReference(command)) {
            return;
        }
        // The old commit id is asserted non-null, so an attic policy of CREATE without an old
        // commit fails here.
        final GsObjectId oldCommitId = getOldCommitIdNotNull(command);
        final GsRef atticReference = getAtticReference(command);
        if (atticReference != null) {
            updateReference(atticReference, oldCommitId);
        }
    }

    /**
     * Only the CREATE policy triggers attic references; every other policy leaves the old history
     * without a named ref.
     */
    private boolean shouldCreateAtticReference(@NotNull GsReferenceCommand command) {
        return command.getReferenceModification().getAtticPolicy() == GsReferenceModification.AtticPolicy.CREATE;
    }

    /**
     * Unbound branches are ignored, so commands for refs outside the layout change no Git ref.
     */
    private void updateReference(@NotNull GsReferenceCommand command) throws GsException {
        final GsBranchBinding branchBinding = getBranchBinding(command.getBranch());
        if (branchBinding != null) {
            updateReference(branchBinding.getGitRef(), getNewCommitIdNotNull(command));
        }
    }

    private void deleteReference(@NotNull GsReferenceCommand command) throws GsException {
        final GsBranchBinding branchBinding = getBranchBinding(command.getBranch());
        if (branchBinding != null) {
            deleteReference(branchBinding.getGitRef());
        }
    }

    /**
     * For ref updates the new id must exist; deletions never reach here because
     * `updateRemoteReferences` routes them to `deleteReference`.
     */
    @NotNull
    private GsObjectId getNewCommitIdNotNull(@NotNull GsReferenceCommand command) {
        final GsObjectId newCommitId = command.getReferenceModification().getNewCommitId();
        return GsAssert.assertNotNull(newCommitId);
    }

    @NotNull
    private GsObjectId getOldCommitIdNotNull(@NotNull GsReferenceCommand command) {
        final GsObjectId oldCommitId = command.getReferenceModification().getOldCommitId();
        return GsAssert.assertNotNull(oldCommitId);
    }

    /**
     * Returns null for unbound branches. Otherwise the naming strategy receives the repository
     * layout, the binding and the branch's latest revision, and it may itself return null to skip
     * the attic ref.
     */
    @Nullable
    private GsRef getAtticReference(@NotNull GsReferenceCommand command) throws GsException {
        final long atticRevision = getAtticRevision(command);
        final GsBranchBinding branchBinding = getBranchBinding(command.getBranch());
        if (branchBinding == null) {
            return null;
        }
        return atticReferenceNamingStrategy.getAtticReferenceName(getRepositoryLayout(), branchBinding, atticRevision);
    }

    @NotNull
    private GsRepositoryLayout getRepositoryLayout() {
        return remote.getRemoteConfig().getRepositoryLayout();
    }

    /**
     * Gives 0 when the branch has no binding. That value is never used, because
     * `getAtticReference` then returns null before naming.
     */
    private long getAtticRevision(@NotNull GsReferenceCommand command) throws GsException {
        final GsBranchBinding branch = getBranchBinding(command.getBranch());
        if (branch == null) {
            return 0;
        }
        return getLatestRevisionForBranch(branch);
    }

    /**
     * The latest revision is read from the remote's revision-commit matcher for the branch's Git
     * ref.
     */
    private long getLatestRevisionForBranch(@NotNull GsBranchBinding branch) throws GsException {
        final IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branch.getGitRef());
        return revisionCommitMatcher.getLatestRevision();
    }

    /**
     * Moves the given ref to the commit through `GsUpdateRef.setRefToCommit` with its flag set to
     * true, inside the local Git repository.
     */
    private void updateReference(@NotNull GsRef remoteReference, @NotNull GsObjectId commitId) throws GsException {
        GsUpdateRef.setRefToCommit(repository, remoteReference, commitId, true);
    }

    private void deleteReference(@NotNull GsRef ref) throws GsException {
        GsUpdateRef.deleteRef(repository, ref);
    }

    /**
     * The remote only raises its stored value. Example: stored 40 and new 38 leaves 40, while new
     * 42 stores 42.
     */
    private void updateLatestFetchedRevision(long newRevision) throws GsException {
        remote.updateLatestFetchedRevisionIfLess(newRevision);
    }

    /**
     * Reads the task's commands and returns them grouped and combined; see
     * `rearrangeByBranchAndCombine`.
     */
    @NotNull
    private List<GsReferenceCommand> getCommands(@NotNull GsCommitTask commitTask) {
        final List<GsReferenceCommand> commands = commitTask.getCommands();
        return rearrangeByBranchAndCombine(commands);
    }

    /**
     * Branches appear in the order their first command appears, and within a branch the commands
     * keep their order. Example: [trunk#1, b1#1, trunk#2] becomes trunk's combined [#1, #2], then
     * b1's [#1].
     */
    @NotNull
    private List<GsReferenceCommand> rearrangeByBranchAndCombine(@NotNull List<GsReferenceCommand> commands) {
        final List<GsReferenceCommand> combinedCommands = new ArrayList<GsReferenceCommand>();
        // Commands whose ref has no binding are grouped under a null key, which LinkedHashMap
        // accepts, so they still pass through.
        Map<GsBranchBinding, List<GsReferenceCommand>> branchToCommand = createBranchToCommandMap(commands);

        for (GsBranchBinding branch : branchToCommand.keySet()) {
            List<GsReferenceCommand> commandsForBranch = branchToCommand.get(branch);
            List<GsReferenceCommand> combinedCommandsForBranch = combineCommands(commandsForBranch);
            combinedCommands.addAll(combinedCommandsForBranch);
        }
        return combinedCommands;
    }

    /**
     * Folds runs of neighbouring commands while `canCombineWith` holds, so only adjacent commands
     * merge. Example: A, B, C where A and B combine but AB and C do not gives [AB, C]. An empty
     * input gives an empty list.
     */
    @NotNull
    private List<GsReferenceCommand> combineCommands(@NotNull List<GsReferenceCommand> commands) {
        final List<GsReferenceCommand> combinedCommands = new ArrayList<GsReferenceCommand>();
        GsReferenceCommand currentCommand = null;
        for (final GsReferenceCommand command : commands) {
            if (currentCommand == null) {
                //first command
                currentCommand = command;
            } else if (currentCommand.canCombineWith(command)) {
                //can combine with previous
                currentCommand = currentCommand.combinedWith(command);
            } else {
                //can't combine, store current and use new one as current
                combinedCommands.add(currentCommand);
                currentCommand = command;
            }
        }
        // The last pending command is only added after the loop, so without this step it would be
        // lost.
        if (currentCommand != null) {
            combinedCommands.add(currentCommand);
        }
        return combinedCommands;
    }

    /**
     * Builds one diff from the unit's tree change (from-tree to to-tree) and its branch change,
     * starting from the original branch and revision. Every other knob comes from constructor
     * settings, push options or the unit's attached deletions.
     */
    @NotNull
    private GsCommitDiff createCommitDiff(@NotNull String commitMessage, @Nullable String commitAuthor,
                                          @Nullable Date commitDate, @NotNull GsGitCommitInfo gitCommitInfo,
                                          @NotNull GsCommitDiffReferenceCommand commitDiffReferenceCommand,
                                          @Nullable GsBranchBinding originalBranch,
                                          long originalRevision) throws GsException {
        final GsReferenceCommand command = commitDiffReferenceCommand.getReferenceCommand();
        final GsTreeModification treeModification = command.getTreeModification();
        final GsBranchModification branchModification = command.getBranchModification();

        final GsCommitDiff commitDiff = new GsCommitDiff(repository, remote,
                getFromTreeId(treeModification), getToTreeId(treeModification),
                originalBranch, originalRevision);
        final GsBranchBinding newBranchBinding = getNewBranchBinding(command);
        // Replacing a branch means deleting it and copying anew within one revision.
        final boolean replaceExistingBranch = branchModification.getBranchModificationKind() == GsBranchModificationKind.REPLACEMENT;
        // An empty SVN branch path means the project root. Replacing the root would mean deleting
        // the whole project, so it is rejected.
        if (replaceExistingBranch && newBranchBinding != null && "".equals(newBranchBinding.getSvnBranch())) {
            throw new GsException("Internal error: unable to replace project root URL mapped to " + command.getBranch().toPrettyString());
        }
        // Creation-only applies when a branch is created or replaced with no tree change, so the
        // revision is just a copy.
        commitDiff.setBranchCreationOnlyMode(isBranchCreationOnlyMode(treeModification, branchModification));
        commitDiff.setBranchDeletionOnlyMode(isBranchDeletionOnlyMode(branchModification));
        commitDiff.setNewBranchBinding(newBranchBinding);
        commitDiff.setReplaceExistingBranch(replaceExistingBranch);
        commitDiff.setCopyFromRevision(branchModification.getCopyFromRevision());
        commitDiff.setDetectRenames(detectRenames);
        commitDiff.setCommitMessage(prepareCommitMessage(commitMessage));
        if (shouldSetFsCommitAuthor()) {
            commitDiff.setTargetCommitAuthor(commitAuthor);
            commitDiff.setTargetCommitAuthorSettingStrategy(getTargetCommitAuthorSettingStrategy());
        }
        if (shouldSetFsCommitDate()) {
            commitDiff.setTargetCommitDate(commitDate);
            commitDiff.setTargetCommitDateSettingStrategy(getTargetCommitDateSettingStrategy());
        }
        commitDiff.setMergeInfoUpdate(command.getMergeInfoUpdate());
        // Folded-in deletions become extra paths removed in this same revision; null when there
        // are none.
        commitDiff.setAdditionalPathsToDelete(getAdditionalPathsToDelete(commitDiffReferenceCommand));
        // The configurator is applied to each SVN session the diff uses, so hook settings follow
        // push options per commit.
        commitDiff.setPerCommitSvnRepositoryConfigurator(getSvnRepositoryConfiguratorDisablingHooks());
        commitDiff.setRevisionProperties(getRevisionProperties(gitCommitInfo));
        commitDiff.setCreateUrlIfNeeded(true);
        commitDiff.setRefinedRenames(true);
        // When empty commits are not wanted, an unchanged tree produces no revision and
        // `getCommitInfo` returns null.
        commitDiff.setIgnoreNotModified(!createEmptySvnCommits);
        commitDiff.setCheckForDirectoriesExistence(checkDirectoriesExistence);
        // Automatic retrying is off, and instead a finite counter allows the option's retry count,
        // which is 1 without options.
        commitDiff.setAutoRetry(false);
        commitDiff.setCommitEditorCallback(getCommitEditorCallback());
        commitDiff.setRetryCounter(GsRetryCounter.createFinite(getRetriesCount()));
        // Passes the revision from the previous unit or task, or -1 before the first commit.
        commitDiff.setLatestCommittedRevision(latestCommittedRevision);

        return commitDiff;
    }

    /**
     * Only METADATA_OF_PARENTS reads metadata; any other source uses the remote's latest revision.
     */
    private long getCurrentRevision(@NotNull GsCommitDiffReferenceCommand commitDiffReferenceCommand) throws GsException {
        final TsPushOptions.CurrentRevisionSource currentRevisionSource = getCurrentRevisionSource();
        switch (currentRevisionSource) {
            case METADATA_OF_PARENTS:
                return getMetadataRevisionOfParents(commitDiffReferenceCommand);
            default:
                return getLatestRevision();
        }
    }

    /**
     * Takes the highest revision bound to any old commit of the primary command or of its folded
     * deletions. Example: the primary old commit is bound at r5 and r8, and a deleted branch's old
     * commit at r12, so the result is 12. If none are found it falls back to the latest revision.
     */
    private long getMetadataRevisionOfParents(@NotNull GsCommitDiffReferenceCommand commitDiffReferenceCommand) throws GsException {
        long maximalRevisionOfParents = -1L;
        final GsReferenceCommand referenceCommand = commitDiffReferenceCommand.getReferenceCommand();
        final GsObjectId oldCommitId = referenceCommand.getReferenceModification().getOldCommitId();
        if (oldCommitId != null) {
            maximalRevisionOfParents = getRevisionOfParent(referenceCommand, oldCommitId);
        }
        final Set<GsReferenceCommand> deleteBranchesCommands = commitDiffReferenceCommand.getDeleteBranchesCommands();
        if (deleteBranchesCommands != null) {
            for (GsReferenceCommand deleteBranchesCommand : deleteBranchesCommands) {
                GsObjectId commitId = deleteBranchesCommand.getReferenceModification().getOldCommitId();
                if (commitId != null) {
                    maximalRevisionOfParents = Math.max(maximalRevisionOfParents, getRevisionOfParent(deleteBranchesCommand, commitId));
                }
            }
        }
        // -1 also results when no command has an old commit, as with a pure creation, so the
        // latest revision is used.
        return (maximalRevisionOfParents == -1L) ? getLatestRevision() : maximalRevisionOfParents ;
    }

    /**
     * Returns the highest revision at which the command's branch ref was bound to the given
     * commit, or -1 when the branch has no binding or no binding matches.
     */
    private long getRevisionOfParent(@NotNull GsReferenceCommand referenceCommand, @NotNull GsObjectId oldCommitId) throws GsException {
        final GsBranchBinding referenceCommandBranchBinding = getBranch(referenceCommand);
        if (referenceCommandBranchBinding != null) {
            long maximalRevision = -1;
            // Requests all bindings for the rewritten UUID and the ref, from revision 0 to
            // Long.MAX_VALUE inclusive.
            final List<GsCommitBinding> commitBindings = repository.getMetadataStorage().getCommitBindings(
                    remote.getRewrittenUuid(),
                    referenceCommandBranchBinding.getGitRef().getName(),
                    new IGsMetadataStorage.RevisionRange(0, IGsMetadataStorage.BoundKind.INCLUDING,
                            Long.MAX_VALUE, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE)
            );
            // Scans every binding because a commit can be bound at several revisions. Example:
            // bindings (r3, X), (r7, X), (r9, Y) for commit X give 7.
            for (final GsCommitBinding commitBinding : commitBindings) {
                if (commitBinding.getCommitId().equals(oldCommitId) && maximalRevision < commitBinding.getRevision()) {
                    maximalRevision = commitBinding.getRevision();
                }
            }
            return maximalRevision;
        }
        return -1;
    }

    /**
     * Takes the pure message from `GsRepositoryUtils`, turns every line break into LF, and then
     * drops the trailing line break. Example: "Fix\r\nmore\r\n" becomes "Fix\nmore".
     */
    @NotNull
    private static String prepareCommitMessage(@NotNull String commitMessage) throws GsException {
        commitMessage = GsRepositoryUtils.getPureMessage(commitMessage);
        final Matcher matcher = EOL_REGEXP.matcher(commitMessage);
        // CRLF is tried before a lone CR, so "\r\n" becomes one LF instead of two.
        final String commitMessageWithLFs = commitMessage != null ? matcher.replaceAll("\n") : "";
        return GsEolUtil.removeTrailingEol(commitMessageWithLFs);
    }

    /**
     * Shared compiled pattern, built once for all messages.
     */
    private static final Pattern EOL_REGEXP = Pattern.compile("(\r\n|\r|\n|\n\r)");

    @Nullable
    private String getCommitAuthor(@Nullable String commitAuthor) {
        if (commitAuthor == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(commitAuthor.length());
        for (int i = 0; i < commitAuthor.length(); i++) {
            final char ch = commitAuthor.charAt(i);
            if (SVNEncodingUtil.isASCIIControlChar(ch)) {
                continue;
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    /**
     * Returns the Git date as is when Git commit times are kept. Otherwise it never goes earlier
     * than the latest SVN revision's date, so revision dates do not run backwards.
     */
    @Nullable
    private Date getCommitDate(@Nullable Date commitDate) throws GsException {
        // Keeping Git time skips the session opened to read the latest revision date.
        if (keepGitCommitTime) {
            return commitDate;
        }
        if (commitDate == null) {
            return null;
        }

        // A new session is opened for each call, so each unit pays one extra round trip when times
        // are clamped.
        final Date latestRevisionDate = getLatestRevisionDate();
        if (latestRevisionDate == null) {
            return commitDate;
        }

        // Example: a Git date of 10:00 against a latest revision at 10:05 gives 10:05, while a Git
        // date of 10:10 stays 10:10. Equal dates return the revision date.
        final boolean commitDateIsLater = commitDate.compareTo(latestRevisionDate) > 0;
        return commitDateIsLater ? commitDate : latestRevisionDate;
    }

    /**
     * Adds custom revision properties for author, committer, date, message and commit id, each
     * only when its option is set and the value exists. With no options the result is empty.
     */
    @NotNull
    private SVNProperties getRevisionProperties(@NotNull GsGitCommitInfo gitCommitInfo) {
        SVNProperties revisionProperties = new SVNProperties();

        if (shouldSetAuthor()) {
            PersonIdent author = gitCommitInfo.getAuthor();
            if (author != null) {
                String formattedAuthor = formatPersonIdent(author);
                revisionProperties.put(TsRevisionPropertiesOptions.SUBGIT_AUTHOR, formattedAuthor);
            }
        }

        if (shouldSetCommitter()) {
            PersonIdent committer = gitCommitInfo.getCommitter();
            if (committer != null) {
                String formattedCommitter = formatPersonIdent(committer);
                revisionProperties.put(TsRevisionPropertiesOptions.SUBGIT_COMMITTER, formattedCommitter);
            }
        }

        // The date comes from the author, not the committer, and it is written in the author's own
        // time zone with a numeric offset such as +0200.
        if (shouldSetDate()) {
            PersonIdent author = gitCommitInfo.getAuthor();
            Date authorDate = author == null ? null : author.getWhen();
            if (authorDate != null) {
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                simpleDateFormat.setTimeZone(author.getTimeZone());
                String formattedDate = simpleDateFormat.format(authorDate);
                revisionProperties.put(TsRevisionPropertiesOptions.SUBGIT_DATE, formattedDate);
            }
        }

        if (shouldSetCommitMessage()) {
            String message = gitCommitInfo.getMessage();
            if (message != null) {
                revisionProperties.put(TsRevisionPropertiesOptions.SUBGIT_LOG, message);
            }
        }

        if (shouldSetCommitId()) {
            GsObjectId commitId = gitCommitInfo.getCommitId();
            if (commitId != null) {
                revisionProperties.put(TsRevisionPropertiesOptions.SUBGIT_COMMIT, commitId.toString());
            }
        }

        return revisionProperties;
    }

    /**
     * Formats as "name <email>", with a missing part left empty. Example: a null email gives "name
     * <>".
     */
    @NotNull
    private String formatPersonIdent(@NotNull PersonIdent personIdent) {
        final String name = personIdent.getName();
        final String email = personIdent.getEmailAddress();
        return String.format("%s <%s>", name == null ? "" : name, email == null ? "" : email);
    }

    /**
     * Null stays null, and the zero id passes through without a tree lookup. Any other commit is
     * resolved to its tree in the local repository.
     */
    @Nullable
    private GsObjectId getFromTreeId(@NotNull GsTreeModification treeModification) throws GsException {
        final GsObjectId fromCommitId = treeModification.getFromCommitId();
        if (fromCommitId == null) {
            return null;
        }
        // The zero id has no tree in the repository, so it is passed through for `GsCommitDiff` to
        // handle.
        if (fromCommitId.equals(GsObjectId.zeroId())) {
            return GsObjectId.zeroId();
        }
        return repository.treeIdByCommitId(fromCommitId);
    }

    /**
     * Same as `getFromTreeId`, but the to-commit is required, and a null value would fail at
     * `equals`.
     */
    @NotNull
    private GsObjectId getToTreeId(@NotNull GsTreeModification treeModification) throws GsException {
        final GsObjectId toCommitId = treeModification.getToCommitId();
        if (toCommitId.equals(GsObjectId.zeroId())) {
            return GsObjectId.zeroId();
        }
        return repository.treeIdByCommitId(toCommitId);
    }

    /**
     * True only for creation or replacement whose tree change is NO_CHANGES, so the diff copies a
     * branch without altering content.
     */
    private boolean isBranchCreationOnlyMode(@NotNull GsTreeModification treeModification,
                                             @NotNull GsBranchModification branchModification) {
        return (branchModification.getBranchModificationKind() == GsBranchModificationKind.CREATION
                || branchModification.getBranchModificationKind() == GsBranchModificationKind.REPLACEMENT)
                && treeModification == GsTreeModification.NO_CHANGES;
    }

    /**
     * Deletion-only applies to any deletion command run as its own unit, which happens when a task
     * has no other commands.
     */
    private boolean isBranchDeletionOnlyMode(@NotNull GsBranchModification branchModification) {
        return branchModification.getBranchModificationKind() == GsBranchModificationKind.DELETION;
    }

    /**
     * Reads the remote's latest revision; this is the default current revision and the fallback
     * when no parent metadata exists.
     */
    private long getLatestRevision() throws GsException {
        return remote.getLatestRevision();
    }

    /**
     * For a new or replaced branch the starting point is the copy source, and for any other kind
     * it is the branch itself. `performCommand` uses this as the original branch and the diff's
     * base.
     */
    @Nullable
    private GsBranchBinding getBranch(@NotNull GsReferenceCommand command) {
        final GsBranchModification branchModification = command.getBranchModification();
        switch (branchModification.getBranchModificationKind()) {
            case REPLACEMENT:
            case CREATION:
                return branchModification.getCopyFromBranchBinding();
            default:
                return getBranchBinding(command.getBranch());
        }
    }

    /**
     * The mirror image of `getBranch`: creation and replacement target the command's own branch,
     * while other kinds take the copy-from binding from the branch modification.
     */
    @Nullable
    private GsBranchBinding getNewBranchBinding(@NotNull GsReferenceCommand command) {
        final GsBranchModification branchModification = command.getBranchModification();
        switch (branchModification.getBranchModificationKind()) {
            case REPLACEMENT:
            case CREATION:
                return getBranchBinding(command.getBranch());
            default:
                return branchModification.getCopyFromBranchBinding();
        }
    }

    /**
     * Collects the SVN paths of all folded-in deleted branches, skipping unbound ones; the set
     * drops duplicate paths. Null means no deletions are attached.
     */
    @Nullable
    private Set<String> getAdditionalPathsToDelete(@NotNull GsCommitDiffReferenceCommand commitDiffReferenceCommand) {
        final Set<GsReferenceCommand> deleteBranchesCommands = commitDiffReferenceCommand.getDeleteBranchesCommands();
        if (deleteBranchesCommands != null && deleteBranchesCommands.size() != 0) {
            //some branches should be deleted in addition to other modifications
            final Set<String> additionalPathsToDelete = new HashSet<String>(deleteBranchesCommands.size());
            for (final GsReferenceCommand deleteBranchesCommand : deleteBranchesCommands) {
                final GsCommitGraphReference referenceToDelete = deleteBranchesCommand.getBranch();
                final GsBranchBinding branchBinding = getBranchBinding(referenceToDelete);
                if (branchBinding != null) {
                    additionalPathsToDelete.add(branchBinding.getSvnBranch());
                }
            }
            return additionalPathsToDelete;
        } else {
            // no additional delete commands
            return null;
        }
    }

    /**
     * Groups commands by their SVN-side binding, keeping first-seen order, so
     * `rearrangeByBranchAndCombine` visits branches in task order.
     */
    @NotNull
    private Map<GsBranchBinding, List<GsReferenceCommand>> createBranchToCommandMap(
            @NotNull List<GsReferenceCommand> commands) {
        final Map<GsBranchBinding, List<GsReferenceCommand>> branchToCommands =
                new LinkedHashMap<GsBranchBinding, List<GsReferenceCommand>>();

        for (final GsReferenceCommand command : commands) {
            final GsBranchBinding branch = getBranchBinding(command.getBranch());
            List<GsReferenceCommand> commandsForBranch = branchToCommands.get(branch);
            if (commandsForBranch == null) {
                commandsForBranch = new ArrayList<GsReferenceCommand>();
                branchToCommands.put(branch, commandsForBranch);
            }
            commandsForBranch.add(command);
        }
        return branchToCommands;
    }

    /**
     * Resolves a Git ref in two steps: the local layout gives the SVN branch path, and the SVN
     * layout returns its binding for that path. The result is therefore the SVN layout's binding,
     * and null appears when either step fails.
     */
    @Nullable
    private GsBranchBinding getBranchBinding(@Nullable GsCommitGraphReference branch) {
        if (branch == null) {
            return null;
        }
        final GsBranchBinding localBinding = layout.getBindingByGitRef(branch.getRef());
        if (localBinding == null) {
            return null;
        }
        return layout.getSvnLayout().bindingBySvnBranch(localBinding.getSvnBranch());
    }

    /**
     * Produces a per-session hook setting for local FSFS sessions. The pre-revprop-change hook and
     * all other hooks are switched on or off separately from push options, and both stay off when
     * no options are given.
     */
    @NotNull
    private IGsSvnRepositoryConfigurator getSvnRepositoryConfiguratorDisablingHooks() {
        return new IGsSvnRepositoryConfigurator() {
            @Override
            public void configure(@NotNull SVNRepository svnRepository, boolean beforePreRevPropChange) {
                if (!(svnRepository instanceof FSRepository)) {
                    return;
                }
                final FSRepository fsRepository = (FSRepository) svnRepository;
                fsRepository.setHooksEnabled(beforePreRevPropChange
                        ? shouldInvokePreRevPropChangeHookForFSFS()
                        : shouldInvokeOtherHooksForFSFS());
            }
        };
    }

    /**
     * Opens a new session just for this read and closes it even on failure, wrapping SVN errors as
     * GsException.
     */
    @Nullable
    private Date getLatestRevisionDate() throws GsException {
        final SVNRepository svnRepository = remote.createNewSvnRepository();
        try {
            return getLatestRevisionDate(svnRepository);
        } catch (SVNException e) {
            throw GsException.wrap(e);
        } finally {
            svnRepository.closeSession();
        }
    }

    /**
     * Reads svn:date of the latest revision through the given session, leaving the session open.
     * Returns null when that revision has no date property.
     */
    @Nullable
    public static Date getLatestRevisionDate(@NotNull SVNRepository svnRepository) throws SVNException {
        final SVNProperties properties = svnRepository.getRevisionProperties(svnRepository.getLatestRevision(), null);
        String dateStr = properties.getStringValue("svn:date");
        if (dateStr == null) {
            return null;
        }
        return SVNDate.parseDate(dateStr);
    }

    /**
     * Public so a caller can seed the value before the next task; `performCommand` also calls it
     * after each commit.
     */
    public void setLatestCommittedRevision(long latestCommittedRevision) {
        this.latestCommittedRevision = latestCommittedRevision;
    }

    /**
     * This and the next six checks default to true when no push options are given, so a bare
     * performer does everything: mappings, refs, fetched revision, creation date, author and date.
     */
    private boolean shouldUpdateCommitToRevisionMapping() {
        return pushOptions == null || pushOptions.shouldUpdateCommitToRevisionMapping();
    }

    private boolean shouldUpdateRevisionToCommitMapping() {
        return pushOptions == null || pushOptions.shouldUpdateRevisionToCommitMapping();
    }

    private boolean shouldUpdateRemoteReferences() {
        return pushOptions == null || pushOptions.shouldUpdateRemoteReferences();
    }

    private boolean shouldUpdateLatestFetchedRevision() {
        return pushOptions == null || pushOptions.shouldUpdateLatestFetchedRevision();
    }

    private boolean shouldUpdateSvnRepositoryCreationDateIfEmpty() {
        return pushOptions == null || pushOptions.shouldUpdateSvnRepositoryCreationDateIfEmpty();
    }

    private boolean shouldSetFsCommitAuthor() {
        return pushOptions == null || pushOptions.shouldSetFsCommitAuthor();
    }

    private boolean shouldSetFsCommitDate() {
        return pushOptions == null || pushOptions.shouldSetFsCommitDate();
    }

    private GsCommitDiff.TargetCommitDateSettingStrategy getTargetCommitDateSettingStrategy() {
        return pushOptions == null
                ? GsCommitDiff.TargetCommitDateSettingStrategy.FSFS_WITHIN_TRANSACTION
                : pushOptions.getTargetCommitDateSettingStrategy();
    }

    private GsCommitDiff.TargetCommitAuthorSettingStrategy getTargetCommitAuthorSettingStrategy() {
        return pushOptions == null
                ? GsCommitDiff.TargetCommitAuthorSettingStrategy.FSFS_BASIC_AUTH_MANAGER
                : pushOptions.getTargetCommitAuthorSettingStrategy();
    }

    @NotNull
    private IGsCommitEditorCallback getCommitEditorCallback() {
        return pushOptions == null
                ? IGsCommitEditorCallback.DUMMY
                : pushOptions.getCommitEditorCallback();
    }

    @NotNull
    private TsPushOptions.CurrentRevisionSource getCurrentRevisionSource() {
        return pushOptions == null
                ? TsPushOptions.CurrentRevisionSource.LATEST_REVISION
                : pushOptions.getCurrentRevisionSource();
    }

    private int getRetriesCount() {
        return pushOptions == null
                ? 1
                : pushOptions.getRetriesCount();
    }

    /**
     * Unlike the update flags, both hook switches default to false, so FSFS hooks run only when
     * options turn them on.
     */
    private boolean shouldInvokePreRevPropChangeHookForFSFS() {
        return pushOptions != null && pushOptions.shouldInvokePreRevPropChangeHookForFSFS();
    }

    private boolean shouldInvokeOtherHooksForFSFS() {
        return pushOptions != null && pushOptions.shouldInvokeOtherHooksForFSFS();
    }

    /**
     * These five checks default to false without revision-property options, so
     * `getRevisionProperties` then adds nothing.
     */
    public boolean shouldSetAuthor() {
        return revisionPropertiesOptions != null && revisionPropertiesOptions.shouldSetAuthor();
    }

    public boolean shouldSetCommitter() {
        return revisionPropertiesOptions != null && revisionPropertiesOptions.shouldSetCommitter();
    }

    public boolean shouldSetDate() {
        return revisionPropertiesOptions != null && revisionPropertiesOptions.shouldSetDate();
    }

    public boolean shouldSetCommitMessage() {
        return revisionPropertiesOptions != null && revisionPropertiesOptions.shouldSetCommitMessage();
    }

    public boolean shouldSetCommitId() {
        return revisionPropertiesOptions != null && revisionPropertiesOptions.shouldSetCommitId();
    }

    /**
     * May return null, which `memorizeRevisionCommitPair` treats as "do not collect".
     */
    private List<GsCommitBinding> getOutputCommitBindings() {
        return outputCommitBindings;
    }

    /**
     * One commit unit: a primary reference command plus, for the first unit of a task only, the
     * deletion commands committed with it.
     */
    private class GsCommitDiffReferenceCommand {
        private final GsReferenceCommand referenceCommand;
        /**
         * Stays null unless `createCommitDiffReferenceCommands` attaches deletions; every reader
         * checks for null.
         */
        private Set<GsReferenceCommand> deleteBranchesCommands;

        public GsCommitDiffReferenceCommand(GsReferenceCommand referenceCommand) {
            this.referenceCommand = referenceCommand;
        }

        @Nullable
        public Set<GsReferenceCommand> getDeleteBranchesCommands() {
            return deleteBranchesCommands;
        }

        /**
         * Stores the given set as is, without a copy; the caller passes a fresh HashSet.
         */
        public void setDeleteBranchesCommands(Set<GsReferenceCommand> deleteBranchesCommands) {
            this.deleteBranchesCommands = deleteBranchesCommands;
        }

        public GsReferenceCommand getReferenceCommand() {
            return referenceCommand;
        }
    }
}
