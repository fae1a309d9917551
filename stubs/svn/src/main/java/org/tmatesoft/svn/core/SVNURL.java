// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * An immutable repository URL in canonical form: lower-case scheme and host, default port dropped,
 * no trailing slash, unsafe characters %-encoded. The path is kept decoded.
 */
public class SVNURL  {
    private final String protocol;
    private final String userInfo;
    private final String host;
    private final int port;
    private final String path;

    public SVNURL() { this("file", null, "", -1, ""); }

    private SVNURL(String protocol, String userInfo, String host, int port, String path) {
        this.protocol = protocol;
        this.userInfo = userInfo;
        this.host = host;
        this.port = port == defaultPort(protocol) ? -1 : port;
        this.path = path;
    }

    public static SVNURL create(String protocol, String userInfo, String host, int port, String path, boolean uriEncoded) throws SVNException {
        if (protocol == null) throw malformed(null);
        protocol = protocol.toLowerCase(Locale.ENGLISH);
        if (!protocol.equals("file") && !protocol.equals("svn") && !protocol.startsWith("svn+") && !protocol.equals("http") && !protocol.equals("https")) {
            throw malformed(protocol + "://" + host + path);
        }
        String decoded = path == null ? "" : uriEncoded ? SVNEncodingUtil.uriDecode(path) : path;
        return new SVNURL(protocol, userInfo, host == null ? "" : host.toLowerCase(Locale.ENGLISH), port, canonicalPath(decoded));
    }

    public static SVNURL fromFile(File file) throws SVNException {
        String path = file.getAbsoluteFile().toURI().normalize().getPath();
        return create("file", null, "", -1, path, false);
    }

    public static SVNURL parseURIDecoded(String url) throws SVNException { return parse(url, false); }
    public static SVNURL parseURIEncoded(String url) throws SVNException { return parse(url, true); }

    private static SVNURL parse(String url, boolean encoded) throws SVNException {
        if (url == null) throw malformed(null);
        int schemeEnd = url.indexOf("://");
        if (schemeEnd <= 0) throw malformed(url);
        String protocol = url.substring(0, schemeEnd);
        String rest = url.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        String userInfo = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        int port = -1;
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && authority.indexOf(']') < colon) {
            String portText = authority.substring(colon + 1);
            authority = authority.substring(0, colon);
            if (portText.length() > 0) {
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    throw malformed(url);
                }
            }
        }
        return create(protocol, userInfo, authority, port, path, encoded);
    }

    private static SVNException malformed(String url) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(170000), "Malformed URL '" + url + "'"));
    }

    private static String canonicalPath(String path) {
        StringBuilder result = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.length() == 0 || segment.equals(".")) continue;
            result.append('/').append(segment);
        }
        return result.toString();
    }

    private static int defaultPort(String protocol) {
        if ("http".equals(protocol)) return 80;
        if ("https".equals(protocol)) return 443;
        if ("svn".equals(protocol)) return 3690;
        if (protocol != null && protocol.startsWith("svn+")) return 22;
        return -1;
    }

    public SVNURL appendPath(String segment, boolean uriEncoded) throws SVNException {
        if (segment == null) return this;
        String decoded = uriEncoded ? SVNEncodingUtil.uriDecode(segment) : segment;
        String appended = canonicalPath(path + "/" + decoded);
        return appended.equals(path) ? this : new SVNURL(protocol, userInfo, host, port, appended);
    }

    public SVNURL removePathTail() throws SVNException {
        int slash = path.lastIndexOf('/');
        return new SVNURL(protocol, userInfo, host, port, slash <= 0 ? "" : path.substring(0, slash));
    }

    public String getHost() { return host; }
    public String getPath() { return path; }
    public int getPort() { return port >= 0 ? port : defaultPort(protocol); }
    public String getProtocol() { return protocol; }
    public String getURIEncodedPath() { return encode(path); }
    public String getUserInfo() { return userInfo; }
    public boolean hasPort() { return port >= 0; }

    public String toDecodedString() { return prefix() + path; }

    private String prefix() {
        return protocol + "://" + (userInfo == null ? "" : userInfo + "@") + host + (port >= 0 ? ":" + port : "");
    }

    private static String encode(String path) {
        StringBuilder result = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~!$&'()*+,;=:@/".indexOf(c) >= 0) {
                result.append((char) c);
            } else {
                result.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return result.toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof SVNURL && toString().equals(o.toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return prefix() + getURIEncodedPath(); }
}
