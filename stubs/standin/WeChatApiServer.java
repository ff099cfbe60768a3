// Stand-in for WeChat's sign-in web API at https://api.weixin.qq.com: an HTTP server on this
// machine's loopback address that serves sns/oauth2/access_token, sns/oauth2/refresh_token and
// sns/userinfo for the one user it is given for a code. It routes https://api.weixin.qq.com to
// itself inside this JVM; the system property weixin.api.port holds the port it listens on.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatApiServer {
    private static final String HOST = "api.weixin.qq.com";
    private static final String PORT = "weixin.api.port";
    private static final String ERROR = "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";

    private final HttpServer server;
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<String, JSONObject>();

    /** The user answers for code once; user holds openid, unionid, nickname, sex and headimgurl. */
    public WeChatApiServer(String code, JSONObject user) throws IOException {
        codes.put(code, user);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/", this::handle);
        server.start();
        route(server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // Every failure gets the same errcode 40001 with HTTP 200, whereas WeChat's API reports a
        // separate errcode for each kind of failure.
        String body = ERROR;
        try {
            JSONObject user;
            // Only the code parameter is read; appid, secret and grant_type are ignored, though
            // WeChat's API requires them.
            if (path.equals("/sns/oauth2/access_token") && (user = codes.remove(query.getOrDefault("code", ""))) != null) {
                body = issue(user);
            } else if (path.equals("/sns/oauth2/refresh_token") && (user = refreshTokens.get(query.getOrDefault("refresh_token", ""))) != null) {
                body = issue(user);
            } else if (path.equals("/sns/userinfo") && (user = accessTokens.get(query.getOrDefault("access_token", ""))) != null
                    && user.getString("openid").equals(query.get("openid"))) {
                body = user.toString();
            }
        } catch (JSONException e) {
            body = ERROR;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String issue(JSONObject user) throws JSONException {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, user);
        refreshTokens.put(refreshToken, user);
        // expires_in says 7200, but no token here ever lapses, unlike WeChat's access tokens.
        return new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
                .put("refresh_token", refreshToken).put("openid", user.getString("openid")).toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A JVM takes one URL handler factory: the first server sets it, later ones move the port. */
    private static void route(int port) throws IOException {
        if (System.getProperty(PORT) == null) {
            // made before the factory is set, so it keeps the JDK's https handler for other hosts
            final URL direct = new URL("https://" + HOST + "/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOST.equals(url.getHost())) {
                        return new URL(direct, url.toExternalForm()).openConnection();
                    }
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                            Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            });
        }
        System.setProperty(PORT, String.valueOf(port));
    }
}
