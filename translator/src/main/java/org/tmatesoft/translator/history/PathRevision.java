/*
 * An immutable record of a path at a revision, with an optional copy source path and revision.
 * Equality and hashing cover all four fields, so it can serve as a set element or map key.
 */
package org.tmatesoft.translator.history;

public class PathRevision {

  private final String path;
  private final long revision;
  private final String copyPath;
  private final long copyRevision;

  public PathRevision(String path, long revision, String copyPath, long copyRevision) {
    this.path = path;
    this.revision = revision;
    this.copyPath = copyPath;
    this.copyRevision = copyRevision;
  }

  public String getPath() {
    return path;
  }

  public long getRevision() {
    return revision;
  }

  public String getCopyPath() {
    return copyPath;
  }

  public long getCopyRevision() {
    return copyRevision;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PathRevision that = (PathRevision) o;

    if (copyRevision != that.copyRevision) {
      return false;
    }
    if (revision != that.revision) {
      return false;
    }
    // copyPath may be null; two null copy paths compare equal.
    if (copyPath != null ? !copyPath.equals(that.copyPath) : that.copyPath != null) {
      return false;
    }
    // path is dereferenced here and in hashCode, so a null path throws NullPointerException.
    if (!path.equals(that.path)) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    int result = path.hashCode();
    // A long is folded into an int by XORing its high and low 32 bits.
    result = 31 * result + (int) (revision ^ (revision >>> 32));
    result = 31 * result + (copyPath != null ? copyPath.hashCode() : 0);
    result = 31 * result + (int) (copyRevision ^ (copyRevision >>> 32));
    return result;
  }

  /**
   * Revision 5 of "trunk/a" copied from "branches/b" at 3 prints "r5 trunk/a branches/b@3".
   * Without a copy source it prints "r5 trunk/a".
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("r").append(revision).append(' ').append(path);
    if (copyPath != null) {
      sb.append(' ').append(copyPath).append('@').append(copyRevision);
    }
    return sb.toString();
  }
}
