/*
 * Svn eol-style values, where each *_OR_UNSET constant carries the same string as its plain style
 * but becomes UNSET once content turns out binary. fromValueString only yields UNSET, CR, LF, CRLF
 * or NATIVE, mapping any unknown string to UNSET.
 */
package com.miratra.svngitkit.core.internal.eol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * For internal use only.
 */
public enum GsSvnEolStyleValue {
  UNSET(null),
  CR("CR"),
  LF("LF"),
  CRLF("CRLF"),
  NATIVE("native"),
  NATIVE_OR_UNSET(NATIVE.value),
  LF_OR_UNSET(LF.value),
  CR_OR_UNSET(CR.value),
  CRLF_OR_UNSET(CRLF.value),
  ;

  private final String value;

  @NotNull
  public static GsSvnEolStyleValue fromValueString(@Nullable String propertyValue) {
    if (propertyValue == null) {
      return UNSET;
    }

    if ("CR".equals(propertyValue)) {
      return CR;
    }
    if ("LF".equals(propertyValue)) {
      return LF;
    }
    if ("CRLF".equals(propertyValue)) {
      return CRLF;
    }
    if ("native".equals(propertyValue)) {
      return NATIVE;
    }

    return UNSET;
  }

  /**
   * True only for null or an exact recognized string; "crlf" maps to UNSET, whose null value
   * differs, so it returns false.
   */
  public static boolean canLosslesslyRepresent(@Nullable String propertyStringValue) {
    return propertyStringValue == null || propertyStringValue.equals(fromValueString(propertyStringValue).getValue());
  }

  GsSvnEolStyleValue(String value) {
    this.value = value;
  }

  @Nullable
  public String getValue() {
    return value;
  }

  @Nullable
  public String getValue(boolean binary) {
    if (binary && requiresBinaryCheck()) {
      return UNSET.value;
    }
    return value;
  }

  /**
   * For example LF_OR_UNSET resolves to UNSET when binary and, through the string "LF", to LF
   * otherwise.
   */
  public GsSvnEolStyleValue resolve(boolean binary) {
    if (!requiresBinaryCheck()) {
      return this;
    }
    String resolvedValue = getValue(binary);
    return fromValueString(resolvedValue);
  }

  public boolean requiresBinaryCheck() {
    return this == CRLF_OR_UNSET || this == LF_OR_UNSET || this == NATIVE_OR_UNSET || this == CR_OR_UNSET;
  }
}
