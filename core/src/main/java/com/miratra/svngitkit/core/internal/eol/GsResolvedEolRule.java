/*
 * Rule whose svn eol style and mime type are already final, so no binary check is needed and
 * resolving returns the same instance whatever the binary flag.
 */
package com.miratra.svngitkit.core.internal.eol;

import org.jetbrains.annotations.NotNull;

public class GsResolvedEolRule extends GsEolRule {
  protected GsResolvedEolRule(
      GsTextAttributeValue textAttributeValue,
      GsEolAttributeValue eolAttributeValue,
      GsSvnEolStyleValue svnEolStyleValue,
      GsSvnMimeTypeValue svnMimeTypeValue) {
    super(
        textAttributeValue,
        eolAttributeValue,
        svnEolStyleValue,
        svnMimeTypeValue);
  }

  @Override
  public boolean requiresBinaryCheck() {
    return false;
  }

  @Override
  public GsResolvedEolRule resolve(boolean binary) {
    return this;
  }

  /**
   * Exposes the superclass fields directly; the annotation promises a non-null value.
   */
  @NotNull
  public GsSvnEolStyleValue getSvnEolStyleValue() {
    return svnEolStyleValue;
  }

  @NotNull
  public GsSvnMimeTypeValue getSvnMimeTypeValue() {
    return svnMimeTypeValue;
  }
}
