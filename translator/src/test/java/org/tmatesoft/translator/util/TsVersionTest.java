/*
 * Checks TsVersion.getAvailableVersion against a local HTTP server that answers every request with
 * 304 Not Modified. The test writes a cached available version first, and expects that version
 * back unchanged with the cache file's modification time moved forward.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TsVersionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void notModifiedReplyKeepsAndRefreshesCachedVersion() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 304 status with length -1 sends no body, so the not-modified reply is the only answer
        // the client can get.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(304, -1); exchange.close(); });
        server.start();
        try {
            final File cached = new File(folder.getRoot(), ".available_version");
            TsVersion.parse("3.1.0", "1234").writeTo(folder.getRoot());
            // writeTo stores the version as .version, and renaming that file to .available_version
            // puts it where the cached available version is expected.
            assertTrue(new File(folder.getRoot(), ".version").renameTo(cached));
            // Two days in milliseconds, 2*24*60*60*1000 = 172,800,000, so the last assertion can
            // tell whether the file time was refreshed.
            final long oldTime = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
            assertTrue(cached.setLastModified(oldTime));

            final Properties properties = new Properties();
            properties.setProperty(TsVersion.VERSION_PROPERTY, "3.0.0");
            properties.setProperty(TsVersion.BUILD_NUMBER_PROPERTY, "1000");
            properties.setProperty(TsVersion.HOST_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
            final TsVersion available = TsVersion.fromProperties(properties).getAvailableVersion(folder.getRoot(), true);

            assertEquals("3.1.0", available.getVersion());
            // The file time is newer than the old time only if the 304 reply led to the cache
            // being touched rather than left alone.
            assertTrue(cached.lastModified() > oldTime);
        } finally {
            server.stop(0);
        }
    }
}
