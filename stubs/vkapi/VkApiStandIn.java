/*
 * Stand-in for VK's API server (https://api.vk.com/method/...), which this machine can't reach.
 * It answers newsfeed.search on a loopback port from a posts file kept in VK's own JSON field
 * names, and points the JVM's https URLs at that port, so the real VK SDK reaches it.
 */
package vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkApiStandIn {

    /** The parameters of each request received, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Path posts;

    /**
     * Binds a free loopback port and points https at it. Requests that come before start() wait in
     * the port's backlog.
     */
    public VkApiStandIn(Path posts) throws IOException {
        this.posts = posts;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/method/newsfeed.search", this::newsfeedSearch);
        System.setProperty("vkapi.port", String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("vkapi.port"), u.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySetInThisJvm) {
            // The handler reads the port property on each connection, so the first one serves.
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void newsfeedSearch(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        requests.add(params);
        byte[] body;
        try {
            body = answer(params).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The search's response, or VK's error object when the posts file can't be read. */
    private JSONObject answer(Map<String, String> params) throws JSONException {
        JSONObject file;
        try {
            file = new JSONObject(Files.readString(posts));
        } catch (IOException | JSONException unreadable) {
            JSONArray requestParams = new JSONArray();
            for (Map.Entry<String, String> p : params.entrySet()) {
                requestParams.put(new JSONObject().put("key", p.getKey()).put("value", p.getValue()));
            }
            return new JSONObject().put("error", new JSONObject().put("error_code", 10)
                    .put("error_msg", "Internal server error").put("request_params", requestParams));
        }
        return new JSONObject().put("response", search(file, params));
    }

    /** Posts whose text holds every word of q, newest first, count of them from start_from. */
    private static JSONObject search(JSONObject file, Map<String, String> params) throws JSONException {
        String[] words = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> found = new ArrayList<>();
        JSONArray items = file.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String text = item.getString("text").toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(item);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));

        int from = Integer.parseInt(params.getOrDefault("start_from", "0"));
        int to = Math.min(found.size(), from + Integer.parseInt(params.getOrDefault("count", "30")));
        JSONArray page = new JSONArray();
        List<Long> authors = new ArrayList<>();
        for (int i = from; i < to; i++) {
            page.put(found.get(i));
            authors.add(found.get(i).getLong("from_id"));
        }
        // Here next_from is the decimal offset of the next page, while VK's own next_from is an
        // opaque string that callers only pass back as start_from.
        JSONObject response = new JSONObject().put("count", found.size()).put("next_from", String.valueOf(to)).put("items", page);
        if ("1".equals(params.get("extended"))) {
            response.put("profiles", authorsOf(file.getJSONArray("profiles"), authors, 1));
            response.put("groups", authorsOf(file.getJSONArray("groups"), authors, -1));
        }
        return response;
    }

    /** The entries whose id, times sign, is among the page's from_id values. */
    private static JSONArray authorsOf(JSONArray all, List<Long> fromIds, int sign) throws JSONException {
        JSONArray used = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (fromIds.contains(sign * all.getJSONObject(i).getLong("id"))) {
                used.put(all.getJSONObject(i));
            }
        }
        return used;
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
