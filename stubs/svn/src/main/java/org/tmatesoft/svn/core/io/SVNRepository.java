// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A repository session over Debian's subversion tools: every call runs svn, svnrdump, svnmucc, svnlook or svnadmin.
 * Paths are relative to the session location, or to the repository root when they begin with '/'; a negative revision means HEAD.
 * svn cat converts line endings, so the exact bytes of a remote svn:eol-style file come from an svnrdump dump of its
 * parent directory (slow for large directories).
 */
public class SVNRepository  {
    private SVNURL location;
    private ISVNAuthenticationManager authManager;
    private ISVNTunnelProvider tunnelProvider;
    private ISVNCanceller canceller;
    private SVNURL root;
    private String uuid;
    private boolean hooksEnabled = true;
    final SvnTool tool = new SvnTool(this);

    public SVNRepository() {}

    protected SVNRepository(SVNURL location) {
        this.location = location;
    }

    public ISVNAuthenticationManager getAuthenticationManager() { return authManager; }
    public ISVNTunnelProvider getTunnelProvider() { return tunnelProvider; }
    public ISVNCanceller getCanceller() { return canceller; }
    public void setAuthenticationManager(ISVNAuthenticationManager authManager) { this.authManager = authManager; }
    public void setCanceller(ISVNCanceller canceller) { this.canceller = canceller; }
    public void setTunnelProvider(ISVNTunnelProvider tunnelProvider) { this.tunnelProvider = tunnelProvider; }
    public SVNURL getLocation() { return location; }

    public void setLocation(SVNURL url, boolean forceReconnect) throws SVNException {
        if (root != null && !url.toString().equals(root.toString()) && !url.toString().startsWith(root.toString() + "/")) {
            root = null;
            uuid = null;
        }
        this.location = url;
    }

    /** Revision-property changes through svnadmin run the revprop hooks only when enabled (FSRepository); so do commits. */
    protected void setHooks(boolean enabled) { this.hooksEnabled = enabled; }

    /** Commits on file: repositories skip the commit hooks when disabled (SvnLoadCommit). */
    boolean isHooksEnabled() { return hooksEnabled; }

    /**
     * Empty: each call here runs its own svn process, so there is no open connection to close,
     * whereas SVNKit closes the session's connection.
     */
    public void closeSession() {
    }

    public void testConnection() throws SVNException {
        getRepositoryRoot(true);
    }

    // ---- repository facts

    public long getLatestRevision() throws SVNException {
        SVNURL rootUrl = getRepositoryRoot(true);
        if (isLocal()) {
            return Long.parseLong(new String(tool.run("svnlook", Arrays.asList("youngest", localPath(rootUrl)), null), StandardCharsets.UTF_8).trim());
        }
        return Long.parseLong(new String(tool.run("svn", Arrays.asList("info", "--show-item", "revision", peg(rootUrl, -1)), rootUrl), StandardCharsets.UTF_8).trim());
    }

