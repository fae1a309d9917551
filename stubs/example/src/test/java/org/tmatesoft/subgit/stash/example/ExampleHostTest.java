package org.tmatesoft.subgit.stash.example;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExampleHostTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void servesMirrorPageOfEnabledPlugin() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        ExampleHost host = new ExampleHost(temp.getRoot(), port, "secret");
        host.start();
        try {
            // the plug-in makes its folders when it gets the enabled event
            assertTrue(new File(temp.getRoot(), "data/subgit/etc").isDirectory());
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/plugins/servlet/svn").openConnection();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, connection.getResponseCode());
            assertTrue(connection.getContentType().startsWith("text/html"));
            String page = read(connection.getInputStream());
            assertTrue(page, page.contains("svn-mirror.js"));
        } finally {
            host.stop();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
