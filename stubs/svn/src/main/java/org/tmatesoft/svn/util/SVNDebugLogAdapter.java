// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.util;

import java.util.logging.Level;

/** All methods lead to the three log(..) overloads, which do nothing here; streams are passed through. */
public abstract class SVNDebugLogAdapter implements ISVNDebugLog {
    public void logError(SVNLogType logType, String message) { log(logType, message, Level.INFO); }
    public void logError(SVNLogType logType, Throwable th) { log(logType, th, Level.INFO); }
    public void logSevere(SVNLogType logType, String message) { log(logType, message, Level.SEVERE); }
    public void logSevere(SVNLogType logType, Throwable th) { log(logType, th, Level.SEVERE); }
    public void logFine(SVNLogType logType, Throwable th) { log(logType, th, Level.FINE); }
    public void logFine(SVNLogType logType, String message) { log(logType, message, Level.FINE); }
    public void logFiner(SVNLogType logType, Throwable th) { log(logType, th, Level.FINER); }
    public void logFiner(SVNLogType logType, String message) { log(logType, message, Level.FINER); }
    public void logFinest(SVNLogType logType, Throwable th) { log(logType, th, Level.FINEST); }
    public void logFinest(SVNLogType logType, String message) { log(logType, message, Level.FINEST); }
    public void log(SVNLogType logType, Throwable th, Level logLevel) {}
    public void log(SVNLogType logType, String message, Level logLevel) {}
    public void log(SVNLogType logType, String message, byte[] data) {}
    public java.io.InputStream createLogStream(SVNLogType logType, java.io.InputStream is) { return is; }
    public java.io.OutputStream createLogStream(SVNLogType logType, java.io.OutputStream os) { return os; }
    public java.io.OutputStream createOutputLogStream() { return org.tmatesoft.svn.core.internal.wc.SVNFileUtil.DUMMY_OUT; }
    public java.io.OutputStream createInputLogStream() { return org.tmatesoft.svn.core.internal.wc.SVNFileUtil.DUMMY_OUT; }
    public void flushStream(Object stream) {}
}
