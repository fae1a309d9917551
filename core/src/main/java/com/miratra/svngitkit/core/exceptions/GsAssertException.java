/*
 * An unchecked exception that adds nothing to RuntimeException, so callers need not declare it;
 * every constructor passes straight through.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsAssertException extends RuntimeException {
  public GsAssertException() {
    super();
  }

  public GsAssertException(final String message) {
    super(message);
  }

  public GsAssertException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public GsAssertException(final Throwable cause) {
    super(cause);
  }
}
