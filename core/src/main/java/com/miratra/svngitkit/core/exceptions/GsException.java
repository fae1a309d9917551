/*
 * A checked base exception whose static wrap turns any Throwable into the most specific
 * GsException subtype it can recognise.
 */
package com.miratra.svngitkit.core.exceptions;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;

public class GsException extends Exception {
  /**
   * The order of the checks decides the type. An existing GsException comes back unchanged. An SVN
   * authentication error wins over the network tests. Anything unmatched, InterruptedException
   * included, becomes a plain GsException.
   */
  public static GsException wrap(final Throwable cause) {
    if (cause instanceof GsException) {
      return (GsException) cause;
    } else if (isAuthenticationException(cause)) {
      return new GsAuthenticationException(cause);
    } else if (GsNetworkException.isNetworkException(cause)) {
      return new GsNetworkException(cause);
    } else if (cause instanceof SVNCancelException) {
      return new GsCancelException(cause);
    } else {
      return new GsException(cause);
    }
  }

  public GsException() {
    super();
  }

  public GsException(final String message) {
    super(message);
  }

  public GsException(String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Copies the cause's message as its own, so a null cause throws a NullPointerException.
   */
  protected GsException(final Throwable cause) {
    super(cause.getMessage(), cause);
  }

  /**
   * A SVNAuthenticationException matches at once; any other SVNException matches only if the
   * authentication flag on its error code is set.
   */
  private static boolean isAuthenticationException(final Throwable th) {
    if (th instanceof SVNAuthenticationException) {
      return true;
    } else if (th instanceof SVNException) {
      final SVNException e = (SVNException) th;
      return e.getErrorMessage().getErrorCode().isAuthentication();
    } else {
      return false;
    }
  }
}
