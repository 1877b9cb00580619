/*
 * Each request passes through one synchronized handler, so the maps are touched by one request at
 * a time; the HTTP method plus the path after "mylink/" picks the action. "oauth/auth" and
 * "oauth/token" need no bearer token, while every other call needs an unexpired access token and
 * acts for the PIN stored in its grant. An auth code is removed when it is exchanged, and each
 * exchange consumes the old refresh token and issues a fresh access and refresh pair. An RPC call
 * is checked against its target device's PIN and logged, then reads or writes that device's kept
 * JSON object.
 */
package com.belretec.somfy.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for the vendor's IoT cloud (iot.Constants.BASE_URL and BASE_URL1), which can't be
 * reached here. A small HTTP server on loopback for every endpoint of iot.SomfyIotRequest, under
 * both "/mylink/" and "/v1/mylink/": it knows a set of devices (id and PIN), hands out auth codes
 * and tokens for them, keeps the device array posted to "info", and answers the JSON-RPC methods
 * of "iapi" from what it keeps. A token grants the devices sharing the PIN it was issued for.
 *
 * Start: java -cp <classes:gson> com.belretec.somfy.stubs.CloudStandIn PORT [DEVICEID:PIN ...]
 * and run the app with -Diot.base.url=http://127.0.0.1:PORT/mylink/
 * -Diot.base.url1=http://127.0.0.1:PORT/v1/mylink/
 */
public class CloudStandIn {

    private static class Grant {
        final String deviceId;
        final int pin;
        final long expiresAt;

        Grant(String deviceId, int pin, long expiresAt) {
            this.deviceId = deviceId;
            this.pin = pin;
            this.expiresAt = expiresAt;
        }
    }

    private static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final JsonPrimitive DONE = new JsonPrimitive(true);

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> devices = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<Long, JsonObject> info = new HashMap<>();
    private final Map<String, StringBuilder> logs = new HashMap<>();
    private final Map<Integer, String> links = new HashMap<>();
    private final Map<Integer, String> clients = new HashMap<>();
    /** Lifetime of access tokens and activation codes, in seconds. */
    public int tokenLifetime = 3600;
    public int tempCodeLifetime = 300;

