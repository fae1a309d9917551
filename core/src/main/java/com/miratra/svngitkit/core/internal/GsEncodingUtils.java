package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.internal.walk.config.GsEncodingException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * Encodings that turn property names and values into text that fits a .gitattributes line: no
 * whitespace, and names made of attribute-name characters only.
 */
public class GsEncodingUtils {

  /**
   * URL encoding (UTF-8), so a value contains no whitespace and no '#': "a b#c" gives "a+b%23c".
   */
  @NotNull
  public static String urlEncode(@NotNull String s) throws GsEncodingException {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new GsEncodingException(e);
    }
  }

  @NotNull
  public static String urlDecode(@NotNull String s) throws GsEncodingException {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (IllegalArgumentException e) {
      throw new GsEncodingException("Malformed URL-encoded value: " + s);
    } catch (UnsupportedEncodingException e) {
      throw new GsEncodingException(e);
    }
  }

  /**
   * As urlEncode; on failure the string is returned unchanged.
   */
  @NotNull
  public static String urlEncodeNoError(@NotNull String s) {
    try {
      return urlEncode(s);
    } catch (GsEncodingException e) {
      return s;
    }
  }

  /**
   * As urlDecode; on failure the string is returned unchanged.
   */
  @NotNull
  public static String urlDecodeNoError(@NotNull String s) {
    try {
      return urlDecode(s);
    } catch (GsEncodingException e) {
      return s;
    }
  }

  /**
   * Keeps letters, digits, '-' and '.'; every other byte of the UTF-8 form becomes '_' and two
   * hex digits: "my:prop" gives "my_3Aprop", "a_b" gives "a_5Fb".
   */
  @NotNull
  public static String underscoreEncode(@NotNull String s) {
    final StringBuilder sb = new StringBuilder(s.length());
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      final char c = (char) (b & 0xFF);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.') {
        sb.append(c);
      } else {
        sb.append('_').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
            .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
      }
    }
    return sb.toString();
  }

  @NotNull
  public static String underscoreDecode(@NotNull String s) throws GsEncodingException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      if (c != '_') {
        bytes.write(c);
        continue;
      }
      if (i + 2 >= s.length()) {
        throw new GsEncodingException("Malformed underscore-encoded name: " + s);
      }
      final int high = Character.digit(s.charAt(i + 1), 16);
      final int low = Character.digit(s.charAt(i + 2), 16);
      if (high < 0 || low < 0) {
        throw new GsEncodingException("Malformed underscore-encoded name: " + s);
      }
      bytes.write((high << 4) | low);
      i += 2;
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  @NotNull
  public static String base64Encode(@NotNull byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  @NotNull
  public static byte[] base64Decode(@NotNull String s) throws GsEncodingException {
    try {
      return Base64.getDecoder().decode(s);
    } catch (IllegalArgumentException e) {
      throw new GsEncodingException("Malformed base64 value: " + e.getMessage());
    }
  }
}
