// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.util;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.auth.*;
import org.tmatesoft.svn.core.internal.io.dav.*;
import org.tmatesoft.svn.core.internal.io.fs.*;
import org.tmatesoft.svn.core.internal.io.svn.*;
import org.tmatesoft.svn.core.internal.wc.*;
import org.tmatesoft.svn.core.internal.wc.admin.*;
import org.tmatesoft.svn.core.internal.wc.patch.*;
import org.tmatesoft.svn.core.internal.wc16.*;
import org.tmatesoft.svn.core.internal.wc2.ng.*;
import org.tmatesoft.svn.core.internal.wc2.patch.*;
import org.tmatesoft.svn.core.io.*;
import org.tmatesoft.svn.core.io.diff.*;
import org.tmatesoft.svn.core.wc.*;
import org.tmatesoft.svn.util.*;

public class SVNPathUtil  {
    public static final java.util.Comparator<String> PATH_COMPARATOR = null;
    public static String condencePaths(String[] paths, java.util.Collection<String> condensedPaths, boolean flag) { throw new UnsupportedOperationException(); }
    public static String getCommonPathAncestor(String path1, String path2) { throw new UnsupportedOperationException(); }
    public static String getPathAsChild(String parentPath, String childPath) { throw new UnsupportedOperationException(); }
    public static String getRelativePath(String parentPath, String childPath) { throw new UnsupportedOperationException(); }
    public static boolean isAbsolute(String path) { throw new UnsupportedOperationException(); }
    public static boolean isAncestor(String parentPath, String childPath) { throw new UnsupportedOperationException(); }
    public static boolean isURL(String pathOrUrl) { throw new UnsupportedOperationException(); }
    public static boolean isWithinBasePath(String basePath, String path) { throw new UnsupportedOperationException(); }
    public static String removeTail(String path) { throw new UnsupportedOperationException(); }
    public static String tail(String path) { throw new UnsupportedOperationException(); }
}
