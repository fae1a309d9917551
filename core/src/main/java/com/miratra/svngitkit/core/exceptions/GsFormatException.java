/*
 * A GsException built from a message, from a cause whose message it reuses, or from both.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsFormatException extends GsException {
  public GsFormatException(final String message) {
    super(message);
  }

  public GsFormatException(final Throwable cause) {
    super(cause);
  }

  public GsFormatException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
