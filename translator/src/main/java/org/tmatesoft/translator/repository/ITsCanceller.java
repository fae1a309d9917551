/*
 * Cancellation check polled by long work; the DUMMY instance never throws, so it never cancels.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.util.TsCancelException;

public interface ITsCanceller {
  public ITsCanceller DUMMY = new ITsCanceller() {
    public void checkCancelled() throws TsCancelException {
    }
  };

  void checkCancelled() throws TsCancelException;
}
