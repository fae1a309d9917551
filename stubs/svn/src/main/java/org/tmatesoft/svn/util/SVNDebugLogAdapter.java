// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.util;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.auth.*;
import org.tmatesoft.svn.core.internal.io.dav.*;
import org.tmatesoft.svn.core.internal.io.fs.*;
import org.tmatesoft.svn.core.internal.io.svn.*;
import org.tmatesoft.svn.core.internal.util.*;
import org.tmatesoft.svn.core.internal.wc.*;
import org.tmatesoft.svn.core.internal.wc.admin.*;
import org.tmatesoft.svn.core.internal.wc.patch.*;
import org.tmatesoft.svn.core.internal.wc16.*;
import org.tmatesoft.svn.core.internal.wc2.ng.*;
import org.tmatesoft.svn.core.internal.wc2.patch.*;
import org.tmatesoft.svn.core.io.*;
import org.tmatesoft.svn.core.io.diff.*;
import org.tmatesoft.svn.core.wc.*;

public abstract class SVNDebugLogAdapter implements ISVNDebugLog {
    public void logError(SVNLogType logType, String message) { throw new UnsupportedOperationException(); }
    public void logError(SVNLogType logType, Throwable th) { throw new UnsupportedOperationException(); }
    public void logSevere(SVNLogType logType, String message) { throw new UnsupportedOperationException(); }
    public void logSevere(SVNLogType logType, Throwable th) { throw new UnsupportedOperationException(); }
    public void logFine(SVNLogType logType, Throwable th) { throw new UnsupportedOperationException(); }
    public void logFine(SVNLogType logType, String message) { throw new UnsupportedOperationException(); }
    public void logFiner(SVNLogType logType, Throwable th) { throw new UnsupportedOperationException(); }
    public void logFiner(SVNLogType logType, String message) { throw new UnsupportedOperationException(); }
    public void logFinest(SVNLogType logType, Throwable th) { throw new UnsupportedOperationException(); }
    public void logFinest(SVNLogType logType, String message) { throw new UnsupportedOperationException(); }
    public void log(SVNLogType logType, Throwable th, java.util.logging.Level logLevel) { throw new UnsupportedOperationException(); }
    public void log(SVNLogType logType, String message, java.util.logging.Level logLevel) { throw new UnsupportedOperationException(); }
    public void log(SVNLogType logType, String message, byte[] data) { throw new UnsupportedOperationException(); }
    public java.io.InputStream createLogStream(SVNLogType logType, java.io.InputStream is) { throw new UnsupportedOperationException(); }
    public java.io.OutputStream createLogStream(SVNLogType logType, java.io.OutputStream os) { throw new UnsupportedOperationException(); }
    public java.io.OutputStream createOutputLogStream() { throw new UnsupportedOperationException(); }
    public java.io.OutputStream createInputLogStream() { throw new UnsupportedOperationException(); }
    public void flushStream(Object stream) { throw new UnsupportedOperationException(); }
}
