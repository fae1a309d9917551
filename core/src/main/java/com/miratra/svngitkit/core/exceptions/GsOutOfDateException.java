/*
 * A GsException with a retry flag set at construction and read through canRetry. Each constructor
 * that takes no flag sets it to false.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsOutOfDateException extends GsException {
  private final boolean retry;

  public GsOutOfDateException() {
    this(false);
  }

  public GsOutOfDateException(final boolean retry) {
    this.retry = retry;
  }

  public GsOutOfDateException(final String message) {
    this(message, false);
  }

  public GsOutOfDateException(final String message, final boolean retry) {
    super(message);
    this.retry = retry;
  }

  public GsOutOfDateException(final Throwable cause) {
    this(cause, false);
  }

  public GsOutOfDateException(final Throwable cause, final boolean retry) {
    super(cause);
    this.retry = retry;
  }

  public boolean canRetry() {
    return retry;
  }
}
