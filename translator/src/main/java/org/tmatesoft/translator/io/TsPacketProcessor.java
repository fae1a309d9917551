/*
 * Sends and receives packets over a reader and writer pair that it owns. Outgoing packets are
 * written in text form, and incoming text is parsed one tuple at a time; close releases both
 * streams.
 */
package org.tmatesoft.translator.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsPacketProcessor {

    private Writer out;
    private Reader in;

    public TsPacketProcessor(@NotNull Reader in, @NotNull Writer out) {
        this.in = in;
        this.out = out;
    }

    public void sendPacket(@NotNull TsPacket packet) throws TsException {
        try {
            packet.writeTo(getOut());
            // Flushing pushes the packet through any buffering in the writer, so the peer can read
            // it right away.
            getOut().flush();
            TsLogger.getLogger().info("Sent '%s'.", packet);
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    @NotNull
    public TsPacket readPacket() throws TsException {
        // The parser stops right after the outer group's closing parenthesis, so successive calls
        // on the same reader read successive packets.
        final TsTuple parsed = parse(getIn());
        TsLogger.getLogger().info("Read '%s'.", parsed);
        return new TsPacket(parsed);
    }

    public void close() {
        close(getIn());
        close(getOut());
    }

    @NotNull
    private TsTuple parse(@NotNull Reader reader) throws TsException {
        final TsTupleParser parser = new TsTupleParser();
        return parser.parse(reader);
    }

    @NotNull
    private Writer getOut() {
        return out;
    }
    
    @NotNull
    private Reader getIn() {
        return in;
    }

    /**
     * Null streams are ignored and close failures are only logged, so close() always attempts both
     * streams.
     */
    private void close(@Nullable Closeable stream) {
        if(stream == null) {
            //no-op
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
        }
    }
}
