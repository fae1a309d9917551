// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the nodes of a Subversion dump stream (as svnrdump writes it). */
final class SvnDump {

    /** One node record; paths are repository-relative without a leading '/'. */
    static final class Node {
        String path;
        String kind;
        String action;
        String copyFromPath;
        long copyFromRevision = -1;
        boolean propDelta;
        /** Property name to value; null value = deleted (prop delta). Null map = no property block. */
        Map<String, byte[]> properties;
        boolean textDelta;
        byte[] text;
        String textDeltaBaseMd5;
        String textMd5;
        /** From a full dump of a path the caller lacks (not from the changes of the revision). */
        boolean fromFullTree;

        Node copy(String newPath) {
            Node node = new Node();
            node.path = newPath;
            node.kind = kind;
            node.action = action;
            node.copyFromPath = copyFromPath;
            node.copyFromRevision = copyFromRevision;
            node.propDelta = propDelta;
            node.properties = properties;
            node.textDelta = textDelta;
            node.text = text;
            node.textDeltaBaseMd5 = textDeltaBaseMd5;
            node.textMd5 = textMd5;
            node.fromFullTree = fromFullTree;
            return node;
        }

        @Override
        public String toString() { return action + " " + kind + " " + path + (copyFromPath == null ? "" : " from " + copyFromPath + "@" + copyFromRevision); }
    }

    /** The node records of all revisions in the stream, in order. */
    static List<Node> read(InputStream in) throws IOException {
        List<Node> nodes = new ArrayList<Node>();
        while (true) {
            Map<String, String> headers = readHeaders(in);
            if (headers == null) return nodes;
            int propLength = intHeader(headers, "Prop-content-length");
            int textLength = intHeader(headers, "Text-content-length");
            int contentLength = intHeader(headers, "Content-length");
            Map<String, byte[]> properties = propLength >= 0 ? readProperties(readBytes(in, propLength)) : null;
            byte[] text = textLength >= 0 ? readBytes(in, textLength) : null;
            int rest = contentLength - Math.max(0, propLength) - Math.max(0, textLength);
            if (rest > 0) readBytes(in, rest);
            if (!headers.containsKey("Node-path")) continue;
            Node node = new Node();
            node.path = headers.get("Node-path");
            node.kind = headers.get("Node-kind");
            node.action = headers.get("Node-action");
            node.copyFromPath = headers.get("Node-copyfrom-path");
            if (headers.containsKey("Node-copyfrom-rev")) node.copyFromRevision = Long.parseLong(headers.get("Node-copyfrom-rev"));
            node.propDelta = "true".equals(headers.get("Prop-delta"));
            node.properties = properties;
            node.textDelta = "true".equals(headers.get("Text-delta"));
            node.text = text;
            node.textDeltaBaseMd5 = headers.get("Text-delta-base-md5");
            node.textMd5 = headers.get("Text-content-md5");
            nodes.add(node);
        }
    }

    private static int intHeader(Map<String, String> headers, String name) {
        String value = headers.get(name);
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    /** Header lines up to a blank line; blank lines before a block are skipped. Null at the end of the stream. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        while (true) {
            String line = readLine(in);
            if (line == null) return headers.isEmpty() ? null : headers;
            if (line.length() == 0) {
                if (headers.isEmpty()) continue;
                return headers;
            }
            int colon = line.indexOf(": ");
            if (colon > 0) headers.put(line.substring(0, colon), line.substring(colon + 2));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') line.write(c);
        if (c < 0 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int n = 0;
        while (n < length) {
            int r = in.read(bytes, n, length - n);
            if (r < 0) throw new IOException("Truncated dump stream");
            n += r;
        }
        return bytes;
    }

    /** "K n / key / V n / value" entries and "D n / key" deletions up to PROPS-END. */
    static Map<String, byte[]> readProperties(byte[] block) throws IOException {
        Map<String, byte[]> properties = new LinkedHashMap<String, byte[]>();
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(block);
        while (true) {
            String line = readLine(in);
            if (line == null || line.equals("PROPS-END")) return properties;
            if (line.length() == 0) continue;
            char type = line.charAt(0);
            int length = Integer.parseInt(line.substring(2).trim());
            String name = new String(readBytes(in, length), StandardCharsets.UTF_8);
            in.read();
            if (type == 'D') {
                properties.put(name, null);
                continue;
            }
            String valueHeader = readLine(in);
            byte[] value = readBytes(in, Integer.parseInt(valueHeader.substring(2).trim()));
            in.read();
            properties.put(name, value);
        }
    }
}
