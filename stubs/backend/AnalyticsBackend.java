// Stand-in for the analytics backend, its address server and its collector, which can't be had here.
// Start: java -cp target/analytics.jar backend.AnalyticsBackend <port> <app key> <file>
// The address request (GET, on the path of address_req_url) answers the collect address for the app key
// it was started with, {} for another. The collector (POST /collect) appends each e=<JSON> payload to the file.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

public class AnalyticsBackend {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("Backend on port " + args[0] + " for app key " + args[1] + ", payloads to " + args[2]);
    }

    public static HttpServer start(int port, String appKey, Path file) throws IOException {
        Properties settings = new Properties();
        settings.load(AnalyticsBackend.class.getResourceAsStream("/com/nokia/app/Analytics.properties"));
        String addressPath = new URL(settings.getProperty("address_req_url").trim()).getPath();
        String collectUri = "http://localhost:" + port + "/collect";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(addressPath, exchange -> {
            JSONObject answer = new JSONObject();
            if (appKey.equals(parameter(exchange.getRequestURI().getRawQuery(), "appName"))) {
                answer.put("server", new JSONObject().put("uri", collectUri).put("version", "2").put("expiration", 86400));
            }
            respond(exchange, 200, answer.toString());
        });
        server.createContext("/collect", exchange -> {
            String payload;
            try {
                InputStream in = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!body.startsWith("e=")) {
                    throw new IllegalArgumentException("the body is not e=<JSON>");
                }
                payload = new JSONObject(URLDecoder.decode(body.substring(2), StandardCharsets.UTF_8)).toString();
            } catch (IOException | RuntimeException e) {
                respond(exchange, 400, e.toString());
                return;
            }
            Files.writeString(file, payload + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            respond(exchange, 200, "");
        });
        server.start();
        return server;
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
