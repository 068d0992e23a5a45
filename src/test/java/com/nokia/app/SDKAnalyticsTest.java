/*
 * Runs SDKAnalytics.main end to end against the stub backend and the file-backed registry.
 * standIns sets up shared state once: a hosts file sending the machine's name to loopback, a
 * registry file holding analytics_val, a C: directory and the port named by the config's request
 * URL. Each run starts a backend for one app key, calls main with "<timestamps file>,Windows",
 * stops the backend and returns the stored payload lines.
 */
package com.nokia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backend.AnalyticsBackend;
import com.nokia.app.network.RequestSender;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** SDKAnalytics.main as a client application starts it, against the stand-ins of stubs/. */
public class SDKAnalyticsTest {

    private static AnalyticsConfig config;
    private static int port;

    @BeforeClass
    public static void standIns() throws Exception {
        // the machine's name resolves to loopback, as on many Linux machines
        String hostname = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
        // jdk.net.hosts.file makes the JDK resolve names from this file, so localhost and the host
        // name both reach the loopback backend.
        Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")), "127.0.0.1 localhost " + hostname + "\n");
        config = new AnalyticsConfig();
        Properties registry = new Properties();
        // Properties.store writes the backslash doubled, which is the form the registry stub reads
        // back as key path and value name.
        registry.setProperty(config.getWinRegistry() + "\\analytics_val", "fdae");
        try (FileOutputStream out = new FileOutputStream(System.getProperty("winregistry.file"))) {
            registry.store(out, null);
        }
        // On Linux this creates a relative directory named C: in the working directory, so writes
        // to C:/Analytics.log can succeed.
        new File("C:").mkdir();
        port = new URL(config.buildRequestUrl()).getPort();
    }

    /** Runs main against a backend started for the app key; returns the payloads that the backend stored. */
    private static List<String> run(String backendAppKey, Path timestamps) throws IOException {
        Path stored = Files.createTempFile("stored", ".json");
        HttpServer backend = AnalyticsBackend.start(port, backendAppKey, stored);
        try {
            SDKAnalytics.main(new String[] { timestamps + ",Windows" });
        } finally {
            backend.stop(0);
        }
        return Files.readAllLines(stored);
    }

    private static Path timestamps() throws IOException {
        // Two valid timestamps around a line that is not a number, which the tests expect to be
        // skipped.
        return Files.writeString(Files.createTempFile("timestamps", ".txt"), "1700000000000\nnot a number\n1700000100000\n");
    }

    @Test
    public void sendsTheOfflineSessions() throws Exception {
        Path timestamps = timestamps();
        List<String> stored = run(config.getAppKey(), timestamps);

        assertEquals(1, stored.size());
        JSONObject root = new JSONObject(stored.get(0)).getJSONObject("e");
        assertEquals(config.getAppKey(), root.getJSONObject("h").getString("ak"));
        assertEquals("Windows", root.getJSONObject("c").getString("dt"));
        JSONArray events = root.getJSONArray("b");
        // Two timestamps give six events, three per session in the order sessionStart,
        // sdk.activation, appClose.
        assertEquals(6, events.length());
        String[] names = { "sessionStart", "sdk.activation", "appClose" };
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i % 3], events.getJSONObject(i).getString("ev"));
            assertEquals(i < 3 ? 1700000000000L : 1700000100000L, events.getJSONObject(i).getLong("ts"));
        }
        // The timestamps file is emptied after a successful send.
        assertEquals(0, Files.size(timestamps));
    }

    @Test
    public void keepsTheTimestampsWithoutABackendAddress() throws Exception {
        Path timestamps = timestamps();
        // For another app key the address server answers {}, so nothing is posted and all three
        // lines stay in the file.
        assertTrue(run("another-app", timestamps).isEmpty());
        assertEquals(3, Files.readAllLines(timestamps).size());
    }

    @Test
    public void aRejectedPostThrows() throws Exception {
        HttpServer backend = AnalyticsBackend.start(port, config.getAppKey(), Files.createTempFile("stored", ".json"));
        try {
            // The body lacks the e= prefix, so the backend answers 400 and readResponse throws.
            RequestSender.sendPost("http://localhost:" + port + "/collect", "not a payload".getBytes(), false);
            fail("no IOException");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("400"));
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void debugLogWhenTheRegistryEnablesIt() throws Exception {
        run(config.getAppKey(), timestamps());
        assertTrue(Files.readAllLines(new File("C:/Analytics.log").toPath()).contains("PlatformName: Windows"));

        assertEquals("fdae", WinRegistry.readString(-2147483647, config.getWinRegistry(), "analytics_val"));
        // A value that is missing under an existing key gives null.
        assertNull(WinRegistry.readString(-2147483647, config.getWinRegistry(), "no_such_value"));
    }
}
