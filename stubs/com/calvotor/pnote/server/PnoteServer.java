/*
 * Replacement for the Pnote push server (https://push-api.example/, which can't be had here): a
 * small working server on 127.0.0.1. It checks each request's OAuth 1.0 HMAC-SHA1 signature
 * against the app's secret key (401 when it does not match), keeps the devices, messages and
 * notifications that the seven API paths send, and answers from them in JSON.
 * Start it with
 *     java -cp target/classes com.calvotor.pnote.server.PnoteServer <port> <appId> <secretKey>
 * (port 0 takes a free one) and point the app at it with -Dpnote.base_url=<the printed URL>.
 */
package com.calvotor.pnote.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every path through one context: each request's body fields are parsed, the signature is
 * checked, and answer() then reads and updates the three public stores, which other code in the
 * same process can also read directly.
 */
public class PnoteServer implements HttpHandler {
    /** Devices by device_id: token, guid, noah_id, tags and the other fields sent. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** Messages by mid, each with its read count under "read". */
    public final Map<String, Map<String, String>> messages = new ConcurrentHashMap<>();
    /**
     * Notifications in the order they were registered; each entry's id is its 1-based position at
     * registration, so the first one gets "1".
     */
    public final List<Map<String, String>> notifications = new CopyOnWriteArrayList<>();

    private final String appId;
    private final String secretKey;
    private final HttpServer http;

    public PnoteServer(int port, String appId, String secretKey) throws IOException {
        this.appId = appId;
        this.secretKey = secretKey;
        // Binds to loopback only; with port 0 the system picks a free port, which baseUrl() reads
        // back from the bound address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        PnoteServer server = new PnoteServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Pnote server replacement at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Synchronized so requests run one at a time; otherwise two requests could read the same map
     * or list size and hand out the same mid or notification id.
     */
    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        // Sorted by name, and a repeated name keeps its last value. A pair without '=' or with an
        // empty name (eq is 0) is dropped, so an empty body gives no fields.
        Map<String, String> fields = new TreeMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
        int status = 401;
        String answer = "{\"error\":\"bad signature\"}";
        if (signed(ex.getRequestMethod(), url, ex.getRequestHeaders().getFirst("Authorization"), fields)) {
            // These two are checked by the signature but are not stored or echoed in answers.
            fields.remove("app_id");
            fields.remove("api_version");
            answer = answer(ex.getRequestURI().getPath().substring(1), fields);
            status = answer == null ? 404 : 200;
            answer = answer == null ? "{\"error\":\"not found\"}" : answer;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** OAuth 1.0 HMAC-SHA1 over the method, the URL reached and the header and body fields. */
    private boolean signed(String method, String url, String header, Map<String, String> fields) {
        try {
            Map<String, String> all = new TreeMap<>();
            // Parses a header of the form OAuth k="v", k2="v2". Quotes are stripped and names and
            // values are percent-decoded. A part without '=' makes kv[1] throw, which is caught
            // below and gives 401.
            for (String part : header == null ? new String[0] : header.replaceFirst("^OAuth ", "").split(", ")) {
                String[] kv = part.split("=", 2);
                all.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
            }
            String signature = all.remove("oauth_signature");
            // Both the header's consumer key and the body's app_id must equal this server's appId;
            // without a header there is no signature, so the answer is 401.
            if (signature == null || !appId.equals(all.get("oauth_consumer_key")) || !appId.equals(fields.get("app_id"))) {
                return false;
            }
            // Body fields override header fields of the same name. The TreeMap orders the pairs by
            // name, for example app_id=a&device_id=d1&oauth_consumer_key=a&..., and only the
            // values are encoded.
            all.putAll(fields);
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, String> e : all.entrySet()) {
                params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(enc(e.getValue()));
            }
            String base = method + "&" + enc(url) + "&" + enc(params.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is the secret followed by "&" and an empty token secret, as OAuth 1.0 forms
            // it when there is no token.
            mac.init(new SecretKeySpec((secretKey + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return signature.equals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return false;
        }
    }

    private static String enc(String value) throws IOException {
        // URLEncoder writes a space as "+", but OAuth percent-encoding needs "%20": "a b" becomes
        // "a%20b".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /** The answer for one path, or null for an unknown path, device or mid. */
    private String answer(String path, Map<String, String> fields) throws IOException {
        String deviceId = fields.get("device_id");
        // Starts as a copy of the request fields; each case either stores it or replaces it with a
        // merged copy of a stored record.
        Map<String, String> record = new TreeMap<>(fields);
        switch (path) {
            case "device/regist":
                if (deviceId == null) {
                    return null;
                }
                // Merges onto the stored device, so fields that are not resent are kept:
                // {device_id=d1, token=t} plus {device_id=d1, tag=x} keeps both token and tag.
                if (devices.containsKey(deviceId)) {
                    record = new TreeMap<>(devices.get(deviceId));
                    record.putAll(fields);
                }
                devices.put(deviceId, record);
                return json(record);
            case "device/unregist":
                // Answers with the removed record; an unknown device gives 404.
                return deviceId == null || !devices.containsKey(deviceId) ? null : json(devices.remove(deviceId));
            case "tag/regist":
                // Unlike device/regist, this path only updates a device that already exists.
                if (deviceId == null || !devices.containsKey(deviceId)) {
                    return null;
                }
                record = new TreeMap<>(devices.get(deviceId));
                record.putAll(fields);
                devices.put(deviceId, record);
                return json(record);
            case "message/regist":
                // The app sends the message text URL-encoded within the encoded body.
                record.put("message", URLDecoder.decode(fields.getOrDefault("message", ""), "UTF-8"));
                // Messages are never removed, so mids run 1, 2, 3 in the order they are
                // registered.
                record.put("mid", String.valueOf(messages.size() + 1));
                record.put("read", "0");
                messages.put(record.get("mid"), record);
                return json(record);
            case "message/counter":
                // A missing mid becomes the key "null", which finds no message and so gives 404.
                Map<String, String> message = messages.get(String.valueOf(fields.get("mid")));
                if (message == null || deviceId == null) {
                    return null;
                }
                record = new TreeMap<>(message);
                // Adds one to the read count ("0" becomes "1") in a new map that replaces the
                // stored one, so the stored map itself is never changed.
                record.put("read", String.valueOf(Integer.parseInt(message.get("read")) + 1));
                messages.put(record.get("mid"), record);
                return json(record);
            case "notification/regist":
                record.put("id", String.valueOf(notifications.size() + 1));
                notifications.add(record);
                return json(record);
            case "notification/list":
                // Echoes the request fields plus a snapshot of all notifications; a request field
                // named notifications is overwritten by that list.
                Map<String, Object> list = new TreeMap<>(fields);
                list.put("notifications", new ArrayList<>(notifications));
                return json(list);
            default:
                return null;
        }
    }

    /**
     * Maps become objects in their iteration order (sorted for TreeMaps) and lists become arrays.
     * Every other value is written as a string, so read counts and ids come out as "1", not 1.
     */
    private static String json(Object value) {
        StringBuilder b = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                b.append(b.length() == 0 ? "[" : ",").append(json(item));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        b.append('"');
        for (char c : String.valueOf(value).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
