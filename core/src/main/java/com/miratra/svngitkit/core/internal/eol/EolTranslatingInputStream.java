/*
 * Input stream that converts the line endings of the wrapped stream to LF or CRLF by passing all
 * reads and close to an SVNKit translator stream.
 */
package com.miratra.svngitkit.core.internal.eol;

import java.io.IOException;
import java.io.InputStream;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.internal.wc.admin.SVNTranslatorInputStream;

import com.miratra.svngitkit.core.internal.lineending.LineEnding;

public class EolTranslatingInputStream extends InputStream {
  private final SVNTranslatorInputStream svnStream;

  public EolTranslatingInputStream(InputStream inputStream, LineEnding lineEnding) {
    // Any lineEnding other than LF, including null, selects the CRLF bytes.
    this.svnStream = new SVNTranslatorInputStream(
          inputStream,
          lineEnding == LineEnding.LF ? SVNProperty.EOL_LF_BYTES : SVNProperty.EOL_CRLF_BYTES,
          true,
          null,
          true);
  }

  @Override
  public int read () throws IOException
  {
    return svnStream.read();
  }

  @Override
  public int read (byte b[]) throws IOException
  {
    return svnStream.read(b);
  }

  @Override
  public int read (byte b[], int off, int len) throws IOException
  {
    return svnStream.read(b, off, len);
  }

  /**
   * Closes through the translator; skip and available keep the InputStream defaults.
   */
  @Override
  public void close() throws IOException {
    svnStream.close();
  }
}
