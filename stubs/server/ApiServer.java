/*
 * Stand-in for the app's API server: the HTTP side. It answers GET /api/<section>/<call>?params (and the
 * multipart POSTs chats/send-video and account/update-avatar) with the JSON {resultCode, message, data}
 * that Backend builds, and serves the files Backend stores (avatars, videos) under /files/.
 * Start: java -cp <classes>:<jackson jars> server.ApiServer [port]   (port 8642 unless given)
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?<!\\w)name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("filename=\"");

    private static final ObjectMapper sMapper = new ObjectMapper();

    private static Backend sBackend;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("API server at http://127.0.0.1:" + port + "/api");
    }

    /**
     * Starts a server with empty data on the port (0 picks a free one) and returns the port it listens on.
     */
    public static synchronized int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        int bound = server.getAddress().getPort();
        sBackend = new Backend("http://127.0.0.1:" + bound + "/files/", Files.createTempDirectory("api-files"));
        server.createContext("/api/", ApiServer::handleApi);
        server.createContext("/files/", ApiServer::handleFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return bound;
    }

    /** The push token the user last subscribed with (push/subscribe), null when none. */
    public static String pushToken(int userId) {
        return sBackend.pushToken(userId);
    }

    private static void handleApi(HttpExchange exchange) throws IOException {
        try {
            String call = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> uploads = new HashMap<>();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/")) {
                parseMultipart(exchange.getRequestBody().readAllBytes(), type, params, uploads);
            }
            Map<String, Object> body = sBackend.call(call, params, uploads);
            if (body == null) {
                send(exchange, 404, "text/plain", ("No call " + call).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", sMapper.writeValueAsBytes(body));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handleFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = sBackend.file(name);
        if (file == null || !Files.exists(file)) {
            send(exchange, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".jpg") ? "image/jpeg"
                    : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Form-decoded: '+' is a space (as URLEncoder writes it); the app's Uri.Builder writes a plus as %2B.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * multipart/form-data: text parts join the params, parts with a file name become uploads.
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, byte[]> uploads) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                if (PART_FILE.matcher(headers).find()) {
                    uploads.put(name.group(1), content);
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
