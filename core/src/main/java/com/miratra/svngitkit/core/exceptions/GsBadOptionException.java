/*
 * A GsException built from a message alone, with no cause.
 */
package com.miratra.svngitkit.core.exceptions;

public class GsBadOptionException extends GsException {
  public GsBadOptionException(final String s) {
    super(s);
  }
}
