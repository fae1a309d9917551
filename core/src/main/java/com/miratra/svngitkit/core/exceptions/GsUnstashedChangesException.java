/*
 * A GsException built from a cause whose message it reuses, or from an explicit message and a
 * cause.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsUnstashedChangesException extends GsException {

  public GsUnstashedChangesException(final Throwable e) {
    super(e);
  }

  public GsUnstashedChangesException(final String s, final Throwable e) {
    super(s, e);
  }
}
