/*
 * Converts between a four-state text attribute enum and GsAttributeValue in both directions, with
 * null standing for an undefined attribute and any other value read as AUTO only when it says
 * "auto" in any letter case.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.walk.config.GsAttributeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * For internal use only.
 */
public enum GsTextAttributeValue {

  SET("set"),

  UNSET("unset"),

  UNDEF("undef"),

  AUTO("auto");

  private final String value;

  /**
   * UNDEF means no attribute, so it maps to null. AUTO becomes the plain value "auto".
   */
  public static GsAttributeValue toAttributeValue(GsTextAttributeValue textAttributeValue) {
    switch (textAttributeValue) {
      case UNDEF:
        return null;
      case UNSET:
        return GsAttributeValue.UNSET;
      case SET:
        return GsAttributeValue.SET;
      // Only AUTO reaches this branch, because the other three constants return earlier.
      default:
        return GsAttributeValue.createValue(textAttributeValue.value);
    }
  }

  @NotNull
  public static GsTextAttributeValue fromAttributeValue(@Nullable GsAttributeValue text) {
    if (text == null) {
      return UNDEF;
    }
    // This compares by identity, so only the shared SET and UNSET instances match here.
    if (text == GsAttributeValue.SET) {
      return SET;
    }
    if (text == GsAttributeValue.UNSET) {
      return UNSET;
    }
    if (text.getValue().equalsIgnoreCase(AUTO.value)) {
      return AUTO;
    }
    // Any other value, such as "lf", becomes UNDEF, so converting it back yields null.
    return UNDEF;
  }

  GsTextAttributeValue(String value) {
    this.value = value;
  }

  @NotNull
  public String getValue() {
    return value;
  }
}
