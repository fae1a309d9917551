package org.tmatesoft.translator.daemon;

/**
 * Sends messages.
 */
public interface ITsMessageSender {

  /**
   * Sends a message.
   * @param message to send
   */
  void sendMessage(String message);
}
