/*
 * Runs an in-process HTTP server that the app's requests reach, with all shop state held in one
 * ShopState object. POST requests under /api/ pass a Basic credentials check (except the profile
 * image upload), then their query, form or multipart body is split into text fields and files and
 * handed to ShopApi.answer while holding the state lock; a null answer becomes 404 and any other
 * answer is sent as JSON. GET and HEAD requests serve images, first from uploads in the state and
 * then from class resources, and build escaped HTML pages from the seed's page entries. Every
 * exchange is closed in serve, and runtime errors become 500 replies.
 */
package com.tallanor.starlink.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the shop's back end: a small replacement of the server the app talks to, not part
 * of the app. It answers every endpoint the app calls (the paths in AppConfig) from
 * state held in memory and loaded from seed.json beside this class, serves placeholder images
 * under /image/ and the Pay TV pages under /page/.
 *
 * <p>Tests start it in-process with {@link #start(int)} (port 0 = a free port, a fresh state each
 * time) and point the system property {@code starlink.server} at {@link #baseUrl()}. Run alone
 * with {@link #main(String[])} (port from the first argument, default 8080).
 */
public class ShopServer {

    /** The app's Basic credentials (same value as the app's AppConfig.API_CREDENTIALS). */
    static final String API_CREDENTIALS = "starlink-app:7Qm2vX9d";
    static final String PROFILE_IMAGE_PATH = "/api/profile/image";
    private static final int MAX_BODY = 8 * 1024 * 1024;

    private final HttpServer http;
    private final ShopState state = ShopState.load();
    private final ShopApi api = new ShopApi(state);
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private ShopServer(InetSocketAddress address) throws IOException {
        http = HttpServer.create(address, 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    /** Starts a server with a fresh state on the loopback interface; port 0 picks a free port. */
    public static ShopServer start(int port) throws IOException {
        return new ShopServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ShopServer server = new ShopServer(new InetSocketAddress(port));
        System.out.println("Shop server stand-in listening on port " + server.port());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                if (!method.equals("POST")) send(ex, HttpURLConnection.HTTP_BAD_METHOD, "text/plain; charset=utf-8", bytes("POST only"));
                else api(ex, path);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, HttpURLConnection.HTTP_BAD_METHOD, "text/plain; charset=utf-8", bytes("GET only"));
            } else if (path.startsWith("/image/")) {
                image(ex, path.substring(7));
            } else if (path.equals("/banner1.jpg")) {
                image(ex, "banner1.png"); // the home screen's fallback slide
            } else if (path.startsWith("/page/")) {
                page(ex, path.substring(6));
            } else {
                send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=utf-8", bytes("Not found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain; charset=utf-8", bytes("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        boolean upload = path.equals(PROFILE_IMAGE_PATH);
        // The multipart avatar upload (EditProfile, ProfilePhotoActivity) has no Authorization header; it carries the key.
        if (!upload && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"shop\"");
            send(ex, HttpURLConnection.HTTP_UNAUTHORIZED, "application/json; charset=utf-8", bytes("{\"error\":{\"auth\":\"Bad credentials\"}}"));
            return;
        }
        byte[] body = readBody(ex);
        if (body == null) {
            send(ex, HttpURLConnection.HTTP_ENTITY_TOO_LARGE, "text/plain; charset=utf-8", bytes("Request too large"));
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, Multipart.Part> files = new LinkedHashMap<String, Multipart.Part>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String boundary = Multipart.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
        if (boundary != null) {
            for (Map.Entry<String, Multipart.Part> e : Multipart.parse(body, boundary).entrySet()) {
                if (e.getValue().filename != null) files.put(e.getKey(), e.getValue());
                else params.put(e.getKey(), e.getValue().text());
            }
        } else {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null || host.isEmpty() ? baseUrl() : "http://" + host;
        JsonObject reply;
        synchronized (state) {
            reply = api.answer(path, params, Collections.unmodifiableMap(files), base);
        }
        if (reply == null) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "application/json; charset=utf-8", bytes("{\"error\":{\"path\":\"Unknown endpoint\"}}"));
            return;
        }
        send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", bytes(gson.toJson(reply)));
    }

    static boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return decoded.equals(API_CREDENTIALS);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The request body, or null when it is larger than MAX_BODY. */
    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) return null;
        }
        return out.toByteArray();
    }

    /** Adds the fields of an application/x-www-form-urlencoded text (UTF-8 percent encoding). */
    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a field with broken percent encoding is left out
            }
        }
    }

    private void image(HttpExchange ex, String name) throws IOException {
        byte[] data = null;
        if (!name.isEmpty() && !name.contains("/") && !name.contains("..")) {
            synchronized (state) {
                data = state.uploads.get(name);
            }
            if (data == null) data = resource("image/" + name);
        }
        if (data == null) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=utf-8", bytes("No such image"));
            return;
        }
        boolean png = data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P';
        send(ex, HttpURLConnection.HTTP_OK, png ? "image/png" : "image/jpeg", data);
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = ShopServer.class.getResourceAsStream(name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void page(HttpExchange ex, String name) throws IOException {
        ShopState.Page page = state.seed.pages.get(name);
        if (page == null) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=utf-8", bytes("No such page"));
            return;
        }
        String title = html(page.title);
        String doc = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title
                + "</title></head>\n<body><h1>" + title + "</h1>\n<p>" + html(page.text) + "</p></body></html>\n";
        send(ex, HttpURLConnection.HTTP_OK, "text/html; charset=utf-8", bytes(doc));
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }
}
