/*
 * Runs the import command. It builds console listeners and per-run authentication options, detects
 * the repository area at the given path, and attaches those options to the repository it creates.
 * When the repository has no user-visible config file, it requires an SVN URL and runs a configure
 * step first; otherwise it rejects any configure option that differs from its default. It then
 * runs the import step and reports finish, or passes any throwable to handleError, which reports
 * cancel or abort, undoes recorded actions and rethrows.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryConfigure;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.auth.TsAuthenticationOptions;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsImport extends TsClientCommand<TsImportArguments> {

    /**
     * Options the import command accepts. TsImportArguments.findOption resolves names against this
     * list, so an option must appear here to be parsed for import.
     */
    protected static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("import")
            .addOption(TsConfigureArguments.SVN_URL)
            .addOption(TsInstallArguments.CLONE)
            .addOption(TsConfigureArguments.DEFAULT_DOMAIN)
            .addOption(TsConfigureArguments.MINIMAL_REVISION)
            .addOption(TsConfigureArguments.AUTHORS_FILE)
            .addOption(TsConfigureArguments.TRUNK)
            .addOption(TsConfigureArguments.BRANCHES)
            .addOption(TsConfigureArguments.TAGS)
            .addOption(TsConfigureArguments.SHELVES)
            .addOption(TsImportArguments.USERNAME)
            .addOption(TsImportArguments.PASSWORD)
            .addOption(TsImportArguments.NON_INTERACTIVE)
            .addOption(TsImportArguments.TRUST_SERVER_CERTIFICATE)
            .addOption(TsImportArguments.PRIVATE_KEY)
            .addOption(TsImportArguments.PRIVATE_KEY_PASSPHRASE)
            .setUserVisible(true)
            .build();

    @NotNull
    public static TsDefaultCommandFactory<TsImportArguments, TsClientEnvironment, TsImport> factory() {
        // Binds DESCRIPTION, the argument class and this command class into one command factory.
        return TsDefaultCommandFactory.create(DESCRIPTION, TsImportArguments.class, TsImport.class);
    }

    public TsImport(@NotNull TsClientEnvironment environment, @NotNull TsImportArguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected void doExecute() throws TsException {
        File path = getArguments().getPath();
        // The import listener is shared: install progress reaches it through the wrapper, and
        // handleError reports cancel, abort and rollback to it.
        ITsImportListener importListener = new TsImportListener(getConsole(), getArguments());
        TsConfigureListener configureListener = new TsConfigureListener(getConsole(), getArguments(), true);
        ITsInstallListener installListener = new TsImportListenerWrapper(importListener);
        TsShutdownListener shutdownListener = new TsShutdownListener(getConsole(), true, false);

        // startImport is reported before the try, so it is announced even if detection or
        // configuration then fails; finishImport follows only a completed import run.
        importListener.startImport();

        // In-memory credential store that lives for this run only. Entries are keyed by kind and
        // realm joined with '$', so kind "k" and realm "r" map to key "k$r".
        ISVNAuthenticationStorage runtimeStorage = new ISVNAuthenticationStorage() {
            private Map<String, Object> data = new HashMap<>();
            @Override
            public void putData(String kind, String realm, Object data) {
                this.data.put(kind + "$" + realm, data);
            }
            @Override
            public Object getData(String kind, String realm) {
                return data.get(kind + "$" + realm);
            }
        };
        // Caches of answers on whether a password or a passphrase may be stored; both start empty
        // on every run and are handed to the authentication options.
        Map<String, Boolean> canStorePasswordAnswersCache = new HashMap<String, Boolean>();
        Map<String, Boolean> canStorePassphraseAnswersCache = new HashMap<String, Boolean>();
        TsAuthenticationOptions authenticationOptions = new TsAuthenticationOptions(getArguments().getUsername(), getArguments().getPassword(),
                getArguments().getPrivateKey(), getArguments().getPrivateKeyPassphrase(), getArguments().isNonInteractive(),
                getArguments().isTrustServerCertificate(), runtimeStorage, canStorePasswordAnswersCache, canStorePassphraseAnswersCache);

        try {
            ITsRepositoryArea repositoryArea = TsProxyRepositoryArea.detect(path);
            TsRepository repository = repositoryArea.createRepository(getPlatform());
            // Authentication options are attached before either the configure or the import step
            // is created from this repository.
            repository.setAuthenticationOptions(authenticationOptions);
            // Without a user-visible config file, the repository is first configured from the
            // command-line arguments, and that requires an SVN URL.
            if (!repository.hasUserVisibleConfigFile()) {
                if (getArguments().getSvnUrl() == null) {
                    throw TsCommandLineException.create("Subversion repository URL should be specified.");
                }
                TsRepositoryConfigure repositoryConfigure = repository.createConfigure();
                repositoryConfigure.setup(getArguments());
                // Configure gets ITsUndoer.DUMMY rather than the command undoer that handleError
                // consults.
                repositoryConfigure.setUndoer(ITsUndoer.DUMMY);
                repositoryConfigure.setListener(configureListener);
                repositoryConfigure.setSubversionListener(new TsSubversionListener(getConsole()));
                repositoryConfigure.setCanceller(getEnvironment());
                repositoryConfigure.run();
            } else {
                // With an existing config file, every configure option must still hold its default
                // (null, or -1 for the minimal revision); any other value stops the command with a
                // hint to rerun import without arguments.
                ensureNotSpecified(getArguments().getSvnUrl(), null, TsImportArguments.SVN_URL);
                ensureNotSpecified(getArguments().getMinimalRevision(), -1L, TsImportArguments.MINIMAL_REVISION);
                ensureNotSpecified(getArguments().getDefaultDomain(), null, TsImportArguments.DEFAULT_DOMAIN);
                ensureNotSpecified(getArguments().getAuthorsFile(), null, TsImportArguments.AUTHORS_FILE);
                ensureNotSpecified(getArguments().getTrunk(), null, TsImportArguments.TRUNK);
                ensureNotSpecified(getArguments().getBranches(), null, TsImportArguments.BRANCHES);
                ensureNotSpecified(getArguments().getTags(), null, TsImportArguments.TAGS);
                ensureNotSpecified(getArguments().getShelves(), null, TsImportArguments.SHELVES);
            }
            // The import step runs in both branches, after configure when configure ran, and uses
            // the same environment as its canceller.
            TsRepositoryInstall repositoryImport = repository.createImport();
            repositoryImport.setListener(installListener);
            repositoryImport.setShutdownListener(shutdownListener);
            repositoryImport.setUndoer(ITsUndoer.DUMMY);
            repositoryImport.setCanceller(getEnvironment());
            repositoryImport.setup(getArguments());
            repositoryImport.run();

            importListener.finishImport();
        } catch (Throwable th) {
            // Any throwable, errors included, goes to handleError, which always ends by throwing.
            handleError(th, importListener);
        }
    }

    /**
     * Returns when actualValue equals the default expectedValue; otherwise it throws, naming the
     * option by whichever of its full and short names exist. For example, a minimal revision of
     * 100 checked against -1 throws, while -1 passes. An option with neither name raises
     * IllegalStateException.
     */
    private static void ensureNotSpecified(Object actualValue, Object expectedValue, TsCommandLineOption option)
            throws TsCommandLineException
    {
        if (CompareUtils.areEqual(expectedValue, actualValue)) {
            return;
        }
        if (option.getShortName() != null && option.getFullName() != null) {
            throw TsCommandLineException.create("Import has been interrupted; --%s (-%s) option is not valid at the moment.\nRun '%s import' command without arguments to resume import.",
                    option.getFullName(), option.getShortName(), TsVersion.getInstance().getScriptName());
        } else if (option.getShortName() != null && option.getFullName() == null) {
            throw TsCommandLineException.create("Import has been interrupted; -%s option is not valid at the moment.\nRun '%s import' command without arguments to resume import.",
                    option.getShortName(), TsVersion.getInstance().getScriptName());
        } else if (option.getShortName() == null && option.getFullName() != null) {
            throw TsCommandLineException.create("Import has been interrupted; --%s option is not valid at the moment.\nRun '%s import' command without arguments to resume import.",
                    option.getFullName(), TsVersion.getInstance().getScriptName());
        } else {
            throw new IllegalStateException(String.format("Option %s has no name", option));
        }
    }

    /**
     * Cancellation reports cancelImport and rethrows without undoing anything. Any other failure
     * reports abortImport, then runs the command undoer if it has recorded actions and reports
     * rollback. An error during undo is only logged, so the original throwable is the one
     * rethrown, wrapped in TsException.
     */
    private void handleError(Throwable th, ITsImportListener listener) throws TsException {
        if (th instanceof TsCancelException) {
            listener.cancelImport();
            throw TsException.wrap(th);
        }

        listener.abortImport();

        boolean hasActionsToUndo = getUndoer().hasUndoActions();
        if (hasActionsToUndo) {
            try {
                getUndoer().undoAll();
                listener.rollback();
            } catch (Throwable ignored) {
                TsLogger.getLogger().info(ignored, "An exception occurred while undoing '%s' command.",
                        getArguments().getCommandName());
            }
        }
        throw TsException.wrap(th);
    }
}
