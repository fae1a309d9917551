// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.auth.*;
import org.tmatesoft.svn.core.internal.io.dav.*;
import org.tmatesoft.svn.core.internal.io.fs.*;
import org.tmatesoft.svn.core.internal.io.svn.*;
import org.tmatesoft.svn.core.internal.util.*;
import org.tmatesoft.svn.core.internal.wc.admin.*;
import org.tmatesoft.svn.core.internal.wc.patch.*;
import org.tmatesoft.svn.core.internal.wc16.*;
import org.tmatesoft.svn.core.internal.wc2.ng.*;
import org.tmatesoft.svn.core.internal.wc2.patch.*;
import org.tmatesoft.svn.core.io.*;
import org.tmatesoft.svn.core.io.diff.*;
import org.tmatesoft.svn.core.wc.*;
import org.tmatesoft.svn.util.*;

public class SVNFileUtil  {
    public static final boolean isWindows = false;
    public static final boolean isOSX = false;
    public static final boolean isLinux = false;
    public static final boolean isBSD = false;
    public static final boolean isSolaris = false;
    public static final boolean isOS2 = false;
    public static final boolean isOpenVMS = false;
    public static final java.io.InputStream DUMMY_IN = null;
    public static final java.io.OutputStream DUMMY_OUT = null;
    public static void closeFile(java.io.InputStream is) { throw new UnsupportedOperationException(); }
    public static void closeFile(java.io.OutputStream os) { throw new UnsupportedOperationException(); }
    public static String computeChecksum(String line) { throw new UnsupportedOperationException(); }
    public static void copy(java.io.File src, java.io.File dst, boolean flag1, boolean flag2) throws SVNException { throw new UnsupportedOperationException(); }
    public static void createSymlink(java.io.File link, String linkName) throws SVNException { throw new UnsupportedOperationException(); }
    public static java.io.File createTempDirectory(String name) throws SVNException { throw new UnsupportedOperationException(); }
    public static java.io.File createUniqueFile(java.io.File parent, String name, String suffix, boolean flag) throws SVNException { throw new UnsupportedOperationException(); }
    public static void deleteAll(java.io.File dir, boolean flag) { throw new UnsupportedOperationException(); }
    public static boolean deleteFile(java.io.File file) throws SVNException { throw new UnsupportedOperationException(); }
    public static String detectMimeType(java.io.InputStream is) throws java.io.IOException { throw new UnsupportedOperationException(); }
    public static void ensureDirectoryExists(java.io.File dir) throws SVNException { throw new UnsupportedOperationException(); }
    public static String getAdminDirectoryName() { throw new UnsupportedOperationException(); }
    public static java.io.File getApplicationDataPath() { throw new UnsupportedOperationException(); }
    public static String getFilePath(java.io.File file) { throw new UnsupportedOperationException(); }
    public static String getSymlinkName(java.io.File link) { throw new UnsupportedOperationException(); }
    public static java.io.File getSystemApplicationDataPath() { throw new UnsupportedOperationException(); }
    public static java.io.InputStream openFileForReading(java.io.File file) throws SVNException { throw new UnsupportedOperationException(); }
    public static java.io.OutputStream openFileForWriting(java.io.File file) throws SVNException { throw new UnsupportedOperationException(); }
    public static java.io.RandomAccessFile openRAFileForReading(java.io.File file) throws SVNException { throw new UnsupportedOperationException(); }
    public static java.io.RandomAccessFile openRAFileForWriting(java.io.File file, boolean flag) throws SVNException { throw new UnsupportedOperationException(); }
    public static String readFile(java.io.File file) throws SVNException { throw new UnsupportedOperationException(); }
    public static String readFile(java.io.InputStream input) throws java.io.IOException { throw new UnsupportedOperationException(); }
    public static byte[] readFully(java.io.File file) throws SVNException { throw new UnsupportedOperationException(); }
    public static void rename(java.io.File src, java.io.File dst) throws SVNException { throw new UnsupportedOperationException(); }
    public static boolean setExecutable(java.io.File file, boolean executable) { throw new UnsupportedOperationException(); }
    public static void writeToFile(java.io.File file, String contents, String charSet) throws SVNException { throw new UnsupportedOperationException(); }
}
