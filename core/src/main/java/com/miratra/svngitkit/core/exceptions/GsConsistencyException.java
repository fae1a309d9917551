/*
 * A GsException that also records an InconsistencyKind, set at construction and marked non-null,
 * so handlers can branch on the kind as well as the type.
 */
package com.miratra.svngitkit.core.exceptions;

import org.jetbrains.annotations.NotNull;

public class GsConsistencyException extends GsException {
  public static enum InconsistencyKind {
    UNKNOWN,
    MAYBE_ISSUE4129,
    ISSUE4129,
    DETACHED_JOIN_CONSISTENCY_CHECK;
  }

  /**
   * Unlike GsException.wrap, this always makes a new exception, even when the cause is already a
   * GsException.
   */
  public static GsConsistencyException wrap(@NotNull final InconsistencyKind inconsistencyKind, final Throwable cause) {
    return new GsConsistencyException(inconsistencyKind, cause);
  }

  private final InconsistencyKind inconsistencyKind;

  public GsConsistencyException(@NotNull final InconsistencyKind inconsistencyKind, final String message, final Throwable cause) {
    super(message, cause);
    this.inconsistencyKind = inconsistencyKind;
  }

  /**
   * The message is copied from the cause through GsException's cause constructor, so a null cause
   * throws there.
   */
  public GsConsistencyException(@NotNull final InconsistencyKind inconsistencyKind, final Throwable cause) {
    super(cause);
    this.inconsistencyKind = inconsistencyKind;
  }

  public GsConsistencyException(@NotNull final InconsistencyKind inconsistencyKind, final String message) {
    super(message);
    this.inconsistencyKind = inconsistencyKind;
  }

  @NotNull public InconsistencyKind getInconsistencyKind() {
    return inconsistencyKind;
  }
}
