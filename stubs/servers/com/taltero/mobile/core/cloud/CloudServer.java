package com.taltero.mobile.core.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud servers, for tests and the start: a small HTTP server on loopback that the
 * app reaches through the system property "cloud.server" (CloudConfig). The sign-in (token
 * service) is a plain stand-in: it signs in the accounts added to it and issues tokens. Cloud
 * search answers from its own word list (reading to words), and the web dictionary from its own
 * dictionaries (word to definition). Requests other than sign-in carry an issued token (X-Token).
 */
public final class CloudServer {
    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<String>> words = new HashMap<>();
    private final Map<String, String> dictionaryTitles = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> dictionaries = new HashMap<>();
    private String uploaded;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to set as "cloud.server". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    /** Adds words to the word list of the cloud search, under their reading. */
    public synchronized void addWords(String reading, List<String> found) {
        words.put(reading, found);
    }

    /** Adds an entry to a web dictionary, which is listed under its title. */
    public synchronized void addEntry(String dictionary, String title, String word, String definition) {
        dictionaryTitles.put(dictionary, title);
        dictionaries.computeIfAbsent(dictionary, k -> new LinkedHashMap<>()).put(word, definition);
    }

    /** The last cloud dictionary sent up (its JSON), or null. */
    public synchronized String getUploaded() {
        return uploaded;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        String reply = "";
        synchronized (this) {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            long micros = System.currentTimeMillis() * 1000L;
            exchange.getResponseHeaders().add("X-Server-MicroSec", "t=" + micros);
            try {
                if (path.equals("/clock/")) {
                    reply = "";
                } else if (path.equals("/token/login")) {
                    String[] credentials = basic(exchange.getRequestHeaders().getFirst("Authorization"));
                    boolean known = credentials != null && (q.containsKey("serial")
                            ? credentials[1].equals(accounts.get(credentials[0]))
                            : credentials[0].equals(tokens.get(credentials[1])));
                    if (!known) {
                        status = 401;
                    } else {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, credentials[0]);
                        reply = new JSONObject().put("token", token).toString();
                    }
                } else if (!tokens.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")))) {
                    status = 401;
                } else if (path.equals("/search")) {
                    JSONArray found = new JSONArray();
                    List<String> list = words.get(q.get("q"));
                    if (list != null) {
                        for (String word : list) {
                            found.put(new JSONObject().put("text", word).put("ids", new JSONArray().put("1")));
                        }
                    }
                    reply = new JSONObject().put("words", found).toString();
                } else if (path.equals("/dic/nantoka")) {
                    uploaded = new String(body, StandardCharsets.UTF_8);
                } else if (path.equals("/dictionaries")) {
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, String> e : dictionaryTitles.entrySet()) {
                        list.put(new JSONObject().put("key", e.getKey()).put("title", e.getValue()));
                    }
                    reply = new JSONObject().put("dictionaries", list).toString();
                } else if (path.equals("/webdic/search")) {
                    JSONObject results = new JSONObject();
                    for (Map.Entry<String, Map<String, String>> e : dictionaries.entrySet()) {
                        if (e.getValue().containsKey(q.get("q"))) {
                            results.put(e.getKey(), q.get("q"));
                        }
                    }
                    reply = new JSONObject().put("results", results).toString();
                } else if (path.equals("/webdic/pages")) {
                    String definition = dictionaries.getOrDefault(q.get("dic"), new HashMap<>()).get(q.get("ref"));
                    JSONArray pages = new JSONArray();
                    if (definition != null && "0".equals(q.get("start"))) {
                        pages.put(page(q.get("dic"), q.get("ref"), definition));
                    }
                    reply = new JSONObject().put("total", definition == null ? 0 : 1).put("pages", pages).toString();
                } else if (path.startsWith("/webdic/page/")) {
                    String[] parts = path.substring("/webdic/page/".length()).split("/", 2);
                    String word = parts.length < 2 ? null : parts[1].replace(".json", "");
                    String definition = dictionaries.getOrDefault(parts[0], new HashMap<>()).get(word);
                    if (definition == null) {
                        status = 404;
                    } else {
                        reply = page(parts[0], word, definition).toString();
                    }
                } else {
                    status = 404;
                }
            } catch (JSONException e) {
                status = 500;
            }
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static JSONObject page(String dictionary, String word, String definition)
            throws JSONException, IOException {
        return new JSONObject().put("title", word)
                .put("content", "<h1>" + word + "</h1><p>" + definition + "</p>")
                .put("url", "/webdic/page/" + dictionary + "/" + URLEncoder.encode(word, "UTF-8") + ".json")
                .put("type", 1);
    }

    private static String[] basic(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
