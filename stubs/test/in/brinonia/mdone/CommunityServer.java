// Stand-in for the community server's POST /api/push/native, which can't be had here: an HTTPS
// server on 127.0.0.1:443 (stubs/hosts points community.example there; stubs/community.p12 holds
// its key and certificate and is the trust store in surefire's argLine). It answers only the
// Origin https://community.example (else 403) and a request with a session cookie (else 401),
// keeps the devices (FCM tokens) of each session, and renews the session with Set-Cookie on each
// answer, its devices moving along.
package in.brinonia.mdone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

final class CommunityServer {
  /** Each session's devices, by the session cookie's value. */
  static final Map<String, Set<String>> DEVICES = new ConcurrentHashMap<>();
  private static HttpsServer server;
  private CommunityServer() { }
  static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/push/native", CommunityServer::handle);
    server.start();
  }
  private static void handle(HttpExchange exchange) throws IOException {
    String session = null; int code = 200; JSONObject answer = new JSONObject();
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) for (String cookie : header.split(";")) if (cookie.trim().startsWith("session=")) session = cookie.trim().substring(8);
    try {
      if (!"POST".equals(exchange.getRequestMethod())) code = 405;
      else if (!"https://community.example".equals(exchange.getRequestHeaders().getFirst("Origin"))) code = 403;
      else if (session == null || session.isEmpty()) code = 401;
      else {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = body.optString("token", null);
        Set<String> devices = DEVICES.computeIfAbsent(session, s -> ConcurrentHashMap.newKeySet());
        switch (body.optString("action")) {
          case "subscribe": if (token == null) code = 400; else { devices.add(token); answer.put("enabled", true); } break;
          case "remove": devices.clear(); answer.put("enabled", false); break;
          case "status": answer.put("enabled", !devices.isEmpty()); break;
          case "test": answer.put("sent", devices.size()); break;
          default: code = 400;
        }
        if (code == 200) {
          String renewed = UUID.randomUUID().toString(); DEVICES.put(renewed, DEVICES.remove(session));
          exchange.getResponseHeaders().add("Set-Cookie", "session=" + renewed + "; Path=/; Secure; HttpOnly");
        }
      }
    } catch (JSONException e) { code = 400; }
    byte[] bytes = (code == 200 ? answer : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
