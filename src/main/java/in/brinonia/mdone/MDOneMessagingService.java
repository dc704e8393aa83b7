/*
 * Turns incoming push messages into notifications that reopen the main activity at a restricted
 * in-app path. A new messaging token goes to NativePush.refresh. An incoming message is dropped
 * unless NativePush.allowed reports permission granted, no opt-out and a registered subscription.
 * MainActivity also runs the push_path extra through safePath when loading, so the same path
 * filter applies when the notification is built and again when it is opened.
 */
package in.brinonia.mdone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class MDOneMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) { NativePush.refresh(this, token); }
  // Reduces a pushed path to one of the known in-app destinations; anything else opens the home page.
  static String safePath(String raw) {
    // A missing url field falls back to the home page.
    if (raw == null) return "/";
    try {
      // The raw value is appended to the fixed origin and the parsed result is checked for scheme,
      // host, a bare root path and no fragment, so input that changes any of these falls through
      // to "/".
      Uri u = Uri.parse("https://community.example" + raw);
      if ("https".equals(u.getScheme()) && "community.example".equals(u.getHost()) && "/".equals(u.getPath()) && u.getFragment() == null) {
        String push = u.getQueryParameter("push");
        if ("society".equals(push)) return "/?push=society";
        if ("announcement".equals(push)) return "/?push=announcement";
        String member = u.getQueryParameter("member");
        // The returned path is rebuilt rather than copied, so extra query parameters are dropped:
        // "/?push=society&x=1" gives "/?push=society". A member value must be exactly 36 hex
        // digits or hyphens, otherwise the friend case also ends at "/".
        if ("friend".equals(push) && member != null && member.matches("[0-9a-fA-F-]{36}")) return "/?push=friend&member=" + member;
      }
    } catch (Exception ignored) { }
    return "/";
  }
  @Override public void onMessageReceived(RemoteMessage message) {
    // Checked first, so no notification is posted after logout, opt-out or a revoked permission.
    if (!NativePush.allowed(this)) return;
    Map<String, String> data = message.getData();
    // The tag feeds the intent action, the request code and the notify tag, so a later message
    // with the same tag replaces the earlier notification.
    String tag = data.get("tag"); if (tag == null) tag = "mdone";
    // A per-tag action keeps pending intents for different tags distinct. The flags reuse a
    // running MainActivity, which then loads the path in onNewIntent.
    Intent open = new Intent(this, MainActivity.class).putExtra("push_path", safePath(data.get("url"))).setAction("mdone.push." + tag).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same tag, so
    // tapping opens the newest path.
    PendingIntent pending = PendingIntent.getActivity(this, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The title is fixed and only the body comes from the payload. Private visibility hides the
    // body on a secure lock screen.
    Notification notice = new Notification.Builder(this, NativePush.CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("MD One").setContentText(data.getOrDefault("body", "You have a new update.")).setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(tag, 0, notice);
  }
}
