/*
 * A GsException for cancellation; GsException.wrap turns an SVNCancelException into one through
 * the cause constructor.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsCancelException extends GsException {
  public GsCancelException(final String message) {
    super(message);
  }

  public GsCancelException(final Throwable cause) {
    super(cause);
  }

  public GsCancelException() {
    super();
  }
}
