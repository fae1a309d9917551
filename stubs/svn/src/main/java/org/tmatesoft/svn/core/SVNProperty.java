// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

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
import org.tmatesoft.svn.util.*;

public class SVNProperty  {
    public static final String EXECUTABLE = null;
    public static final String EXTERNALS = null;
    public static final String MERGE_INFO = null;
    public static final byte[] EOL_LF_BYTES = null;
    public static final byte[] EOL_CRLF_BYTES = null;
    public static boolean isEntryProperty(String name) { throw new UnsupportedOperationException(); }
    public static boolean isTextMimeType(String mimeType) { throw new UnsupportedOperationException(); }
    public static boolean isWorkingCopyProperty(String name) { throw new UnsupportedOperationException(); }
}
