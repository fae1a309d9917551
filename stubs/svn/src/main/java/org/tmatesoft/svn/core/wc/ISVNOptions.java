// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.wc;

public interface ISVNOptions  {
    java.util.Map applyAutoProperties(java.io.File file, java.util.Map target);
}
