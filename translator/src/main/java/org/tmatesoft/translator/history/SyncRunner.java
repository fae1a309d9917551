/*
 * Runs one SVN synchronization of an existing Git repository. A caller sets the Git directory and,
 * optionally, an author resolver, a progress callback and a metadata policy, then calls run. run
 * fills in defaults, opens a GitSvnSession, validates the single SVN remote's layout into a
 * SyncTask, prepares the repository, installs a MetadataStorage and configures an SVN SyncCommand
 * with these collaborators. The session is closed in a finally block, and only after that is the
 * Git directory deleted recursively, if the completion flag was set. Failures are rethrown
 * unchecked through sneakyThrow.
 */
package org.tmatesoft.translator.history;

import gitsvn.bridge.core.engine.error.CoreException;
import gitsvn.bridge.core.engine.error.CoreOperationException;
import gitsvn.bridge.core.engine.model.GitSvnSession;
import gitsvn.bridge.core.engine.model.RefName;
import gitsvn.bridge.core.engine.model.RemoteKind;
import gitsvn.bridge.core.engine.model.SvnBranchLocation;
import gitsvn.bridge.core.engine.model.SyncCommand;
import gitsvn.bridge.core.engine.model.SyncProgressCallback;
import gitsvn.bridge.core.engine.repository.GitRepository;
import gitsvn.bridge.core.engine.repository.SvnLayout;
import gitsvn.bridge.core.engine.repository.SvnRemote;
import gitsvn.bridge.core.engine.repository.authors.AuthorResolver;
import org.tmatesoft.translator.history.SyncMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.util.FileCheck;
import org.tmatesoft.translator.util.InvalidRepositoryException;
import org.tmatesoft.translator.util.SyncFailedException;
import org.tmatesoft.translator.util.SyncIOException;

public class SyncRunner {

    private File gitDir;                  // required
    private AuthorResolver handler;       // defaults to AuthorIdentityMapper
    private Callback syncMode;            // defaults to Callback.DEFAULT
    private MetadataPolicy policy;        // defaults to MetadataPolicy.DEFAULT

    public static void main(String[] args) {

    }

    public SyncRunner() {
    }

    public File getGitDir() {
        return gitDir;
    }

    public void setGitDir(File gitDir) {
        this.gitDir = gitDir;
    }

    public AuthorResolver getHandler() {
        return handler;
    }

    public void setHandler(AuthorResolver handler) {
        this.handler = handler;
    }

    public MetadataPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(MetadataPolicy policy) {
        this.policy = policy;
    }

    public Callback getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(Callback syncMode) {
        this.syncMode = syncMode;
    }

    private void applyDefaults() throws SyncIOException {
        // Check that the required fields are specified and apply defaults.
        if (gitDir == null) {
            throw SyncIOException.create("Git directory is not specified");
        }

        if (handler == null) {
            handler = new AuthorIdentityMapper();
        }

        if (syncMode == null) {
            syncMode = Callback.DEFAULT;
        }

        if (policy == null) {
            policy = MetadataPolicy.DEFAULT;
        }
    }

