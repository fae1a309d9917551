// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

public interface ISVNSSLPasspharsePromptSupport  {
    boolean isSSLPassphrasePromtSupported();
}
