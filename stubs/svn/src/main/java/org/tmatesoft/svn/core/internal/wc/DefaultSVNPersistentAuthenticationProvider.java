// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;

/**
 * Credential files under an auth directory, in Subversion's documented hash format
 * (svn:realmstring, username, password, passtype): auth/KIND/FILENAME, the file name from getAuthFileName(realm).
 */
public class DefaultSVNPersistentAuthenticationProvider implements ISVNAuthenticationProvider {
    private final File directory;
    private final String userName;
    private final ISVNAuthenticationStorageOptions storageOptions;

    public DefaultSVNPersistentAuthenticationProvider(java.io.File directory, String userName, ISVNAuthenticationStorageOptions storageOptions, DefaultSVNOptions options, Object hostOptionsProvider) {
        this.directory = directory;
        this.userName = userName;
        this.storageOptions = storageOptions != null ? storageOptions : ISVNAuthenticationStorageOptions.DEFAULT;
    }

    /** Subversion names credential files by the MD5 of the realm. */
    protected String getAuthFileName(String realm) { return SVNFileUtil.computeChecksum(realm); }

    protected String preprocessRealm(String realm) { return realm; }

    public void saveAuthentication(SVNAuthentication auth, String kind, String realm) throws SVNException {
        realm = preprocessRealm(realm);
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("svn:realmstring", realm);
        values.put("username", auth.getUserName());
        // Only password credentials get fields beyond the realm and user name; unlike SVNKit, an
        // SSH credential's key file, passphrase and port are never written.
        if (auth instanceof SVNPasswordAuthentication && ((SVNPasswordAuthentication) auth).getPassword() != null) {
            ISVNAuthStoreHandler handler = storageOptions.getAuthStoreHandler();
            if (handler == null || handler.canStorePlainTextPasswords(realm, auth)) {
                values.put("password", ((SVNPasswordAuthentication) auth).getPassword());
                values.put("passtype", "simple");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() == null) continue;
            byte[] key = entry.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] value = entry.getValue().getBytes(StandardCharsets.UTF_8);
            write(out, "K " + key.length + "\n", key);
            write(out, "V " + value.length + "\n", value);
        }
        out.write('E');
        out.write('N');
        out.write('D');
        out.write('\n');
        File file = new File(new File(directory, kind), getAuthFileName(realm));
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), out.toByteArray());
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }

    private static void write(ByteArrayOutputStream out, String header, byte[] data) {
        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        out.write(headerBytes, 0, headerBytes.length);
        out.write(data, 0, data.length);
        out.write('\n');
    }

    /** The stored credentials of this kind for the realm, or null. */
    SVNAuthentication readAuthentication(String kind, String realm, SVNURL url) {
        File file = new File(new File(directory, kind), getAuthFileName(preprocessRealm(realm)));
        if (!file.isFile()) return null;
        Map<String, String> values = new LinkedHashMap<String, String>();
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
            while (true) {
                String keyLine = readLine(in);
                if (keyLine == null || keyLine.equals("END") || !keyLine.startsWith("K ")) break;
                String key = readData(in, Integer.parseInt(keyLine.substring(2).trim()));
                String valueLine = readLine(in);
                values.put(key, readData(in, Integer.parseInt(valueLine.substring(2).trim())));
            }
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
        String user = values.containsKey("username") ? values.get("username") : userName;
        if ("svn.username".equals(kind)) return new SVNUserNameAuthentication(user, false, url, false);
        // Every kind other than svn.username, svn.ssh included, yields a password credential or
        // null here, unlike SVNKit, which builds an SSH credential with key and port for svn.ssh.
        if (values.get("password") == null) return null;
        return new SVNPasswordAuthentication(user, values.get("password"), false, url, false);
    }

    private static String readLine(ByteArrayInputStream in) {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') line.append((char) c);
        return c < 0 && line.length() == 0 ? null : line.toString();
    }

    private static String readData(ByteArrayInputStream in, int length) {
        byte[] data = new byte[length];
        in.read(data, 0, length);
        in.read();
        return new String(data, StandardCharsets.UTF_8);
    }
}
