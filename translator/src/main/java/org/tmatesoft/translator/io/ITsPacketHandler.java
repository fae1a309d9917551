/*
 * Declares a callback that receives a packet, which may be null.
 */
package org.tmatesoft.translator.io;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;

public interface ITsPacketHandler {

    void handlePacket(@Nullable TsPacket packet) throws TsException;

}
