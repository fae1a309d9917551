// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.fs;

/** Nothing to register: SVNRepositoryFactory.create knows every URL scheme. */
public class FSRepositoryFactory  {
    public static void setup() {}
}
