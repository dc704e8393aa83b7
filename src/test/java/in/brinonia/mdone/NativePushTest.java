/*
 * Exercises NativePush through the page bridge. Each test posts JSON carrying an id and an action
 * under the name MDOneAndroidPush, as a page on the community origin would, then waits for the
 * reply carrying that id. Server calls reach CommunityServer over HTTPS. The tests check the
 * outcome through its per-session device sets, the shared preferences, the notification permission
 * and the FirebaseMessaging token.
 */
package in.brinonia.mdone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePushTest {
  private static final String ORIGIN = "https://community.example";
  /**
   * Every reply the app posts to the page, in arrival order; only the tests clear it.
   */
  private final List<String> replies = new ArrayList<>();
  private final JavaScriptReplyProxy page = new JavaScriptReplyProxy() { @Override public void postMessage(String message) { replies.add(message); } };
  private MainActivity activity;

  /**
   * CommunityServer.start returns at once after its first call and its device map is static. A
   * fresh random session cookie, set before the activity launches, keeps each test's devices
   * apart.
   */
  @Before public void launch() throws Exception {
    CommunityServer.start();
    CookieManager.getInstance().setCookie(ORIGIN, "session=" + UUID.randomUUID());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }
  private void allowNotifications(boolean allow) {
    if (allow) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    else shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }
  private boolean post(String origin, boolean mainFrame, String id, String action) throws Exception {
    // postFromPage returns false only when no listener under that name accepts the origin. A true
    // result means the message was delivered, not that it was answered.
    return WebViewCompat.postFromPage(Start.web(activity), "MDOneAndroidPush", new JSONObject().put("id", id).put("action", action).toString(), Uri.parse(origin), mainFrame, page);
  }
  /** Waits, running the main looper, until the call gives a value. */
  private static <T> T await(Callable<T> value) throws Exception {
    // Up to 1000 tries with a 10 ms sleep after each miss, about ten seconds in all. Idling the
    // main looper each time lets callbacks posted by background work run.
    for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      T found = value.call();
      if (found != null) return found;
    }
    throw new AssertionError("timed out");
  }
  private JSONObject reply(String id) throws Exception {
    return await(() -> { for (String r : replies) if (new JSONObject(r).getString("id").equals(id)) return new JSONObject(r); return null; });
  }
  /**
   * The action doubles as the id, so asking the same action twice finds the first reply again
   * unless replies was cleared, as the status and sync tests do.
   */
  private JSONObject ask(String action) throws Exception { post(ORIGIN, true, action, action); return reply(action); }
  /**
   * Takes the value after session= from the cookie string. CommunityServer swaps it on each
   * successful answer, so this always reads the current session.
   */
  private String session() { return CookieManager.getInstance().getCookie(ORIGIN + "/").replaceAll(".*session=([^;]*).*", "$1"); }
  /**
   * Devices move to the renewed session on each answer, so this finds them only if the app stored
   * the Set-Cookie.
   */
  private Set<String> devices() { return CommunityServer.DEVICES.getOrDefault(session(), Set.of()); }
  /**
   * getResult needs a finished task; getToken here returns one that is already complete.
   */
  private static String token() { return FirebaseMessaging.getInstance().getToken().getResult(); }
  private boolean registered() { return NativePush.prefs(activity).getBoolean("registered", false); }

  @Test public void enableAsksForPermissionOnceThenSubscribesOrReportsRefusal() throws Exception {
    post(ORIGIN, true, "first", "enable");
    assertEquals(NativePush.PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
    // A second enable, sent while the permission request is still open, must get an error.
    post(ORIGIN, true, "second", "enable");
    assertTrue(reply("second").has("error"));
    allowNotifications(true);
    // The permission result is delivered by hand after granting, so the waiting first enable can
    // subscribe.
    activity.onRequestPermissionsResult(NativePush.PERMISSION, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(reply("first").getBoolean("enabled"));
    assertTrue(registered());
    assertTrue(devices().contains(token()));
    allowNotifications(false);
    post(ORIGIN, true, "refused", "enable");
    activity.onRequestPermissionsResult(NativePush.PERMISSION, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Allow MD One notifications in Android Settings, then try again.", reply("refused").getString("error"));
  }

  @Test public void disableOptsOutCancelsNotificationsAndForgetsTheDevice() throws Exception {
    allowNotifications(true);
    ask("enable");
    String token = token();
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    notifications.notify("society", 0, new Notification.Builder(activity, NativePush.CHANNEL).setSmallIcon(R.drawable.ic_notification).build());
    assertFalse(ask("disable").getBoolean("enabled"));
    assertTrue(NativePush.prefs(activity).getBoolean("off", false));
    assertFalse(registered());
    assertEquals(0, shadowOf(notifications).size());
    assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    assertTrue(devices().isEmpty());
    // After deleteToken the next getToken mints a new value, so a changed token shows the old one
    // was deleted.
    assertNotEquals(token, token());
  }

  @Test public void statusIsEnabledOnlyWhileThisDeviceAllowsIt() throws Exception {
    allowNotifications(true);
    ask("enable");
    JSONObject status = ask("status");
    assertTrue(status.getBoolean("enabled"));
    assertFalse(status.getBoolean("optedOut"));
    allowNotifications(false);
    // The earlier status reply has the same id, so the list is cleared in order to wait for the
    // new one.
    replies.clear();
    assertFalse(ask("status").getBoolean("enabled"));
    // Status only reports; it must leave the server's device record in place.
    assertFalse(devices().isEmpty());
  }

  @Test public void syncResubscribesWhileAllowedElseRemovesTheDevice() throws Exception {
    allowNotifications(true);
    assertTrue(ask("sync").getBoolean("enabled"));
    assertTrue(registered() && devices().contains(token()));
    allowNotifications(false);
    replies.clear();
    assertFalse(ask("sync").getBoolean("enabled"));
    assertFalse(registered());
    assertTrue(devices().isEmpty());
  }

  @Test public void logoutClearsLocallyWithoutTheServerAndFailsAPendingSubscribe() throws Exception {
    allowNotifications(true);
    ask("enable");
    String session = session();
    // This enable is not waited on, so logout may arrive while it is still running, and the test
    // expects it to fail.
    post(ORIGIN, true, "pending", "enable");
    assertFalse(ask("logout").has("error"));
    assertTrue(reply("pending").has("error"));
    assertFalse(registered());
    // Every successful server answer renews the session cookie, so an unchanged cookie shows that
    // logout made no server call.
    assertEquals(session, session());
    assertTrue(devices().contains(token()));
  }

  @Test public void testAsksTheServerToPushAndRepliesItsAnswer() throws Exception {
    allowNotifications(true);
    ask("enable");
    // The server answers test with the size of the session's device set, here the single token
    // from enable.
    assertEquals(1, ask("test").getInt("sent"));
  }

  @Test public void bridgeAnswersOnlyTheTrustedMainFrameAndFailsUnknownActionsAndServerErrors() throws Exception {
    // The foreign origin matches no rule, so nothing is delivered. The subframe message and the
    // 31-character id are delivered but must get no reply.
    assertFalse(post("https://evil.example", true, "foreign", "status"));
    assertTrue(post(ORIGIN, false, "frame", "status"));
    assertTrue(post(ORIGIN, true, "an-id-of-thirty-one-characters!", "status"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(replies.isEmpty());
    assertTrue(ask("reboot").has("error"));
    CookieManager.getInstance().removeAllCookies(null);
    // Without a cookie CommunityServer answers 401, which must reach the page as an error.
    assertTrue(ask("status").has("error"));
  }

  @Test public void newTokenIsSubscribedOnlyWhilePushIsAllowed() throws Exception {
    MDOneMessagingService service = Robolectric.buildService(MDOneMessagingService.class).create().get();
    service.onNewToken("before-enable");
    allowNotifications(true);
    ask("enable");
    service.onNewToken("renewed");
    // The subscribe may finish after onNewToken returns, so the test polls; the ternary gives null
    // to keep waiting.
    await(() -> devices().contains("renewed") ? true : null);
    assertFalse(devices().contains("before-enable"));
  }

  @Test public void serverCallsShareTheWebViewSession() throws Exception {
    allowNotifications(true);
    String session = session();
    ask("enable");
    // CommunityServer renewed the session when it answered enable, so a changed cookie shows the
    // app's call shared and updated the WebView's cookies.
    assertNotEquals(session, session());
    assertTrue(ask("status").getBoolean("enabled"));
  }
}
