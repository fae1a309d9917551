// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * One svn:externals line. New format: "[-r N] URL[@PEG] TARGET"; old format: "TARGET [-r N] URL".
 * Relative URLs: ^/ (repository root), // (scheme), / (server root), ../ (owner directory).
 */
public class SVNExternal  {
    private final String target;
    private final String url;
    private final SVNRevision pegRevision;
    private final SVNRevision revision;
    private final boolean revisionExplicit;
    private final boolean pegExplicit;
    private final boolean newFormat;
    private String rawValue;

    public SVNExternal(String target, String url, SVNRevision pegRevision, SVNRevision revision, boolean isRevisionExplicit, boolean isPegRevisionExplicit, boolean isNewFormat) {
        this.target = target;
        this.url = url;
        this.pegRevision = pegRevision == null ? SVNRevision.HEAD : pegRevision;
        this.revision = revision == null ? SVNRevision.HEAD : revision;
        this.revisionExplicit = isRevisionExplicit;
        this.pegExplicit = isPegRevisionExplicit;
        this.newFormat = isNewFormat;
    }

    public static SVNExternal[] parseExternals(String owner, String description) throws SVNException {
        List<SVNExternal> externals = new ArrayList<SVNExternal>();
        if (description == null) return new SVNExternal[0];
        for (String line : description.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith("#")) continue;
            List<String> tokens = tokenize(trimmed);
            long rev = -1;
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (token.equals("-r") && i + 1 < tokens.size()) {
                    rev = number(tokens.remove(i + 1), owner, line);
                    tokens.remove(i);
                    break;
                } else if (token.startsWith("-r") && token.length() > 2) {
                    rev = number(token.substring(2), owner, line);
                    tokens.remove(i);
                    break;
                }
            }
            if (tokens.size() != 2) throw error(owner, line);
            SVNExternal external;
            if (isUrl(tokens.get(0)) && !isUrl(tokens.get(1))) {
                String url = tokens.get(0);
                long peg = -1;
                int at = url.lastIndexOf('@');
                if (at > url.indexOf("://") + 2 && at > 0 && url.substring(at + 1).matches("\\d+|HEAD")) {
                    String pegText = url.substring(at + 1);
                    peg = pegText.equals("HEAD") ? -1 : Long.parseLong(pegText);
                    url = url.substring(0, at);
                }
                SVNRevision pegRevision = peg >= 0 ? SVNRevision.create(peg) : SVNRevision.HEAD;
                SVNRevision revision = rev >= 0 ? SVNRevision.create(rev) : pegRevision;
                external = new SVNExternal(tokens.get(1), url, pegRevision, revision, rev >= 0, peg >= 0, true);
            } else if (tokens.get(1).contains("://")) {
                SVNRevision revision = rev >= 0 ? SVNRevision.create(rev) : SVNRevision.HEAD;
                external = new SVNExternal(tokens.get(0), tokens.get(1), revision, revision, rev >= 0, false, false);
            } else {
                throw error(owner, line);
            }
            external.rawValue = line;
            externals.add(external);
        }
        return externals.toArray(new SVNExternal[externals.size()]);
    }

    private static boolean isUrl(String token) {
        return token.contains("://") || token.startsWith("^/") || token.startsWith("/") || token.startsWith("../");
    }

    private static long number(String text, String owner, String line) throws SVNException {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw error(owner, line);
        }
    }

    /** Splits on white space; double quotes and backslash escapes keep spaces in a token. */
    private static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                if (token == null) token = new StringBuilder();
                token.append(line.charAt(++i));
            } else if (c == '"') {
                if (token == null) token = new StringBuilder();
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (token != null) tokens.add(token.toString());
                token = null;
            } else {
                if (token == null) token = new StringBuilder();
                token.append(c);
            }
        }
        if (token != null) tokens.add(token.toString());
        return tokens;
    }

    private static SVNException error(String owner, String line) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(200002), "Error parsing svn:externals property on '" + owner + "': '" + line + "'"));
    }

    public String getPath() { return target; }
    public SVNRevision getPegRevision() { return pegRevision; }
    public String getRawValue() { return rawValue != null ? rawValue : toString(); }
    public SVNRevision getRevision() { return revision; }
    public String getUnresolvedUrl() { return url; }

    public SVNURL resolveURL(SVNURL rootURL, SVNURL ownerURL) throws SVNException {
        String resolved;
        if (url.startsWith("^/")) {
            if (rootURL == null) throw error(String.valueOf(ownerURL), url);
            resolved = rootURL.toString() + url.substring(1);
        } else if (url.startsWith("//")) {
            if (ownerURL == null && rootURL == null) throw error(null, url);
            resolved = (ownerURL != null ? ownerURL : rootURL).getProtocol() + ":" + url;
        } else if (url.startsWith("/")) {
            SVNURL base = ownerURL != null ? ownerURL : rootURL;
            if (base == null) throw error(null, url);
            resolved = base.getProtocol() + "://" + (base.getUserInfo() == null ? "" : base.getUserInfo() + "@") + base.getHost() + (base.hasPort() ? ":" + base.getPort() : "") + url;
        } else if (url.startsWith("../")) {
            if (ownerURL == null) throw error(null, url);
            resolved = ownerURL.toString() + "/" + url;
        } else {
            resolved = url;
        }
        return SVNURL.parseURIEncoded(removeDotDots(resolved));
    }

    private static String removeDotDots(String url) {
        int start = url.indexOf("://") + 3;
        int slash = url.indexOf('/', start);
        if (slash < 0) return url;
        List<String> segments = new ArrayList<String>();
        for (String segment : url.substring(slash + 1).split("/")) {
            if (segment.equals("..")) {
                if (!segments.isEmpty()) segments.remove(segments.size() - 1);
            } else if (segment.length() > 0 && !segment.equals(".")) {
                segments.add(segment);
            }
        }
        StringBuilder result = new StringBuilder(url.substring(0, slash));
        for (String segment : segments) result.append('/').append(segment);
        return result.toString();
    }

    /** A new-format line: "-r N URL@PEG TARGET" (each part only when explicit). */
    @Override
    public String toString() {
        StringBuilder line = new StringBuilder();
        if (revisionExplicit && revision.getNumber() >= 0) line.append("-r ").append(revision.getNumber()).append(' ');
        line.append(url);
        if (pegExplicit && pegRevision.getNumber() >= 0) line.append('@').append(pegRevision.getNumber());
        line.append(' ');
        line.append(target.matches(".*\\s.*") ? '"' + target.replace("\"", "\\\"") + '"' : target);
        return line.toString();
    }
}
