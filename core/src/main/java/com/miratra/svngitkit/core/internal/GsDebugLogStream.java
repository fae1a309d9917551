/*
 * Copies every byte both to the wrapped stream and to an in-memory copy. When the stream is
 * closed, it logs that copy at info level with the path, revision and byte count, then closes the
 * wrapped stream.
 */
package com.miratra.svngitkit.core.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Passes everything to the wrapped stream and, on close, logs the contents written for a path at
 * a revision.
 */
public class GsDebugLogStream extends FilterOutputStream {
	private final String path;
	private final long revision;
	private final GsLogger logger;
	private final StringBuilder written = new StringBuilder();

	public GsDebugLogStream(@NotNull OutputStream outputStream, @NotNull String path, long revision, @NotNull GsLogger logger) {
		super(outputStream);
		this.path = path;
		this.revision = revision;
		this.logger = logger;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		// Each byte becomes one char of value 0 to 255, so the copy's length equals the byte count
		// and a multi-byte UTF-8 character shows as several chars.
		written.append((char) (b & 0xFF));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		for (int i = off; i < off + len; i++) {
			written.append((char) (b[i] & 0xFF));
		}
	}

	@Override
	public void close() throws IOException {
		logger.info("Contents of " + path + " near r" + revision + " (" + written.length() + " bytes):\n" + written);
		super.close();
	}
}