    public void run() {
        try {
            applyDefaults();

            // A one-element array handed through configureSync to CompletionFlagCallback; run
            // reads only its first slot, after the session is closed.
            final boolean[] deleteGitDir = new boolean[1];

            deleteGitDir[0] = false;

            GitSvnSession commandStatus = null;

            try {
                commandStatus = GitSvnSession.open(gitDir, new LocalOptions(), null);

                GitRepository repository = commandStatus.getRepository();
                // Layout validation runs before prepare, so a misconfigured repository fails with
                // InvalidRepositoryException before it is prepared or given a metadata storage.
                final SyncTask task = buildSyncTask(repository);

                repository.prepare();

                // The storage reports each stored mapping to this policy, which applyDefaults has
                // already made non-null.
                MetadataStorage metadataStorage = new MetadataStorage(repository, policy);
                repository.setMetadataStorage(metadataStorage);

                configureSync(commandStatus, task, deleteGitDir);
            } catch (CoreOperationException e) {
                TranslatorLog.get().error(e);
                throw new SyncFailedException(e, e.getMessage());
            } catch (CoreException e) {
                throw SyncIOException.wrapError(e);
            }
            finally {
                // commandStatus is null when open itself threw, so there is nothing to close.
                if (commandStatus != null) commandStatus.close();
            }

            // Checked only after close, so the directory is never deleted while the session is
            // open.
            if (deleteGitDir[0]) {
                deleteGitDir();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a non-interactive, non-forced, keep-going SVN sync command in STANDARD mode, with the
     * start ref and location left null and the start revision at -1. It wires in the author
     * resolver, the task holder, the completion flag, the repository's SVN sync settings and a
     * progress callback built over syncMode.
     */
    private void configureSync(GitSvnSession commandStatus, SyncTask task, boolean[] gitDirState) {
        SyncCommand sync = commandStatus.createSyncCommand(RemoteKind.SVN);
        sync.setInteractive(false);
        sync.setForce(false);
        sync.setStartRef((RefName)null);
        sync.setStartLocation((SvnBranchLocation)null);
        sync.setStartRevision(-1);

        sync.setAuthorResolver(handler);
        sync.setTaskHolder(new SyncTaskHolder(task));
        sync.setMode(SyncMode.STANDARD);
        sync.setCompletionCallback(new CompletionFlagCallback(this, gitDirState));
        sync.setVerbose(false);
        sync.setSettings(commandStatus.getRepository().getSyncSettings().forKind(RemoteKind.SVN));
        sync.setKeepGoing(true);
        sync.setProgressCallback(createCallback(syncMode));
    }

    /**
     * Turns the single enabled remote's layout into a SyncTask, throwing
     * InvalidRepositoryException, which names gitDir, when the remote count is wrong or when
     * trunk, branches, tags or a single shelf is missing.
     */
    private SyncTask buildSyncTask(GitRepository repository) throws InvalidRepositoryException {
        SvnRemote svnRepositoryConfig;
        Collection svnRepositoriesConfigs;

        svnRepositoriesConfigs = repository.getRemoteConfigs().getEnabledRemotes();
        // Zero and several enabled remotes are reported with different messages, but both stop
        // here.
        if (svnRepositoriesConfigs.size() == 0) {
            throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: no svn repository specified");
        }
        if (svnRepositoriesConfigs.size() != 1) {
            throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
        }
        svnRepositoryConfig = (SvnRemote) svnRepositoriesConfigs.iterator().next();
        SvnLayout structure = svnRepositoryConfig.getLayout();

        Collection branchLocations = structure.getShelves();
        SvnBranchLocation trunkLocation = structure.getTrunk();
        SvnBranchLocation branchesLocation = structure.getBranches();
        SvnBranchLocation tagsLocation = structure.getTags();

        if (trunkLocation == null) {
            throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: no trunk mapping specified");
        }
        if (branchesLocation == null) {
            throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: no branches mapping specified");
        }
        if (tagsLocation == null) {
            throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: no tags mapping specified");
        }
        // Exactly one shelf location is accepted; null, an empty collection or several shelves all
        // throw here.
        if (branchLocations == null || branchLocations.size() != 1) {
            throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: no shelves mapping specified");
        }

        SvnBranchLocation shelvesLocation = (SvnBranchLocation) structure.getShelves().iterator().next();

        // Because exactly one shelf passed the check above, removing index 0 leaves this copy
        // empty, so branches ends up holding only the branches location. For example, shelves [S]
        // gives shelvesLocation S and branches [B].
        List branchesWithShelves = new ArrayList(structure.getShelves());

        branchesWithShelves.remove(0);

        List branches = new ArrayList(Collections.singletonList(structure.getBranches()));
        List tags = Collections.singletonList(structure.getTags());

        for (SvnBranchLocation e : (List<SvnBranchLocation>) branchesWithShelves) {
            branches.add(e);
        }

        // The first SyncTask argument is passed as null, followed by trunk, branch list, shelf and
        // tag list in that order.
        return new SyncTask(null, trunkLocation, branches, shelvesLocation, tags);
    }

    private SyncProgressCallback createCallback(Callback syncMode) {
        return new SyncCallbackImpl(this, syncMode);
    }

    private void deleteGitDir() {
        // Delete the git repository.
        FileCheck.deleteRecursively(gitDir);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
