/*
 * Checks how MDOneMessagingService turns pushes into notifications and how its static safePath
 * narrows a pushed URL. The first test feeds intents to onStartCommand, which the
 * FirebaseMessagingService base hands on as a RemoteMessage, and reads the results from the
 * NotificationManager shadow. The second test calls safePath directly.
 */
package in.brinonia.mdone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MDOneMessagingServiceTest {
  /**
   * A lowercase hex UUID. The refused cases below cut one character off it or swap its a's for the
   * non-hex g.
   */
  private static final String MEMBER = "0123abcd-0123-abcd-0123-0123456789ab";

  /**
   * Only String extras reach the RemoteMessage's data. A null tag or body is left out, so the
   * service sees that key missing.
   */
  private static Intent push(String tag, String url, String body) {
    Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("url", url);
    if (tag != null) push.putExtra("tag", tag);
    return body == null ? push : push.putExtra("body", body);
  }

  @Test public void pushPostsANotificationPerTagOpeningItsDestinationOnlyWhilePushIsAllowed() {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(MainActivity.class).setup();
    MDOneMessagingService service = Robolectric.buildService(MDOneMessagingService.class).create().get();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // Neither the notification permission nor the registered flag is set yet, so nothing may post.
    service.onStartCommand(push("society", "/?push=society", "New post"), 0, 1);
    assertEquals(0, shadowOf(notifications).size());
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NativePush.prefs(app).edit().putBoolean("registered", true).apply();
    service.onStartCommand(push("society", "/?push=society", "New post"), 0, 2);
    // Untagged, bodiless, with a URL outside the known paths: it must still post under the tag
    // mdone, with default text and home as its path.
    service.onStartCommand(push(null, "//evil.example/", null), 0, 3);
    assertEquals(2, shadowOf(notifications).size());
    Notification society = shadowOf(notifications).getNotification("society", 0);
    assertEquals(NativePush.CHANNEL, society.getChannelId());
    assertEquals("New post", shadowOf(society).getContentText());
    // Tapping must open MainActivity with the checked path as push_path.
    Intent open = shadowOf(society.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/?push=society", open.getStringExtra("push_path"));
    Notification other = shadowOf(notifications).getNotification("mdone", 0);
    assertEquals("You have a new update.", shadowOf(other).getContentText());
    assertEquals("/", shadowOf(other.contentIntent).getSavedIntent().getStringExtra("push_path"));
    // The off flag must stop posting even though permission and registration still hold.
    NativePush.prefs(app).edit().putBoolean("off", true).apply();
    service.onStartCommand(push("announcement", "/?push=announcement", "Notice"), 0, 4);
    assertNull(shadowOf(notifications).getNotification("announcement", 0));
  }

  @Test public void safePathKeepsKnownDestinationsAndSendsEverythingElseHome() {
    assertEquals("/?push=society", MDOneMessagingService.safePath("/?push=society"));
    // Extra parameters after the kind are dropped, whereas a fragment below is refused outright.
    assertEquals("/?push=announcement", MDOneMessagingService.safePath("/?push=announcement&from=mail"));
    assertEquals("/?push=friend&member=" + MEMBER, MDOneMessagingService.safePath("/?push=friend&member=" + MEMBER));
    // Refused inputs: none, empty, a path other than /, a fragment, no leading slash, an unknown
    // kind, friend without member, a member one character short, and one with non-hex letters.
    for (String refused : new String[] {null, "", "/feed?push=society", "/?push=society#top", "@evil.example/?push=society", "/?push=unknown", "/?push=friend", "/?push=friend&member=" + MEMBER.substring(1), "/?push=friend&member=" + MEMBER.replace('a', 'g')}) {
      assertEquals("/", MDOneMessagingService.safePath(refused));
    }
  }
}
