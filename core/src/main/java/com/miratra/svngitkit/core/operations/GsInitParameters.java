/*
 * Holds the immutable choices made when a repository is initialized: five feature flags and a
 * git-svn attributes threshold. DEFAULT has every flag off and a threshold of 32. The
 * five-argument constructor takes its threshold from DEFAULT. equals and hashCode cover all six
 * fields, so two instances match only if every flag and the threshold agree. isCompatibilityMode
 * depends on the flags alone.
 */
package com.miratra.svngitkit.core.operations;

/**
 * Collects parameters which can be customized when initializing a repository.
 */
public class GsInitParameters {
  /**
   * DEFAULT uses the six-argument constructor because the five-argument one reads DEFAULT's
   * threshold, and DEFAULT is still null while this initializer runs.
   */
  public static final GsInitParameters DEFAULT =
          new GsInitParameters(
          false,
          false,
          false,
          false,
          false,
          32);
  private final boolean processExternals;
  private final boolean processIgnores;
  private final boolean processEols;
  private final boolean processTags;
  private final boolean processOtherProperties;
  private final int gitSvnAttributesThreshold;

  public GsInitParameters(boolean processExternals,
                          boolean processIgnores,
                          boolean processEols,
                          boolean processTags,
                          boolean processOtherProperties) {
    // The threshold is copied from DEFAULT, so instances built this way get 32.
    this(processExternals,
            processIgnores,
            processEols,
            processTags,
            processOtherProperties,
            DEFAULT.getGitSvnAttributesThreshold());
  }

  public GsInitParameters(boolean processExternals,
                          boolean processIgnores,
                          boolean processEols,
                          boolean processTags,
                          boolean processOtherProperties,
                          int gitSvnAttributesThreshold) {
    this.processExternals = processExternals;
    this.processIgnores = processIgnores;
    this.processEols = processEols;
    this.processTags = processTags;
    this.processOtherProperties = processOtherProperties;
    this.gitSvnAttributesThreshold = gitSvnAttributesThreshold;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass comparison means an instance of a subclass never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) return false;

    GsInitParameters that = (GsInitParameters) o;

    if (processEols != that.processEols) return false;
    if (processExternals != that.processExternals) return false;
    if (processIgnores != that.processIgnores) return false;
    if (processTags != that.processTags) return false;
    if (processOtherProperties != that.processOtherProperties) return false;
    if (gitSvnAttributesThreshold != that.gitSvnAttributesThreshold) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Each flag adds 0 or 1, and the result is multiplied by 31 before the next field is added.
    // DEFAULT therefore hashes to 32. With all flags true and threshold 32, the steps are 1, 32,
    // 993, 30784, 954305, then 954305*31+32 = 29583487.
    int result = (processExternals ? 1 : 0);
    result = 31 * result + (processIgnores ? 1 : 0);
    result = 31 * result + (processEols ? 1 : 0);
    result = 31 * result + (processTags ? 1 : 0);
    result = 31 * result + (processOtherProperties ? 1 : 0);
    result = 31 * result + gitSvnAttributesThreshold;
    return result;
  }

  @Override
  public String toString() {
    return "[init parameters: " +
            "processExternals=" + processExternals +
            "; processIgnores=" + processIgnores +
            "; processEols=" + processEols +
            "; processTags=" + processTags +
            ";processOtherProperties=" + processOtherProperties +
            ";gitSvnAttributesThreshold=" + gitSvnAttributesThreshold +
            "]";
  }

  public boolean isProcessExternals() {
    return processExternals;
  }

  public boolean isProcessIgnores() {
    return processIgnores;
  }

  public boolean isProcessEols() {
    return processEols;
  }

  public boolean isProcessTags() {
    return processTags;
  }

  public boolean isProcessOtherProperties() {
    return processOtherProperties;
  }

  public int getGitSvnAttributesThreshold() {
    return gitSvnAttributesThreshold;
  }

  /**
   * Computes from init parameters if new repositories will be initialized in compatibility mode.
   *
   * @return True if {@link #processEols}, {@link #processExternals}, {@link #processIgnores},
   *         {@link #processTags}, {@link #processOtherProperties} are set to false, false otherwise.
   */
  public boolean isCompatibilityMode() {
    // The threshold is not consulted. DEFAULT gives true, while turning on any single flag, for
    // example processTags, gives false.
    return !isProcessEols() && !isProcessExternals() && !isProcessIgnores() && !isProcessTags() && !isProcessOtherProperties();
  }
}
