/*
 * Stand-in for the app's API server: the HTTP side. It answers GET /api/<section>/<call>?params (and the
 * multipart POSTs chats/send-video and account/update-avatar, and the form POSTs whose body carries a password:
 * auth/email, signup/signup and recovery/reset) with the JSON {resultCode, message, data}
 * that Backend builds, and serves the files Backend stores (avatars, videos) under /files/.
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=server.ApiServer
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ApiServer {

    private static final ObjectMapper sMapper = new ObjectMapper();

    private static Backend sBackend;

    /** The raw query of each call's last request, as a server's or proxy's log shows it. */
    private static final Map<String, String> sLastQuery = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = start(8642);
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

    private static void handleApi(HttpExchange exchange) throws IOException {
        try {
            String call = exchange.getRequestURI().getPath().substring("/api/".length());
            sLastQuery.put(call, String.valueOf(exchange.getRequestURI().getRawQuery()));
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> uploads = new HashMap<>();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/")) {
                parseMultipart(request(exchange), params, uploads);
            } else if ("POST".equals(exchange.getRequestMethod()) && type != null
                    && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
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

    /** The raw query of the call's last request ("null" when it had none). */
    public static String lastQuery(String call) {
        return sLastQuery.get(call);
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
    private static void parseMultipart(RequestContext request, Map<String, String> params,
                                       Map<String, byte[]> uploads) throws IOException, FileUploadException {
        FileItemIterator parts = new FileUpload().getItemIterator(request);
        while (parts.hasNext()) {
            FileItemStream part = parts.next();
            try (InputStream in = part.openStream()) {
                if (part.isFormField()) {
                    params.put(part.getFieldName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } else {
                    uploads.put(part.getFieldName(), in.readAllBytes());
                }
            }
        }
    }

    /** The exchange's request as commons-fileupload reads it; part headers are UTF-8. */
    private static RequestContext request(HttpExchange exchange) {
        return new RequestContext() {
            @Override
            public String getCharacterEncoding() {
                return StandardCharsets.UTF_8.name();
            }

            @Override
            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            @Override
            public int getContentLength() {
                return -1;
            }

            @Override
            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
    }
}
