/*
 * Sends HTTP GET requests and form-encoded POST requests, optionally gzip-compressed. Each
 * connection gets its User-Agent in open from the static userAgent, so configure should run first,
 * because userAgent is null until then. Both kinds of request end in readResponse, which turns any
 * status outside 200–299 into an IOException and otherwise reads the body as UTF-8.
 */
package com.nokia.app.network;

import com.nokia.app.AnalyticsConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Sends the requests of the Analytics Client over HTTP<br>
 */
public final class RequestSender {

    /**
     * User-Agent of the requests: the application name and version
     */
    private static String userAgent = null;

    public static void configure(AnalyticsConfig config) {
        userAgent = config.getAppName() + "/" + config.getAppVersion();
    }

    /**
     * Sends a GET request
     * @return the response body
     */
    public static String sendGet(String url) throws IOException {
        HttpURLConnection connection = open(url);
        return readResponse(connection);
    }

    /**
     * Posts the form-encoded body, gzip-compressed when gzip is true
     */
    public static void sendPost(String url, byte[] body, boolean gzip) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is compressed fully in memory before anything is written, so the
        // Content-Encoding header is set before getOutputStream sends the headers. Closing
        // gzipStream writes the gzip trailer, without which toByteArray would hold an incomplete
        // stream.
        if (gzip) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            GZIPOutputStream gzipStream = new GZIPOutputStream(compressed);
            gzipStream.write(body);
            gzipStream.close();
            body = compressed.toByteArray();
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        // The response body is read and thrown away; this call is where a non-2xx status surfaces
        // as an IOException.
        readResponse(connection);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " from " + connection.getURL());
        }
        InputStream in = connection.getInputStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
