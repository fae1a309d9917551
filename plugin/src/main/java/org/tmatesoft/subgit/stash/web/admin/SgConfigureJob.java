/*
 * Background job that creates or rewrites the SubGit mirror configuration for a Stash repository.
 * run clears any leftover translation status, builds a proxy repository, writes the configuration
 * through configureRepository, and optionally scans Subversion history for author names. It then
 * stores the resulting config text back into the job settings. configureRepository keeps an
 * existing authors file across the uninstall and re-creation, turns the trunk, branch, tag and
 * shelf settings into ordered ref bindings, and writes credentials and daemon options. Progress
 * set through setState is what SgStatusBuilder later turns into authors-mapping messages. Failures
 * are passed to handleJobFailure together with an undoer.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMapping;
import com.miratra.svngitkit.core.internal.authormapping.GsSvnAuthorsFile;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.web.SgAuthor;
import org.tmatesoft.subgit.stash.web.SgAuthorsMapping;
import org.tmatesoft.subgit.stash.web.SgMessage;
import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.ITsUninstallListener;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.client.undo.TsUndoer;
import org.tmatesoft.translator.config.TsCredentialsConfig;
import org.tmatesoft.translator.config.TsDaemonConfig;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsRepositoryOptionsLoader;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.TsLocationValidationOptions;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryConfigure;
import org.tmatesoft.translator.util.TsException;

public class SgConfigureJob extends SgJob {
    /**
     * Default Git refs: the first setting entry without a Git side is bound to these.
     */
    private static final String MASTER = "refs/heads/master";
    private static final String HEADS = "refs/heads/*";
    private static final String TAGS = "refs/tags/*";
    private static final String SHELVES = "refs/shelves/*";

    /**
     * JVM option for the mirror daemon that lists the HTTP authentication schemes SVNKit may use.
     */
    private static final String DEFAULT_DAEMON_OPTIONS = "-Dsvnkit.http.methods=Basic,Digest,NTLM,Negotiate";
    
    public SgConfigureJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, SgJobManager manager, StashUser user) {
        super(repository, repositoryRoot, settings, manager, user);
    }
    
    @Override
    protected void run() throws TsException {
        // initialize hash provider statically
        SgPluginManager.initializeHashProvider();
        
        try {
            // clear translation status left by a previous run
            SgMessage status = getManager().readTranslationStatus(getRepository());
            if (status != null) {
                getManager().clearTranslationStatus(getRepositoryRoot());
            }
            
            TsProxyRepository repository = createProxyRepository();
            configureLogger(repository, "configure");
            configureRepository(repository);
            
            // Runs after configureRepository, because importAuthors loads connection options from
            // the user config written there.
            if(getSettings().isGenerateAuthorsMapping()) {
                importAuthors(repository);
            }

            // Get String contents of the generated config
            File configFile = repository.getRepositoryArea().getUserVisibleConfigFile();
            // Read last, so the settings receive the config text as it stands after configuration
            // and any authors import.
            String config = new String(SVNFileUtil.readFully(configFile), SgAuthorsGenerator.AUTHORS_FILE_ENCODING);
            setSettings(getSettings().setConfig(config));
        } catch (Throwable th) {
            // Uses the DUMMY undoer, so nothing is rolled back here; configureRepository rolls
            // back its own steps with its own undoer.
            handleJobFailure(th, ITsUndoer.DUMMY);
        } finally {
            // Runs in finally, so the "configure" logs are closed on success and on failure alike.
            closeLoggerArchiveLogs("configure");
        }
    }

    @Override
    protected void notifyUserOnJobCompletion() {
        // Do not send notifications when configuring mirror.
    }
    
    private void configureRepository(TsProxyRepository repository) throws TsException {
        final TsUndoer undoer = new TsUndoer();
        try {
            File authorsFile = repository.getRepositoryArea().getDefaultAuthorsFile();
            // The authors file is read before the uninstall and configure steps, so that if it
            // existed, its contents can be written back further down.
            IGsAuthorMapping mapping = authorsFile.isFile() ? GsSvnAuthorsFile.load(authorsFile) : GsAuthorMapping.EMPTY;
            
            // uninstall existing configuration
            if (repository.hasActiveConfigFile()) {
                try {
                    repository.uninstall(true, ITsUninstallListener.DUMMY, ITsShutdownListener.DUMMY, ITsCanceller.DUMMY);
                } catch (TsException e) {
                    // uninstall failure is only logged
                    LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
                }
            }
            
            GsSvnUrl url;
            try {
                // The settings URL must be URI-encoded; a format error becomes a TsException,
                // which the outer catch hands to handleJobFailure.
                url = GsSvnUrl.parseURIEncoded(getSettings().getUrl());
            } catch (GsFormatException e) {
                throw TsException.wrap(e);
            }
            
            // A fresh configuration is made only when no user-visible config exists. The undoer
            // records the directory creation and configure steps so that a later failure can roll
            // them back.
            if (!repository.hasUserVisibleConfigFile()) {
                undoer.createDirectoryIfMissing(repository.getRepositoryDirectory());
                
                TsProxyRepositoryConfigure configure = repository.createConfigure();
                configure.setDefaults();
                
                configure.setUndoer(undoer);
                configure.setSvnUrl(url);
                configure.setInstallJars(false);
                configure.run();

                TsRepositoryConfig repositoryConfig = repository.getRepositoryArea().createUserConfig();
                repositoryConfig.load();
                
                // Adds the plugin-wide authors file to the new configuration.
                repositoryConfig.addAuthorsFile(getManager().getRepositoryManager().getGlobalAuthorsFile(), true);
                
                repositoryConfig.save();
            }
            
            // Identity check against EMPTY, so the mapping is written back only when an authors
            // file was actually loaded above.
            if (mapping != GsAuthorMapping.EMPTY) {
                authorsFile.getParentFile().mkdirs();
                GsSvnAuthorsFile.save((GsAuthorMapping) mapping, authorsFile);
            }
            
            // Reloaded because the configure run may have just written the file; the location
            // settings below are applied on every run, replacing earlier values.
            TsRepositoryConfig repositoryConfig = repository.getRepositoryArea().createUserConfig();
            repositoryConfig.load();
            
            TsLocationConfig locationConfig = repositoryConfig.getFirstLocationConfig();
            locationConfig.setSvnUrl(url);
            // A minimal revision is set only when it is above 1.
            if (getSettings().getMinimalRevision() > 1) {
                locationConfig.setMinimalRevision(getSettings().getMinimalRevision());
            }
            
            // Only the first binding is used as the trunk, and the comparator puts explicit paths
            // before wildcards.
            List<String> trunkBindings = createBranchBindings(getSettings().getTrunk(), MASTER);
            if (trunkBindings.size() > 0) {
                locationConfig.setTrunkPattern(trunkBindings.get(0));
            }
            
            List<String> branchesBindings = createBranchBindings(getSettings().getBranches(), HEADS);
            locationConfig.setBranchesPatternList(branchesBindings);
            
            List<String> tagsBindings = createBranchBindings(getSettings().getTags(), TAGS);
            locationConfig.setTagsPatternList(tagsBindings);
            
            // If the settings give no shelves, the layout's default shelves binding is used.
            List<String> shelvesBindings = createBranchBindings(getSettings().getShelves(), SHELVES);
            if (shelvesBindings.size() > 0) {
                locationConfig.setShelvesPatternList(shelvesBindings);
            } else {
                locationConfig.setShelvesPattern(TsRepositoryLayout.DEFAULT_SHELVES_BINDING.toString());
            }
            
            locationConfig.setSvnAuthenticationIds(Collections.singletonList("default"));
            
            // The credentials section may be absent; in that case no password file is written.
            TsCredentialsConfig credentials = repositoryConfig.getCredentialsConfig("default");
            if (credentials != null) {
                credentials.setUseDefaultSubversionConfigPath(true);
                
                File passwdFile = credentials.getPasswordsPath();
                writeCredentials(passwdFile, getSettings().getUsername(), getSettings().getPassword());
            }
            
            TsDaemonConfig daemonConfig = new TsDaemonConfig(repositoryConfig.getConfigFile());
            daemonConfig.setClasspath(getManager().getRepositoryManager().getLibDirectory());
            daemonConfig.setJavaOptions(DEFAULT_DAEMON_OPTIONS);
            
            // Sets an idle time of 0 for the mirror daemon.
            daemonConfig.setIdleTime(0);
            
            // Set authors file encoding explicitly
            repositoryConfig.setAuthorsFileEncoding(SgAuthorsGenerator.AUTHORS_FILE_ENCODING);
            
            repositoryConfig.save();
            
            // Called after the config is saved, so it works from the updated file.
            updateRuntimeConfiguration(repository);
            
            // Reactivated only when an active config file is present at this point.
            if (repository.hasActiveConfigFile()) {
                repository.activateUserVisibleConfig(undoer, new TsLocationValidationOptions(false));
            }
            
        } catch (Throwable th) {
            // Passes the undoer so that the recorded directory and configure steps can be rolled
            // back.
            handleJobFailure(th, undoer);
        }
    }

    // explicit bindings before wildcard ones
    private static class GsBranchBindingComparator implements Comparator<GsBranchBinding> {
        @Override
        public int compare(GsBranchBinding o1, GsBranchBinding o2) {
            int w1 = o1.isWildcard() ? 2 : 1;
            int w2 = o2.isWildcard() ? 2 : 1;
            if (w1 != w2) {
                return w1 - w2;
            }
            return o1.toString().compareTo(o2.toString());
        }
    }
    
    /**
     * Splits the setting on ';'. For example, "trunk;branches/x:refs/heads/x" with MASTER binds
     * "trunk" to refs/heads/master and parses the second entry as is. Only the first token without
     * ':' gets the default; later ones go to fromString, and a null result is skipped. An empty
     * setting yields an empty list.
     */
    private List<String> createBranchBindings(String mapping, String defaultGitBranch) throws TsException {
        Set<GsBranchBinding> bindings = new TreeSet<GsBranchBinding>(new GsBranchBindingComparator());
        StringTokenizer mappings = new StringTokenizer(mapping, ";");
        
        while (mappings.hasMoreTokens()) {
            String token = mappings.nextToken();
            try {
                // first token without a Git side is bound to the default Git branch
                if (token.indexOf(':') < 0 && defaultGitBranch != null) {
                    bindings.add(new GsBranchBinding(token, defaultGitBranch));
                    defaultGitBranch = null;
                } else {
                    GsBranchBinding parsedBinding = GsBranchBinding.fromString(token);
                    if (parsedBinding != null) {
                        bindings.add(parsedBinding);
                    }
                }
            } catch (GsFormatException gfe) {
                // A malformed token aborts the whole configuration as a TsException.
                throw TsException.wrap(gfe);
            }
        }
        
        List<String> bindingStrings = new ArrayList<String>();
        for (GsBranchBinding binding : bindings) {
            bindingStrings.add(binding.toString());
        }
        return bindingStrings;
    }
    
    private void importAuthors(TsProxyRepository repository) throws TsException, SVNException, IOException, GsException {
        TsRepositoryConfig repositoryConfig = repository.getRepositoryArea().createUserConfig();
        TsRepositoryOptions options = TsRepositoryOptionsLoader.load(repositoryConfig);
        
        SVNRepository svnRepository = repository.createReadOnlySvnRepositoryConnection(options);
        
        // prepare storage for extracted authors
        final Set<String> svnAuthors = new TreeSet<String>();
        
        // get latest revision
        final long latestRevision;
        try {
            // Fetched outside the try/finally, so the session has to be closed here if this call
            // fails.
            latestRevision = svnRepository.getLatestRevision();
        } catch (SVNException e) {
            svnRepository.closeSession();
            throw e;
        }
        
        try {
            // Extract Svn Authors from SVN history
            setState(new SgJobState(0, null, latestRevision));
            
            // Logs the repository root from the latest revision down to 0 with no limit (-1), so
            // entries arrive newest first.
            svnRepository.log(new String[]{""}, latestRevision, 0, false, false, -1, false, null, new ISVNLogEntryHandler() {
                @Override
                public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
                    if (logEntry != null && logEntry.getAuthor() != null) {
                        svnAuthors.add(logEntry.getAuthor());
                    }
                    
                    if (logEntry != null) {
                        // Because revisions descend, the processed count is latest minus the
                        // entry's revision; e.g. latest 500 and entry 380 give 120 of 500.
                        setState(new SgJobState(latestRevision - logEntry.getRevision(), null, latestRevision));
                    }
                }
            });
        } finally {
            // A total of -1 is the signal SgStatusBuilder reads as an authors stage:
            // PROGRESS_AUTHORS while the job runs, then COMPLETED_AUTHORS once it is done without
            // error.
            setState(new SgJobState(latestRevision, null, -1));
            
            svnRepository.closeSession();
        }
        
        // build proposed mapping
        Map<String, SgAuthor> mapping = getManager().getAuthorsGenerator().buildDefaultMapping(svnAuthors);            
        
        // save authors mapping
        File authorsFile = repository.getRepositoryArea().getDefaultAuthorsFile();
        // Saved to the repository's default authors file, which configureRepository reads back on
        // the next run.
        SgAuthorsMapping authorsMapping = getManager().getAuthorsGenerator().saveAuthorsMapping(mapping, authorsFile);
        
        setSettings(getSettings().setAuthorsMapping(authorsMapping));
    }
    
    /**
     * Writes a single "username password" line; the password is kept untrimmed and is left out
     * when null. A blank username writes an empty string. Write errors are ignored, so the job
     * continues without credentials.
     */
    private void writeCredentials(File passwdFile, String username, String password) {
        StringBuilder builder = new StringBuilder();
        if (username != null && username.trim().length() > 0) {
            builder.append(username.trim());
            if (password != null) {
                builder.append(" ");
                builder.append(password);
            }
        }
        try {
            SVNFileUtil.writeToFile(passwdFile, builder.toString(), SgAuthorsGenerator.AUTHORS_FILE_ENCODING);
        } catch (SVNException e) {
            // ignore
        }
    }
    
}
