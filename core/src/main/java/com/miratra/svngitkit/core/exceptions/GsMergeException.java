/*
 * A GsException built from a message or from a GsExitCodeException, whose message it copies.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsMergeException extends GsException {
  public GsMergeException(final String message) {
    super(message);
  }

  public GsMergeException(final GsExitCodeException parentException) {
    super(parentException);
  }
}
