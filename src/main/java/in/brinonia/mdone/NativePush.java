/*
 * Bridges the site's JavaScript to device push registration. A web message listener named
 * MDOneAndroidPush accepts JSON requests that carry an id and an action, and each answer is posted
 * back with that id. The mdone_push preferences keep two flags: off records an opt-out and
 * registered records a successful server subscription. allowed combines both flags with the system
 * permission to gate incoming pushes. Server calls run one at a time on a single background thread
 * and carry the WebView's cookies. A shared epoch counter lets logout or disable invalidate a
 * subscription that is still in flight.
 */
package in.brinonia.mdone;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class NativePush {
  /**
   * PERMISSION is the request code that MainActivity matches before calling permissionResult.
   */
  static final String CHANNEL = "mdone_community"; static final int PERMISSION = 81; private static final String API = "https://community.example/api/push/native";
  // Bumped on logout/disable so that in-flight subscriptions are discarded.
  private static final AtomicLong epoch = new AtomicLong(); private final Activity activity; private Runnable permissionResult; private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
  NativePush(Activity activity, WebView web) {
    this.activity = activity; NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Community updates", NotificationManager.IMPORTANCE_DEFAULT));
    // Without WEB_MESSAGE_LISTENER support no bridge is installed and the page's requests have
    // nowhere to go. The allowed-origin set limits injection to the site.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(web, "MDOneAndroidPush", Collections.singleton("https://community.example"), (view, message, origin, mainFrame, replyProxy) -> {
      // The origin is checked again and subframes are ignored, so only the site's top page can
      // drive registration.
      if (!mainFrame || !"https".equals(origin.getScheme()) || !"community.example".equals(origin.getHost())) return;
      // Missing fields become empty strings, and an empty action fails in run. An id over 30
      // characters, or a body that is not JSON, is dropped with no reply.
      try { JSONObject request = new JSONObject(message.getData()); String id = request.optString("id"), action = request.optString("action"); if (id.length() <= 30) run(id, action, replyProxy); } catch (Exception ignored) {}
    });
  }
  static SharedPreferences prefs(Context c) { return c.getSharedPreferences("mdone_push", Context.MODE_PRIVATE); }
  /**
   * Requires app notifications enabled, a channel that is absent or not set to none, and on
   * Android 13 or later a granted POST_NOTIFICATIONS permission.
   */
  static boolean permission(Context c) { NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE); NotificationChannel channel = manager.getNotificationChannel(CHANNEL); return manager.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED); }
  static boolean allowed(Context c) { return permission(c) && !prefs(c).getBoolean("off", false) && prefs(c).getBoolean("registered", false); }
  /**
   * Replies are posted on the UI thread because background tasks call answer. The request id is
   * written into the body last, so it overrides any id sent by the server.
   */
  private void answer(String id, JavaScriptReplyProxy reply, JSONObject body) { activity.runOnUiThread(() -> { try { body.put("id", id); reply.postMessage(body.toString()); } catch (Exception ignored) {} }); }
  private void fail(String id, JavaScriptReplyProxy reply) { try { answer(id, reply, new JSONObject().put("error", "Could not update phone notifications. Reopen MD One and try again.")); } catch (Exception ignored) {} }
  private void run(String id, String action, JavaScriptReplyProxy reply) {
    // Logout only changes device state: the epoch bump voids in-flight subscriptions, registered
    // is cleared and shown notifications are removed. The opt-out flag is untouched and the server
    // is not called.
    if (action.equals("logout")) { epoch.incrementAndGet(); prefs(activity).edit().putBoolean("registered", false).apply(); ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); answer(id, reply, new JSONObject()); return; }
    if (action.equals("enable")) {
      // On Android 13 or later without the permission, the request waits for the dialog. A second
      // enable while one waits fails at once. The stored continuation re-runs the full permission
      // check, then clears the opt-out and subscribes, or reports that settings must change.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { if (permissionResult != null) { fail(id, reply); return; } permissionResult = () -> { if (permission(activity)) { prefs(activity).edit().putBoolean("off", false).apply(); subscribe(id, reply); } else try { answer(id, reply, new JSONObject().put("error", "Allow MD One notifications in Android Settings, then try again.")); } catch (Exception ignored) {} }; activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION); return; }
      // Covers a blocked app or channel when the runtime permission itself is granted.
      if (!permission(activity)) { try { answer(id, reply, new JSONObject().put("error", "Turn on MD One notifications in Android Settings.")); } catch (Exception ignored) {} return; }
      prefs(activity).edit().putBoolean("off", false).apply(); subscribe(id, reply); return;
    }
    // If notifications are permitted and not opted out, sync subscribes again. Otherwise it clears
    // registered, asks the server to remove the device and replies enabled false.
    if (action.equals("sync")) { if (permission(activity) && !prefs(activity).getBoolean("off", false)) subscribe(id, reply); else { prefs(activity).edit().putBoolean("registered", false).apply(); NETWORK.execute(() -> { try { request("remove", null); answer(id, reply, new JSONObject().put("enabled", false)); } catch (Exception e) { fail(id, reply); } }); } return; }
    // Every action past this point must be status, disable or test, and anything else gets the
    // generic failure.
    if (!Arrays.asList("status", "disable", "test").contains(action)) { fail(id, reply); return; }
    // Disable changes local state before contacting the server, so pushes stop even if the remove
    // call fails. Auto-init is turned off so no new token is made until enable.
    if (action.equals("disable")) { epoch.incrementAndGet(); prefs(activity).edit().putBoolean("off", true).putBoolean("registered", false).apply(); ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); FirebaseMessaging.getInstance().setAutoInitEnabled(false); }
    // Disable is sent as "remove" and the token is deleted only after the server accepts it. For
    // status, enabled is true only when the server reports it and allowed holds locally, and
    // optedOut mirrors the off flag.
    NETWORK.execute(() -> { try { JSONObject response = request(action.equals("disable") ? "remove" : action, null); if (action.equals("disable")) FirebaseMessaging.getInstance().deleteToken(); if (action.equals("status")) { response.put("enabled", response.optBoolean("enabled") && allowed(activity)); response.put("optedOut", prefs(activity).getBoolean("off", false)); } answer(id, reply, response); } catch (Exception e) { fail(id, reply); } });
  }
  /**
   * The slot is cleared before running, so the continuation starts from an empty slot.
   */
  void permissionResult() { Runnable r = permissionResult; permissionResult = null; if (r != null) r.run(); }
  /**
   * The epoch is read before asking for a token, so a logout or disable during token retrieval
   * also voids this request.
   */
  private void subscribe(String id, JavaScriptReplyProxy reply) { long requested = epoch.get(); FirebaseMessaging.getInstance().setAutoInitEnabled(true); FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
    // The epoch is checked before and after the server call. For example, with 3 captured and a
    // logout moving it to 4 mid-request, the reply is a failure and registered is not set. An
    // exception clears registered.
    if (!task.isSuccessful()) { fail(id, reply); return; } NETWORK.execute(() -> { try { if (epoch.get() == requested) { JSONObject response = request("subscribe", task.getResult()); if (epoch.get() == requested) { prefs(activity).edit().putBoolean("registered", true).apply(); answer(id, reply, response); return; } } fail(id, reply); } catch (Exception e) { prefs(activity).edit().putBoolean("registered", false).apply(); fail(id, reply); } }); });
  }
  /**
   * A rotated token is sent only while allowed holds, and errors are dropped because there is no
   * page to answer.
   */
  static void refresh(Context c, String token) { if (allowed(c)) NETWORK.execute(() -> { try { request("subscribe", token); } catch (Exception ignored) {} }); }
  private static JSONObject request(String action, String token) throws Exception {
    // Redirects are not followed and each phase times out after 10 seconds. The request carries
    // the site's WebView cookies and an Origin header for the site.
    HttpURLConnection connection = (HttpURLConnection) new URL(API).openConnection(); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Origin", "https://community.example"); String cookies = CookieManager.getInstance().getCookie("https://community.example/"); if (cookies != null) connection.setRequestProperty("Cookie", cookies);
    try { JSONObject body = new JSONObject().put("action", action); if (token != null) body.put("token", token); try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      // Any status other than 200 becomes an exception, which callers turn into the generic
      // failure reply.
      if (connection.getResponseCode() != 200) throw new IOException("Device action unavailable");
      // Set-Cookie headers from the server are copied into the WebView cookie store, so the page
      // and later requests see any refreshed session.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(header.getKey())) for (String cookie : header.getValue()) CookieManager.getInstance().setCookie("https://community.example", cookie);
      // The body is capped at 16384 bytes, checked before each write, so exactly 16384 bytes is
      // accepted and 16385 throws. The text must parse as a JSON object.
      CookieManager.getInstance().flush(); try (InputStream input = connection.getInputStream()) { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[1024]; for (int read; (read = input.read(buffer)) != -1;) { if (bytes.size() + read > 16384) throw new IOException("Unexpected response"); bytes.write(buffer, 0, read); } return new JSONObject(bytes.toString("UTF-8")); }
    } finally { connection.disconnect(); }
  }
}
