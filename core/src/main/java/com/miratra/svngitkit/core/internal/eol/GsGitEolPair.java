/*
 * Immutable pairing of a text attribute value with an eol attribute value, usable as a hash key or
 * in equality lookups. Both equals and hashCode use the same two fields, so equal pairs hash
 * alike, and a null field hashes as 0.
 */
package com.miratra.svngitkit.core.internal.eol;

/*
 * For internal use only.
 */
final class GsGitEolPair {

  private final GsTextAttributeValue textAttributeValue;
  private final GsEolAttributeValue eolAttributeValue;

  public GsGitEolPair(GsTextAttributeValue textAttributeValue, GsEolAttributeValue eolAttributeValue) {
    this.textAttributeValue = textAttributeValue;
    this.eolAttributeValue = eolAttributeValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final GsGitEolPair pair = (GsGitEolPair) o;

    // Fields are compared by reference, so two pairs match only when they hold the very same value
    // objects.
    if (eolAttributeValue != pair.eolAttributeValue) return false;
    if (textAttributeValue != pair.textAttributeValue) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    result = (textAttributeValue != null ? textAttributeValue.hashCode() : 0);
    result = 31 * result + (eolAttributeValue != null ? eolAttributeValue.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "GsGitEolPair{" +
        "textAttributeValue=" + textAttributeValue +
        ", eolAttributeValue=" + eolAttributeValue +
        '}';
  }
}
