package com.miratra.svngitkit.core.operations;


/**
 * Binds an svn revision of a remote branch to the git commit it was translated to (or from).
 */
public class GsCommitBinding {
  /**
   * No binding: revision -1 and no commit.
   */
  public static final GsCommitBinding NULL = new GsCommitBinding(null, -1, null);

  private final String remoteRefName;
  private final long revision;
  private final GsObjectId commitId;

  public GsCommitBinding(String remoteRefName, long revision, GsObjectId commitId) {
    this.remoteRefName = remoteRefName;
    this.revision = revision;
    this.commitId = commitId;
  }

  public String getRemoteRefName() {
    return remoteRefName;
  }

  public long getRevision() {
    return revision;
  }

  public GsObjectId getCommitId() {
    return commitId;
  }

  @Override
  public String toString() {
    return remoteRefName + "@" + revision + " -> " + commitId;
  }
}
