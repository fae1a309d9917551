// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.util;

import java.util.UUID;

import org.tmatesoft.svn.core.SVNException;

public class SVNUUIDGenerator  {
    public static String generateUUIDString() throws SVNException { return UUID.randomUUID().toString(); }
}
