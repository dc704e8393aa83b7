// Stand-in for androidx.webkit's WebViewCompat and its WebMessageListener. The message channel
// belongs to the phone's WebView engine, which is not here: this keeps each listener with its
// origin rules, and postFromPage plays the page's postMessage, delivered only where the page's
// origin matches a rule, as the engine does.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
  public interface WebMessageListener {
    void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
  }
  private static final class Registration {
    final Set<String> allowedOriginRules; final WebMessageListener listener;
    Registration(Set<String> allowedOriginRules, WebMessageListener listener) { this.allowedOriginRules = allowedOriginRules; this.listener = listener; }
  }
  private static final Map<WebView, Map<String, Registration>> LISTENERS = new WeakHashMap<>();
  private WebViewCompat() { }
  public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
    LISTENERS.computeIfAbsent(webView, w -> new HashMap<>()).put(jsObjectName, new Registration(allowedOriginRules, listener));
  }
  /**
   * The page at origin calls jsObjectName.postMessage(data). Returns false where no listener sees
   * it: none under that name, or the origin matches none of its rules ("*" or scheme://host[:port]).
   */
  public static boolean postFromPage(WebView webView, String jsObjectName, String data, Uri origin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
    Registration r = LISTENERS.getOrDefault(webView, Map.of()).get(jsObjectName);
    String page = origin.getScheme() + "://" + origin.getHost() + (origin.getPort() == -1 ? "" : ":" + origin.getPort());
    if (r == null || !(r.allowedOriginRules.contains("*") || r.allowedOriginRules.contains(page))) return false;
    r.listener.onPostMessage(webView, new WebMessageCompat(data), origin, isMainFrame, replyProxy);
    return true;
  }
}
