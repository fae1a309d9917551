package com.miratra.svngitkit.core.exceptions;

/**
 * A native git command that exited with a nonzero code.
 */
public class GsExitCodeException extends GsException {
  public GsExitCodeException(final int exitCode, final String message) {
    super(message);
  }
}
