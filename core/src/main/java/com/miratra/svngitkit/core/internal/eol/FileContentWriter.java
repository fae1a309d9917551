/*
 * Callback that writes the given byte content under a given name.
 */
package com.miratra.svngitkit.core.internal.eol;

import java.io.IOException;

interface FileContentWriter {
  void writeContent(String name, byte[] contentBefore) throws IOException;
}
