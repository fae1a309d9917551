/*
 * Forwards each sync message to the daemon client as text by passing its toString() to the
 * environment's sendMessage.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.messages.ITsSyncMessage;
import org.tmatesoft.translator.messages.ITsSyncMessageListener;

public class TsDaemonSyncListener implements ITsSyncMessageListener {

  @NotNull
  private final TsDaemonEnvironment environment;

  public TsDaemonSyncListener(@NotNull TsDaemonEnvironment environment) {
    this.environment = environment;
  }

  public void onMessage(@NotNull ITsSyncMessage message) {
    environment.sendMessage(message.toString());
  }
}
