// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.util;

public class SVNSSLUtil  {
    public static class CertificateNotTrustedException extends java.security.cert.CertificateException { public CertificateNotTrustedException(String message) { super(message); } }
}
