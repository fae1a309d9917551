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

public class SVNErrorCode  {
    public static final SVNErrorCode AUTHN_CREDS_UNAVAILABLE = null;
    public static final SVNErrorCode CANCELLED = null;
    public static final SVNErrorCode CHECKSUM_MISMATCH = null;
    public static final SVNErrorCode FS_CONFLICT = null;
    public static final SVNErrorCode FS_NOT_DIRECTORY = null;
    public static final SVNErrorCode FS_NOT_FOUND = null;
    public static final SVNErrorCode FS_PATH_SYNTAX = null;
    public static final SVNErrorCode FS_TXN_OUT_OF_DATE = null;
    public static final SVNErrorCode IO_ERROR = null;
    public static final SVNErrorCode RA_DAV_REQUEST_FAILED = null;
    public static final SVNErrorCode RA_NOT_AUTHORIZED = null;
    public static final SVNErrorCode UNKNOWN = null;
    public static final SVNErrorCode XML_MALFORMED = null;
    public boolean isAuthentication() { throw new UnsupportedOperationException(); }
}
