// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.util;

public interface ISVNDebugLog  {
    void logError(SVNLogType logType, String message);
    void logError(SVNLogType logType, Throwable th);
    void logSevere(SVNLogType logType, String message);
    void logSevere(SVNLogType logType, Throwable th);
    void logFine(SVNLogType logType, Throwable th);
    void logFine(SVNLogType logType, String message);
    void logFiner(SVNLogType logType, Throwable th);
    void logFiner(SVNLogType logType, String message);
    void logFinest(SVNLogType logType, Throwable th);
    void logFinest(SVNLogType logType, String message);
    void log(SVNLogType logType, Throwable th, java.util.logging.Level logLevel);
    void log(SVNLogType logType, String message, java.util.logging.Level logLevel);
    void log(SVNLogType logType, String message, byte[] data);
    java.io.InputStream createLogStream(SVNLogType logType, java.io.InputStream is);
    java.io.OutputStream createLogStream(SVNLogType logType, java.io.OutputStream os);
    java.io.OutputStream createOutputLogStream();
    java.io.OutputStream createInputLogStream();
    void flushStream(Object stream);
}
