/*
 * Adapts the svn library's debug-log interface to a single print stream. Every level-specific and
 * byte-data method funnels into the two log methods, which prefix each line with the milliseconds
 * elapsed since the given start time and the level. Stream tracing is switched off: wrapped
 * streams pass through unchanged and the standalone log streams swallow their bytes.
 */
package com.miratra.svngitkit.core.internal;

import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Debug log of the svn library that writes each message as "[+<ms since start>] LEVEL message" to
 * a print stream; without a stream nothing is written.
 */
public class GsDebugLog implements ISVNDebugLog {
	/**
	 * Null switches off all output; otherwise this stream is also the lock that keeps lines from
	 * concurrent threads from interleaving.
	 */
	@Nullable
	private final PrintStream stream;
	/**
	 * Reference point for the elapsed-time prefix, in System.currentTimeMillis() units: a start of
	 * 1000 and a call at 1250 give "[+250]".
	 */
	private final long startTime;

	public GsDebugLog(@Nullable PrintStream stream, long startTime) {
		this.stream = stream;
		this.startTime = startTime;
	}

	public void log(SVNLogType logType, String message, Level logLevel) {
		if (stream == null) {
			return;
		}
		synchronized (stream) {
			stream.println("[+" + (System.currentTimeMillis() - startTime) + "] " + logLevel + " " + message);
			stream.flush();
		}
	}

	public void log(SVNLogType logType, Throwable th, Level logLevel) {
		if (stream == null || th == null) {
			return;
		}
		// The header line and the stack trace are written under one lock, and the nested log call
		// re-enters the same monitor, so no other thread's line can land between them.
		synchronized (stream) {
			log(logType, String.valueOf(th), logLevel);
			th.printStackTrace(stream);
			stream.flush();
		}
	}

	public void log(SVNLogType logType, String message, byte[] data) {
		// The bytes are decoded with the platform default charset and appended right after the
		// message, always at FINEST.
		log(logType, message + (data == null ? "" : new String(data)), Level.FINEST);
	}

	public void logError(SVNLogType logType, String message) {
		log(logType, message, Level.WARNING);
	}

	public void logError(SVNLogType logType, Throwable th) {
		log(logType, th, Level.WARNING);
	}

	public void logSevere(SVNLogType logType, String message) {
		log(logType, message, Level.SEVERE);
	}

	public void logSevere(SVNLogType logType, Throwable th) {
		log(logType, th, Level.SEVERE);
	}

	public void logFine(SVNLogType logType, Throwable th) {
		log(logType, th, Level.FINE);
	}

	public void logFine(SVNLogType logType, String message) {
		log(logType, message, Level.FINE);
	}

	public void logFiner(SVNLogType logType, Throwable th) {
		log(logType, th, Level.FINER);
	}

	public void logFiner(SVNLogType logType, String message) {
		log(logType, message, Level.FINER);
	}

	public void logFinest(SVNLogType logType, Throwable th) {
		log(logType, th, Level.FINEST);
	}

	public void logFinest(SVNLogType logType, String message) {
		log(logType, message, Level.FINEST);
	}

	/**
	 * Streams are not traced: they are returned as given.
	 */
	public InputStream createLogStream(SVNLogType logType, InputStream is) {
		return is;
	}

	public OutputStream createLogStream(SVNLogType logType, OutputStream os) {
		return os;
	}

	public OutputStream createOutputLogStream() {
		// Bytes written to this stream are dropped.
		return DISCARD;
	}

	public OutputStream createInputLogStream() {
		return DISCARD;
	}

	public void flushStream(Object stream) {
		if (stream instanceof Flushable) {
			try {
				((Flushable) stream).flush();
			} catch (IOException e) {
				// a log stream that cannot be flushed is ignored
			}
		}
	}

	private static final OutputStream DISCARD = new OutputStream() {
		@Override
		public void write(int b) {
		}

		@Override
		public void write(byte[] b, int off, int len) {
		}
	};
}
