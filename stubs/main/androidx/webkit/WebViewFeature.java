// Stand-in for androidx.webkit's WebViewFeature: the phone's WebView engine, which owns the message
// channel, is not here, so the stand-in channel in WebViewCompat is the feature this reports.
package androidx.webkit;

public final class WebViewFeature {
  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
  private WebViewFeature() { }
  public static boolean isFeatureSupported(String feature) { return WEB_MESSAGE_LISTENER.equals(feature); }
}
