/*
 * Immutable pairing of an svn eol style with an svn mime type for use as a hash key or in equality
 * lookups. Both equals and hashCode use the same two enum fields, so equal pairs hash alike, and a
 * null field hashes as 0.
 */
package com.miratra.svngitkit.core.internal.eol;

/*
 * For internal use only.
 */
final class GsSvnEolPair {

  private final GsSvnEolStyleValue svnEolStyleValue;
  private final GsSvnMimeTypeValue svnMimeTypeValue;

  public GsSvnEolPair(GsSvnEolStyleValue svnEolStyleValue, GsSvnMimeTypeValue svnMimeTypeValue) {
    this.svnEolStyleValue = svnEolStyleValue;
    this.svnMimeTypeValue = svnMimeTypeValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final GsSvnEolPair pair = (GsSvnEolPair) o;

    // Enum constants are singletons, so reference comparison is exact here.
    if (svnEolStyleValue != pair.svnEolStyleValue) return false;
    if (svnMimeTypeValue != pair.svnMimeTypeValue) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    result = (svnEolStyleValue != null ? svnEolStyleValue.hashCode() : 0);
    result = 31 * result + (svnMimeTypeValue != null ? svnMimeTypeValue.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "GsSvnEolPair{" +
        "svnEolStyleValue=" + svnEolStyleValue +
        ", svnMimeTypeValue=" + svnMimeTypeValue +
        '}';
  }
}
