// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Runs Debian's subversion tools (svn, svnmucc, svnrdump, svnadmin, svnlook) non-interactively for a session:
 * credentials come from the session's authentication manager, tool errors ("svn: E160013: ...") become SVNExceptions.
 * The tools cannot ask back, so: realms are made up as &lt;scheme://host:port&gt;; credentials are tried by running the
 * command again; a server certificate is judged by the project's trust manager in a separate TLS handshake; there is
 * no connect timeout; svn+ssh takes a key file or the ssh agent, not a password.
 */
final class SvnTool {
    private static final Pattern ERROR_LINE = Pattern.compile("^\\S+: ([EW])(\\d{6}): (.*)$");
    private static final int[] PREFERRED_CODES = {160028, 160024, 160013, 160016, 160020, 160005, 200014, 165006, 195011, 135000};
    private static final int MAX_ATTEMPTS = 10;
    private static File privateConfigDir;

    /** Reads a tool's standard output while it runs. */
    interface OutputReader {
        void read(InputStream stdout) throws SVNException, IOException;
    }

    static final class Result {
        final byte[] out;
        final String err;
        final int exit;

        Result(byte[] out, String err, int exit) {
            this.out = out;
            this.err = err;
            this.exit = exit;
        }

        String text() { return new String(out, StandardCharsets.UTF_8); }

        /** W160013/W170000: the node does not exist. */
        boolean isAbsent() {
            return exit != 0 && (err.contains("W160013") || err.contains("W170000") || err.contains("E160013"));
        }
    }

    private final SVNRepository session;

    SvnTool(SVNRepository session) {
        this.session = session;
    }

    /** Runs a tool and returns its output; fails with the tool's error. */
    byte[] run(String tool, List<String> args, SVNURL authUrl) throws SVNException {
        Result result = exec(tool, args, authUrl, null, false);
        if (result.exit != 0) throw error(result.err);
        return result.out;
    }

    /** Runs a tool; a non-zero exit is returned, not thrown, except for authentication failures. */
    Result exec(String tool, List<String> args, SVNURL authUrl, OutputReader reader, boolean needsUser) throws SVNException {
        boolean client = !tool.equals("svnadmin") && !tool.equals("svnlook");
        ISVNAuthenticationManager authManager = session.getAuthenticationManager();
        String kind = client && authUrl != null ? kindFor(authUrl, needsUser) : null;
        String realm = kind == null ? null : realm(authUrl);
        SVNAuthentication auth = null;
        if (kind != null && authManager != null) {
            try {
                auth = authManager.getFirstAuthentication(kind, realm, authUrl);
            } catch (SVNCancelException e) {
                auth = null;
            } catch (SVNAuthenticationException e) {
                auth = null;
            }
        }
        for (int attempt = 1; ; attempt++) {
            List<String> command = new ArrayList<String>();
            command.add(tool);
            byte[] stdin = null;
            if (client) {
                command.addAll(Arrays.asList("--non-interactive", "--no-auth-cache", "--config-dir", configDir().getPath()));
                stdin = addConnectionOptions(command, authUrl, auth);
            }
            command.addAll(args);
            Result result = start(command, stdin, reader);
            if (result.exit == 0 || kind == null || authManager == null || !isAuthenticationError(result.err)) {
                if (auth != null && authManager != null && result.exit == 0) {
                    authManager.acknowledgeAuthentication(true, kind, realm, null, auth);
                }
                if (result.exit != 0 && isAuthenticationError(result.err)) throw error(result.err);
                return result;
            }
            SVNErrorMessage message = SVNErrorMessage.create(SVNErrorCode.RA_NOT_AUTHORIZED, result.err.trim());
            if (auth != null) {
                authManager.acknowledgeAuthentication(false, kind, realm, message, auth);
            }
            try {
                auth = auth == null ? authManager.getFirstAuthentication(kind, realm, authUrl) : authManager.getNextAuthentication(kind, realm, authUrl);
            } catch (SVNCancelException e) {
                auth = null;
            } catch (SVNAuthenticationException e) {
                auth = null;
            }
            if (auth == null || attempt >= MAX_ATTEMPTS) throw error(result.err);
        }
    }

    /** The realm credentials are kept under: "<scheme://host:port>". */
    static String realm(SVNURL url) {
        return "<" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + ">";
    }

    /** Runs svnadmin or svnlook with the given standard input; a non-zero exit is returned, not thrown. */
    Result execLocal(String tool, List<String> args, byte[] stdin) throws SVNException {
        List<String> command = new ArrayList<String>();
        command.add(tool);
        command.addAll(args);
        return start(command, stdin, null);
    }

