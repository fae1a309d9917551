// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.dav.http;

/** An HTTP connection of a DAV session. */
public interface IHTTPConnection {
}
