package com.miratra.svngitkit.core.internal;

/**
 * The connector factory handed to the Subversion library's svn:// repository factory set-up.
 * The library in use (stubs/svn) reaches svn:// servers through its own tools, so this factory
 * adds nothing to the library's default connectors.
 */
public class GsSvnConnectorFactory {
}