    private static String kindFor(SVNURL url, boolean needsUser) {
        String protocol = url.getProtocol();
        if (protocol.equals("file")) return needsUser ? "svn.username" : null;
        return protocol.startsWith("svn+") ? "svn.ssh" : ISVNAuthenticationManager.PASSWORD;
    }

    /** Adds credentials, proxy, timeout, SSL and tunnel options; returns what goes to standard input. */
    private byte[] addConnectionOptions(List<String> command, SVNURL url, SVNAuthentication auth) throws SVNException {
        byte[] stdin = null;
        if (auth != null && auth.getUserName() != null) {
            command.add("--username");
            command.add(auth.getUserName());
        }
        if (auth instanceof SVNPasswordAuthentication && ((SVNPasswordAuthentication) auth).getPassword() != null) {
            command.add("--password-from-stdin");
            stdin = (((SVNPasswordAuthentication) auth).getPassword() + "\n").getBytes(StandardCharsets.UTF_8);
        } else if (auth instanceof SVNSSLAuthentication) {
            SVNSSLAuthentication ssl = (SVNSSLAuthentication) auth;
            if (ssl.getCertificateFile() != null) configOption(command, "servers:global:ssl-client-cert-file=" + ssl.getCertificateFile().getPath());
            if (ssl.getPassword() != null) configOption(command, "servers:global:ssl-client-cert-password=" + ssl.getPassword());
        }
        if (url == null) return stdin;
        if (url.getProtocol().startsWith("svn+")) {
            StringBuilder tunnel = new StringBuilder("ssh -o BatchMode=yes");
            if (auth instanceof SVNSSHAuthentication) {
                SVNSSHAuthentication ssh = (SVNSSHAuthentication) auth;
                if (ssh.getPortNumber() > 0) tunnel.append(" -p ").append(ssh.getPortNumber());
                if (ssh.getPrivateKeyFile() != null) tunnel.append(" -i ").append(ssh.getPrivateKeyFile().getPath());
                if (ssh.getUserName() != null) tunnel.append(" -l ").append(ssh.getUserName());
            }
            configOption(command, "config:tunnels:" + url.getProtocol().substring(4) + "=" + tunnel);
        }
        ISVNAuthenticationManager authManager = session.getAuthenticationManager();
        if (authManager != null && url.getProtocol().startsWith("http")) {
            ISVNProxyManager proxy = authManager.getProxyManager(url);
            if (proxy != null && proxy.getProxyHost() != null) {
                configOption(command, "servers:global:http-proxy-host=" + proxy.getProxyHost());
                configOption(command, "servers:global:http-proxy-port=" + proxy.getProxyPort());
                if (proxy.getProxyUserName() != null) configOption(command, "servers:global:http-proxy-username=" + proxy.getProxyUserName());
                if (proxy.getProxyPassword() != null) configOption(command, "servers:global:http-proxy-password=" + proxy.getProxyPassword());
                proxy.acknowledgeProxyContext(true, null);
            }
            int timeout = authManager.getReadTimeout(session);
            // The manager's read timeout is in milliseconds, but the tools' http-timeout option
            // takes whole seconds, so 2500 ms becomes 2 and anything from 1 to 999 ms becomes 1;
            // this stub has no sub-second read timeout, unlike SVNKit, which applies the
            // millisecond value to its own connections.
            if (timeout > 0) configOption(command, "servers:global:http-timeout=" + Math.max(1, timeout / 1000));
            if (url.getProtocol().equals("https")) {
                TrustManager trustManager = authManager.getTrustManager(url);
                if (trustManager instanceof X509TrustManager) {
                    checkServerTrust(url, (X509TrustManager) trustManager);
                    authManager.acknowledgeTrustManager(trustManager);
                    command.add("--trust-server-cert-failures=unknown-ca,cn-mismatch,expired,not-yet-valid,other");
                }
            }
        }
        return stdin;
    }

    private static void configOption(List<String> command, String option) {
        command.add("--config-option");
        command.add(option);
    }

