/*
 * A stand-in for the Leonis API server, which can't be had here; for the tests only, not part of
 * the library. Written from Leonis's own calls, it serves /api/<version>/ on 127.0.0.1:
 * POST auth grants a token for a uid when the application key is the one it was started with;
 * POST and DELETE end_user_extensions store and remove an end user's values, section -> key ->
 * value. A token it did not issue, or has forgotten, gets status code 420 in an HTTP 200 answer.
 */
package co.zenletor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LeonisServer {
  static final int WRONG_KEY = 403;
  static final int NO_TOKEN = 401;
  static final int UNKNOWN_TOKEN = 420;

  private final String applicationKey;
  private final String prefix;
  private final Map<String, String> uidByToken = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Map<String, String>>> valuesByUid = new ConcurrentHashMap<>();
  private HttpServer server;

  public LeonisServer(String applicationKey, String version) {
    this.applicationKey = applicationKey;
    this.prefix = "/api/" + version + "/";
  }

  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The values held for an end user: section -> key -> value. */
  public Map<String, Map<String, String>> values(String uid) {
    return valuesByUid.getOrDefault(uid, new HashMap<String, Map<String, String>>());
  }

  public void forgetTokens() {
    uidByToken.clear();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    String answer = null;
    try {
      Map<String, String> form = form(exchange.getRequestBody());
      if (path.equals(prefix + "auth") && method.equals("POST")) {
        answer = auth(form);
      } else if (path.equals(prefix + "end_user_extensions") && (method.equals("POST") || method.equals("DELETE"))) {
        answer = extensions(exchange.getRequestHeaders().getFirst("Authentication-Token"), method.equals("POST"), form);
      }
    } catch (JSONException e) {
      answer = "{\"status\":{\"code\":400}}";
    }
    if (answer == null) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private String auth(Map<String, String> form) throws JSONException {
    if (!applicationKey.equals(form.get("application_key")) || form.get("uid") == null) {
      return status(WRONG_KEY).toString();
    }
    String token = UUID.randomUUID().toString();
    uidByToken.put(token, form.get("uid"));
    return status(0).put("token", token).toString();
  }

  private String extensions(String token, boolean store, Map<String, String> form) throws JSONException {
    if (token == null) return status(NO_TOKEN).toString();
    String uid = uidByToken.get(token);
    if (uid == null) return status(UNKNOWN_TOKEN).toString();
    Map<String, Map<String, String>> values = valuesByUid.computeIfAbsent(uid, u -> new ConcurrentHashMap<>());
    if (form.containsKey("resources")) {
      // section -> {key: value}; a removal uses only the keys.
      JSONObject resources = new JSONObject(form.get("resources"));
      for (Iterator<String> sections = resources.keys(); sections.hasNext(); ) {
        String section = sections.next();
        JSONObject keys = resources.getJSONObject(section);
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
          String key = it.next();
          change(values, store, section, key, keys.getString(key));
        }
      }
    } else {
      change(values, store, form.get("section"), form.get("key"), form.get("value"));
    }
    return status(0).toString();
  }

  private static void change(Map<String, Map<String, String>> values, boolean store, String section, String key, String value) {
    if (section == null || key == null) return;
    if (store) {
      values.computeIfAbsent(section, s -> new ConcurrentHashMap<>()).put(key, value == null ? "" : value);
    } else if (values.containsKey(section)) {
      values.get(section).remove(key);
    }
  }

  private static JSONObject status(int code) throws JSONException {
    return new JSONObject().put("status", new JSONObject().put("code", code));
  }

  private static Map<String, String> form(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
    Map<String, String> form = new HashMap<>();
    for (String pair : bytes.toString("UTF-8").split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }
}
