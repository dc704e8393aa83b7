/*
 * Hosts the community site in a WebView, with a text line above it that shows connection progress
 * and tap-to-retry errors. trusted confines loading to the site over https on the default port.
 * Other https, phone and mail links from the main frame go to outside apps, and everything else is
 * blocked. JavaScript confirm and prompt dialogs and the file picker are served natively only for
 * site pages. NativePush registers its web message bridge in onCreate before the first load. The
 * start page comes from the intent's push_path extra filtered by MDOneMessagingService.safePath,
 * both at creation and on each new intent.
 */
package in.brinonia.mdone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {
  /**
   * upload holds the page's pending file-chooser callback between onShowFileChooser and
   * onActivityResult. pageFailed is set by failed and cleared when each page starts, so
   * onPageFinished does not hide an error message.
   */
  private WebView web; private TextView status; private ValueCallback<Uri[]> upload; private boolean pageFailed; private LinearLayout root; private NativePush nativePush;
  /**
   * Host and scheme are compared case-insensitively, and any user info or explicit port other than
   * 443 rejects the URI. For example, port 8443 or "user@" before the host both fail.
   */
  private boolean trusted(Uri u) { return "https".equalsIgnoreCase(u.getScheme()) && "community.example".equalsIgnoreCase(u.getHost()) && (u.getPort() == -1 || u.getPort() == 443) && u.getUserInfo() == null; }
  @SuppressLint("SetJavaScriptEnabled") @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    // Reads the night-mode bits of the current configuration, so the colours are fixed at creation
    // and follow the system theme.
    boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    int bg = dark ? Color.rgb(17, 17, 20) : Color.rgb(247, 246, 242); root.setBackgroundColor(bg); getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
    // In light mode the light-bar flags switch the system icons to dark so they stay visible on
    // the pale background.
    getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    setContentView(root);
    // Pads the root by the system bar insets so the status text and page are not drawn under the
    // bars. The insets are returned unchanged.
    root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
    status = new TextView(this); status.setTextColor(dark ? Color.WHITE : Color.BLACK); status.setPadding(24, 16, 24, 16); status.setText("MD One · Connecting…"); root.addView(status);
    // Full width with height 0 and weight 1 lets the WebView fill the space below the status text.
    web = new WebView(this); web.setBackgroundColor(bg); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    // JavaScript and DOM storage are on for the site. File access, zoom, mixed content,
    // script-opened windows and third-party cookies are off.
    WebSettings ws = web.getSettings(); ws.setJavaScriptEnabled(true); ws.setBuiltInZoomControls(false); ws.setDisplayZoomControls(false); ws.setSupportZoom(false); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(false); ws.setAllowContentAccess(true); ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); ws.setSafeBrowsingEnabled(true); ws.setJavaScriptCanOpenWindowsAutomatically(false); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView v, String u, Bitmap icon) { pageFailed = false; }
      // Returning false lets the WebView load a trusted URI, and every other URI is blocked in
      // place. Only main-frame https, mail and phone links are handed out. A phone number must
      // contain only digits, "+", brackets, spaces, dots or hyphens, so "tel:+1 (555) 010-0000"
      // opens but "tel:*21#" does not. A launch failure, such as no handling app, is ignored.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { Uri u = r.getUrl(); if (trusted(u)) return false; if (r.isForMainFrame() && ("https".equalsIgnoreCase(u.getScheme()) || "tel".equalsIgnoreCase(u.getScheme()) && u.getSchemeSpecificPart().matches("[+0-9() .-]+") || "mailto".equalsIgnoreCase(u.getScheme()))) { try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {} } return true; }
      // The status line is hidden only after an error-free load of a site page. The cookie flush
      // persists the session to storage.
      @Override public void onPageFinished(WebView v, String u) { if (!pageFailed && trusted(Uri.parse(u))) { status.setVisibility(View.GONE); CookieManager.getInstance().flush(); } }
      // Only main-frame failures are reported. Errors on images or scripts leave the page as it
      // is.
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) failed("Cannot connect. Check internet or retry when MD One is available."); }
      @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { if (r.isForMainFrame()) failed("MD One returned an error (" + e.getStatusCode() + "). Tap to retry."); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Confirm dialogs from pages off the site are cancelled at once. Each way of closing the
      // dialog, including back, settles the result.
      @Override public boolean onJsConfirm(WebView v, String u, String message, JsResult result) { if (!trusted(Uri.parse(u))) { result.cancel(); return true; } new AlertDialog.Builder(MainActivity.this).setTitle("MD One").setMessage(message).setPositiveButton("Confirm", (d, w) -> result.confirm()).setNegativeButton("Cancel", (d, w) -> result.cancel()).setOnCancelListener(d -> result.cancel()).show(); return true; }
      // Follows the same rules as confirm, and Save returns the edited text.
      @Override public boolean onJsPrompt(WebView v, String u, String message, String defaultValue, JsPromptResult result) { if (!trusted(Uri.parse(u))) { result.cancel(); return true; } EditText input = new EditText(MainActivity.this); input.setText(defaultValue); new AlertDialog.Builder(MainActivity.this).setTitle(message).setView(input).setPositiveButton("Save", (d, w) -> result.confirm(input.getText().toString())).setNegativeButton("Cancel", (d, w) -> result.cancel()).setOnCancelListener(d -> result.cancel()).show(); return true; }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> filePath, FileChooserParams params) {
        // Pages off the site get false, the WebView default. Any earlier callback still pending is
        // answered with null before it is replaced. The picker offers JPEG, PNG, WebP and PDF, and
        // request code 51 is matched in onActivityResult. If no picker can start, the callback is
        // dropped and false is returned.
        if (!trusted(Uri.parse(v.getUrl() == null ? "" : v.getUrl()))) return false; if (upload != null) upload.onReceiveValue(null); upload = filePath; Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/webp", "application/pdf"}); try { startActivityForResult(i, 51); return true; } catch (Exception e) { upload = null; return false; }
      }
    });
    // Created before connect so the message listener is in place when the first page loads.
    nativePush = new NativePush(this, web);
    connect();
  }
  /**
   * Clears any retry listener and reloads from the current intent's path, which onNewIntent may
   * have replaced.
   */
  private void connect() { status.setVisibility(View.VISIBLE); status.setText("Connecting to MD One…"); status.setOnClickListener(null); web.loadUrl("https://community.example" + MDOneMessagingService.safePath(getIntent().getStringExtra("push_path"))); }
  /**
   * Makes the status line a retry button, and onPageStarted clears the failed flag on the next
   * attempt.
   */
  private void failed(String message) { pageFailed = true; status.setVisibility(View.VISIBLE); status.setText(message + " Tap here to retry."); status.setOnClickListener(v -> connect()); }
  /**
   * Only the first chosen document is returned. A cancelled or empty result sends null, and the
   * callback is cleared so a later chooser can start.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 51 && upload != null) { Uri[] uris = result == RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null; upload.onReceiveValue(uris); upload = null; } }
  /**
   * setIntent keeps the new path for a later retry through connect.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); web.loadUrl("https://community.example" + MDOneMessagingService.safePath(intent.getStringExtra("push_path"))); }
  /**
   * Forwards the notification permission answer so NativePush can resume a pending enable request.
   */
  @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) { super.onRequestPermissionsResult(request, names, results); if (request == NativePush.PERMISSION && nativePush != null) nativePush.permissionResult(); }
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
  /**
   * A pending file callback is answered before the WebView is destroyed.
   */
  @Override protected void onDestroy() { if (upload != null) upload.onReceiveValue(null); web.destroy(); super.onDestroy(); }
}