    /** The tools cannot ask the project whether to trust a server: a separate TLS handshake hands the chain to its trust manager. */
    private static void checkServerTrust(SVNURL url, final X509TrustManager trustManager) throws SVNException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(url.getHost(), url.getPort());
            try {
                // This trust check always uses a fixed 30-second read timeout and ignores the
                // manager's read timeout, unlike SVNKit, which checks the certificate during its
                // real connection under the configured timeout.
                socket.setSoTimeout(30000);
                socket.startHandshake();
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_NOT_AUTHORIZED, "Server certificate of " + url + " is not trusted: " + e.getMessage()), e);
        }
    }

    private File configDir() throws SVNException {
        ISVNAuthenticationManager authManager = session.getAuthenticationManager();
        if (authManager instanceof DefaultSVNAuthenticationManager && ((DefaultSVNAuthenticationManager) authManager).getConfigDirectory() != null) {
            return ((DefaultSVNAuthenticationManager) authManager).getConfigDirectory();
        }
        if (session.getTunnelProvider() instanceof DefaultSVNOptions && ((DefaultSVNOptions) session.getTunnelProvider()).getConfigDirectory() != null) {
            return ((DefaultSVNOptions) session.getTunnelProvider()).getConfigDirectory();
        }
        synchronized (SvnTool.class) {
            if (privateConfigDir == null) {
                try {
                    final File dir = Files.createTempDirectory("svn-config").toFile();
                    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                        public void run() {
                            org.tmatesoft.svn.core.internal.wc.SVNFileUtil.deleteAll(dir, true);
                        }
                    }));
                    privateConfigDir = dir;
                } catch (IOException e) {
                    throw ioError(e);
                }
            }
            return privateConfigDir;
        }
    }

    private Result start(List<String> command, byte[] stdin, OutputReader reader) throws SVNException {
        SVNDebugLog.getDefaultLog().logFine(SVNLogType.CLIENT, "running " + command);
        final Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.environment().put("LC_ALL", "C.UTF-8");
            process = builder.start();
        } catch (IOException e) {
            throw ioError(e);
        }
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errPump = pump(process.getErrorStream(), err);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread outPump = null;
        try {
            OutputStream in = process.getOutputStream();
            if (stdin != null) in.write(stdin);
            in.close();
            if (reader != null) {
                reader.read(process.getInputStream());
            } else {
                outPump = pump(process.getInputStream(), out);
            }
            ISVNCanceller canceller = session.getCanceller();
            while (!process.waitFor(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                if (canceller != null) canceller.checkCancelled();
            }
            if (outPump != null) outPump.join();
            errPump.join();
            return new Result(out.toByteArray(), new String(err.toByteArray(), StandardCharsets.UTF_8), process.exitValue());
        } catch (IOException e) {
            throw ioError(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    private static Thread pump(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[65536];
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        synchronized (out) {
                            out.write(buffer, 0, n);
                        }
                    }
                } catch (IOException ignored) {
                    // the process was stopped
                }
            }
        }, "svn-tool-output");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static boolean isAuthenticationError(String stderr) {
        for (int code : codes(stderr)) {
            if (SVNErrorCode.getErrorCode(code).isAuthentication()) return true;
        }
        return false;
    }

    private static List<Integer> codes(String stderr) {
        List<Integer> codes = new ArrayList<Integer>();
        for (String line : stderr.split("\\r?\\n")) {
            Matcher m = ERROR_LINE.matcher(line);
            if (m.matches() && m.group(1).equals("E")) codes.add(Integer.parseInt(m.group(2)));
        }
        return codes;
    }

    /** The SVNException for a tool's error output: the most specific known code, the whole text as message. */
    static SVNException error(String stderr) {
        String message = stderr.trim();
        SVNErrorCode code = null;
        if (stderr.contains("W160013") || stderr.contains("W170000")) code = SVNErrorCode.FS_NOT_FOUND;
        List<Integer> codes = codes(stderr);
        for (int preferred : PREFERRED_CODES) {
            if (code == null && codes.contains(preferred)) code = SVNErrorCode.getErrorCode(preferred);
        }
        for (int c : codes) {
            if (code == null || SVNErrorCode.getErrorCode(c).isAuthentication()) {
                code = SVNErrorCode.getErrorCode(c);
                if (code.isAuthentication()) break;
            }
        }
        if (code == null) code = SVNErrorCode.UNKNOWN;
        if (code.getCode() == 175013 || code.getCode() == 220001) code = SVNErrorCode.RA_NOT_AUTHORIZED;
        SVNErrorMessage errorMessage = SVNErrorMessage.create(code, message);
        return code.isAuthentication() ? new SVNAuthenticationException(errorMessage) : new SVNException(errorMessage);
    }

    static SVNException ioError(Exception e) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
    }
}
