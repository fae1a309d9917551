/*
 * Changes where a registered repository points. The command looks up its registry entry and takes
 * a new URL or session when one was set, keeping the old value otherwise. If the URLs do not count
 * as the same repository, it disconnects and releases the entry's branch mapping. It then stores a
 * replacement entry with the same credentials and trust info and saves the registry to the
 * repository directory.
 */
package com.miratra.svngitkit.core.remote;

import com.miratra.svngitkit.core.exceptions.GitKitException;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.internal.RepoEntry;
import com.miratra.svngitkit.core.internal.RepoRegistry;
import com.miratra.svngitkit.core.internal.RepoSession;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.internal.SimpleMapping;

import lombok.SneakyThrows;

public class RepoRelocateCommand extends RepoCommand {
    private final RepoId repo;

    /**
     * A null value in any of these fields means the stored value is kept.
     */
    private SvnUrl url;
    private SvnUrl rootUrl;
    private RepoSession uuid;

    public RepoRelocateCommand(RepositoryContext repositoryContext, RepoId repo) {
        super(repositoryContext);
        this.repo = repo;
    }

    public void setUrl(SvnUrl url) {
        this.url = url;
    }

    public void setUuid(RepoSession uuid) {
        this.uuid = uuid;
    }

    @Override
    protected void checkArgs() {
        Assertions.checkNotNull(repo);
    }

    @Override
    @SneakyThrows
    protected void execute(CommandContext commandContext) {
        final RepoRegistry registry = repositoryContext.getRegistry();
        final RepoEntry entry = registry.find(repo);
        final RepoSession oldUuid = entry.getSession();
        final SvnUrl oldUrl = entry.getUrl();
        final SvnUrl oldRootUrl = entry.getLocation();
        // Example: when only setUrl was called, newUuid and newRootUrl equal the stored values and
        // only the URL changes.
        final RepoSession newUuid = uuid == null ? oldUuid : uuid;
        final SvnUrl newUrl = url == null ? oldUrl : url;
        final SvnUrl newRootUrl = rootUrl == null ? oldRootUrl : rootUrl;

        // A changed URL is accepted only for a SimpleMapping entry. Other mappings raise
        // GitKitException before anything is modified.
        if (!newUrl.equals(oldUrl)) {
            if (!(entry.getMapping() instanceof SimpleMapping)) {
                throw new GitKitException("Unable to update repository URL to " + newUrl + " : repository URL specification way is too complex to handle");
            }
        }

        final BranchMapping mapping = repositoryContext.openMapping(entry);
        // When the URLs are judged to be the same repository, the mapping is left connected.
        if (!isSameRepository(mapping, oldUrl, newUrl)) {
            mapping.disconnect();
            mapping.release();
        }
        // Replaces the entry under the same RepoId, carrying over its credentials and trust info
        // unchanged.
        registry.store(new RepoEntry(repo, newUrl, newUuid, newRootUrl, entry.getCredentials(), entry.getTrustInfo()));
        registry.save(repositoryContext, repositoryContext.getRepoDir(), repositoryContext.getConfig());
    }

    private boolean isSameRepository(BranchMapping mapping, SvnUrl oldUrl, SvnUrl newUrl) {
        if (newUrl.equals(oldUrl)
                || PathUtil.isAncestor(newUrl, oldUrl)
                || PathUtil.isAncestor(oldUrl, newUrl)) {
            return true;
        }
        final SvnUrl mappingUrl = mapping.getRepoRoot().getUrl();
        if (mappingUrl != null
                && PathUtil.isAncestor(mappingUrl, oldUrl)
                && PathUtil.isAncestor(mappingUrl, newUrl)) {
            return true;
        }
        return false;
    }
}
