// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

public class SVNProperty  {
    public static final String EXECUTABLE = "svn:executable";
    public static final String EXTERNALS = "svn:externals";
    public static final String MERGE_INFO = "svn:mergeinfo";
    public static final byte[] EOL_LF_BYTES = {'\n'};
    public static final byte[] EOL_CRLF_BYTES = {'\r', '\n'};

    public static boolean isEntryProperty(String name) { return name != null && name.startsWith("svn:entry:"); }
    public static boolean isTextMimeType(String mimeType) { return mimeType == null || mimeType.startsWith("text/"); }
    public static boolean isWorkingCopyProperty(String name) { return name != null && name.startsWith("svn:wc:"); }
}
