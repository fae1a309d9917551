// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** An immutable property value: text, or bytes without a string form. */
public class SVNPropertyValue  {
    private final String string;
    private final byte[] bytes;

    public SVNPropertyValue() { this("", null); }

    private SVNPropertyValue(String string, byte[] bytes) {
        this.string = string;
        this.bytes = bytes;
    }

    /** null for null: callers use null as "delete the property". */
    public static SVNPropertyValue create(String value) {
        return value == null ? null : new SVNPropertyValue(value, null);
    }

    /** svn:* values are text (Subversion keeps them in UTF-8); others are text when the bytes are valid UTF-8. */
    public static SVNPropertyValue create(String name, byte[] data) {
        if (data == null) return null;
        String text = decodeUtf8(data);
        if (text != null && (name == null || name.startsWith("svn:") || isPrintable(text))) {
            return new SVNPropertyValue(text, null);
        }
        return new SVNPropertyValue(null, data.clone());
    }

    public static String getPropertyAsString(SVNPropertyValue value) {
        if (value == null) return null;
        return value.isString() ? value.string : new String(value.bytes, StandardCharsets.UTF_8);
    }

    public byte[] getBytes() { return string != null ? string.getBytes(StandardCharsets.UTF_8) : bytes.clone(); }
    public String getString() { return string; }
    public boolean isBinary() { return string == null; }
    public boolean isString() { return string != null; }

    private static String decodeUtf8(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return null;
        }
    }

    private static boolean isPrintable(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SVNPropertyValue)) return false;
        return Arrays.equals(getBytes(), ((SVNPropertyValue) o).getBytes());
    }

    @Override
    public int hashCode() { return Arrays.hashCode(getBytes()); }

    @Override
    public String toString() { return getPropertyAsString(this); }
}
