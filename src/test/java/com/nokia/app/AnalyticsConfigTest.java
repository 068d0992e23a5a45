/*
 * Unit tests of AnalyticsConfig's static helpers and its request URL. sha1Hex and encodeBase64Url
 * are checked against a JDK SHA-1 digest, urlEncode and buildRequestUrl against fixed escaping,
 * and readOfflineTimestamps against a temp file that holds a bad line.
 */
package com.nokia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class AnalyticsConfigTest {

    @Test
    public void sha1HexAndEncodeBase64UrlAreOfSha1() throws Exception {
        // one block, and a text long enough for two
        for (String text : new String[] { "02-FC-00-00-00-01", "0123456789".repeat(7) }) {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(text.getBytes());
            assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha1), AnalyticsConfig.encodeBase64Url(text));
            StringBuilder expected = new StringBuilder();
            // sha1Hex is expected to give only the first 18 of the 20 digest bytes, so 36 hex
            // digits.
            for (byte b : Arrays.copyOf(sha1, 18)) {
                expected.append(String.format("%02x", b));
            }
            assertEquals(expected.toString(), AnalyticsConfig.sha1Hex(text));
        }
    }

    @Test
    public void buildRequestUrlEscapesSpaces() throws Exception {
        AnalyticsConfig config = new AnalyticsConfig();
        config.setPlatformType("Windows 10");
        String url = config.buildRequestUrl();
        // Unlike urlEncode, the request URL carries a space as %20, not +.
        assertTrue(url, url.contains("?protocolVersion=2&") && url.contains("&platformType=Windows%2010&"));
        assertTrue(url, !url.contains(" "));
    }

    @Test
    public void urlEncodeEncodesSpacesAndNonAscii() {
        // The expected text has lowercase percent escapes and + for the space, and leaves . - _ *
        // as they are; é becomes its two UTF-8 bytes.
        assertEquals("a+b.-_*%7b%22%c3%a9", AnalyticsConfig.urlEncode("a b.-_*{\"\u00e9"));
    }

    @Test
    public void readOfflineTimestampsSkipsLinesThatAreNotNumbers() throws Exception {
        File file = File.createTempFile("timestamps", ".txt");
        Files.writeString(file.toPath(), "1000\nnot a number\n 2000 \n");
        assertEquals(Arrays.asList(1000L, 2000L), AnalyticsConfig.readOfflineTimestamps(file.getPath()));
    }
}
