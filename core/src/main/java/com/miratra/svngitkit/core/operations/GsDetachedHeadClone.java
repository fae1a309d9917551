/*
 * Runs a detached-head clone as two steps on one repository: GsInit first, then
 * GsDetachedHeadFetch, calling their doRun methods directly. The rewrite and
 * operational-repository setters pass through to the init step, and getFetchConfiguration reads
 * the fetch step's configuration.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;

import org.jetbrains.annotations.NotNull;

public class GsDetachedHeadClone extends GsOperation {

  private final GsInit init;
  private final GsDetachedHeadFetch fetch;

  public GsDetachedHeadClone(final GsRepository repository,
                             final GsSvnUrl svnUrl,
                             final GsRepositoryLayout layout,
                             final GsSvnRemoteId remoteId,
                             final IGsGitToolKit gitToolKit,
                             final GsInitParameters initParameters,
                             final GsBranchBinding branchBinding,
                             final long revision) throws GsException {
    super(repository);
    init = new GsInit(repository, svnUrl, layout, remoteId, initParameters);
    // The fetch shares the repository and remoteId with init, so it works on the remote that init
    // configures.
    fetch = new GsDetachedHeadFetch(repository, remoteId, branchBinding, revision, false, false, false, gitToolKit);
  }

  @Override
  protected void doRun(final IGsProgress progress) throws GsException {
    // Order matters here: the fetch reads the remote config that init sets up.
    init.doRun(progress);
    fetch.doRun(progress);
  }

  @Override
  protected void checkParams() throws GsException {
  }

  /**
   * It changes only the init step, so it takes effect only if called before the operation runs.
   */
  public void setRequireOperationalSvnRepo(final boolean requireOperationalSvnRepo) {
    init.setRequireOperationalSvnRepo(requireOperationalSvnRepo);
  }

  public void setRewriteRoot(final GsSvnUrl rewriteRoot) {
    init.setRewriteRoot(rewriteRoot);
  }

  public void setRewriteUuid(final String rewriteUuid) {
    init.setRewriteUuid(rewriteUuid);
  }

  @NotNull
  public GsFetchConfiguration getFetchConfiguration() {
    return fetch.getFetchConfiguration();
  }

}
