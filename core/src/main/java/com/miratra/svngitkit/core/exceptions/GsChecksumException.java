/*
 * A GsException built from either a message or a cause alone.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsChecksumException extends GsException {
  public GsChecksumException(final String s) {
    super(s);
  }

  public GsChecksumException(final Throwable cause) {
    super(cause);
  }
}