    /**
     * forceConnection is not read: a root that is not known yet is always fetched with svn info,
     * which getRepositoryUUID relies on too, whereas SVNKit may give null when it is false and no
     * connection has been made.
     */
    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        if (root == null) {
            SVNURL url = location;
            while (root == null) {
                SvnTool.Result result = tool.exec("svn", Arrays.asList("info", "--xml", peg(url, -1)), url, null, false);
                if (result.exit == 0) {
                    readInfo(result.out);
                } else if (result.isAbsent() && url.getPath().length() > 0) {
                    url = url.removePathTail();
                } else {
                    throw SvnTool.error(result.err);
                }
            }
        }
        return root;
    }

    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        getRepositoryRoot(true);
        return uuid;
    }

    /** The repository-absolute path ("/a/b") of location + relativePath; a path beginning with '/' already is one. */
    public String getRepositoryPath(String relativePath) throws SVNException {
        if (relativePath != null && relativePath.startsWith("/")) return relativePath;
        String rootPath = getRepositoryRoot(true).getPath();
        String path = location.getPath().substring(Math.min(rootPath.length(), location.getPath().length()));
        path = SVNPathUtil.append(path, relativePath == null ? "" : relativePath);
        return path.startsWith("/") ? path : "/" + path;
    }

    // ---- nodes

    public SVNNodeKind checkPath(String path, long revision) throws SVNException {
        SVNDirEntry entry = info(path, revision);
        return entry == null ? SVNNodeKind.NONE : entry.getKind();
    }

    /** The entry of a path (kind, last-changed revision), or null when it does not exist. */
    public SVNDirEntry info(String path, long revision) throws SVNException {
        SVNURL url = url(path);
        SvnTool.Result result = tool.exec("svn", Arrays.asList("info", "--xml", peg(url, revision)), url, null, false);
        if (result.exit != 0) {
            if (result.isAbsent()) return null;
            throw SvnTool.error(result.err);
        }
        // The entry carries only name, path, kind and last-changed revision; size, author and
        // date, which SVNKit fills in, are left unset.
        Element entry = readInfo(result.out);
        if (entry == null) return null;
        Element commit = child(entry, "commit");
        return new SVNDirEntry(SVNPathUtil.tail(url.getPath()), path == null ? "" : path, SVNNodeKind.parseKind(entry.getAttribute("kind")),
                commit == null ? -1 : Long.parseLong(commit.getAttribute("revision")));
    }

    private Element readInfo(byte[] xml) throws SVNException {
        Element entry = child(parse(xml).getDocumentElement(), "entry");
        if (entry != null) {
            Element repository = child(entry, "repository");
            if (repository != null && root == null) {
                root = SVNURL.parseURIEncoded(text(repository, "root"));
                uuid = text(repository, "uuid");
            }
        }
        return entry;
    }

    // ---- listings and files

    public java.util.Collection getDir(String path, long revision, SVNProperties properties, java.util.Collection dirEntries) throws SVNException {
        Collection result = dirEntries != null ? dirEntries : new ArrayList<SVNDirEntry>();
        for (SVNDirEntry entry : list(path, revision, properties)) {
            result.add(entry);
        }
        return result;
    }

    public long getDir(String path, long revision, SVNProperties properties, ISVNDirEntryHandler handler) throws SVNException {
        for (SVNDirEntry entry : list(path, revision, properties)) {
            if (handler != null) handler.handleDirEntry(entry);
        }
        // The revision is returned as passed, so -1 stays -1, whereas SVNKit returns the revision
        // actually read; getFile does the same.
        return revision;
    }

    public long getDir(String path, long revision, SVNProperties properties, int entryFields, ISVNDirEntryHandler handler) throws SVNException {
        // entryFields is not read: entries always carry what list fills in (name, kind, revision),
        // whatever fields SVNKit would limit the fetch to.
        return getDir(path, revision, properties, handler);
    }

    /** The entry of the path itself; for a directory, its children go to {@code entries}. */
    public SVNDirEntry getDir(String path, long revision, boolean includeComments, java.util.Collection entries) throws SVNException {
        // includeComments is not read: entries never carry commit messages, unlike SVNKit when it
        // is true.
        SVNDirEntry self = info(path, revision);
        if (self == null) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND, "Path '" + path + "' not found in revision " + revision));
        }
        if (self.getKind() == SVNNodeKind.DIR && entries != null) {
            entries.addAll(list(path, revision, null));
        }
        return self;
    }

    private List<SVNDirEntry> list(String path, long revision, SVNProperties properties) throws SVNException {
        SVNURL url = url(path);
        byte[] xml = tool.run("svn", Arrays.asList("list", "--xml", peg(url, revision)), url);
        List<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
        NodeList nodes = parse(xml).getElementsByTagName("entry");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element entry = (Element) nodes.item(i);
            Element commit = child(entry, "commit");
            String name = text(entry, "name");
            // Each child gets its name as its relative path and only kind and last-changed
            // revision besides; SVNKit also fills size, author and date.
            entries.add(new SVNDirEntry(name, name, SVNNodeKind.parseKind(entry.getAttribute("kind")),
                    commit == null ? -1 : Long.parseLong(commit.getAttribute("revision"))));
        }
        if (properties != null) properties.putAll(properties(path, revision));
        return entries;
    }

    /** Properties of the file, and its exact bytes when {@code contents} is given. */
    public long getFile(String path, long revision, SVNProperties properties, java.io.OutputStream contents) throws SVNException {
        SVNProperties fileProperties = properties(path, revision);
        if (properties != null) properties.putAll(fileProperties);
        if (contents != null) {
            try {
                contents.write(readFile(path, revision, fileProperties));
            } catch (IOException e) {
                throw SvnTool.ioError(e);
            }
        }
        return revision;
    }

    /**
     * Exact bytes of a file: svnlook cat for file: URLs; svn cat where no translation applies; otherwise from an
     * svnrdump dump of the parent directory, since svn cat converts line endings of svn:eol-style files.
     */
    byte[] readFile(String path, long revision, SVNProperties fileProperties) throws SVNException {
        long rev = revision < 0 ? getLatestRevision() : revision;
        if (isLocal()) {
            return tool.run("svnlook", Arrays.asList("cat", "-r", String.valueOf(rev), localPath(getRepositoryRoot(true)), getRepositoryPath(path)), null);
        }
        SVNURL url = url(path);
        if (fileProperties == null) fileProperties = properties(path, rev);
        if (fileProperties.getStringValue("svn:eol-style") == null) {
            return tool.run("svn", Arrays.asList("cat", "--ignore-keywords", peg(url, rev)), url);
        }
        String repoPath = getRepositoryPath(path).substring(1);
        for (SvnDump.Node node : dump(url.removePathTail(), rev, false)) {
            if (node.path.equals(repoPath) && node.text != null) {
                return SvnUpdate.applyText(node, null);
            }
        }
        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND, "File '" + path + "' not found in revision " + rev));
    }

    SVNProperties properties(String path, long revision) throws SVNException {
        SVNURL url = url(path);
        return readProperties(tool.run("svn", Arrays.asList("proplist", "-v", "--xml", peg(url, revision)), url));
    }

    // ---- log

    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, ISVNLogEntryHandler handler) throws SVNException {
        return log(targetPaths, startRevision, endRevision, changedPath, strictNode, 0, false, null, handler);
    }

    public java.util.Collection log(String[] targetPaths, java.util.Collection entries, long startRevision, long endRevision, boolean changedPath, boolean strictNode) throws SVNException {
        final Collection result = entries != null ? entries : new ArrayList<SVNLogEntry>();
        log(targetPaths, startRevision, endRevision, changedPath, strictNode, 0, false, null, new ISVNLogEntryHandler() {
            public void handleLogEntry(SVNLogEntry logEntry) {
                result.add(logEntry);
            }
        });
        return result;
    }

    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit, ISVNLogEntryHandler handler) throws SVNException {
        return log(targetPaths, startRevision, endRevision, changedPath, strictNode, limit, false, null, handler);
    }

    /**
     * Entries in the order start to end, handed to the handler while svn log runs; a handler's exception stops it.
     * The library also reports revision 0 of the repository root, which svn log leaves out: it is added here.
     */
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit, boolean includeMergedRevisions, String[] revisionProperties, final ISVNLogEntryHandler handler) throws SVNException {
        boolean withRevisionZero = (startRevision == 0 || endRevision == 0) && getRepositoryPath("").equals("/");
        if (targetPaths != null) {
            for (String path : targetPaths) {
                if (path != null && path.length() > 0 && !path.equals("/")) withRevisionZero = false;
            }
        }
        SVNLogEntry revisionZero = withRevisionZero ? new SVNLogEntry(new LinkedHashMap<String, SVNLogEntryPath>(), 0, getRevisionProperties(0, null)) : null;
        final long[] count = {0};
        if (revisionZero != null && startRevision == 0) {
            count[0]++;
            if (handler != null) handler.handleLogEntry(revisionZero);
            if (endRevision == 0) return 1;
            startRevision = 1;
            revisionZero = null;
        }
        // revisionProperties is not read: all revision properties are always requested, whereas
        // SVNKit fetches only the named ones when a list is given.
        List<String> args = new ArrayList<String>(Arrays.asList("log", "--xml", "--with-all-revprops"));
        if (changedPath) args.add("-v");
        if (strictNode) args.add("--stop-on-copy");
        if (limit > 0) {
            args.add("-l");
            args.add(String.valueOf(limit));
        }
        if (includeMergedRevisions) args.add("-g");
        args.add("-r");
        args.add(revisionText(startRevision) + ":" + revisionText(endRevision));
        long pegRevision = startRevision < 0 || endRevision < 0 ? -1 : Math.max(startRevision, endRevision);
        args.add(peg(location, pegRevision));
        if (targetPaths != null) {
            for (String path : targetPaths) {
                String relative = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
                if (relative.length() > 0) args.add(relative);
            }
        }
        final XMLStreamException[] xmlError = {null};
        SvnTool.Result result = tool.exec("svn", args, location, new SvnTool.OutputReader() {
            public void read(InputStream stdout) throws SVNException {
                try {
                    readLog(stdout, handler, count);
                } catch (XMLStreamException e) {
                    xmlError[0] = e;
                }
            }
        }, false);
        if (result.exit != 0) throw SvnTool.error(result.err);
        if (xmlError[0] != null) throw new SVNException(SVNErrorMessage.create(SVNErrorCode.XML_MALFORMED, xmlError[0]), xmlError[0]);
        if (revisionZero != null && (limit <= 0 || count[0] < limit)) {
            count[0]++;
            if (handler != null) handler.handleLogEntry(revisionZero);
        }
        return count[0];
    }

    private void readLog(InputStream stdout, ISVNLogEntryHandler handler, long[] count) throws XMLStreamException, SVNException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader xml = factory.createXMLStreamReader(stdout, "UTF-8");
        long revision = -1;
        Map<String, SVNLogEntryPath> paths = null;
        SVNProperties revprops = null;
        while (xml.hasNext()) {
            int event = xml.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                String name = xml.getLocalName();
                if (name.equals("logentry")) {
                    revision = Long.parseLong(xml.getAttributeValue(null, "revision"));
                    paths = new LinkedHashMap<String, SVNLogEntryPath>();
                    revprops = new SVNProperties();
                } else if (name.equals("author") || name.equals("date") || name.equals("msg")) {
                    String key = name.equals("msg") ? "svn:log" : "svn:" + name;
                    revprops.put(key, xml.getElementText());
                } else if (name.equals("path")) {
                    String action = xml.getAttributeValue(null, "action");
                    String copyPath = xml.getAttributeValue(null, "copyfrom-path");
                    String copyRev = xml.getAttributeValue(null, "copyfrom-rev");
                    String kind = xml.getAttributeValue(null, "kind");
                    String path = xml.getElementText();
                    paths.put(path, new SVNLogEntryPath(path, action.charAt(0), copyPath, copyRev == null ? -1 : Long.parseLong(copyRev),
                            kind == null || kind.length() == 0 ? SVNNodeKind.UNKNOWN : SVNNodeKind.parseKind(kind)));
                } else if (name.equals("property")) {
                    String propertyName = xml.getAttributeValue(null, "name");
                    boolean base64 = "base64".equals(xml.getAttributeValue(null, "encoding"));
                    String value = xml.getElementText();
                    revprops.put(propertyName, base64 ? SVNPropertyValue.create(propertyName, java.util.Base64.getMimeDecoder().decode(value)) : SVNPropertyValue.create(value));
                }
            } else if (event == XMLStreamConstants.END_ELEMENT && xml.getLocalName().equals("logentry")) {
                if (canceller != null) canceller.checkCancelled();
                count[0]++;
                if (handler != null) handler.handleLogEntry(new SVNLogEntry(paths, revision, revprops));
            }
        }
    }

    /** The first revision in (pegRevision, endRevision] in which the path, or a parent of it, was deleted or replaced; -1 if none. */
    public long getDeletedRevision(String path, long pegRevision, long endRevision) throws SVNException {
        final String repoPath = getRepositoryPath(path);
        if (endRevision < 0) endRevision = getLatestRevision();
        if (pegRevision >= endRevision) return -1;
        final long[] deleted = {-1};
        SVNRepository rootSession = new SVNRepository(getRepositoryRoot(true));
        rootSession.setAuthenticationManager(authManager);
        rootSession.setTunnelProvider(tunnelProvider);
        rootSession.setCanceller(canceller);
        rootSession.log(null, pegRevision + 1, endRevision, true, false, 0, false, null, new ISVNLogEntryHandler() {
            public void handleLogEntry(SVNLogEntry entry) {
                for (SVNLogEntryPath changed : entry.getChangedPaths().values()) {
                    if (deleted[0] < 0 && (changed.getType() == SVNLogEntryPath.TYPE_DELETED || changed.getType() == SVNLogEntryPath.TYPE_REPLACED) && SVNPathUtil.isAncestor(changed.getPath(), repoPath)) {
                        deleted[0] = entry.getRevision();
                    }
                }
            }
        });
        return deleted[0];
    }

    // ---- revision properties

    public SVNProperties getRevisionProperties(long revision, SVNProperties properties) throws SVNException {
        SVNProperties result = properties != null ? properties : new SVNProperties();
        long rev = revision < 0 ? getLatestRevision() : revision;
        SVNURL rootUrl = getRepositoryRoot(true);
        result.putAll(readProperties(tool.run("svn", Arrays.asList("proplist", "--revprop", "-v", "--xml", "-r", String.valueOf(rev), rootUrl.toString()), rootUrl)));
        return result;
    }

    public void setRevisionPropertyValue(long revision, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        setRevisionProperty(revision, propertyName, propertyValue, hooksEnabled);
    }

    /**
     * file: repositories: svnadmin setrevprop/delrevprop, with the revprop hooks only when asked for;
     * other repositories: svn propset/propdel --revprop, which needs a pre-revprop-change hook on the server.
     */
    void setRevisionProperty(long revision, String name, SVNPropertyValue value, boolean useHooks) throws SVNException {
        SVNURL rootUrl = getRepositoryRoot(true);
        File valueFile = null;
        try {
            List<String> args = new ArrayList<String>();
            if (value != null) {
                valueFile = File.createTempFile("svn-revprop", ".txt");
                Files.write(valueFile.toPath(), value.getBytes());
            }
            if (isLocal()) {
                args.addAll(Arrays.asList(value == null ? "delrevprop" : "setrevprop", localPath(rootUrl), "-r", String.valueOf(revision), name));
                if (value != null) args.add(valueFile.getPath());
                if (useHooks) args.addAll(Arrays.asList("--use-pre-revprop-change-hook", "--use-post-revprop-change-hook"));
                tool.run("svnadmin", args, null);
            } else {
                args.addAll(Arrays.asList(value == null ? "propdel" : "propset", "--revprop", "-r", String.valueOf(revision), name));
                if (value != null) args.addAll(Arrays.asList("-F", valueFile.getPath()));
                args.add(rootUrl.toString());
                tool.run("svn", args, rootUrl);
            }
        } catch (IOException e) {
            throw SvnTool.ioError(e);
        } finally {
            if (valueFile != null) valueFile.delete();
        }
    }

    // ---- commit and update

    public ISVNEditor getCommitEditor(String logMessage, java.util.Map locks) throws SVNException {
        return getCommitEditor(logMessage, locks, false, null, null);
    }

    public ISVNEditor getCommitEditor(String logMessage, java.util.Map locks, boolean keepLocks, SVNProperties revisionProperties, Object mediator) throws SVNException {
        // locks, keepLocks and mediator are not passed on, so no lock tokens go with the commit,
        // unlike SVNKit, which sends the tokens from locks.
        return new SvnCommitEditor(this, logMessage, revisionProperties);
    }

    /** Drives the editor with the changes that bring the reported copy of the location to {@code revision}. */
    public void update(long revision, String target, SVNDepth depth, boolean sendCopyFromArgs, Object reporter, ISVNEditor editor) throws SVNException {
        // target and depth are not read: the whole location is updated, whereas SVNKit limits the
        // update to target and depth; the switch variant below ignores them as well.
        new SvnUpdate(this, reporter(reporter)).run(location, revision, sendCopyFromArgs, editor, false);
    }

    /** Drives the editor with the changes that turn the reported copy of the location into {@code url} at {@code revision}. */
    public void update(SVNURL url, long revision, String target, SVNDepth depth, Object reporter, ISVNEditor editor) throws SVNException {
        new SvnUpdate(this, reporter(reporter)).run(url, revision, true, editor, true);
    }

    /**
     * SVNKit's update takes an ISVNReporterBaton; here any reporter that does not implement
     * ISVNReport, null included, is rejected with an UNKNOWN error.
     */
    private static ISVNReport reporter(Object reporter) throws SVNException {
        if (reporter instanceof ISVNReport) return (ISVNReport) reporter;
        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "The reporter must implement " + ISVNReport.class.getName() + ": " + reporter));
    }

    // ---- helpers

    boolean isLocal() { return location.getProtocol().equals("file"); }

    static String localPath(SVNURL fileUrl) { return fileUrl.getPath(); }

    /** A path beginning with '/' is relative to the repository root, any other to the session location. */
    SVNURL url(String path) throws SVNException {
        if (path != null && path.startsWith("/")) return getRepositoryRoot(true).appendPath(path, false);
        return path == null || path.length() == 0 ? location : location.appendPath(path, false);
    }

    static String peg(SVNURL url, long revision) {
        return url.toString() + "@" + revisionText(revision);
    }

    static String revisionText(long revision) {
        return revision < 0 ? "HEAD" : String.valueOf(revision);
    }

    /** The nodes of an svnrdump dump of one revision of a URL (incremental: the changes; otherwise the whole tree). */
    List<SvnDump.Node> dump(SVNURL url, long revision, boolean incremental) throws SVNException {
        List<String> args = new ArrayList<String>(Arrays.asList("dump", "-q", "-r", String.valueOf(revision)));
        if (incremental) args.add("--incremental");
        args.add(url.toString());
        byte[] out = tool.run("svnrdump", args, url);
        try {
            return SvnDump.read(new ByteArrayInputStream(out));
        } catch (IOException e) {
            throw SvnTool.ioError(e);
        } catch (RuntimeException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(140001), "Malformed dump stream: " + e));
        }
    }

    static SVNProperties readProperties(byte[] xml) throws SVNException {
        SVNProperties properties = new SVNProperties();
        NodeList nodes = parse(xml).getElementsByTagName("property");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element property = (Element) nodes.item(i);
            String name = property.getAttribute("name");
            String value = property.getTextContent();
            if ("base64".equals(property.getAttribute("encoding"))) {
                properties.put(name, SVNPropertyValue.create(name, java.util.Base64.getMimeDecoder().decode(value)));
            } else {
                properties.put(name, SVNPropertyValue.create(value));
            }
        }
        return properties;
    }

    static Document parse(byte[] xml) throws SVNException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.XML_MALFORMED, e), e);
        }
    }

    private static Element child(Element parent, String name) {
        if (parent == null) return null;
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) return (Element) node;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent();
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + location + ")"; }
}
