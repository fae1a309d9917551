// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.svn;

/** Nothing to register: SVNRepositoryFactory.create knows every URL scheme; svn:// connections are made by the svn tool. */
public class SVNRepositoryFactoryImpl  {
    public static void setup() {}

    /** The project's connector factory is not used: the svn tool makes the connections. */
    public static void setup(Object connectorFactory) {}
}
