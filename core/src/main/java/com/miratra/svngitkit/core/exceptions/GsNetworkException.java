/*
 * A GsException for network failures, plus the test GsException.wrap uses to choose it.
 */
package com.miratra.svngitkit.core.exceptions;

import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;

public class GsNetworkException extends GsException {
  protected GsNetworkException(final Throwable cause) {
    super(cause);
  }

  public GsNetworkException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Only an SVNException can qualify. It matches first on known message fragments, then on a cause
   * chain that holds a SocketTimeoutException or a GsNetworkException. For example, an
   * SVNException caused by a socket timeout matches on the second pass.
   */
  public static boolean isNetworkException(final Throwable th) {
    if (!(th instanceof SVNException)) {
      return false;
    }

    final SVNException e = (SVNException) th;
    final String message = e.getMessage();
    if (message != null) {
      if (message.contains("Malformed network data") ||
        message.contains("Connection reset") ||
        message.contains("chunked stream ended unexpectedly") ||
        message.contains("Compression of svndiff data failed") ||
        message.contains("CRLF expected at end of chunk: -1/-1")) {
        return true;
      }
    }

    // The visited set ends the walk if a cause chain loops back on itself; reaching a null cause
    // also ends it.
    final Set<Throwable> visited = new HashSet<>();
    Throwable throwable = th;
    while (throwable != null) {
      if (throwable instanceof SocketTimeoutException) {
        return true;
      }

      if (throwable instanceof GsNetworkException) {
        return true;
      }

      throwable = throwable.getCause();
      if (visited.contains(throwable)) {
        throwable = null;
      } else {
        visited.add(throwable);
      }
    }

    return false;
  }
}
