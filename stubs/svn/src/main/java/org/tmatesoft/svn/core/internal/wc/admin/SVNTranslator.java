// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

public class SVNTranslator  {
    /** Copies src to dst with line endings rewritten to eolBytes (when given) and $Keyword$ expanded/contracted from the map (when given). */
    public static void translate(java.io.File src, java.io.File dst, String eol, byte[] eolBytes, Map<String, byte[]> keywords, boolean special, boolean expand) throws SVNException {
        try {
            byte[] bytes = Files.readAllBytes(src.toPath());
            if (eolBytes != null) {
                InputStream in = new SVNTranslatorInputStream(new ByteArrayInputStream(bytes), eolBytes, true, null, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int c; (c = in.read()) >= 0; ) out.write(c);
                bytes = out.toByteArray();
            }
            if (keywords != null && !keywords.isEmpty()) {
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                for (Map.Entry<String, byte[]> keyword : keywords.entrySet()) {
                    String name = java.util.regex.Pattern.quote(keyword.getKey());
                    String value = keyword.getValue() == null ? "" : new String(keyword.getValue(), StandardCharsets.ISO_8859_1);
                    String replacement = expand ? "$" + keyword.getKey() + ": " + value + " $" : "$" + keyword.getKey() + "$";
                    text = text.replaceAll("\\$" + name + "(?::[^$\\n]*)?\\$", java.util.regex.Matcher.quoteReplacement(replacement));
                }
                bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            }
            if (dst.getParentFile() != null) Files.createDirectories(dst.getParentFile().toPath());
            Files.write(dst.toPath(), bytes);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }
}
