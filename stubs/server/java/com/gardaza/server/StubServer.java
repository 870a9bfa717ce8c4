package com.gardaza.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A stand-in for the app's backend (not the real server): a small HTTP server on 127.0.0.1 that
 * answers the app's form-encoded POSTs to {@code /api/<name>} with JSON, keeps its users, ledger,
 * OTPs, tickets and uploads in memory (seeded from {@code stubs/server/data.json}, or the file in
 * the system property {@code gardaza.data}), and serves placeholder images for the image URLs it
 * hands out. The endpoints live in one class per area; each registers its handlers here.
 */
public class StubServer {

    /** One endpoint: reads the request, answers a JSON object. */
    interface Api {
        JsonObject call(Req r) throws Exception;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store store;
    private final HttpServer http;
    private final Map<String, Api> apis = new HashMap<>();

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        SpineApi.register(this);
        LoginApi.register(this);
        NetworkApi.register(this);
        SupportApi.register(this);
        ContentApi.register(this);
        TaskApi.register(this);
        EarnApi.register(this);
        ProfileApi.register(this);
        TransferApi.register(this);
    }

    /** Starts a server on the port (0 = a free one) with the seed data file. */
    public static StubServer start(int port) throws IOException {
        String path = System.getProperty("gardaza.data", "stubs/server/data.json");
        StubServer server = new StubServer(port, Store.load(new File(path)));
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    /** The last OTP the stand-in sent: the text of the SMS the phone gets (the start command's sms step). */
    public String lastOtp() {
        synchronized (store) {
            return store.lastOtp;
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    void on(String name, Api api) {
        apis.put(name, api);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                Api api = apis.get(path.substring(5));
                Req r = new Req(store, form(ex), "http://" + host(ex));
                JsonObject reply;
                int code = 200;
                if (api == null) {
                    reply = fail("Unknown request: " + path.substring(5));
                    code = 404;
                } else {
                    synchronized (store) {
                        try {
                            reply = api.call(r);
                        } catch (IllegalArgumentException e) {
                            reply = fail(e.getMessage());
                        }
                    }
                }
                send(ex, code, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", placeholderPng(path.substring(5, path.length() - 4)));
            } else if (path.startsWith("/files/") && path.endsWith(".png")) {
                // The app's image path (APIConstant.IMAGE_PATH): a placeholder named by the file.
                String file = path.substring(path.lastIndexOf('/') + 1);
                send(ex, 200, "image/png", placeholderPng(file.substring(0, file.length() - 4)));
            } else if (path.startsWith("/upload/") && store.uploads.containsKey(path.substring(8))) {
                byte[] bytes = store.uploads.get(path.substring(8));
                boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
                send(ex, 200, jpeg ? "image/jpeg" : "image/png", bytes);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    GSON.toJson(fail("Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null && !host.isEmpty() ? host : "127.0.0.1:" + http.getAddress().getPort();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The query string and a form-encoded body, decoded as UTF-8. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parse(String encoded, Map<String, String> into) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // ---------------------------------------------------------------- requests and replies

    /** One API request: its parameters, and the server address its image URLs start with. */
    static final class Req {
        final Store store;
        final Map<String, String> params;
        final String base;

        Req(Store store, Map<String, String> params, String base) {
            this.store = store;
            this.params = params;
            this.base = base;
        }

        /** The parameter, or "" when absent. */
        String p(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** The parameter as a whole number (decimals cut), or -1 when it is none. */
        int num(String name) {
            try {
                return (int) Double.parseDouble(p(name).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** The user named by user_id, or null. */
        Store.User user() {
            return store.users.get(p("user_id"));
        }

        /** A path of this server ("/img/x.png") made absolute; anything else as it is. */
        String url(String path) {
            return path != null && path.startsWith("/") ? base + path : (path == null ? "" : path);
        }

        /** A copy of a data-file list with the named image fields made absolute. */
        JsonArray urls(JsonArray items, String... fields) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : items) {
                JsonObject o = item.getAsJsonObject().deepCopy();
                for (String field : fields) {
                    if (o.has(field)) {
                        o.addProperty(field, url(o.get(field).getAsString()));
                    }
                }
                copy.add(o);
            }
            return copy;
        }
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        if (message != null) {
            o.addProperty("message", message);
        }
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "fail");
        o.addProperty("message", message);
        return o;
    }

    /** A refused credit: "fail" with content.out_click (what was done today) and content.is_block. */
    static JsonObject refused(String message, int outClick, boolean blocked) {
        JsonObject o = fail(message);
        JsonObject content = new JsonObject();
        content.addProperty("out_click", String.valueOf(outClick));
        content.addProperty("is_block", blocked);
        o.add("content", content);
        return o;
    }

    static JsonObject unknownUser() {
        return fail("Unknown user. Please login again.");
    }

    // ---------------------------------------------------------------- placeholder images

    /**
     * A 96x96 PNG: a filled circle on a light ground. A name ending in "-rrggbb" gives that
     * colour (the captcha images use it), any other name a colour derived from the name.
     */
    static byte[] placeholderPng(String name) throws IOException {
        int rgb;
        if (name.matches(".*-[0-9a-fA-F]{6}")) {
            rgb = Integer.parseInt(name.substring(name.length() - 6), 16);
        } else {
            int h = name.hashCode();
            rgb = ((40 + (h & 0x9f)) << 16) | ((40 + ((h >> 8) & 0x9f)) << 8) | (40 + ((h >> 16) & 0x9f));
        }
        int size = 96;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                int dx = x - size / 2, dy = y - size / 2;
                int c = dx * dx + dy * dy <= 40 * 40 ? rgb : 0xf2f2f2;
                raw.write(c >> 16);
                raw.write((c >> 8) & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