    public CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] idPin = args[i].split(":");
            cloud.addDevice(idPin[0], Integer.parseInt(idPin[1]));
        }
        cloud.start();
        System.out.println("Cloud stand-in on http://127.0.0.1:" + cloud.getPort() + "/mylink/ and /v1/mylink/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A device the cloud knows, as registered by the device itself. */
    public synchronized void addDevice(String deviceId, int pin) {
        devices.put(deviceId.toUpperCase(Locale.ROOT), pin);
    }

    /** The JSON-RPC calls made for a device so far, a line each: date, method, params. */
    public synchronized String calls(String deviceId) {
        StringBuilder log = logs.get(deviceId.toUpperCase(Locale.ROOT));
        return log == null ? "" : log.toString();
    }

    /** Invalidates every access token issued so far; refresh tokens stay valid. */
    public synchronized void revokeAccessTokens() {
        accessTokens.clear();
    }

    /** The integration client registered (PUT system/client) for the system with this PIN, or null. */
    public synchronized String client(int pin) {
        return clients.get(pin);
    }

    /** The identity linked (POST link) to the system with this PIN, or null. */
    public synchronized String link(int pin) {
        return links.get(pin);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int at = path.indexOf("mylink/");
        String call = ex.getRequestMethod() + " " + (at < 0 ? path : path.substring(at + 7));
        try {
            if (call.equals("POST oauth/auth")) {
                auth(ex, form(body));
                return;
            }
            if (call.equals("POST oauth/token")) {
                token(ex, form(body));
                return;
            }
            Grant grant = bearer(ex);
            if (grant == null) {
                send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
                return;
            }
            switch (call) {
                case "GET info":
                    JsonArray mine = new JsonArray();
                    for (JsonObject device : info.values()) {
                        if (device.has("pin") && device.get("pin").getAsInt() == grant.pin) mine.add(device);
                    }
                    send(ex, 200, "application/json", mine.toString());
                    break;
                case "POST info":
                    for (JsonElement device : JsonParser.parseString(body).getAsJsonArray()) {
                        info.put(device.getAsJsonObject().get("deviceID").getAsLong(), device.getAsJsonObject());
                    }
                    send(ex, 200, "text/plain", "OK");
                    break;
                case "POST link":
                    links.put(grant.pin, JsonParser.parseString(body).getAsJsonObject().get("id").getAsString());
                    send(ex, 200, "text/plain", "OK");
                    break;
                case "PUT system/client":
                    String clientId = JsonParser.parseString(body).getAsJsonObject().get("client_id").getAsString();
                    clients.put(grant.pin, clientId);
                    send(ex, 200, "application/json", "{\"client_id\":\"" + clientId + "\"}");
                    break;
                case "POST iapi":
                    send(ex, 200, "application/json", rpc(grant, JsonParser.parseString(body).getAsJsonObject()).toString());
                    break;
                case "POST ttoken":
                    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    http.setTimeZone(TimeZone.getTimeZone("GMT"));
                    long now = System.currentTimeMillis();
                    ex.getResponseHeaders().set("Date", http.format(new Date(now)));
                    ex.getResponseHeaders().set("Expires", http.format(new Date(now + tempCodeLifetime * 1000L)));
                    send(ex, 200, "text/plain", randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6));
                    break;
                default:
                    send(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
        }
    }

    /**
     * A device the cloud doesn't know is redirected with error=access_denied and no code (the OAuth
     * way), so the app goes on to its next device; a known device with the wrong PIN is refused
     * outright (401), so the app backs off and asks again later.
     */
    private void auth(HttpExchange ex, Map<String, String> form) throws IOException {
        String redirect = form.get("redirect_uri");
        if (redirect == null || !"code".equals(form.get("response_type")) || form.get("device_id") == null) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
            return;
        }
        String deviceId = form.get("device_id").toUpperCase(Locale.ROOT);
        Integer pin = devices.get(deviceId);
        if (pin != null && !String.valueOf(pin).equals(form.get("pin"))) {
            send(ex, 401, "application/json", "{\"error\":\"access_denied\"}");
            return;
        }
        String location;
        if (pin != null) {
            String code = randomString("0123456789abcdef", 20);
            codes.put(code, new Grant(deviceId, pin, System.currentTimeMillis() + 600_000));
            location = redirect + "?code=" + code;
        } else {
            location = redirect + "?error=access_denied";
        }
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "Found. Redirecting to " + location);
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        Grant grant = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = codes.remove(String.valueOf(form.get("code")));
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
        }
        if (grant == null || grant.expiresAt < System.currentTimeMillis()) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = randomString("0123456789abcdef", 32);
        String refresh = randomString("0123456789abcdef", 32);
        accessTokens.put(access, new Grant(grant.deviceId, grant.pin, System.currentTimeMillis() + tokenLifetime * 1000L));
        refreshTokens.put(refresh, new Grant(grant.deviceId, grant.pin, Long.MAX_VALUE));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", access);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", tokenLifetime);
        reply.addProperty("refresh_token", refresh);
        send(ex, 200, "application/json", reply.toString());
    }

    private Grant bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Grant grant = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        return grant == null || grant.expiresAt < System.currentTimeMillis() ? null : grant;
    }

    private JsonObject rpc(Grant grant, JsonObject request) {
        JsonObject reply = new JsonObject();
        if (request.has("jsonrpc")) reply.add("jsonrpc", request.get("jsonrpc"));
        reply.add("id", request.get("id"));
        try {
            reply.add("result", execute(grant, request));
        } catch (RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            reply.add("error", error);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -32602);
            error.addProperty("message", "Invalid params");
            reply.add("error", error);
        }
        return reply;
    }

    private JsonElement execute(Grant grant, JsonObject request) throws RpcError {
        String method = request.get("method").getAsString();
        JsonElement params = request.get("params");
        String target = params.isJsonArray() ? params.getAsJsonArray().get(0).getAsString()
                : params.getAsJsonObject().get("targetID").getAsString();
        String deviceId = target.split("\\.")[0].toUpperCase(Locale.ROOT);
        Integer pin = devices.get(deviceId);
        if (pin == null) throw new RpcError(-32602, "Unknown target " + target);
        if (pin != grant.pin || (request.has("pin") && request.get("pin").getAsInt() != pin)) {
            throw new RpcError(-32001, "Not authorized for " + target);
        }
        logs.computeIfAbsent(deviceId, k -> new StringBuilder())
                .append(new Date()).append(' ').append(method).append(' ').append(params).append('\n');
        JsonObject device = device(deviceId);
        switch (method) {
            case "move.up": case "move.down": case "move.stop": case "move.tiltup": case "move.tiltdown":
                Integer.parseInt(target.split("\\.")[1]);
                return DONE;
            case "status.ping":
                return DONE;
            case "scene.run":
                find(device, "scenes", params.getAsJsonObject().get("sceneID"));
                return DONE;
            case "config.scene.list":
                return list(device, "scenes", "sceneID");
            case "config.scene.get":
                return find(device, "scenes", params.getAsJsonObject().get("sceneID"));
            case "config.scene.set":
                return set(device, "scenes", "sceneID", "scenesLastModifiedTimestamp", params.getAsJsonObject());
            case "config.scene.delete":
                return delete(device, "scenes", "sceneID", "scenesLastModifiedTimestamp", params.getAsJsonObject());
            case "config.schedule.list":
                return list(device, "events", "scheduleID");
            case "config.schedule.get":
                return find(device, "events", params.getAsJsonObject().get("scheduleID"));
            case "config.schedule.set":
                return set(device, "events", "scheduleID", "timedEventsLastModifiedTimestamp", params.getAsJsonObject());
            case "config.schedule.delete":
                return delete(device, "events", "scheduleID", "timedEventsLastModifiedTimestamp", params.getAsJsonObject());
            case "mylink.status.info":
                JsonArray channels = new JsonArray();
                for (JsonElement c : array(device, "channels")) {
                    JsonObject channel = new JsonObject();
                    channel.addProperty("targetID", deviceId + "." + (c.getAsJsonObject().get("idx").getAsInt() + 1));
                    channel.add("name", c.getAsJsonObject().get("name"));
                    channel.add("type", c.getAsJsonObject().get("type"));
                    channels.add(channel);
                }
                return channels;
            case "mylink.log.get":
                return new JsonPrimitive(logs.get(deviceId).toString());
            default:
                throw new RpcError(-32601, "Method not found");
        }
    }

    /** The kept device object, made when none was posted yet. */
    private JsonObject device(String deviceId) {
        return info.computeIfAbsent(Long.parseLong(deviceId, 16), id -> {
            JsonObject device = new JsonObject();
            device.addProperty("deviceID", id);
            device.addProperty("pin", devices.get(deviceId));
            return device;
        });
    }

    private static JsonArray array(JsonObject device, String key) {
        if (!device.has(key)) device.add(key, new JsonArray());
        return device.getAsJsonArray(key);
    }

    /** The ids of the kept scenes or schedules, each with its name (the integration report lists them). */
    private static JsonArray list(JsonObject device, String key, String idName) {
        JsonArray ids = new JsonArray();
        for (JsonElement item : array(device, key)) {
            JsonObject id = new JsonObject();
            id.add(idName, item.getAsJsonObject().get("id"));
            id.add("name", item.getAsJsonObject().get("name"));
            ids.add(id);
        }
        return ids;
    }

    private static JsonObject find(JsonObject device, String key, JsonElement id) throws RpcError {
        for (JsonElement item : array(device, key)) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id.getAsString())) return item.getAsJsonObject();
        }
        throw new RpcError(-32602, "Invalid params");
    }

    private static JsonElement set(JsonObject device, String key, String idName, String tsName, JsonObject params) {
        JsonObject item = params.deepCopy();
        item.remove("targetID");
        item.remove("auth");
        item.add("id", item.remove(idName));
        int now = (int) (System.currentTimeMillis() / 1000);
        if (!item.has("lastMod")) item.addProperty("lastMod", now);
        remove(array(device, key), item.get("id"));
        array(device, key).add(item);
        device.addProperty(tsName, now);
        return DONE;
    }

    private static JsonElement delete(JsonObject device, String key, String idName, String tsName, JsonObject params) throws RpcError {
        if (!remove(array(device, key), params.get(idName))) throw new RpcError(-32602, "Invalid params");
        device.addProperty(tsName, (int) (System.currentTimeMillis() / 1000));
        return DONE;
    }

    private static boolean remove(JsonArray items, JsonElement id) {
        for (Iterator<JsonElement> it = items.iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get("id").getAsString().equals(id.getAsString())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private String randomString(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
