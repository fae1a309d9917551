/*
 * A GsException for authentication failures; GsException.wrap creates one through the protected
 * cause constructor, which reuses the cause's message.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsAuthenticationException extends GsException {
  protected GsAuthenticationException(final Throwable cause) {
    super(cause);
  }

  public GsAuthenticationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
