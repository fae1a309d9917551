/*
 * Holds an immutable value describing a ref and its target ref, commit, conflict id, pull request
 * id and detection time, built only through its Builder. Instances are the element type of the
 * UNSYNCED_REFS and UNSYNCED_REFS_COMMANDS settings. Equality and hashing cover all eight fields.
 */
package org.tmatesoft.subgit.stash.mirror;

public class SgUnsyncedRef {
  private final String conflictId;
  private final String ref;
  private final String targetRef;
  private final boolean targetExists;
  private final boolean tag;
  private final long pullRequestId;
  private final String detectionTime;
  private final String commitId;


  /**
   * Copies the builder's fields once, so later builder changes do not reach the built instance.
   */
  private SgUnsyncedRef(Builder builder) {
    this.conflictId = builder.conflictId;
    this.ref = builder.ref;
    this.targetRef = builder.targetRef;
    this.targetExists = builder.targetExists;
    this.tag = builder.tag;
    this.pullRequestId = builder.pullRequestId;
    this.commitId = builder.commitId;
    this.detectionTime = builder.detectionTime;
  }

  public String getRef() {
    return ref;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * conflictId, commitId, ref and targetRef are dereferenced without null checks, so they must be
   * set before equals or hashCode is used; only detectionTime may be null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SgUnsyncedRef that = (SgUnsyncedRef) o;

    if (targetExists != that.targetExists) return false;
    if (detectionTime != null ? !detectionTime.equals(that.detectionTime) : that.detectionTime != null) return false;
    if (tag != that.tag) return false;
    if (pullRequestId != that.pullRequestId) return false;
    if (!conflictId.equals(that.conflictId)) return false;
    if (!commitId.equals(that.commitId)) return false;
    if (!ref.equals(that.ref)) return false;
    return targetRef.equals(that.targetRef);

  }

  @Override
  public int hashCode() {
    int result = conflictId.hashCode();
    result = 31 * result + ref.hashCode();
    result = 31 * result + targetRef.hashCode();
    result = 31 * result + commitId.hashCode();
    result = 31 * result + (detectionTime != null ? detectionTime.hashCode() : 0);
    result = 31 * result + (targetExists ? 1 : 0);
    result = 31 * result + (tag ? 1 : 0);
    // Folds the long id into an int by xoring its halves: 4294967301 (2^32 + 5) gives 4294967301 ^
    // 1 = 4294967300, whose low 32 bits are 4.
    result = 31 * result + (int) (pullRequestId ^ (pullRequestId >>> 32));
    return result;
  }

  public String getTargetRef() {
    return targetRef;
  }

  public String getCommitId() {
    return commitId;
  }

  public boolean targetExists() {
    return targetExists;
  }

  /**
   * Fields start as null, false and 0; each setter returns this for chaining, and build may be
   * called repeatedly to get separate instances with the same values.
   */
  public static class Builder {
    private String ref;
    private String targetRef;
    private boolean targetExists;
    private boolean tag;
    private String conflictId;
    private long pullRequestId;
    private String commitId;
    public String detectionTime;

    public Builder setRef(String ref) {
      this.ref = ref;
      return this;
    }

    public Builder setTargetRef(String targetRef) {
      this.targetRef = targetRef;
      return this;
    }

    public Builder setDetectionTime(String time) {
      this.detectionTime = time;
      return this;
    }

    public Builder setTargetExists(boolean targetExists) {
      this.targetExists = targetExists;
      return this;
    }

    public Builder setConflictId(String conflictId) {
      this.conflictId = conflictId;
      return this;
    }

    public Builder setPullRequestId(long pullRequestId) {
      this.pullRequestId = pullRequestId;
      return this;
    }

    public Builder setCommitId(String commitId) {
      this.commitId = commitId;
      return this;
    }

    public Builder setIsTag(boolean isTag) {
      this.tag = isTag;
      return this;
    }

    public SgUnsyncedRef build() {
      return new SgUnsyncedRef(this);
    }
  }

}
