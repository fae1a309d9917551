/*
 * Moves a Git repository that mirrors a Subversion remote from its current branch layout to a
 * target layout. run opens the repository lazily. It returns early when there are no public remote
 * configs or when the two layouts are already equal. It then checks that the SVN branch patterns
 * are compatible, renames the Git refs, moves the revision mappings and unhandled log files, and
 * finally writes the target layout into the remote config. The repository instance, original
 * layout and UUID are cached in fields, and run always closes and clears the repository in its
 * finally block.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsUpdateRef;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsGitRepositoryLayoutMigration {

    private final File gitRepositoryRoot;
    private final GsRepositoryLayout targetLayout;

    /**
     * Lazily filled caches; they are shared by every step of run, so each step sees the same
     * repository instance and layout.
     */
    private GsRepositoryLayout originalLayout;
    private GsRepository repository;
    private String repositoryUuid;
    /**
     * Marks that the UUID lookup has already run, so a null result is kept instead of being looked
     * up again on every call.
     */
    private boolean triedToLoadRepositoryUuid;

    public TsGitRepositoryLayoutMigration(@NotNull File gitRepositoryRoot, @NotNull TsRepositoryLayout targetLayout) {
        this(gitRepositoryRoot, targetLayout.getSvnLayout());
    }

    public TsGitRepositoryLayoutMigration(@NotNull File gitRepositoryRoot, @NotNull GsRepositoryLayout targetLayout) {
        this.gitRepositoryRoot = gitRepositoryRoot;
        this.targetLayout = targetLayout;
    }

    /**
     * Zero remote configs ends run before getSingleRemoteConfig is reached, so such a repository
     * is left untouched; more than one config makes getOriginalLayout throw instead.
     */
    public void run() throws TsException {
        try {
            Collection<GsSvnRemoteConfig> remoteConfigs = getRemoteConfigs();
            if (remoteConfigs.size() == 0) {
                return;
            }

            GsRepositoryLayout originalLayout = getOriginalLayout();
            GsRepositoryLayout targetLayout = getTargetLayout();
            if (originalLayout.equals(targetLayout)) {
                return;
            }
            // Runs before anything is written, so an incompatible target layout fails with the
            // repository unchanged.
            checkTheoreticalPossibilityOfMigration();

            upgradeLayoutInRepository();
        } finally {
            // Runs on success and on failure; resetting the field lets a later run call open a
            // fresh instance.
            maybeCloseRepositoryInstance();
        }
    }

    @NotNull
    private File getGitRepositoryRoot() {
        return gitRepositoryRoot;
    }

    @NotNull
    private GsRepositoryLayout getTargetLayout() {
        return targetLayout;
    }

    @NotNull
    private GsRepositoryLayout getOriginalLayout() throws TsException {
        if (originalLayout == null) {
            originalLayout = loadOriginalLayout();
        }
        return originalLayout;
    }

    @NotNull
    private GsRepository getRepository() throws TsException {
        if (repository == null) {
            repository = createRepositoryInstance();
        }
        return repository;
    }

    @Nullable
    private String getRepositoryUuid() throws TsException {
        // A null UUID is a valid result here, so the flag, not the field, decides whether loading
        // has already happened.
        if (repositoryUuid == null && !triedToLoadRepositoryUuid) {
            repositoryUuid = loadRepositoryUuid();
            triedToLoadRepositoryUuid = true;
        }
        return repositoryUuid;
    }

    private void maybeCloseRepositoryInstance() {
        if (repository != null) {
            repository.close();
            repository = null;
        }
    }

    @NotNull
    private GsRepositoryLayout loadOriginalLayout() throws TsException {
        GsSvnRemoteConfig singleRemoteConfig = getSingleRemoteConfig();
        return singleRemoteConfig.getRepositoryLayout();
    }

    @NotNull
    private GsSvnRemoteConfig getSingleRemoteConfig() throws TsException {
        Collection<GsSvnRemoteConfig> remoteConfigs = getRemoteConfigs();
        // Throws for zero configs as well as for several; within run the zero case has already
        // returned.
        if (remoteConfigs.size() != 1) {
            throw TsException.create("Unable to migrate to the new layout in Git repository at '%s': it should have single remote config.", getGitRepositoryRoot());
        }
        return remoteConfigs.iterator().next();
    }

    @NotNull
    private Collection<GsSvnRemoteConfig> getRemoteConfigs() throws TsException {
        GsRepositoryConfiguration repositoryConfiguration = getRepository().getRepositoryConfiguration();
        return repositoryConfiguration.getPublicRemoteConfigs();
    }

    @NotNull
    private IGsMetadataStorage getMetadataStorage() throws TsException {
        return getRepository().getMetadataStorage();
    }

    @NotNull
    private GsRepository createRepositoryInstance() throws TsException {
        try {
            // The repository is opened only for local ref, config and metadata work, with the
            // DUMMY authentication manager and default options.
            return GsRepository.createInstance(getGitRepositoryRoot(), IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    @Nullable
    private String loadRepositoryUuid() throws TsException {
        GsSvnRemote remote = getRepository().createSvnRemote(getSingleRemoteConfig());
        // Passes false so the rewritten UUID is requested without connecting to the Subversion
        // server.
        boolean connectToSvn = false;
        try {
            return remote.getRewrittenUuid(connectToSvn);
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Bindings are compared only by their SVN branch pattern; a null binding yields a null
     * pattern, and the result of comparing those is left to CompareUtils.areEqual.
     */
    private void checkTheoreticalPossibilityOfMigration() throws TsException {
        GsRepositoryLayout originalLayout = getOriginalLayout();
        GsRepositoryLayout targetLayout = getTargetLayout();

        boolean isMigrationIsPossible = isMigrationPossibleForBindings(originalLayout.getFetchBinding(), targetLayout.getFetchBinding());
        isMigrationIsPossible = isMigrationIsPossible && isMigrationPossibleForBindings(originalLayout.getBranchesBinding(), targetLayout.getBranchesBinding());
        isMigrationIsPossible = isMigrationIsPossible && isMigrationPossibleForBindings(originalLayout.getTagsBinding(), targetLayout.getTagsBinding());

        // Null additional-binding collections are treated as empty, so a layout without them only
        // matches when the other side has none that must be matched.
        Collection<GsBranchBinding> originalAdditionalBindings = originalLayout.getAdditionalBindings() == null ? Collections.emptySet() : originalLayout.getAdditionalBindings();
        Collection<GsBranchBinding> targetAdditionalBindings = targetLayout.getAdditionalBindings() == null ? Collections.emptySet() : targetLayout.getAdditionalBindings();
        // Each original additional binding needs some target binding with an equal pattern, while
        // extra target bindings are allowed: original {A, B} against target {B, A, C} passes, but
        // original {A, D} fails at D and leaves the loop.
        for (GsBranchBinding originalBinding : originalAdditionalBindings) {
            boolean matchingBindingFound = false;
            for (GsBranchBinding targetBinding : targetAdditionalBindings) {
                if (isMigrationPossibleForBindings(originalBinding, targetBinding)) {
                    matchingBindingFound = true;
                    break;
                }
            }
            if (!matchingBindingFound) {
                isMigrationIsPossible = false;
                break;
            }
        }

        if (!isMigrationIsPossible) {
            throw TsException.create("Unable to migrate to the new layout in Git repository at '%s': the new layout is not compatible with the original one.", getGitRepositoryRoot());
        }
    }

    private boolean isMigrationPossibleForBindings(@Nullable GsBranchBinding originalBinding, @Nullable GsBranchBinding targetBinding) {
        return CompareUtils.areEqual(getSvnPattern(originalBinding), getSvnPattern(targetBinding));
    }

    @Nullable
    private String getSvnPattern(@Nullable GsBranchBinding branchBinding) {
        if (branchBinding == null) {
            return null;
        }
        return branchBinding.getSvnBranch();
    }

    /**
     * The configuration is updated last, so if renaming refs or moving mappings throws, the stored
     * remote config still names the original layout.
     */
    private void upgradeLayoutInRepository() throws TsException {
        renameReferences();
        moveMappingsAndUnhandledLogs();
        updateRepositoryConfiguration();
    }

    /**
     * Originals are deleted only after every copy has succeeded; a failed copy rolls back inside
     * copyReferences and leaves the old refs in place.
     */
    private void renameReferences() throws TsException {
        Collection<GsRef> copiedReferences = copyReferences();
        deleteReferences(copiedReferences);
    }

    private void moveMappingsAndUnhandledLogs() throws TsException {
        Collection<GsRef> copiedMappingsAndLogs = copyMappingsAndUnhandledLogs();
        deleteMappingsAndUnhandledLogs(copiedMappingsAndLogs);
    }

    private void updateRepositoryConfiguration() throws TsException {
        GsRepositoryLayout targetLayout = getTargetLayout();
        GsSvnRemoteConfig originalRemoteConfig = getSingleRemoteConfig();
        // Only the layout changes; the remote id, URL provider, rewrite-UUID setting and hidden
        // flag are carried over from the single existing config.
        GsSvnRemoteConfig targetRemoteConfig = new GsSvnRemoteConfig(
                originalRemoteConfig.getRemoteId(),
                originalRemoteConfig.getSvnUrlProvider(),
                targetLayout,
                originalRemoteConfig.getRewriteUuid(),
                originalRemoteConfig.isHidden()
        );
        try {
            // putRemoteConfig replaces the config in the in-memory configuration; the save call
            // that follows writes it back to the repository.
            getRepository().getRepositoryConfiguration().putRemoteConfig(targetRemoteConfig);
            getRepository().getRepositoryConfiguration().save(getRepository(), getRepository().getRepositoryConfig(), getRepository().getAdditionalConfig());
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    @NotNull
    private Collection<GsRef> copyReferences() throws TsException {
        // The originals are returned so the caller can delete them, and the targets are kept so
        // that a failure can undo the copies made so far.
        Collection<GsRef> copiedOriginalReferences = new HashSet<GsRef>();
        Collection<GsRef> copiedTargetReferences = new HashSet<GsRef>();
        try {
            Collection<GsRef> allGitRefs = getAllRefs();
            for (GsRef ref : allGitRefs) {
                GsRef newRef = getNewReference(ref);
                // A null result means no binding of the original layout matches the ref; an equal
                // ref means both layouts give the same name, so there is nothing to move.
                if (newRef == null || newRef.equals(ref)) {
                    continue;
                }
                // Refuses to overwrite a target ref that already exists, since that would lose the
                // commit it currently points to.
                if (isExistsReference(newRef)) {
                    throw TsException.create("Unable to migrate to the new layout in Git repository at '%s': both old-fashion '%s' and new-fashion '%s' references exist.", getGitRepositoryRoot(), ref.toRawRef(), newRef.toRawRef());
                }
                copyReference(ref, newRef);
                copiedOriginalReferences.add(ref);
                copiedTargetReferences.add(newRef);
            }
        } catch (Throwable th) {
            try {
                deleteReferences(copiedTargetReferences);
            } catch (Throwable th1) {
                TsLogger.getLogger().info(th1);
            } finally {
                throw TsException.wrap(th);
            }
        }
        return copiedOriginalReferences;
    }

    @NotNull
    private Collection<GsRef> copyMappingsAndUnhandledLogs() throws TsException {
        // Works like copyReferences, but on git-svn metadata refs and their revision bindings
        // instead of plain Git refs.
        Collection<GsRef> copiedOriginalMappingsAndUnhandledLogs = new HashSet<GsRef>();
        Collection<GsRef> copiedTargetMappingsAndUnhandledLogs = new HashSet<GsRef>();
        try {
            Collection<GsRef> allGitSvnRefs = getAllGitSvnRefs();
            for (GsRef ref : allGitSvnRefs) {
                GsRef newRef = getNewReference(ref);
                if (newRef == null || newRef.equals(ref)) {
                    continue;
                }
                if (isExistsMapping(newRef)) {
                    throw TsException.create("Unable to migrate to the new layout in Git repository at '%s': both mappings for old-fashion '%s' and new-fashion '%s' references exist.", getGitRepositoryRoot(), ref.toRawRef(), newRef.toRawRef());
                }
                copyMappingAndUnhandledLog(ref, newRef);
                copiedOriginalMappingsAndUnhandledLogs.add(ref);
                copiedTargetMappingsAndUnhandledLogs.add(newRef);
            }
        } catch (Throwable th) {
            try {
                deleteMappingsAndUnhandledLogs(copiedTargetMappingsAndUnhandledLogs);
            } catch (Throwable th1) {
                TsLogger.getLogger().info(th1);
            } finally {
                throw TsException.wrap(th);
            }
        }
        return copiedOriginalMappingsAndUnhandledLogs;
    }

    private void deleteMappingsAndUnhandledLogs(@NotNull Collection<GsRef> refs) throws TsException {
        for (GsRef ref : refs) {
            deleteMappingAndUnhandledLogs(ref);
        }
    }

    @Nullable
    private GsRef getNewReference(@NotNull GsRef ref) throws TsException {
        // Maps a ref through its SVN branch: the original layout gives the binding for the Git
        // ref, its SVN branch is looked up in the target layout, and that binding's Git ref is the
        // new name.
        GsBranchBinding originalBranchBinding = getOriginalLayout().bindingByGitBranch(ref);
        if (originalBranchBinding == null) {
            return null;
        }
        String svnBranch = originalBranchBinding.getSvnBranch();
        GsBranchBinding newBranchBinding = getTargetLayout().bindingBySvnBranch(svnBranch);
        // An SVN branch that the target layout cannot bind aborts the migration instead of
        // silently dropping the ref.
        if (newBranchBinding == null) {
            throw TsException.create("Unable to migrate to the new layout in Git repository at '%s': old-fashion '%s' reference has no new-fashion analog.", getGitRepositoryRoot(), ref.toRawRef());
        }
        return newBranchBinding.getGitRef();
    }

    @NotNull
    private Collection<GsRef> getAllRefs() throws TsException {
        try {
            return getRepository().getAllGitRefs();
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    @NotNull
    private Collection<GsRef> getAllGitSvnRefs() throws TsException {
        try {
            return getRepository().getAllGitSvnRefs();
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    private boolean isExistsReference(@NotNull GsRef newReference) throws TsException {
        try {
            // A non-null resolution means the ref already exists.
            return getRepository().resolveRef(newReference) != null;
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    private void copyReference(@NotNull GsRef ref, @NotNull GsRef newRef) throws TsException {
        try {
            // The new ref is set from the data resolved for the old ref, so both end up pointing
            // at the same object.
            GsRefData refData = getRepository().resolveRefData(ref);
            GsUpdateRef.setRef(getRepository(), newRef, refData);
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    private void deleteReference(@NotNull GsRef ref) throws TsException {
        try {
            GsUpdateRef.deleteRef(getRepository(), ref);
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    private void deleteReferences(@NotNull Collection<GsRef> refs) throws TsException {
        for (GsRef ref : refs) {
            deleteReference(ref);
        }
    }

    private boolean isExistsMapping(@NotNull GsRef newRef) throws TsException {
        // Covers every revision from 0 up to, but excluding, Long.MAX_VALUE; any binding returned
        // for the new name counts as an existing mapping.
        IGsMetadataStorage.RevisionRange anyRevisionInAllRange = new IGsMetadataStorage.RevisionRange(
                0, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE, IGsMetadataStorage.BoundKind.EXCLUDING, 1);
        try {
            List<GsCommitBinding> commitBindings = getMetadataStorage().getCommitBindings(getRepositoryUuid(), newRef.getName(), anyRevisionInAllRange);
            return commitBindings.size() > 0;
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    private void copyMappingAndUnhandledLog(@NotNull GsRef ref, @NotNull GsRef newRef) throws TsException {
        IGsMetadataStorage.RevisionRange allRevisionsRange = new IGsMetadataStorage.RevisionRange(
                0, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE, IGsMetadataStorage.BoundKind.EXCLUDING, -1);
        try {
            // Each revision-to-commit binding of the old name is bound again under the new name,
            // and the old bindings stay in place until deleteMappingAndUnhandledLogs removes them.
            List<GsCommitBinding> commitBindings = getMetadataStorage().getCommitBindings(getRepositoryUuid(), ref.getName(), allRevisionsRange);
            for (GsCommitBinding commitBinding : commitBindings) {
                getMetadataStorage().bindCommit(getRepositoryUuid(), newRef.getName(), commitBinding.getRevision(), commitBinding.getCommitId());
            }
            File unhandledLogFile = getRepository().getRepositoryArea().getUnhandledLogFile(ref);
            File newUnhandledLogFile = getRepository().getRepositoryArea().getUnhandledLogFile(newRef);
            // The log file is copied only when both paths resolve and the old one is a regular
            // file; a ref without a log is not an error.
            if (unhandledLogFile != null && newUnhandledLogFile != null) {
                if (unhandledLogFile.isFile()) {
                    GsFileUtil.copy(unhandledLogFile, newUnhandledLogFile);
                }
            }
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    private void deleteMappingAndUnhandledLogs(@NotNull GsRef ref) throws TsException {
        try {
            // All bindings for the name are removed before its log file is deleted.
            getMetadataStorage().deleteAllBindings(getRepositoryUuid(), ref.getName());
            File unhandledLogFile = getRepository().getRepositoryArea().getUnhandledLogFile(ref);
            if (unhandledLogFile != null) {
                if (unhandledLogFile.isFile()) {
                    GsFileUtil.deleteFile(unhandledLogFile);
                }
            }
            // Runs once for each ref deleted, pruning directories that the deletions may have left
            // empty.
            getRepository().removeEmptyGitSvnDirs();
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }
}
