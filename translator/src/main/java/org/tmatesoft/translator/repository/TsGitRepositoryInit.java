/*
 * Configures an existing bare Git repository to track one SVN URL with a given layout, without
 * fetching any history. run checks the required properties through setup and opens a factory
 * through createOperationsFactory, which reloads the repository and attaches metadata storage. It
 * then refuses a non-bare repository, builds a GsInit from the URL provider, the SVN layout and
 * fixed init parameters, and runs it. The factory is closed in finally whatever the outcome. main
 * shows the order in which properties are set before run, using sample values.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsDefaultSvnUrlProvider;
import com.miratra.svngitkit.core.internal.IGsSvnUrlProvider;
import com.miratra.svngitkit.core.operations.GsInit;
import com.miratra.svngitkit.core.operations.GsInitParameters;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.IGsProgress;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.util.TsException;

public class TsGitRepositoryInit {

    public static void main(String[] args) throws SVNException, TsException {
        TsGitRepositoryInit init = new TsGitRepositoryInit();

        init.setGitDirectory(new File("/Users/demo/workspace/sandbox/inittest/repo/.git"));
        init.setSvnUrl(GsSvnUrl.createInstance(SVNURL.parseURIEncoded("http://svn.example/repos/project")));
        init.setLayout(TsRepositoryLayout.DEFAULT);
        init.setCanceller(ITsCanceller.DUMMY);
        init.setListener(ITsTranslationListener.DUMMY);

        init.run();
    }

    /**
     * Fixed flags passed positionally to GsInitParameters: externals off, ignores and EOLs on,
     * tags and other properties off; no setter changes them.
     */
    private static final boolean PROCESS_EXTERNALS = false;
    private static final boolean PROCESS_IGNORES = true;
    private static final boolean PROCESS_EOLS = true;
    private static final boolean PROCESS_TAGS = false;
    private static final boolean PROCESS_OTHER_PROPERTIES = false;

    /**
     * A single instance shared by every init this class runs.
     */
    private static final GsInitParameters DEFAULT_INIT_PARAMETERS = new GsInitParameters(PROCESS_EXTERNALS, PROCESS_IGNORES, PROCESS_EOLS, PROCESS_TAGS, PROCESS_OTHER_PROPERTIES);

    /* Properties */

    private File gitDirectory;
    private GsSvnUrl svnUrl;
    /**
     * Only its SVN layout is passed to the init operation.
     */
    private TsRepositoryLayout layout;
    private ITsTranslationListener listener;
    private ITsCanceller canceller;

    public File getGitDirectory() {
        return this.gitDirectory;
    }

    public void setGitDirectory(File gitDirectory) {
        this.gitDirectory = gitDirectory;
    }

    public GsSvnUrl getSvnUrl() {
        return this.svnUrl;
    }

    public void setSvnUrl(GsSvnUrl svnUrl) {
        this.svnUrl = svnUrl;
    }

    public TsRepositoryLayout getLayout() {
        return this.layout;
    }

    public void setLayout(TsRepositoryLayout layout) {
        this.layout = layout;
    }

    public ITsTranslationListener getListener() {
        return this.listener;
    }

    public void setListener(ITsTranslationListener listener) {
        this.listener = listener;
    }

    public ITsCanceller getCanceller() {
        return this.canceller;
    }

    public void setCanceller(ITsCanceller canceller) {
        this.canceller = canceller;
    }

    /* Business */

    private void setup() throws TsException {
        /* Mandatory properties */

        if (this.gitDirectory == null)
            throw TsException.create("Git directory is not specified");
        // All three of gitDirectory, svnUrl and layout must be set, or run fails here before any
        // repository is opened.
        if (this.svnUrl == null)
            throw TsException.create("SVN URL is not specified");
        if (this.layout == null)
            throw TsException.create("Repository layout is not specified");

        /* Optional properties */

        if (this.canceller == null)
            this.canceller = ITsCanceller.DUMMY;
        if (this.listener == null)
            this.listener = ITsTranslationListener.DUMMY;
    }

    public void run() throws TsException {
        setup();

        GsOperationsFactory of = null;
        try {
            // create GS operations factory
            of = createOperationsFactory();

            // The bare check needs the opened repository, so it comes after the factory is
            // created; throwing here still closes the factory in finally.
            if (!of.getRepository().isBare()) {
                throw TsException.create("Git repository at '%s' is not bare\nRun `git config core.bare true` on this repository", this.gitDirectory);
            }

            // create SVN URL provider
            IGsSvnUrlProvider svnUrlProvider = createSvnUrlProvider();

            // create init operation
            GsInit init = of.createInit(svnUrlProvider, this.layout.getSvnLayout(), GsSvnRemoteId.DEFAULT, DEFAULT_INIT_PARAMETERS);

            // Compatibility mode is switched off explicitly for every init this class performs.
            init.setCompatibilityMode(false);

            // run the operation
            init.checkAndRun(IGsProgress.DUMMY);

        } catch (GsException e) {
            throw TsException.wrap(e);
        } finally {
            if (of != null) {
                of.close();
            }
        }

    }

    /**
     * On success the caller owns the returned factory and must close it, as run does in finally;
     * on failure the factory is closed here before the wrapped exception is thrown, so no open
     * factory escapes.
     */
    @NotNull
    private GsOperationsFactory createOperationsFactory() throws TsException {
        GsOperationsFactory of = null;
        try {
            of = GsOperationsFactory.createInstance(this.gitDirectory, new TsAuthenticationManager(null), null);
            of.getRepository().reload();
            of.getRepository().setMetadataStorage(new TsMetadataStorage(of.getRepository(), this.listener));
            return of;
        } catch (GsException e) {
            if (of != null) {
                of.close();
            }
            throw TsException.wrap(e);
        }
    }

    @NotNull
    private IGsSvnUrlProvider createSvnUrlProvider() {
        // Wraps the configured svnUrl; the second constructor argument is passed as null.
        return new GsDefaultSvnUrlProvider(this.svnUrl, null);
    }

}
