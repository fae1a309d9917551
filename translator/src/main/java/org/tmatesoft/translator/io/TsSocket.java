/*
 * Wraps a socket so packets can be sent and read as text in a chosen encoding, UTF-8 by default.
 * The packet processor over the socket's streams is created on first use and then cached. Because
 * of that, setEncoding only affects traffic when it is called before the first send or read.
 */
package org.tmatesoft.translator.io;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsSocket {

    private String encoding;
    private TsPacketProcessor packetProcessor;
    private Socket socket;

    public TsSocket(@NotNull Socket socket) {
        setSocket(socket);
        setEncoding("UTF-8");
    }

    private void setSocket(@NotNull Socket socket) {
        this.socket = socket;
    }

    /**
     * A socket error while setting the timeout is logged, not thrown.
     */
    public void setReadTimeout(int timeout) {
        try {
            getSocket().setSoTimeout(timeout);
        } catch (SocketException e) {
            TsLogger.getLogger().info(e);
        }
    }

    public void setEncoding(@NotNull String encoding) {
        this.encoding = encoding;
    }

    public void sendPacket(TsPacket command) throws TsException {
        getPacketProcessor().sendPacket(command);
    }

    @NotNull
    public TsPacket readPacket() throws TsException {
        return getPacketProcessor().readPacket();
    }

    /**
     * On a socket never used, getPacketProcessor first opens the streams just to close them, and a
     * failure there is logged. Clearing the cached processor means a later send or read would
     * build a new one from the socket's streams.
     */
    public void close() {
        try {
            getPacketProcessor().close();
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
        }
        if (getSocket()!=null) {
            try {
                getSocket().close();
            } catch (IOException e) {
                TsLogger.getLogger().info(e);
            }
        }
        packetProcessor = null;
    }

    @NotNull
    private Socket getSocket() {
        return socket;
    }

    /**
     * Built once. If either socket stream cannot be obtained, the failure is wrapped in a
     * TsException and nothing is cached, so the next call tries again.
     */
    @NotNull
    private TsPacketProcessor getPacketProcessor() throws TsException {
        if (packetProcessor == null) {
            final Reader reader;
            final Writer writer;
            try {
                reader = new InputStreamReader(getSocket().getInputStream(), getEncoding());
                writer = new OutputStreamWriter(getSocket().getOutputStream(), getEncoding());
            } catch (IOException e) {
                throw TsException.wrap(e);
            }
            packetProcessor = new TsPacketProcessor(reader, writer);
        }
        return packetProcessor;
    }

    @NotNull
    private String getEncoding() {
        return encoding;
    }
}
