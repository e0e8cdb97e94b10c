// Stand-in for a third-party API and its token endpoints (OAuth client credentials, the platform's OpenAPI tokens): a JDK HttpServer on 127.0.0.1.
package thirdparty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API, under four prefixes that differ only in the credential they ask for:
 * /open (none), /key (header X-API-Key or query api_key = demo-key), /oauth (query access_token from /oauth2/token),
 * /cosmic (header accesstoken from the platform's token endpoints; replies wrapped as {errorCode, message, data}).
 * Each answers any method and path with what it received: {method, path, query, headers, body}; a path ending in
 * /fail answers 500. Token endpoints: POST /oauth2/token (form: grant_type=client_credentials, client_id, client_secret),
 * POST /ierp/api/getAppToken.do then /ierp/api/login.do (JSON, state/data), POST /ierp/kapi/oauth2/getToken (JSON, errorCode/data).
 */
public class ThirdPartyApiStandIn {

    public static final String API_KEY = "demo-key";
    public static final String CLIENT_ID = "gai-client";
    public static final String CLIENT_SECRET = "gai-secret";
    public static final String USER = "administrator";

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    private ThirdPartyApiStandIn() {
    }

    /** Binds 127.0.0.1 at the port (0 = any free one) once, and gives back the bound port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", ThirdPartyApiStandIn::handle);
            s.start();
            server = s;
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[thirdapi] " + method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> query = decodeForm(rawQuery);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        try {
            if (path.equals("/oauth2/token")) {
                Map<String, String> form = decodeForm(body);
                // Only client_id and client_secret in the form body are checked, so a client that
                // authenticates with HTTP Basic, which OAuth 2.0 token endpoints must support for
                // clients with a password, is refused here. Any request method is taken, and a
                // wrong grant_type also gets 401 invalid_client, where the standard answers 400
                // unsupported_grant_type.
                if (!"client_credentials".equals(form.get("grant_type")) || !credentials(form.get("client_id"), form.get("client_secret"))) {
                    reply(ex, 401, new JSONObject().fluentPut("error", "invalid_client").fluentPut("error_description", "unknown client"));
                } else {
                    // The reply says the token lasts 3600 seconds, but issued tokens stay in
                    // TOKENS until the process ends and are never refused for age here.
                    reply(ex, 200, new JSONObject().fluentPut("access_token", token("oa")).fluentPut("token_type", "bearer")
                            .fluentPut("expires_in", 3600).fluentPut("scope", form.get("scope")));
                }
            } else if (path.endsWith("/api/getAppToken.do")) {
                JSONObject req = JSON.parseObject(body);
                reply(ex, 200, credentials(req.getString("appId"), req.getString("appSecret"))
                        ? new JSONObject().fluentPut("state", "success").fluentPut("data", new JSONObject().fluentPut("app_token", token("app")))
                        : new JSONObject().fluentPut("state", "error").fluentPut("errorMsg", "appId or appSecret wrong"));
            } else if (path.endsWith("/api/login.do")) {
                JSONObject req = JSON.parseObject(body);
                boolean ok = TOKENS.contains(req.getString("apptoken")) && USER.equals(req.getString("user"));
                reply(ex, 200, ok
                        ? new JSONObject().fluentPut("state", "success").fluentPut("data", new JSONObject().fluentPut("access_token", token("at")))
                        : new JSONObject().fluentPut("state", "error").fluentPut("errorMsg", "login failed"));
            } else if (path.endsWith("/oauth2/getToken")) {
                JSONObject req = JSON.parseObject(body);
                boolean ok = credentials(req.getString("client_id"), req.getString("client_secret")) && USER.equals(req.getString("username"))
                        && req.getString("nonce") != null && req.getString("timestamp") != null;
                reply(ex, 200, ok
                        ? new JSONObject().fluentPut("errorCode", "0").fluentPut("data", new JSONObject().fluentPut("access_token", token("at")))
                        : new JSONObject().fluentPut("errorCode", "401").fluentPut("message", "client_id or client_secret wrong"));
            } else if (path.endsWith("/fail")) {
                reply(ex, 500, new JSONObject().fluentPut("error", "internal error"));
            } else if (!allowed(path, ex, query)) {
                reply(ex, 401, new JSONObject().fluentPut("error", "unauthorized"));
            } else {
                JSONObject echo = new JSONObject(true);
                echo.put("method", method);
                echo.put("path", path);
                echo.put("query", query);
                echo.put("headers", headers(ex));
                echo.put("body", contentType != null && contentType.startsWith("application/json") ? JSON.parse(body)
                        : contentType != null && contentType.startsWith("application/x-www-form-urlencoded") ? decodeForm(body) : body);
                reply(ex, 200, path.startsWith("/cosmic/")
                        ? new JSONObject(true).fluentPut("errorCode", "0").fluentPut("message", "").fluentPut("data", echo) : echo);
            }
        } catch (RuntimeException e) {
            reply(ex, 400, new JSONObject().fluentPut("error", String.valueOf(e)));
        }
    }

    private static boolean allowed(String path, HttpExchange ex, Map<String, String> query) {
        if (path.startsWith("/key/")) {
            return API_KEY.equals(ex.getRequestHeaders().getFirst("X-API-Key")) || API_KEY.equals(query.get("api_key"));
        } else if (path.startsWith("/oauth/")) {
            // Only the access_token query parameter counts. A bearer token in the Authorization
            // header, which OAuth 2.0 resource servers must accept, gets 401 here.
            return TOKENS.contains(query.get("access_token"));
        } else if (path.startsWith("/cosmic/")) {
            return TOKENS.contains(ex.getRequestHeaders().getFirst("accesstoken"));
        }
        return true;
    }

    private static boolean credentials(String id, String secret) {
        return CLIENT_ID.equals(id) && CLIENT_SECRET.equals(secret);
    }

    private static String token(String prefix) {
        String t = prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
        TOKENS.add(t);
        return t;
    }

    // The headers a tool call sets: the spec's and configured ones (X-...), the credential, the content type, gaiParams.
    private static Map<String, String> headers(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            String name = h.getKey().toLowerCase();
            if (name.startsWith("x-") || name.equals("accesstoken") || name.equals("content-type") || name.equals("gaiparams")) {
                out.put(name, h.getValue().get(0));
            }
        }
        return out;
    }

    private static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
