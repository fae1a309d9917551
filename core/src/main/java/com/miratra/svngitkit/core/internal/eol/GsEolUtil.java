/*
 * Splits byte content into lines, strips or converts line endings in strings, packs an svn
 * eol-style and mime-type pair into one attribute value and reads it back, and wraps a blob stream
 * in an end-of-line converter. composeSvnEolValue writes "style#mime" with each half path-encoded
 * and "unset" for null, and svnEolStyle and svnMimeType split a value at its first '#' and
 * URL-decode each half, so they read values built that way.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsEncodingUtils;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.checkout.GsEolConverterInputStream;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsEolUtil {

  /**
   * Splits on LF, CR and CRLF, treating CRLF as one break, and decodes each non-empty line with
   * the encoder; an empty line between two breaks becomes "", but nothing is added after a final
   * break, so "a\n\nb\n" gives ["a", "", "b"] and an empty array gives an empty list.
   */
  public static List<String> splitIntoLines(byte[] contents, IGsPathEncoder encoder) throws GsException {
    List<String> lines = new ArrayList<>();
    int lineStart = 0;
    for (int i = 0; i <= contents.length; ++i) {
      if (i == contents.length || contents [i] == '\n' || contents [i] == '\r') {
        int size = i - lineStart;
        if (size > 0) {
          byte[] line = new byte [size];
          System.arraycopy(contents, lineStart, line, 0, size);
          String lineString = encoder.toSvnEncoding(line);
          lines.add(lineString);
        }
        else if (i != contents.length) {
          lines.add("");
        }
        // Skipping the LF of a CRLF pair keeps it from producing an extra empty line.
        if (i + 1 < contents.length && contents [i] == '\r' && contents [i + 1] == '\n') {
          i = i + 1;
        }
        lineStart = i + 1;
      }
    }

    return lines;
  }

  /**
   * Removes at most one trailing CRLF or LF; a lone trailing CR is kept.
   */
  public static String removeTrailingEol(String s) {
    if (s.endsWith("\r\n")) {
      return s.substring(0, s.length() - "\r\n".length());
    }
    else if (s.endsWith("\n")) {
      return s.substring(0, s.length() - "\n".length());
    }

    return s;
  }

  /**
   * The lookbehind leaves existing CRLF pairs alone, so "a\nb\r\n" becomes "a\r\nb\r\n" rather
   * than gaining a second CR.
   */
  public static String lfToCrlf(String text) {
    return text.replaceAll("(?<!\r)\n", "\r\n");
  }

  public static String crlfToLf(String text) {
    return text.replace("\r\n","\n");
  }

  public static GsAttributeValue getSvnEolAttributeValue(String svnEolStyle, String svnMimeType, boolean canonical) {
    // Canonical content gets no svn eol attribute, so callers must handle a null result.
    if (canonical) {
      return null;
    }
    return composeSvnEolValue(svnEolStyle, svnMimeType);
  }

  @Nullable
  public static String svnEolStyle(@NotNull GsAttributeValue svnEol) {
    String svnEolValue = svnEol.getValue();
    int pos = svnEolValue.indexOf("#");
    // A value without '#' yields null, as does the "unset" placeholder written for a null style.
    if (pos == -1) {
      return null;
    }

    String svnEolStyle = svnEolValue.substring(0, pos);
    if ("unset".equals(svnEolStyle)) {
      return null;
    }

    return GsEncodingUtils.urlDecodeNoError(svnEolStyle);
  }

  @Nullable
  public static String svnMimeType(@NotNull GsAttributeValue svnEol) {
    String svnEolValue = svnEol.getValue();
    int pos = svnEolValue.indexOf("#");
    if (pos == -1) {
      return null;
    }

    String svnMimeType = svnEolValue.substring(pos + 1);
    if ("unset".equals(svnMimeType)) {
      return null;
    }

    return GsEncodingUtils.urlDecodeNoError(svnMimeType);
  }

  @NotNull
  public static GsAttributeValue composeSvnEolValue(@Nullable String eolStyle, @Nullable String mimeType) {
    if (eolStyle == null) {
      eolStyle = "unset";
    }
    if (mimeType == null) {
      mimeType = "unset";
    }

    return GsAttributeValue.createValue(pathEncode(eolStyle) + "#" + pathEncode(mimeType));
  }

  public static GsInputStreamInfo createSvnEolsConverterStream(
      GsInputStreamInfo blobInputStream,
      GsTextAttributeValue textAttributeValue,
      GsSvnEolStyleValue svnEolStyleValue) throws GsException {

    if (textAttributeValue == GsTextAttributeValue.UNSET) {
      return blobInputStream;
    }

    // Only CRLF converts to CRLF; LF and NATIVE both convert to LF, and any other style, including
    // the *_OR_UNSET ones, reaches the assertion, so callers must pass a resolved style unless
    // text is UNSET.
    switch (svnEolStyleValue) {
      case CRLF:
        return GsInputStreamInfo.createConvertingInputStream(
            new GsEolConverterInputStream(
                blobInputStream.getOrCreateInputStream(),
                GsEolAttributeValue.CRLF
            ),
            blobInputStream
        );
      case LF:
      case NATIVE:
        return GsInputStreamInfo.createConvertingInputStream(
            new GsEolConverterInputStream(
                blobInputStream.getOrCreateInputStream(),
                GsEolAttributeValue.LF
            ),
            blobInputStream
        );
      default:
        GsAssert.fail("Internal error: check the eol translation tables");
        // The throw keeps the default branch from returning normally whatever the assertion does.
        throw new InternalError();
    }
  }

  /**
   * URL-encodes each path element separately and rejoins them with '/', dropping the separator
   * appended after the last one.
   */
  @NotNull
  private static String pathEncode(@NotNull String s) {
    Iterable<String> pathElements = GsPathUtil.walkPathElements(s);
    StringBuilder stringBuilder = new StringBuilder();

    for (String pathElement : pathElements) {
      stringBuilder.append(GsEncodingUtils.urlEncodeNoError(pathElement));
      stringBuilder.append('/');
    }
    if (stringBuilder.length() > 0) {
      stringBuilder.deleteCharAt(stringBuilder.length() - 1);
    }
    // Replacing '#' leaves none in the encoded half, so the first '#' in a composed value is the
    // separator.
    return stringBuilder.toString().replace("#", "%23");
  }
}
