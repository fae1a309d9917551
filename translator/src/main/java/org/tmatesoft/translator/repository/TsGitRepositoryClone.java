/*
 * Fetches SVN history into an existing Git directory that is already configured with exactly one
 * SVN remote, then packs the Git objects when needed. Callers set properties through the setters
 * and call run. setup checks gitDirectory and fills defaults for the optional fields. run opens an
 * operations factory, builds a layout from the stored configuration with getRepositoryLayout,
 * reloads the repository and attaches metadata storage, then hands control to doFetch, which
 * configures the fetch and runs it through the progress adapter from cancelBy. A one-element flag
 * array shared with the commit handler decides whether pack runs after the factory is closed.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.editors.IGsCommitCreationStrategy;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsFetch;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;
import com.miratra.svngitkit.core.operations.GsProgressMessage;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.IGsFetchedCommitHandler;
import com.miratra.svngitkit.core.operations.IGsProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsInvalidGitConfigException;

public class TsGitRepositoryClone {

    /* Properties */

    private File gitDirectory;
    /**
     * Passed to the fetch for author translation; if it is still null when run starts, setup
     * replaces it with a TsDomainBasedAuthorMapping.
     */
    private IGsAuthorMapping authorMapping;
    private ITsTranslationListener listener;
    /**
     * Polled only through the progress adapter built by cancelBy; setup substitutes
     * ITsCanceller.DUMMY when it is unset.
     */
    private ITsCanceller canceller;

    /**
     * Empty entry point, so launching this class directly performs no work.
     */
    public static void main(String[] args) {

    }

    public File getGitDirectory() {
        return gitDirectory;
    }

    public void setGitDirectory(File gitDirectory) {
        this.gitDirectory = gitDirectory;
    }

    public IGsAuthorMapping getAuthorMapping() {
        return authorMapping;
    }

    public void setAuthorMapping(IGsAuthorMapping authorMapping) {
        this.authorMapping = authorMapping;
    }

    public ITsTranslationListener getListener() {
        return listener;
    }

    public void setListener(ITsTranslationListener listener) {
        this.listener = listener;
    }

    public ITsCanceller getCanceller() {
        return canceller;
    }

    public void setCanceller(ITsCanceller canceller) {
        this.canceller = canceller;
    }

    /* Business */

    private void setup() throws TsException {
        /* Mandatory properties */

        if (this.gitDirectory == null)
            throw TsException.create("Git directory is not specified");

        /* Optional properties */

        if (this.authorMapping == null)
            this.authorMapping = new TsDomainBasedAuthorMapping();
        // Defaults replace only null fields, so values set before run are kept, and after one run
        // the defaults stay stored in the fields.
        if (this.canceller == null)
            this.canceller = ITsCanceller.DUMMY;
        if (this.listener == null)
            this.listener = ITsTranslationListener.DUMMY;
    }

    /**
     * setup throws before any repository is opened if gitDirectory is missing, so a misconfigured
     * call touches nothing on disk.
     */
    public void run() throws TsException {
        setup();

        // A one-element array lets the anonymous commit handler in doFetch set the flag, which a
        // plain local boolean could not be assigned from inside it.
        boolean[] shouldPack = new boolean[] { false };

        // Declared outside the try so the finally block can close it; it stays null if
        // createInstance itself throws.
        GsOperationsFactory of = null;
        try {
            /* create GS operations factory */
            of = GsOperationsFactory.createInstance(this.gitDirectory, new TsAuthenticationManager(null), null);

            /* prepare GS repository to be used for clone */
            GsRepository repository = of.getRepository();

            /* create repository layout */
            TsRepositoryLayout layout = getRepositoryLayout(repository);

            /* reload repository */
            repository.reload();

            /* assign metadata storage to git repository */
            repository.setMetadataStorage(new TsMetadataStorage(repository, this.listener));

            /* do fetch */
            doFetch(of, layout, shouldPack);

        } catch (GsCancelException e) {
            TsLogger.getLogger().info(e);
            // Cancellation is logged at info level and rethrown as the translator's own
            // TsCancelException, so callers can tell it apart from a wrapped failure.
            throw new TsCancelException(e, e.getMessage());
        } catch (GsException e) {
            throw TsException.wrap(e);
        } finally {
            // Closing in finally releases the factory on success, failure and cancellation alike.
            if (of != null) {
                of.close();
            }
        }

        // Reached only when the fetch finished without an exception, and after the factory is
        // closed, so packing never overlaps the open repository handle.
        if (shouldPack[0]) {
            pack();
        }
    }

    /**
     * Configures one fetch of the default remote and runs it; shouldPack is the array shared with
     * run and is written only by the commit handler.
     */
    private void doFetch(@NotNull final GsOperationsFactory of, @NotNull TsRepositoryLayout layout, final boolean[] shouldPack) throws GsException, TsException {

        GsFetch fetch = of.createFetch(GsSvnRemoteId.DEFAULT);

        /* fetch the repository up to the latest revision */
        fetch.setCreateEmptyDirectories(false);
        fetch.setGlueFeature(false);
        // Both checkout targets are null, so the fetch is not asked to check out any branch.
        fetch.setLocalBranchToCheckout(null);
        fetch.setBranchBindingToCheckout(null);
        fetch.setTargetRevision(-1);
        fetch.setAuthorMapping(this.authorMapping);
        // Attic reference names come from the layout that getRepositoryLayout validated, so they
        // follow the same trunk, branches, shelves and tags mapping.
        fetch.setAtticReferenceNamingStrategy(new TsAtticReferenceNamingStrategy(layout));

        /* create commits for copies made in SVN, without separate tags */
        fetch.setCommitCreationStrategy(IGsCommitCreationStrategy.NO_SEPARATE_TAGS_COPIED_ONLY);

        /* commit handler telling when objects should be packed (every 128 revisions) */
        fetch.setCommitHandler(new IGsFetchedCommitHandler() {
            public void handleFetched(@NotNull GsObjectId objectId, @NotNull GsBranchBinding currentBranchBinding, long revision) {
                // For non-negative revisions, revision & 127 is revision modulo 128: revision 256
                // gives 0 and sets the flag, 257 gives 1 and does nothing. The flag is never
                // reset, so a single qualifying revision triggers one pack at the end.
                if ((revision & 127) == 0) {
                    shouldPack[0] = true;
                }
            }
        });
        fetch.setGitSvnCompatibleParentSearching(false);
        // The lower revision bound is read from the repository's additional configuration for the
        // same default remote being fetched.
        fetch.setTargetMinimalRevision(of.getRepository().getAdditionalConfig().getMinimalRevision(GsSvnRemoteId.DEFAULT));
        fetch.setOptimizeMinimalRevisionFetch(true);
        // The adapter from cancelBy turns a cancellation request into GsCancelException, which
        // leaves this method and is handled in run.
        fetch.checkAndRun(cancelBy(this.canceller));
    }

    /**
     * Rejects a configuration with zero or several remotes, or one missing the trunk, branches or
     * tags mapping, by throwing TsInvalidGitConfigException naming gitDirectory.
     */
    @NotNull
    private TsRepositoryLayout getRepositoryLayout(GsRepository repository) throws TsInvalidGitConfigException {
        /* get GS remote configs */
        Collection<GsSvnRemoteConfig> remoteConfigs = repository.getRepositoryConfiguration().getPublicRemoteConfigs();

        /* check the number of remotes */
        if(remoteConfigs.size() == 0) {
            throw new TsInvalidGitConfigException(this.gitDirectory, "Invalid git repository configuration: no svn repository specified");
        } else if(remoteConfigs.size() != 1) {
            throw new TsInvalidGitConfigException(this.gitDirectory, "Invalid git repository configuration: multiple svn repositories synchronized");
        }

        GsSvnRemoteConfig remoteConfig = remoteConfigs.iterator().next();

        /* check that the only remote has repository layout */
        GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();
        Collection<GsBranchBinding> additionalBindings = layout.getAdditionalBindings();

        if(layout.getFetchBinding() == null) {
            throw new TsInvalidGitConfigException(this.gitDirectory, "Invalid git repository configuration: no trunk mapping specified");
        }
        if(layout.getBranchesBinding() == null) {
            throw new TsInvalidGitConfigException(this.gitDirectory, "Invalid git repository configuration: no branches mapping specified");
        }
        if(layout.getTagsBinding() == null) {
            throw new TsInvalidGitConfigException(this.gitDirectory, "Invalid git repository configuration: no tags mapping specified");
        }
        // The first additional binding is used as the shelves mapping, and this check requires
        // exactly one, so a configuration with two or more also fails here.
        if(additionalBindings == null || additionalBindings.size() != 1) {
            throw new TsInvalidGitConfigException(this.gitDirectory, "Invalid git repository configuration: no shelves mapping specified");
        }

        GsBranchBinding shelvesBinding = layout.getAdditionalBindings().iterator().next();
        List<GsBranchBinding> remainingAdditionalBindings = new ArrayList<GsBranchBinding>(layout.getAdditionalBindings());
        remainingAdditionalBindings.remove(0);
        // The branches list is mutable so bindings left over from the additional list can be
        // appended; tags remain a fixed single-element list.
        List<GsBranchBinding> branchesBindings = new ArrayList<GsBranchBinding>(Collections.singletonList(layout.getBranchesBinding()));
        List<GsBranchBinding> tagsBindings = Collections.singletonList(layout.getTagsBinding());
        for(GsBranchBinding binding : remainingAdditionalBindings) {
            branchesBindings.add(binding);
        }

        // Trunk comes from the fetch binding, and the excluded branches are passed through
        // unchanged from the stored layout.
        return new TsRepositoryLayout(
                null,
                layout.getFetchBinding(),
                branchesBindings,
                shelvesBinding,
                tagsBindings,
                layout.getExcludedBranches(),
                Collections.<String>emptyList());
    }

    /**
     * Progress updates are ignored; only checkCancelled matters. It converts TsCancelException
     * into GsCancelException so cancellation can travel through the fetch, and run then converts
     * it back.
     */
    private IGsProgress cancelBy(@NotNull final ITsCanceller canceller) {
        return new IGsProgress() {
            @Override
            public void setProgress(long value, long limit) {
            }

            @Override
            public void setProgressText(long revision, String path, boolean wantMemoryFlush, GsProgressMessage progressMessage, long overallSize) {
            }

            @Override
            public void checkCancelled() throws GsCancelException {
                try {
                    canceller.checkCancelled();
                } catch (TsCancelException e) {
                    throw new GsCancelException(e.getMessage());
                }
            }
        };
    }

    /**
     * Called only from run, after the factory has been closed.
     */
    private void pack() {
        TsFileUtil.packGitRepository(this.gitDirectory);
    }

}
