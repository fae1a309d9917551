/*
 * Supplies a daemon command with its environment. Console, platform and cancel-hook calls go
 * straight to the wrapped process environment, while the daemon and the client socket are kept for
 * the command to use. Progress text goes back to the client as a MESSAGE status packet on that
 * socket.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.io.TsSocket;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandEnvironment;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class TsDaemonEnvironment implements ITsCommandEnvironment, ITsMessageSender {

  @NotNull
  private final TsProcessEnvironment processEnvironment;
  @NotNull
  private final TsDaemon daemon;
  @NotNull
  private final TsSocket socket;

  public TsDaemonEnvironment(@NotNull TsProcessEnvironment processEnvironment, @NotNull TsDaemon daemon,
      @NotNull TsSocket socket) {
    this.processEnvironment = processEnvironment;
    this.daemon = daemon;
    this.socket = socket;
  }

  @NotNull
  public TsConsole getConsole() {
    return processEnvironment.getConsole();
  }

  @NotNull
  public TsPlatform getPlatform() {
    return processEnvironment.getPlatform();
  }

  public void registerCancelHook() {
    processEnvironment.registerCancelHook();
  }

  public void unblockCancelHook() {
    processEnvironment.unblockCancelHook();
  }

  @NotNull
  public TsDaemon getDaemon() {
    return daemon;
  }

  @NotNull
  public TsSocket getSocket() {
    return socket;
  }

  /**
   * Used for each progress message, for example by the sync listener. The TsException from the
   * socket is caught and only logged, so a dropped client connection loses messages but never
   * aborts the work that reports them.
   */
  public void sendMessage(@NotNull String message) {
    // Send the packet.
    final TsPacket packet = TsPacket.buildStatusPacket(TsPacket.Status.MESSAGE, message);
    try {
      getSocket().sendPacket(packet);
    } catch (TsException e) {
      TsLogger.getLogger().info(e, "Failed to send progress packet " + packet);
    }
  }
}
