/*
 * A RevFilter that includes a commit only when the metadata storage holds metadata for it and the
 * repository maps that metadata to a binding config with both a branch and a config. include
 * parses the commit body and then hands off to the static check, which callers can also use
 * without a RevWalk.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.IOException;

import org.eclipse.jgit.errors.StopWalkException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class GsSingedRevFilter extends RevFilter {
  private final GsRepository repository;

  public GsSingedRevFilter(GsRepository repository) {
    this.repository = repository;
  }

  @Override
  public boolean include(RevWalk walker, RevCommit revCommit) throws StopWalkException, IOException {
    walker.parseBody(revCommit);
    try {
      return includeParsedRevCommit(repository, revCommit);
    } catch (GsException e) {
      // Only the message of the GsException is carried into the IOException, the checked exception
      // RevFilter permits.
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public RevFilter clone() {
    // The same instance can be returned because the filter keeps no per-walk state, only the final
    // repository.
    return this;
  }

  public static boolean includeParsedRevCommit(GsRepository repository, RevCommit revCommit) throws GsException {
    final GsMetadataMessage metadata = repository.getMetadataStorage().getMetadataFor(GsObjectId.fromObjectId(revCommit));
    if (metadata == null) {
      return false;
    }
    GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByMetadata(metadata);
    return branchBindingRemoteConfig != null && branchBindingRemoteConfig.getBranch() != null && branchBindingRemoteConfig.getConfig() != null;
  }
}
