/*
 * Svn mime-type values reduced to unset, text or binary, plus two constants that depend on whether
 * content is binary. Any string the svn library classes as text maps to TEXT, and every other
 * non-null string maps to BINARY.
 */
package com.miratra.svngitkit.core.internal.eol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNProperty;

public enum GsSvnMimeTypeValue {
  UNSET(null),
  TEXT("text/plain"),
  BINARY("application/octet-stream"),
  UNSET_OR_BINARY(UNSET.value),
  TEXT_OR_BINARY(TEXT.value),
  ;

  private final String value;

  @NotNull
  public static GsSvnMimeTypeValue fromValueString(@Nullable String propertyValue) {
    if (propertyValue == null) {
      return UNSET;
    }

    if (SVNProperty.isTextMimeType(propertyValue)) {
      return TEXT;
    }
    else {
      return BINARY;
    }
  }

  /**
   * Only null, "text/plain" and non-text types equal to "application/octet-stream" survive
   * unchanged; "image/png" maps to BINARY, so it returns false.
   */
  public static boolean canLosslesslyRepresent(@Nullable String propertyStringValue) {
    return propertyStringValue == null || propertyStringValue.equals(fromValueString(propertyStringValue).getValue());
  }

  GsSvnMimeTypeValue(String value) {
    this.value = value;
  }

  @Nullable
  public String getValue() {
    return value;
  }

  @Nullable
  public String getValue(boolean binary) {
    if (binary && requiresBinaryCheck()) {
      return BINARY.value;
    }
    return value;
  }

  /**
   * TEXT_OR_BINARY resolves to BINARY when binary and TEXT otherwise; UNSET_OR_BINARY becomes
   * UNSET through its null value.
   */
  public GsSvnMimeTypeValue resolve(boolean binary) {
    if (!requiresBinaryCheck()) {
      return this;
    }
    String resolvedValue = getValue(binary);
    return fromValueString(resolvedValue);
  }

  public boolean requiresBinaryCheck() {
    return this == TEXT_OR_BINARY || this == UNSET_OR_BINARY;
  }
}
