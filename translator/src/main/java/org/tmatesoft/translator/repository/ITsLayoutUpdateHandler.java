/*
 * Callbacks reporting layout changes on either side: Git ref deltas for a Git repository, or SVN
 * branch copies for an SVN repository, with DUMMY ignoring both. BranchCopy is an immutable value
 * for one SVN branch at a revision and, optionally, the branch and revision it was copied from.
 * Its equals and hashCode use all four fields, so it behaves as a value in hash-based collections.
 */
package org.tmatesoft.translator.repository;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;

public interface ITsLayoutUpdateHandler {
  public ITsLayoutUpdateHandler DUMMY = new ITsLayoutUpdateHandler() {
    public void handleGitLayoutUpdate(String gitRepository, List<TsRefDelta> refDelta) {
    }

    public void handleSvnLayoutUpdate(String svnRepository, List<BranchCopy> copies) {

    }
  };

  public void handleGitLayoutUpdate(String gitRepository, List<TsRefDelta> refDelta);
  public void handleSvnLayoutUpdate(String svnRepository, List<BranchCopy> copies);

  public class BranchCopy {
    @NotNull
    private final String svnBranch;
    private final long revision;
    /**
     * Null when the branch has no copy source; toString then omits the copy part.
     */
    @Nullable
    private final String copyFromBranch;
    /**
     * Still compared in equals and hashed even when copyFromBranch is null, so two sourceless
     * copies differing only here are unequal.
     */
    private final long copyFromRevision;

    public BranchCopy(@NotNull String svnBranch, long revision, @Nullable String copyFromBranch, long copyFromRevision) {
      this.svnBranch = svnBranch;
      this.revision = revision;
      this.copyFromBranch = copyFromBranch;
      this.copyFromRevision = copyFromRevision;
    }

    @NotNull
    public String getSvnBranch() {
      return svnBranch;
    }

    public long getRevision() {
      return revision;
    }

    @Nullable
    public String getCopyFromBranch() {
      return copyFromBranch;
    }

    public long getCopyFromRevision() {
      return copyFromRevision;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BranchCopy that = (BranchCopy) o;

      if (copyFromRevision != that.copyFromRevision) return false;
      if (revision != that.revision) return false;
      if (copyFromBranch != null ? !copyFromBranch.equals(that.copyFromBranch) : that.copyFromBranch != null)
        return false;
      if (!svnBranch.equals(that.svnBranch)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = svnBranch.hashCode();
      // Folds the 64-bit revision into an int by XORing its high and low halves, the same scheme
      // Long.hashCode uses.
      result = 31 * result + (int) (revision ^ (revision >>> 32));
      result = 31 * result + (copyFromBranch != null ? copyFromBranch.hashCode() : 0);
      result = 31 * result + (int) (copyFromRevision ^ (copyFromRevision >>> 32));
      return result;
    }

    @Override
    public String toString() {
      // Example: branch trunk at 10 copied from branches/a at 7 prints "r10 trunk branches/a@7";
      // with no source it prints "r10 trunk".
      final StringBuilder buffer = new StringBuilder();
      buffer.append("r");
      buffer.append(revision);
      buffer.append(' ');
      buffer.append(svnBranch);
      if (copyFromBranch != null) {
        buffer.append(' ');
        buffer.append(copyFromBranch);
        buffer.append('@');
        buffer.append(copyFromRevision);
      }
      return buffer.toString();
    }
  }
}
