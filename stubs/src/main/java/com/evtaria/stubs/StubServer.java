package com.evtaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the Evtaria back-end server, which cannot be had here. A small working
 * replacement on 127.0.0.1 (a free port), used by the tests and the example only: it registers
 * users, hands out tokens, checks them, and keeps each user's events, settings, device info and
 * partner IDs; the profile at /user/1.0 is computed from what that user sent. Errors use the
 * body shape the SDK parses: {"error":"code","error_description":"text"}.
 */
public final class StubServer {

    /** What the server holds for one registered user. */
    public static final class User {
        public final String clientId;
        public final String username;
        final String password;
        public final String paId;
        public final List<String> tokens = new ArrayList<String>();
        public final List<JSONObject> events = new ArrayList<JSONObject>();
        public final Map<String, String> settings = new LinkedHashMap<String, String>();
        public final List<String> partnerIds = new ArrayList<String>();
        public JSONObject device;
        public boolean optedOut;

        User(String clientId, String username, String password, String paId) {
            this.clientId = clientId;
            this.username = username;
            this.password = password;
            this.paId = paId;
        }

        /** The logged events' data (type 601), in the order they came. */
        public List<JSONObject> loggedEvents() throws JSONException {
            return dataOf(601);
        }

        public List<JSONObject> dataOf(int type) throws JSONException {
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (JSONObject event : events) {
                if (event.optInt("type") == type) {
                    result.add(new JSONObject(event.optString("data", "{}")));
                }
            }
            return result;
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    private HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Set<String> disabledClients = new HashSet<String>();

    public StubServer() throws IOException {
        listen(0);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Listens again on the same port, with the same state, after stop(). */
    public void restart(int port) throws IOException {
        listen(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    public synchronized boolean isValidToken(String token) {
        return tokens.containsKey(token);
    }

    /** Forgets every token handed out, so that the next call with one answers 1402. */
    public synchronized void revokeTokens() {
        tokens.clear();
        for (User user : users.values()) {
            user.tokens.clear();
        }
    }

    /** Refuses every call from the users of a client, with 1407. */
    public synchronized void disableClient(String clientId) {
        disabledClients.add(clientId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        parseForm(exchange.getRequestURI().getRawQuery()), request);
            }
        } catch (Failure f) {
            status = f.status;
            body = "{\"error\":\"" + f.code + "\",\"error_description\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":\"1400\",\"error_description\":\"Invalid Data\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String method, String path, Map<String, String> query, String request) throws Failure, JSONException {
        if (path.equals("/personalagent") && method.equals("POST")) {
            return register(parseForm(request));
        }
        if (path.equals("/userlogin") && method.equals("POST")) {
            return login(parseForm(request));
        }
        if (path.startsWith("/optout/")) {
            String paId = path.substring("/optout/".length());
            for (User user : users.values()) {
                if (user.paId != null && user.paId.equals(paId)) {
                    user.optedOut = true;
                }
            }
            return "{}";
        }
        User user = authorize(query.get("access_token"));
        if (path.equals("/events") && method.equals("POST")) {
            return storeEvents(user, request);
        }
        if (path.equals("/settings") && method.equals("POST")) {
            return saveSettings(user, request);
        }
        if (path.equals("/settings")) {
            JSONArray settings = new JSONArray();
            for (Map.Entry<String, String> setting : user.settings.entrySet()) {
                settings.put(new JSONObject().put("name", setting.getKey()).put("value", setting.getValue()));
            }
            return settings.toString();
        }
        if (path.equals("/device") && method.equals("POST")) {
            user.device = new JSONObject(request);
            return new JSONObject().put("device_id", user.device.optString("device_id")).toString();
        }
        if (path.startsWith("/personalagent/partner/")) {
            String partnerId = decode(path.substring("/personalagent/partner/".length()));
            user.partnerIds.add(partnerId);
            return new JSONObject().put("partner_user_id", partnerId).toString();
        }
        if (path.equals("/user/1.0") && method.equals("POST")) {
            return profile(user, new JSONObject(request));
        }
        throw new Failure(404, "1400", "Unknown call " + method + " " + path);
    }

    private String register(Map<String, String> form) throws Failure, JSONException {
        String clientId = form.get("client_id");
        String username = form.get("username");
        String password = form.get("password");
        if (clientId == null || !clientId.matches("\\d+") || username == null || password == null) {
            throw new Failure(400, "1400", "Invalid Data");
        }
        if (users.containsKey(username)) {
            throw new Failure(400, "1311", "User already exists");
        }
        users.put(username, new User(clientId, username, password, form.get("pa_id")));
        return new JSONObject().put("username", username).put("pa_id", form.get("pa_id")).toString();
    }

    private String login(Map<String, String> form) throws Failure, JSONException {
        User user = users.get(form.get("username"));
        if (!"password".equals(form.get("grant_type")) || user == null
                || !user.password.equals(form.get("password")) || !user.clientId.equals(form.get("client_id"))) {
            throw new Failure(400, "1403", "Invalid username or password");
        }
        String token = UUID.randomUUID().toString();
        user.tokens.add(token);
        tokens.put(token, user);
        return new JSONObject().put("access_token", token).put("token_type", "bearer").toString();
    }

    private User authorize(String token) throws Failure, JSONException {
        User user = token == null ? null : tokens.get(token);
        if (user == null) {
            throw new Failure(401, "1402", "Invalid Access Token");
        }
        if (disabledClients.contains(user.clientId)) {
            throw new Failure(403, "1407", "Client Disabled");
        }
        return user;
    }

    private String storeEvents(User user, String request) throws Failure, JSONException {
        JSONArray events;
        try {
            events = new JSONArray(request);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (!event.has("type") || !event.has("data")) {
                    throw new JSONException("event without type or data");
                }
            }
        } catch (JSONException e) {
            throw new Failure(400, "1435", "Invalid event data");
        }
        for (int i = 0; i < events.length(); i++) {
            user.events.add(events.getJSONObject(i));
        }
        return new JSONObject().put("received", events.length()).toString();
    }

    private String saveSettings(User user, String request) throws Failure, JSONException {
        JSONArray operations = new JSONArray(request);
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            if (!"save".equals(operation.optString("operation"))) {
                throw new Failure(400, "1400", "Invalid Data");
            }
            JSONArray data = operation.getJSONArray("data");
            for (int j = 0; j < data.length(); j++) {
                user.settings.put(data.getJSONObject(j).getString("name"), data.getJSONObject(j).getString("value"));
            }
        }
        return new JSONObject().put("saved", user.settings.size()).toString();
    }

    /** The profile: what the user's logged events, sessions and app lists add up to. */
    private String profile(User user, JSONObject request) throws Failure, JSONException {
        if (!user.clientId.equals(request.optString("app_key").split(":")[0])) {
            throw new Failure(400, "1405", "Invalid API token (1405)");
        }
        JSONObject tags = new JSONObject();
        Set<String> sessions = new HashSet<String>();
        for (JSONObject event : user.loggedEvents()) {
            String tag = event.optString("tag");
            if (!"com.evtaria.session".equals(tag)) {
                tags.put(tag, tags.optInt(tag) + 1);
            }
            if (event.has("session")) {
                sessions.add(event.getString("session"));
            }
        }
        int apps = 0;
        for (JSONObject list : user.dataOf(201)) {
            apps = Math.max(apps, list.optJSONArray("apps") == null ? 0 : list.getJSONArray("apps").length());
        }
        JSONObject data = request.optJSONObject("data");
        return new JSONObject().put("user", user.username)
                .put("sessions", sessions.size())
                .put("events", tags)
                .put("installed_apps", apps)
                .put("partner_user_id", data == null ? null : data.opt("partner_user_id"))
                .toString();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
